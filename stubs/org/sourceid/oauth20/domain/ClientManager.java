/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.domain;

import java.io.UncheckedIOException;

import org.sourceid.config.ConfigStore;
import org.sourceid.config.ConfigStoreFarm;

/**
 * The registered OAuth clients, read from {@code oauth-clients.properties} as
 * {@code <clientId>.<setting>}.
 */
public class ClientManager {

	/**
	 * Thrown when the clients' settings can't be read.
	 */
	public static class ClientManagementException extends Exception {

		public ClientManagementException(Throwable cause) {
			super(cause);
		}
	}

	public Client getCachedClient(String clientId) throws ClientManagementException {
		try {
			return getClient(clientId);
		} catch (UncheckedIOException e) {
			throw new ClientManagementException(e);
		}
	}

	/**
	 * @return the client, or null for a null or unknown id.
	 */
	public Client getClient(String clientId) {
		if (clientId == null) {
			return null;
		}
		ConfigStore config = ConfigStoreFarm.getConfig("oauth-clients");
		String prefix = clientId + ".";
		if (config.getKeys().stream().noneMatch(key -> key.startsWith(prefix))) {
			return null;
		}
		return new Client(clientId, config);
	}
}
