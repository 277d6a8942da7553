/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.domain;

import com.teltatec.sdk.accessgrant.AccessGrant;

/**
 * Sets a grant's expiry from its client's persistent grant lifetime.
 */
public class PersistentGrantLifetimeHelper {

	/**
	 * A client with a {@code persistentGrantLifetime} (seconds) makes the grant expire that long
	 * after it was issued; otherwise the grant is left unchanged.
	 */
	public static void setExpirationOnGrant(AccessGrant grant, Client client, Object hostArgument) {
		if (client != null && client.getPersistentGrantLifetime() != null) {
			grant.setExpires(grant.getIssued() + client.getPersistentGrantLifetime() * 1000);
		}
	}
}
