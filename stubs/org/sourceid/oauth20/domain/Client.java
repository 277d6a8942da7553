/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.domain;

import org.sourceid.config.ConfigStore;

/**
 * A registered OAuth client and its settings.
 */
public class Client {
	private final String clientId;
	private final boolean enabled;
	private final boolean jwtAuthn;
	private final boolean enforceReplayPrevention;
	private final String tokenEndpointAuthSigningAlgorithm;
	private final String jwks;
	private final String persistentGrantLifetime;

	Client(String clientId, ConfigStore config) {
		String prefix = clientId + ".";
		this.clientId = clientId;
		this.enabled = config.getBooleanValue(prefix + "enabled", true);
		this.jwtAuthn = config.getBooleanValue(prefix + "jwtAuthn", false);
		this.enforceReplayPrevention = config.getBooleanValue(prefix + "enforceReplayPrevention", false);
		this.tokenEndpointAuthSigningAlgorithm = config.getStringValue(prefix + "tokenEndpointAuthSigningAlgorithm", null);
		this.jwks = config.getStringValue(prefix + "jwks", "{\"keys\":[]}");
		this.persistentGrantLifetime = config.getStringValue(prefix + "persistentGrantLifetime", null);
	}

	public String getClientId() {
		return clientId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isJwtAuthn() {
		return jwtAuthn;
	}

	public boolean isEnforceReplayPrevention() {
		return enforceReplayPrevention;
	}

	public String getTokenEndpointAuthSigningAlgorithm() {
		return tokenEndpointAuthSigningAlgorithm;
	}

	/**
	 * @return the client's public JWK Set, as JSON.
	 */
	String getJwks() {
		return jwks;
	}

	/**
	 * @return the lifetime of the client's persistent grants in seconds, or null when not set.
	 */
	Long getPersistentGrantLifetime() {
		return persistentGrantLifetime == null ? null : Long.valueOf(persistentGrantLifetime.trim());
	}
}
