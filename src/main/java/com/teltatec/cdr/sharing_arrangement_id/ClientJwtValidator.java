/*
 * Authenticates an OAuth client from a signed JWT client assertion sent with a token request.
 * getValidClient makes sure each assertion parameter appears at most once. It parses the assertion
 * once without checking the signature, only to read its sub claim. It then loads the client named
 * by sub and checks it against the request's client id, its enabled flag and its JWT setting.
 * validateJwt then re-processes the same parsed context against that client's keys, allowed
 * algorithms, audiences, expiry and, optionally, a replay record keyed by jti. The constructor
 * reads its limits once from the credentials-validator config store and also writes the static
 * query-string flag that the base-class checks read.
 */
package com.teltatec.cdr.sharing_arrangement_id;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.SubValidator;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.sourceid.common.Util;
import org.sourceid.config.ConfigStore;
import org.sourceid.config.ConfigStoreFarm;
import org.sourceid.config.GlobalRegistry;
import org.sourceid.oauth20.domain.AuthzServerManager;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientManager;
import org.sourceid.oauth20.domain.ClientVerificationKeyResolver;
import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.openid.connect.domain.OpenIdConnectProviderInfo;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.saml20.metadata.MetaDataFactory;
import org.sourceid.saml20.profiles.AdapterPathSupport;
import org.sourceid.saml20.service.AssertionReplayPreventionService;
import org.sourceid.saml20.service.BearerAssertionReplayPreventionServiceException;
import org.sourceid.saml20.state.StateMgmtFactory;
import org.sourceid.util.BaseUrlUtil;
import org.sourceid.websso.AuditLogger;
import org.sourceid.websso.profiles.idp.AsAuditLogger;

/**
 * Authenticates OAuth clients by a signed JWT client assertion (jwt-bearer).
 */
public class ClientJwtValidator extends CredentialsValidator {

	/**
	 * Client lookups go through this service's cache; getClient turns its lookup failures into a
	 * token request error.
	 */
	private ClientManager clientManager = (ClientManager) GlobalRegistry.getService(ClientManager.class);

	private AuthzServerManager authServerManager = MgmtFactory.getAuthzServerManager();
	private final Log log = LogFactory.getLog(this.getClass());

	private final ConfigStore config;
	/**
	 * Both limits default to 60 when the config store has no value: the skew is in seconds and the
	 * future validity is in minutes.
	 */
	private final int secondsOfAllowedClockSkew;
	private final int maxFutureValidityInMinute;

	private static final String INVALID_JWT_ERROR = "Invalid JWT token";

	public ClientJwtValidator() {
		config = ConfigStoreFarm.getConfig(OAUTH_CREDENTIALS_VALIDATOR_CONFIG_STORE_FILE);
		secondsOfAllowedClockSkew = config.getIntValue("secondsOfAllowedClockSkewforJWT", 60);
		maxFutureValidityInMinute = config.getIntValue("maxFutureValidityInMinutesForJWT", 60);
		// disallowQueryString is static, so this write applies to every validator, and the last
		// constructor to run decides its value.
		disallowQueryString = config.getBooleanValue("disallowQueryString", true);
	}

