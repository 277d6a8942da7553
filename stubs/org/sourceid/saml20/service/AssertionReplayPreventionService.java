/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.saml20.service;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, in memory, the assertions already used until they expire.
 */
public class AssertionReplayPreventionService {
	private final Map<String, Long> expirations = new HashMap<String, Long>();

	/**
	 * @return true when the key is held and not expired; otherwise holds it until the expiration
	 *         and returns false.
	 */
	public synchronized boolean isReplay(String key, Calendar expiration) throws BearerAssertionReplayPreventionServiceException {
		long now = System.currentTimeMillis();
		Long heldUntil = expirations.get(key);
		if (heldUntil != null && heldUntil > now) {
			return true;
		}
		expirations.put(key, expiration.getTimeInMillis());
		return false;
	}
}
