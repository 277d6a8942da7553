/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.saml20.domain.mgmt;

import org.sourceid.oauth20.domain.AuthzServerManager;
import org.sourceid.oauth20.domain.ClientManager;

/**
 * Hands out the host's managers, one of each.
 */
public class MgmtFactory {
	private static final ClientManager CLIENT_MANAGER = new ClientManager();
	private static final AuthzServerManager AUTHZ_SERVER_MANAGER = new AuthzServerManager();

	public static ClientManager getClientManager() {
		return CLIENT_MANAGER;
	}

	public static AuthzServerManager getAuthzServerManager() {
		return AUTHZ_SERVER_MANAGER;
	}
}
