/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.util;

/**
 * Base URL helpers.
 */
public class BaseUrlUtil {

	/**
	 * @return the base URL given: this host has one base URL.
	 */
	public static String getCurrentBaseUrl(String baseUrl) {
		return baseUrl;
	}
}
