/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.websso;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects, per thread, what the audit line of the current request says, and writes it.
 */
public class AuditLogger {
	private static final Log AUDIT = LogFactory.getLog("audit");
	private static final ThreadLocal<String> PARTNER_ID = new ThreadLocal<String>();
	private static final ThreadLocal<String> DESCRIPTION = new ThreadLocal<String>();

	public static void setPartnerId(String partnerId) {
		PARTNER_ID.set(partnerId);
	}

	public static void setDescription(String description) {
		DESCRIPTION.set(description);
	}

	public static boolean isDescriptionBlank() {
		String description = DESCRIPTION.get();
		return description == null || description.trim().isEmpty();
	}

	/**
	 * Writes one audit line and clears what was collected.
	 */
	public static void log(String message) {
		AUDIT.info("partner=" + PARTNER_ID.get() + " | description=" + DESCRIPTION.get() + " | " + message);
		PARTNER_ID.remove();
		DESCRIPTION.remove();
	}
}
