/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.saml20.state;

import org.sourceid.saml20.service.AssertionReplayPreventionService;

/**
 * Hands out the host's state services, one per JVM.
 */
public class StateMgmtFactory {
	private static final AssertionReplayPreventionService BEARER_REPLAY_SVC = new AssertionReplayPreventionService();

	public static AssertionReplayPreventionService getBearerAssertionReplayPreventionSvc() {
		return BEARER_REPLAY_SVC;
	}
}
