/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.saml20.profiles;

import javax.servlet.http.HttpServletRequest;

/**
 * Request path helpers.
 */
public class AdapterPathSupport {

	public static String getRequestUriWithoutContextPath(HttpServletRequest req) {
		return req.getRequestURI().substring(req.getContextPath().length());
	}
}
