/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.auth;

/**
 * The username and password of an HTTP Basic Authorization header.
 */
public class BasicAuthValue {
	private final String username;
	private final String password;

	BasicAuthValue(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
