/* Stand-in for the authorization server's class of the same name, written from its callers. */
package com.teltatec.sdk.oauth20;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

/**
 * Issues access tokens.
 */
public class AccessTokenIssuer {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @return a new random opaque token.
	 */
	public static String issueToken(Map<String, Object> attributes, String scope, String clientId, String accessTokenManagerId) {
		byte[] token = new byte[32];
		RANDOM.nextBytes(token);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
	}
}
