/*
 * Base for OAuth client credential validators, with getValidClient left to subclasses. Its static
 * helpers read the client id from the client_id parameter or the HTTP Basic username, and the
 * secret from the client_secret parameter or the Basic password. Sensitive parameters are rejected
 * in the query string when the shared static disallowQueryString flag is set. Most errors are
 * built by invalidClient as 401 invalid_client exceptions.
 */
package com.teltatec.cdr.sharing_arrangement_id;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.sourceid.auth.BasicAuthHelp;
import org.sourceid.auth.BasicAuthValue;
import org.sourceid.common.Util;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.websso.profiles.idp.AsAuditLogger;

/**
 * Base class for validating the credentials an OAuth client sends with a request.
 */
public abstract class CredentialsValidator {

	protected static final String OAUTH_CREDENTIALS_VALIDATOR_CONFIG_STORE_FILE = "oauth-credentials-validator";

	public abstract Client getValidClient(HttpServletRequest req) throws AccessTokenRequestException;

	public static boolean disallowQueryString;

	/**
	 * Returns the exception rather than throwing it, so callers write throw invalidClient(...).
	 * The audit description is filled only when blank, so a more specific one set earlier stays.
	 */
	protected static AccessTokenRequestException invalidClient(String msg) {
		if (AsAuditLogger.isDescriptionBlank()) {
			AsAuditLogger.setDescription(AccessTokenRequestException.Error.invalid_client);
		}
		return new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_client, msg, 401);
	}

	/**
	 * Returns null when there is no Authorization header; any parse failure becomes a 401.
	 */
	protected static BasicAuthValue getBasicAuthValue(HttpServletRequest req) throws AccessTokenRequestException {
		String authzHeaderValue = BasicAuthHelp.getAuthTokenFromHeaders(req);
		if (authzHeaderValue != null) {
			try {
				return BasicAuthHelp.getValues(authzHeaderValue, true, true);
			} catch (Exception e) {
				throw invalidClient("unable to parse Authorization header " + e);
			}
		}
		return null;
	}

	/**
	 * A non-empty client_id wins over the Basic username. Example: client_id "x" with Basic user
	 * "y" gives a 401, no client_id with user "y" returns "y", and neither returns null.
	 */
	public static String getClientId(HttpServletRequest req) throws AccessTokenRequestException {

		BasicAuthValue basicAuthValue = getBasicAuthValue(req);
		String basicUsername = basicAuthValue != null ? basicAuthValue.getUsername() : null;
		// client_id is refused in the query string only on POST and DELETE.
		checkQueryStringValue(req, Parameters.CLIENT_ID, true);
		String clientIdParam = req.getParameter(Parameters.CLIENT_ID);
		if (StringUtils.isNotEmpty(clientIdParam) && StringUtils.isNotEmpty(basicUsername) && !StringUtils.equals(clientIdParam, basicUsername)) {
			throw invalidClient(Parameters.CLIENT_ID + " value doesn't match HTTP Basic username value");
		}
		return StringUtils.isNotEmpty(clientIdParam) ? clientIdParam : basicUsername;

	}

	/**
	 * Does nothing while disallowQueryString is false or the request has no query string.
	 */
	protected static void checkQueryStringValue(HttpServletRequest req, String key, boolean denyInPostOnly) throws AccessTokenRequestException {

		boolean checkThisMethod = true;
		if (denyInPostOnly) {
			checkThisMethod = "POST".equals(req.getMethod()) || "DELETE".equals(req.getMethod());
		}
		//check query string for every method, or only for POST and DELETE when denyInPostOnly is set
		if (checkThisMethod && disallowQueryString) {
			if (req.getQueryString() != null) {
				Map<String, String> map = Util.parseQueryString(req.getQueryString(), true);
				if (map.containsKey(key)) {
					throw invalidClient(key + " MUST NOT be sent as part of the query string.");
				}
			}
		}

	}

	protected String getClientSecret(HttpServletRequest req) throws AccessTokenRequestException {
		BasicAuthValue basicAuthValue = getBasicAuthValue(req);
		String basicPassword = basicAuthValue != null ? basicAuthValue.getPassword() : null;
		// A client_secret in the query string is refused for every HTTP method.
		checkQueryStringValue(req, Parameters.CLIENT_SECRET, false);
		String clientSecretParam = req.getParameter(Parameters.CLIENT_SECRET);
		// Sending both gives a 401 even when the two values are equal.
		if (StringUtils.isNotEmpty(clientSecretParam) && StringUtils.isNotEmpty(basicPassword)) {
			throw invalidClient("The client MUST NOT use more than one authentication method in each request.");
		}
		return StringUtils.isNotEmpty(clientSecretParam) ? clientSecretParam : basicPassword;
	}

	/**
	 * The query-string check runs before getParameter, so a refused key never reaches the caller.
	 */
	protected String getSensitiveRequestParam(HttpServletRequest req, String paramKey, boolean denyInPostOnly) throws AccessTokenRequestException {
		checkQueryStringValue(req, paramKey, denyInPostOnly);
		return req.getParameter(paramKey);
	}

}
