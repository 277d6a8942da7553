/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.websso.profiles.idp;

import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.websso.AuditLogger;

/**
 * The audit log of the authorization server.
 */
public class AsAuditLogger extends AuditLogger {

	public static void setDescription(AccessTokenRequestException.Error error) {
		setDescription(error.name());
	}
}
