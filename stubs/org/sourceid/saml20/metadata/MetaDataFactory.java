/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.saml20.metadata;

import org.sourceid.config.ConfigStoreFarm;

/**
 * The server's own metadata, from {@code host.properties}.
 */
public class MetaDataFactory {

	/**
	 * The server's own metadata.
	 */
	public static class LocalMetaData {

		/**
		 * @return the setting {@code baseUrl}.
		 */
		public String getBaseUrl() {
			return ConfigStoreFarm.getConfig("host").getStringValue("baseUrl", null);
		}
	}

	public static LocalMetaData getLocalMetaData() {
		return new LocalMetaData();
	}
}
