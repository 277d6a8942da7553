/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads HTTP Basic authentication.
 */
public class BasicAuthHelp {
	private static final String BASIC = "Basic ";

	/**
	 * @return what follows "Basic " in the Authorization header, or null.
	 */
	public static String getAuthTokenFromHeaders(HttpServletRequest req) {
		String header = req.getHeader("Authorization");
		return header != null && header.startsWith(BASIC) ? header.substring(BASIC.length()) : null;
	}

	/**
	 * Decodes the token and splits it at the first colon; the flags form-URL-decode the username
	 * and the password.
	 */
	public static BasicAuthValue getValues(String token, boolean decodeUsername, boolean decodePassword) throws UnsupportedEncodingException {
		String pair = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("No colon in the Basic credentials");
		}
		String username = pair.substring(0, colon);
		String password = pair.substring(colon + 1);
		return new BasicAuthValue(decodeUsername ? URLDecoder.decode(username, "UTF-8") : username,
				decodePassword ? URLDecoder.decode(password, "UTF-8") : password);
	}
}
