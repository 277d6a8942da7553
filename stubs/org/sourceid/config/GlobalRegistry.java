/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.config;

import org.sourceid.oauth20.domain.ClientManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Hands out the host's services by type.
 */
public class GlobalRegistry {

	public static Object getService(Class<?> type) {
		return ClientManager.class.equals(type) ? MgmtFactory.getClientManager() : null;
	}
}
