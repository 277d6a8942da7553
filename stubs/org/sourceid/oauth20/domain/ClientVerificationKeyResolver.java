/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.domain;

import java.security.Key;
import java.util.List;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;

/**
 * Resolves the key that verifies a client's JWT from the client's JWK Set.
 */
public class ClientVerificationKeyResolver implements VerificationKeyResolver {
	private final Client client;

	/**
	 * @param client the client whose keys verify the JWT
	 * @param hostFlag a flag of the host's, not used here
	 */
	public ClientVerificationKeyResolver(Client client, boolean hostFlag) {
		this.client = client;
	}

	@Override
	public Key resolveKey(JsonWebSignature jws, List<JsonWebStructure> nestingContext) throws UnresolvableKeyException {
		try {
			return new JwksVerificationKeyResolver(new JsonWebKeySet(client.getJwks()).getJsonWebKeys())
					.resolveKey(jws, nestingContext);
		} catch (JoseException e) {
			throw new UnresolvableKeyException("Unable to read the JWKS of client " + client.getClientId(), e);
		}
	}
}
