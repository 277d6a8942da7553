/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.openid.connect.domain;

import java.util.Arrays;
import java.util.List;

/**
 * What the provider supports.
 */
public class OpenIdConnectProviderInfo {

	public static List<String> getVerificationAlgorithmsSupported() {
		return Arrays.asList("RS256", "RS384", "RS512", "PS256", "PS384", "PS512", "ES256", "ES384", "ES512");
	}
}
