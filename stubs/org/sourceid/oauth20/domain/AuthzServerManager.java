/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.domain;

import org.sourceid.config.ConfigStoreFarm;

/**
 * The authorization server's own settings, from {@code host.properties}.
 */
public class AuthzServerManager {

	/**
	 * @return the setting {@code tokenEndpointBaseUrl}, or null when it is not set.
	 */
	public String getTokenEndpointBaseUrl() {
		return ConfigStoreFarm.getConfig("host").getStringValue("tokenEndpointBaseUrl", null);
	}
}
