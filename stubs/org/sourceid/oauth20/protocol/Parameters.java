/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.protocol;

/**
 * Names of OAuth request parameters.
 */
public class Parameters {
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
}
