/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Token helpers.
 */
public class TokenUtil {

	/**
	 * @return the SHA-256 digest of the token, base64url-encoded without padding.
	 */
	public static String digestToken(String token) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