	/**
	 * With a client-specific algorithm such as RS256, only that one JWS algorithm passes;
	 * otherwise any of the provider's supported verification algorithms does. processContext
	 * rejects any algorithm outside the whitelist.
	 */
	private AlgorithmConstraints getAlgorithmConstraints(Client client) {
		String[] algsArray;
		// Use the configured algorithms if configured for the client
		if (StringUtils.isNotBlank(client.getTokenEndpointAuthSigningAlgorithm())) {
			algsArray = new String[] { client.getTokenEndpointAuthSigningAlgorithm() };
		} else {
			// Use the default supported algorithms
			List<String> algs = OpenIdConnectProviderInfo.getVerificationAlgorithmsSupported();
			algsArray = algs.toArray(new String[algs.size()]);
		}
		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algsArray);
	}

	/**
	 * Returns null when no client was authenticated: either no JWT assertion type was sent and the
	 * requested client is not set up for JWT, or the sub claim names no known client. Every other
	 * failure throws.
	 */
	@Override
	public Client getValidClient(HttpServletRequest req) throws AccessTokenRequestException {
		Client client = null;
		JwtContext jwtContext = null;

		String httpRequestClientId = CredentialsValidator.getClientId(req);
		// requestedClient is used only in the non-JWT branch, to reject a JWT-configured client
		// that omitted the assertion type.
		Client requestedClient = getClient(httpRequestClientId);

		// Repeated parameters are rejected before any value is read, so it never matters which
		// value getParameter would pick.
		checkRequestForMultipleValues(req, "client_assertion_type");
		checkRequestForMultipleValues(req, "client_assertion");

		String assertionType = getSensitiveRequestParam(req, "client_assertion_type", true);
		log.error("getValidClient 1 - " + assertionType);

		if ("urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals(assertionType)) {
			jwtContext = getJwtContext(req);

			try {
				log.error("getValidClient 2");
				// The sub claim is still unverified here; it only picks whose keys verify the
				// signature later in validateJwt.
				String subject = jwtContext.getJwtClaims().getSubject();
				AuditLogger.setPartnerId(subject);
				client = getClient(subject);
				if (null != client) {
					log.error("getValidClient 3");
					// A disabled JWT client only gets its audit description here. The exception is
					// thrown at the later enabled check, so a client-id mismatch is reported
					// first.
					if (client.isJwtAuthn() && !client.isEnabled()) {
						AsAuditLogger.setDescription("The client is disabled.");
					}
					// Example: client_id "a" in the request with sub "b" in the JWT gives a 400
					// invalid_request.
					if (httpRequestClientId != null && !client.getClientId().equals(httpRequestClientId)) {
						throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_request,
								" The client id '" + httpRequestClientId +
								"' in the request does not match with the JWT's sub claim value '" + client.getClientId() + "'", 400);
					}
					if (!(client.isJwtAuthn() && client.isEnabled())) {
						throw CredentialsValidator.invalidClient("Invalid client or client credentials.");
					}
					log.error("getValidClient 4");
					// A client secret sent alongside the assertion counts as mixing authentication
					// methods and gives a 401.
					checkForClientSecret(req);
				}
			} catch (MalformedClaimException e) {
				log.error("getValidClient 5");
				log.error(e);
				throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_request, INVALID_JWT_ERROR, 400);
			}
		} else {
			if (null != requestedClient && requestedClient.isJwtAuthn()) {
				log.error("getValidClient 6");
				throw CredentialsValidator.invalidClient("The client '" + requestedClient.getClientId() +
				"' is configured to use JWT but the corresponding assertion type was not sent in the request.");
			}
			log.error("getValidClient 7");
		}

		log.error("getValidClient 8");
		// validateJwt either returns true or throws, so the null return only happens when no
		// client was found.
		if (null != client && validateJwt(client, jwtContext, req)) {
			log.error("getValidClient 9");
			return client;
		} else {
			log.error("getValidClient 10");
			return null;
		}
	}

	/**
	 * Callers treat a null result as an unknown client id; a lookup failure throws instead.
	 */
	private Client getClient(String clientId) throws AccessTokenRequestException {
		try {
			return clientManager.getCachedClient(clientId);
		} catch (ClientManager.ClientManagementException e) {
			AsAuditLogger.log("Database Exception");
			log.error("Unable to get client from client database", e);
			throw new AccessTokenRequestException(null, "Unable to get client from client database.");
		}
	}

	private JwtContext getJwtContext(HttpServletRequest request) throws AccessTokenRequestException {
		String jwt = getSensitiveRequestParam(request, "client_assertion", true);
		if (StringUtils.isEmpty(jwt)) {
			throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_request, "Unable to find a valid client_assertion of type urn:ietf:params:oauth:client-assertion-type:jwt-bearer. ", 400);
		}
		// Only the subject is read here; the signature is verified later in validateJwt
		JwtConsumer validateSubJwtConsumer = new JwtConsumerBuilder().setSkipAllDefaultValidators().registerValidator(new SubValidator(true)).setDisableRequireSignature().setSkipSignatureVerification().build();
		try {
			return validateSubJwtConsumer.process(jwt);
		} catch (InvalidJwtException e) {
			log.error(e);
			throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_client, INVALID_JWT_ERROR, 400);
		}
	}

	/**
	 * No value, or a single value, passes.
	 */
	private void checkRequestForMultipleValues(HttpServletRequest request, String paramName) throws AccessTokenRequestException {
		String[] values = request.getParameterValues(paramName);
		if (null != values && values.length > 1) {
			throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_request, "parameter " + paramName + " repeats");
		}
	}

	/**
	 * processContext checks the context that getJwtContext already parsed. It requires sub and
	 * exp, an audience from getAcceptableAudiences, a signature verified with a key resolved from
	 * the client, and an exp no further ahead than the configured limit, with the clock skew
	 * allowed. The method returns true or throws; it never returns false.
	 */
	private boolean validateJwt(Client client, JwtContext jwtContext, HttpServletRequest req) throws AccessTokenRequestException {
		String clientId = client.getClientId();
		log.error("validateJwt 1");
		boolean enforceOneTimeOnly = client.isEnforceReplayPrevention();
		VerificationKeyResolver resolver = new ClientVerificationKeyResolver(client, true);
		log.error("validateJwt 2");
		try {
			JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder().setRequireSubject().setRequireExpirationTime().setExpectedAudience(getAcceptableAudiences(req)).setSkipVerificationKeyResolutionOnNone().setVerificationKeyResolver(resolver).setJwsAlgorithmConstraints(getAlgorithmConstraints(client)).setAllowedClockSkewInSeconds(secondsOfAllowedClockSkew).setMaxFutureValidityInMinutes(maxFutureValidityInMinute);
			if (enforceOneTimeOnly) {
				// A jti is required only when replay prevention is on, because it forms the replay
				// key.
				jwtConsumerBuilder.setRequireJwtId();
			}
			log.error("validateJwt 3");
			JwtConsumer jwtConsumer = jwtConsumerBuilder.build();
			jwtConsumer.processContext(jwtContext);
			JwtClaims claims = jwtContext.getJwtClaims();
			// The claims map is exposed to later request handling only after processContext has
			// verified the token.
			req.setAttribute("com.teltatec.oauth.client.jwtClaimsMap", claims.getClaimsMap());
			String iss = claims.getIssuer();
			log.error("validateJwt 4");
			if (StringUtils.isEmpty(iss)) {
				throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_client, "Issuer (iss) claim must be present.", 400);
			}
			if (enforceOneTimeOnly) {
				/* One time JWT use */
				log.error("validateJwt 5");
				String jwtId = claims.getJwtId();
				NumericDate expirationTime = claims.getExpirationTime();
				Calendar expiration = Util.getUtcCalendar();
				// Example: exp at 1,000,000 ms with 60 s of skew keeps the replay entry until
				// 1,060,000 ms, the last moment the consumer would still accept the token.
				long expirationTimeWithSkew = expirationTime.getValueInMillis() + secondsOfAllowedClockSkew * 1000;
				expiration.setTimeInMillis(expirationTimeWithSkew);
				AssertionReplayPreventionService replaySvc = StateMgmtFactory.getBearerAssertionReplayPreventionSvc();
				// The client id prefix keeps equal jti values from different clients apart; a true
				// result means this key was already recorded.
				boolean isUsedJwt = replaySvc.isReplay(clientId + ":" + jwtId, expiration);
				if (isUsedJwt) {
					throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_client, "Reusing JWT for client authentication.", 400);
				}
			}
		} catch (InvalidJwtException | MalformedClaimException | BearerAssertionReplayPreventionServiceException e) {
			log.error("validateJwt 6");
			log.error(e);
			throw new AccessTokenRequestException(AccessTokenRequestException.Error.invalid_client, INVALID_JWT_ERROR, 400);
		}
		log.error("validateJwt 7");
		return true;
	}

	/**
	 * An empty or missing secret passes, and any secret, whether from a parameter or HTTP Basic,
	 * gives a 401.
	 */
	private void checkForClientSecret(HttpServletRequest req) throws AccessTokenRequestException {
		String clientSecret = super.getClientSecret(req);
		if (StringUtils.isNotEmpty(clientSecret)) {
			throw CredentialsValidator.invalidClient("Invalid client or client credentials.");
		}
	}

	/**
	 * The set removes duplicates. Example: with base B and request URI /as/token.oauth2, the
	 * current endpoint equals the token endpoint, so the set holds two entries until an alternate
	 * base is configured.
	 */
	private String[] getAcceptableAudiences(HttpServletRequest req) {

		Set<String> audiences = new HashSet<String>();

		// Set PingFederate Base URL
		String baseUrl = MetaDataFactory.getLocalMetaData().getBaseUrl();
		String currentBaseUrl = BaseUrlUtil.getCurrentBaseUrl(baseUrl);
		audiences.add(currentBaseUrl);

		// Set Token Endpoint
		String tokenEndpoint = currentBaseUrl + "/as/token.oauth2";
		audiences.add(tokenEndpoint);

		// Set Current Endpoint
		String currentEndpoint = currentBaseUrl + AdapterPathSupport.getRequestUriWithoutContextPath(req);
		audiences.add(currentEndpoint);

		// A configured alternate token endpoint base adds a fourth accepted audience.
		if (StringUtils.isNotBlank(authServerManager.getTokenEndpointBaseUrl())) {
			String alternateTokenEndpoint = authServerManager.getTokenEndpointBaseUrl() + "/as/token.oauth2";
			audiences.add(alternateTokenEndpoint);
		}

		return audiences.toArray(new String[0]);
	}
}
