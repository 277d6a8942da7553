/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.util.log;

import java.util.LinkedHashMap;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

/**
 * Attributes by name, in the order they were put.
 */
public class AttributeMap extends LinkedHashMap<String, AttributeValue> {

	/**
	 * @return the first value of the attribute, or null when it is absent.
	 */
	public String getSingleValue(String name) {
		AttributeValue value = get(name);
		return value == null ? null : value.getValue();
	}
}
