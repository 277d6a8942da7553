/* Stand-in for the authorization server's class of the same name, written from its callers. */
package com.teltatec.sdk.accessgrant;

import org.sourceid.util.log.AttributeMap;

/**
 * The attributes of a persistent grant: extended grant attributes and authentication-context
 * attributes.
 */
public class AccessGrantAttributesHolder {
	private final AttributeMap extendedGrantAttrs;
	private final AttributeMap authnContextAttrs;

	public AccessGrantAttributesHolder(AttributeMap extendedGrantAttrs, AttributeMap authnContextAttrs) {
		this.extendedGrantAttrs = extendedGrantAttrs;
		this.authnContextAttrs = authnContextAttrs;
	}

	public AttributeMap getExtendedGrantAttrs() {
		return extendedGrantAttrs;
	}

	public AttributeMap getAuthnContextAttrs() {
		return authnContextAttrs;
	}
}
