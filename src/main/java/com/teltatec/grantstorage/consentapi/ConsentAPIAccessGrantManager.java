package com.teltatec.grantstorage.consentapi;

import com.teltatec.common.util.ServiceInformation;
import com.teltatec.configservice.AutoReloadable;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.accessgrant.AccessGrantManager;
import com.teltatec.sdk.accessgrant.exception.AccessGrantManagementException;
import com.teltatec.sdk.oauth20.AccessTokenIssuer;
import com.teltatec.sdk.oauth20.Scope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.config.ConfigStore;
import org.sourceid.config.ConfigStoreFarm;
import org.sourceid.config.NoSuchValueException;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.PersistentGrantLifetimeHelper;
import org.sourceid.oauth20.token.TokenUtil;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.util.log.AttributeMap;

/**
 * Externalise the storage of grants to a remote consent API.
 */
public class ConsentAPIAccessGrantManager implements AccessGrantManager, ServiceInformation, AutoReloadable{
	private static final String CONSENT_URL_EXTENSION = "/consent/v1/consents";
	private static final HostnameVerifier DEFAULT_HOSTNAMEVERIFIER = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
	/*
	 * Prefix of the refresh token collaborator
	 */
	private static final String COLLABORATOR_RT = "RT:";
	/*
	 * Configuration
	 */
	protected static final String CONFIG_CONSENTAPI_HOST = "CONSENT_API_HOST";
	
	protected static final String CONFIG_CONSENTDEFINITION = "CONSENT_API_DEFAULT_DEFINITION";
	
	protected static final String CONFIG_CONSENTAPI_SCOPE = "CONSENT_API_ADMINSCOPE";
	protected static final String CONFIG_CONSENTAPI_CLIENTID = "CONSENT_API_CLIENTID";
	protected static final String CONFIG_CONSENTAPI_ATM = "CONSENT_API_ACCESSTOKENMANAGER";
	
	protected static final String CONFIG_CONSENTAPI_DATATEXT = "CONSENT_API_DATATEXT";
	protected static final String CONFIG_CONSENTAPI_ACTOR = "CONSENT_API_ACTOR";
	
	protected static final String CONFIG_CONSENTAPI_USERNAME = "CONSENT_API_USERNAME";
	protected static final String CONFIG_CONSENTAPI_PASSWORD = "CONSENT_API_PASSWORD";

	protected static final String CONFIG_IGNORESSL = "HTTP_IGNORE_SSL";
	protected static final String CONFIG_MAXCONNECTIONS = "HTTP_MAX_CONNECTIONS";
	protected static final String CONFIG_IDLE_TIMEOUT = "HTTP_IDLE_TIMEOUT";

	/*
	 * Defaults
	 */
	private static final String DEFAULT_ADMIN_SCOPE = "consent_admin";
	private static final String DEFAULT_PURPOSE = "Assign application permission";
	private static final String DEFAULT_TITLE = "PingFederate persistent grant";
	private static final String DEFAULT_STATUS = "accepted";
	private static final String DEFAULT_CONSENT_ACTOR = "cn=consent service account";

	private static final int DEFAULT_MAXCONNECTIONS = 100;
	private static final int DEFAULT_IDLE_TIMEOUT = 5000;
	
	/*
	 * Overrides
	 */
	private static final String GRANT_OVERRIDE_PURPOSE = "CONSENTAPI_PURPOSE";
	private static final String GRANT_OVERRIDE_AUDIENCE = "CONSENTAPI_AUDIENCE";
	private static final String GRANT_OVERRIDE_STATUS = "CONSENTAPI_STATUS";
	private static final String GRANT_OVERRIDE_DEFINITION = "CONSENTAPI_DEFINITION";
	private static final String GRANT_OVERRIDE_DATATEXT = "CONSENTAPI_DATATEXT";
	private static final String GRANT_OVERRIDE_CONSENTID = "CONSENTAPI_ID";
	private static final String GRANT_OVERRIDE_TITLE = "CONSENTAPI_TITLETEXT";

	/**
	 * The pool is created once and kept across reloads. Each reload resizes it and builds a new
	 * client on top of the same pool.
	 */
	private final PoolingHttpClientConnectionManager poolingConnManager;
	
	protected final Log log = LogFactory.getLog(this.getClass());
	private CloseableHttpClient httpClient;
	private HttpClientContext clientContext;
	private String defaultConsentDefinition;
	private String consentAPIHost;
	private String consentAPIAdminScope;
	private String consentAPIClientId;
	private String consentAPIClientATM;
	
	private String consentAPIActor;
	private String defaultDataText;

	private String basicAuthString;

	public ConsentAPIAccessGrantManager() throws Exception {
		poolingConnManager = new PoolingHttpClientConnectionManager();
		loadConfig();
	}
	
	/**
	 * Unlike the no-argument constructor, this one lets configuration and TLS setup errors escape.
	 */
	protected ConsentAPIAccessGrantManager(ConfigStore configStore) throws Exception {
		poolingConnManager = new PoolingHttpClientConnectionManager();
		loadConfig(configStore);
	}
	
	@Override
	public void finishInit() {
		AutoReloadable.super.finishInit();
		// Reloads configuration once the framework finishes init, which rebuilds the HTTP client.
		loadConfig();
	}
	
	/**
	 * Not-implemented
	 */
	@Override
	public void deleteExpiredGrants() {
	}

	@Override
	public Collection<AccessGrant> getByClientId(String clientId) throws AccessGrantManagementException {
		
		Collection<GrantHolder> grantHolderList = getGrantHolderByClientId(clientId);
		
		
		// Null means the search did not get a 200, so a failed call and an empty result both
		// return an empty list.
		if(grantHolderList == null) {
			String msg = "Could not locate grant from client_id";
			log.warn(msg);
			return new ArrayList<AccessGrant>(0);
		}
		
		List<AccessGrant> returnGrants = new ArrayList<AccessGrant>(grantHolderList.size());
		for(GrantHolder grantHolder : grantHolderList) {
			returnGrants.add(grantHolder.getAccessGrant());
		}
		return returnGrants;
		
	}
	
	
	@Override
	public AccessGrant getByGuid(String accessGrantGuid) throws AccessGrantManagementException {
		if(log.isDebugEnabled()) {
			log.debug("getByGuid:" + accessGrantGuid);
		}


		GrantHolder grantHolder = getGrantHolderByGuid(accessGrantGuid);
		if(grantHolder == null) {
			return null;
		}
		AccessGrant returnGrant = grantHolder.getAccessGrant();
		if(log.isDebugEnabled()) {
			log.debug("ctxQualifier:" + returnGrant.getContextualQualifier());
		}
		return returnGrant;
	}

	@Override
	public AccessGrant getByRefreshToken(String refreshTokenValue) throws AccessGrantManagementException {
		if(log.isDebugEnabled()) {
			log.debug("getByRefreshToken");
		}
		// The lookup uses the digest, because only the hashed refresh token is stored, as the RT
		// collaborator.
		String hashedRefreshToken = TokenUtil.digestToken(refreshTokenValue);
		
		if(log.isDebugEnabled()) {
			log.debug("getByRefreshToken:hashed:" + hashedRefreshToken);
		}
		List<GrantHolder> grantHolderList = getGrantHolderByHashedRefreshToken(hashedRefreshToken);
		// Exactly one match is required. No match and several consents sharing the same hashed
		// token both return null.
		if(grantHolderList != null && grantHolderList.size() == 1) {
			return grantHolderList.get(0).getAccessGrant();
		}
		
		String msg = "Could not locate grant from refresh token";
		log.warn(msg);
		return null;
	}

	
	@Override
	public Collection<AccessGrant> getByUserKey(String userKey) throws AccessGrantManagementException {
		Collection<GrantHolder> grantHolderList = getGrantHolderByUserKey(userKey);
		
		if(grantHolderList == null) {
			String msg = "Could not locate grant from user key";
			log.warn(msg);
			return new ArrayList<AccessGrant>(0);
		}
		
		List<AccessGrant> returnGrants = new ArrayList<AccessGrant>(grantHolderList.size());
		for(GrantHolder grantHolder : grantHolderList) {
			returnGrants.add(grantHolder.getAccessGrant());
		}
		return returnGrants;
	}

	
	
	@Override
	public AccessGrant getByUserKeyScopeClientIdGrantTypeContext(String userKey, Scope scope, String clientId, String grantType,
			String contextQualifier) throws AccessGrantManagementException {

		// The server filters only by subject and audience; scope, grant type and qualifier are
		// matched below.
		Collection<GrantHolder> returnGrants= getGrantHolderByUserKeyClientId(userKey, clientId);
		
		if(returnGrants == null ) {
			String msg = "Could not locate grant from user_key, scope, clientid, grant_type";
			log.warn(msg);
			return null;
		}
		
		for(GrantHolder grantHolder : returnGrants) {
			AccessGrant currentGrant = grantHolder.getAccessGrant();
			if(currentGrant.getScope().hasAllScopes(scope)) {
				// A match needs the stored scope to contain every requested scope (it may hold
				// more), the same grant type and the same contextual qualifier. The first match in
				// server order is returned.
				if(currentGrant.getGrantType().contentEquals(grantType)) {
					if(currentGrant.getContextualQualifier().equals(contextQualifier)) {
						return currentGrant;
					}
				}
			}
		}
		
		return null;
	}

	@Override
	public AccessGrantAttributesHolder getGrantAttributes(String accessGrantGuid) throws AccessGrantManagementException {
		GrantHolder grantHolder = getGrantHolderByGuid(accessGrantGuid);
		if(grantHolder == null) {
			return null;
		}
		return grantHolder.getAccessGrantAttributesHolder();
	}

	/**
	 * No data source is used, so this is always false.
	 */
	public boolean isDataSourceInUse(String dataSourceName) {
		return false;
	}


	/**
	 * Deletes a persistent grant by Guid (ID).
	 */
	@Override
	public void revokeGrant(String accessGrantGuid) throws AccessGrantManagementException {
		// false covers a reply that is not 204.
		if(!deleteGrantHolderByGuid(accessGrantGuid)) {
			throw new AccessGrantManagementException("Unable to revoke token");
		}
	}

	/**
	 * Delete grant by user and grant guid
	 */
	@Override
	public void revokeGrant(String userKey, String accessGrantGuid) throws AccessGrantManagementException {
		if(!deleteGrantHolderByUserGuid(userKey, accessGrantGuid)) {
			throw new AccessGrantManagementException("Unable to revoke token for user");
		}
	}


	/**
	 * Saves the grant as a consent. If the extended grant attributes contain a consent id, the
	 * existing consent is replaced (PUT), otherwise a new consent is created (POST).
	 *
	 * @param accessGrant the {@link AccessGrant} to be saved.
	 * @param accessGrantAttributesHolder The {@link AccessGrantAttributesHolder} to be saved.
	 */
	@Override
	public void saveGrant(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder)
			throws AccessGrantManagementException {
		
		JSONObject consentRequestJSON = generateConsentRequest(accessGrant, accessGrantAttributesHolder);
		String consentRequestJSONString = consentRequestJSON.toJSONString();
		
		// The presence of CONSENTAPI_ID selects a PUT to that id. The full request is built before
		// the choice, so generation errors, such as an expired sharing duration, throw before any
		// HTTP call.
		if(accessGrantAttributesHolder.getExtendedGrantAttrs().containsKey(GRANT_OVERRIDE_CONSENTID)) {
			saveGrantPut(accessGrant, accessGrantAttributesHolder, consentRequestJSONString);
		}
		else {
			saveGrantPost(accessGrant, accessGrantAttributesHolder, consentRequestJSONString);
		}
	}

	public void saveGrantPost(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder,
			String consentRequestJSONString) throws AccessGrantManagementException {
		
		String url = consentAPIHost + CONSENT_URL_EXTENSION;
		HttpPost request = new HttpPost(url);
		request.addHeader("Content-Type", "application/json");
		
		addAuthorizationHeader(request);
		
		StringEntity entity;
		try {
			entity = new StringEntity(consentRequestJSONString);
		} catch (UnsupportedEncodingException e) {
			throw new AccessGrantManagementException("Unable to encode entity",e);
		}
		
		request.setEntity(entity);
		
		// Creation must answer exactly 201; any other status, including 200, counts as failure.
		HttpResponseObj responseObj = executeHttpRequest(request, 201);
		if(responseObj == null) {
			throw new AccessGrantManagementException("Unable to save grant");
		}
		
		
		/*
		 * Parse response JSON.
		 */
		JSONParser parser = new JSONParser();
		JSONObject responseJSONObj = null;
		try {
			responseJSONObj = (JSONObject) parser.parse(responseObj.getResponseBody());
		} catch (ParseException e) {
			throw new AccessGrantManagementException("Unable to parse Consent API response",e);
		}
		
		// A 201 reply without an "id" leaves the grant's guid unchanged.
		if(responseJSONObj != null && responseJSONObj.containsKey("id")) {
			/*
			 * Set the generated guid
			 */
			accessGrant.setGuid(responseJSONObj.get("id").toString());
		}
	}
	
	public void saveGrantPut(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder,
			String consentRequestJSONString) throws AccessGrantManagementException {
		
		String id = accessGrantAttributesHolder.getExtendedGrantAttrs().getSingleValue(GRANT_OVERRIDE_CONSENTID);
		
		// The guid is taken from the attribute before the PUT, so it stays set even if the PUT
		// fails.
		accessGrant.setGuid(id);
		
		String url = String.format("%s%s/%s",consentAPIHost,CONSENT_URL_EXTENSION,id);
		HttpPut request = new HttpPut(url);
		request.addHeader("Content-Type", "application/json");
		
		addAuthorizationHeader(request);
		
		StringEntity entity;
		try {
			entity = new StringEntity(consentRequestJSONString);
		} catch (UnsupportedEncodingException e) {
			throw new AccessGrantManagementException("Unable to encode entity",e);
		}
		
		request.setEntity(entity);
		
		/*
		 * In the case of an update, we don't care about the response body.
		 */
		if(executeHttpRequest(request, 200) == null) {
			throw new AccessGrantManagementException("Unable to save grant");
		}
	}


	/**
	 * In order to perform a partial update to the extended grant attributes,
	 * the following attributes are updated:
	 * 
	 * Data
	 * ContextAttributes 
	 * 
	 * These attributes is mapped to:- 
	 * 
	 * data => Consent.data ContextAttributes => Consent.consentContext
	 */
	@Override
	public void updateGrantAttributes(String accessGrantGuid, 
			AccessGrantAttributesHolder accessGrantAttributesHolder)
			throws AccessGrantManagementException {
		
		AccessGrant accessGrant = getByGuid(accessGrantGuid);
		if(accessGrant == null) {
			throw new AccessGrantManagementException("Unable to locate grant");
		}
		JSONObject consentRequestJSON = generateConsentRequestUpdate(accessGrant, accessGrantAttributesHolder);
		boolean isUpdated = patchRequest(accessGrantGuid, consentRequestJSON);
		if(!isUpdated) {
			throw new AccessGrantManagementException("Unable to update grant attributes");
		}
	}
	

	/**
	 * Updating the refresh token on the persistent grant
	 */
	public void updateRefreshToken(AccessGrant accessGrant) throws AccessGrantManagementException {
		
		GrantHolder grantHolder = getGrantHolderByGuid(accessGrant.getGuid());
		
		if(grantHolder == null) {
			throw new AccessGrantManagementException("Unable to locate grant by refresh token");
		}
		JSONObject updateRefreshToken = new JSONObject();
		// Rewriting consentContext recomputes and clamps the expiry, so this update can throw for
		// an expired sharing duration. Collaborators is sent as a one-element array holding only
		// the new RT entry.
		addContextAttributes(updateRefreshToken, accessGrant, grantHolder.getAccessGrantAttributesHolder());
		JSONArray collaborators = new JSONArray();
		collaborators.add(COLLABORATOR_RT + accessGrant.getHashedRefreshTokenValue());
		updateRefreshToken.put("collaborators", collaborators);
		boolean isUpdated = patchRequest(accessGrant.getGuid(), updateRefreshToken);
		if(!isUpdated) {
			throw new AccessGrantManagementException("Unable to update refresh token");
		}
	}


	private boolean patchRequest(String accessGrantGuid, JSONObject consentRequestJSON) {
		String consentRequestJSONString = consentRequestJSON.toJSONString();
		String url = String.format("%s%s/%s",consentAPIHost,CONSENT_URL_EXTENSION,accessGrantGuid);
		HttpPatch request = new HttpPatch(url);
		request.addHeader("Content-Type", "application/json");
		
		addAuthorizationHeader(request);
		
		StringEntity entity;
		try {
			entity = new StringEntity(consentRequestJSONString);
		} catch (UnsupportedEncodingException e) {
			throw new AccessGrantManagementException("Unable to encode entity",e);
		}
		request.setEntity(entity);
		HttpResponseObj responseObj = executeHttpRequest(request, 200);
		
		// Only an exact 200 counts as success. AccessGrantManagementException is thrown in this
		// method without a throws clause, so it is an unchecked exception.
		return responseObj != null && responseObj.getStatusCode() == 200;
	}

	
	/**
	 * Generate the JSON object for a new consent request.
	 * The definition is stored as a JSON string. If parsing of the JSON fails, this is performed again using the
	 * default value.
	 * 
	 * @param accessGrant the {@link AccessGrant} value to persist.
	 * @param accessGrantAttributesHolder the {@link AccessGrantAttributesHolder} container for persistent grant values.
	 * @return the {@link JSONObject} representing the request to the consent API.
	 * @throws AccessGrantManagementException
	 */
	private JSONObject generateConsentRequest(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder) throws AccessGrantManagementException {
		
		JSONObject newRequest = new JSONObject();
		
		// Any override status is sent as given. deserializeAccessGrant drops every consent whose
		// status is not "accepted", so a grant saved with another status cannot be read back by
		// any lookup.
		String status = getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_STATUS, DEFAULT_STATUS);
		String purpose = getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_PURPOSE, DEFAULT_PURPOSE);
		String audience = getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_AUDIENCE, accessGrant.getClientId());
		String definition = getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_DEFINITION, defaultConsentDefinition);
		String dataText = getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_DATATEXT, defaultDataText);
		String title = getGrantValue(accessGrantAttributesHolder.getExtendedGrantAttrs(), GRANT_OVERRIDE_TITLE, DEFAULT_TITLE);
		newRequest.put("status", status);
		newRequest.put("subject", accessGrant.getUniqueUserIdentifer());
		newRequest.put("audience", audience);
		newRequest.put("titleText", title);
		newRequest.put("purposeText", purpose);
		newRequest.put("actor", consentAPIActor);
		// dataText is left out when it is null or empty, for example when neither the override nor
		// CONSENT_API_DATATEXT is set.
		if(!StringUtils.isEmpty(dataText)) {
			newRequest.put("dataText", dataText);
		}

		
		/*
		 * The definition is stored as a JSON string. So we must parse it as a JSONObject
		 */
		JSONParser parser = new JSONParser();
		JSONObject definitionObject = null;
		try {
			// The text "null" parses to null, which the check below catches. Valid JSON that is
			// not an object fails the cast, and that failure is not caught here.
			definitionObject = (JSONObject) parser.parse(definition);
		} catch (ParseException e) {
			/*
			 * Try default, just in case.
			 */
			log.error("Could not parse definition object, retrying with default: " + definition,e);
			// If the default definition is also unparsable, the save fails.
			try {
				definitionObject =(JSONObject)parser.parse(defaultConsentDefinition);
			} catch (ParseException e1) {
				String msg = "Could not parse default definition object: " + defaultConsentDefinition;
				log.error(msg,e1);
				throw new AccessGrantManagementException(msg, e1);
			}
		}
		
		/*
		 * This could technically be null
		 */
		if(definitionObject == null) {
			throw new AccessGrantManagementException("Could not parse definition object");
		}
		newRequest.put("definition", definitionObject);
		JSONArray collaborators = new JSONArray();
		collaborators.add(COLLABORATOR_RT + accessGrant.getHashedRefreshTokenValue());
		newRequest.put("collaborators", collaborators);


		addGrantAttributes(newRequest, accessGrant, accessGrantAttributesHolder);
		addContextAttributes(newRequest, accessGrant, accessGrantAttributesHolder);
		return newRequest;
	}

	/**
	 * Generate the update-request.
	 * @param accessGrant the {@link AccessGrant} which is being persisted;
	 * @param accessGrantAttributesHolder 
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private JSONObject generateConsentRequestUpdate(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder) throws AccessGrantManagementException {
		
		JSONObject newRequest = new JSONObject();
		newRequest.put("actor", consentAPIActor);

		addGrantAttributes(newRequest, accessGrant, accessGrantAttributesHolder);
		addContextAttributes(newRequest, accessGrant, accessGrantAttributesHolder);
		
		return newRequest;
	}

	
	/**
	 * Returns a {@link List} of {@link GrantHolder} instances based a user and client
	 * 
	 * @param userKey unique userKey (subject)
	 * @param clientId Client OAuth (audience)
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private List<GrantHolder> getGrantHolderByUserKeyClientId(String userKey, String clientId) throws AccessGrantManagementException{
		String filter = String.format("subject=%s&audience=%s", encodeQueryValue(userKey), encodeQueryValue(clientId));
		return searchGrantHolderByFilter(filter);
	}
	
	/**
	 * 
	 * Returns a {@link List} of {@link GrantHolder} instances based on the unique userKey
	 * 
	 * @param userKey unique userKey (subject)
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private List<GrantHolder> getGrantHolderByUserKey(String userKey) throws AccessGrantManagementException{
		String filter = String.format("subject=%s", encodeQueryValue(userKey));
		return searchGrantHolderByFilter(filter);
	}
	
	
	/**
	 * Returns a {@link List} of {@link GrantHolder} strutures based on a hashed refresh token
	 * 
	 * @param hashedRefreshToken The hashed refresh token.
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private List<GrantHolder> getGrantHolderByHashedRefreshToken(String hashedRefreshToken) throws AccessGrantManagementException{
		// The literal "RT:" must stay equal to COLLABORATOR_RT, because that prefix is what saves
		// and refresh-token updates write into collaborators.
		String filter = String.format("collaborator=RT:%s", encodeQueryValue(hashedRefreshToken));
		return searchGrantHolderByFilter(filter);
	}
	
	
	/**
	 * Get the grants of a client.
	 * @param clientId client_id of OAuth app
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private List<GrantHolder> getGrantHolderByClientId(String clientId) throws AccessGrantManagementException{
		String filter = String.format("audience=%s", encodeQueryValue(clientId));
		return searchGrantHolderByFilter(filter);
	}
	
	
	/**
	 * URL-encodes a value for use in the search query; null is kept as null.
	 */
	private String encodeQueryValue(String value) {
		if(value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	
	/**
	 * Returns a {@link List} of GrantHolder structures based on a filter (search parameters)
	 * @param filter search parameters
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private List<GrantHolder> searchGrantHolderByFilter(String filter) throws AccessGrantManagementException{
		String url = String.format("%s%s?%s",consentAPIHost,CONSENT_URL_EXTENSION,filter);
		if(log.isDebugEnabled()) {
			log.debug("Calling URL: " + url);
		}
		HttpGet request = new HttpGet(url);
		request.addHeader("Content-Type", "application/json");
		addAuthorizationHeader(request);
		
		HttpResponseObj responseObj = executeHttpRequest(request, 200);
		
		if(responseObj == null) {
			return null;
		}
		
		JSONParser parser = new JSONParser();
		JSONObject responseJSONObj = null;
		try {
			responseJSONObj =(JSONObject) parser.parse(responseObj.getResponseBody());
		} catch (ParseException e) {
			throw new AccessGrantManagementException("Unable to parse Consent API response",e);
		}
		
		List<GrantHolder> returnList = new ArrayList<GrantHolder>();
		
		// Results are read from _embedded.consents. When either key is missing, or consents is not
		// an array, the result is an empty list. Null is returned only when the reply is not 200.
		if(!responseJSONObj.containsKey("_embedded")) {
			return returnList;
		}
		JSONObject embeddedObject = (JSONObject) responseJSONObj.get("_embedded");
		if(!embeddedObject.containsKey("consents") || !(embeddedObject.get("consents") instanceof JSONArray)) {
			return returnList;
		}
		JSONArray consentArray = (JSONArray) embeddedObject.get("consents");
		for(Object consentObject : consentArray) {
			JSONObject consentJSON = (JSONObject) consentObject;
			// Entries that deserializeAccessGrant rejects are dropped, so the list can be shorter
			// than the server's.
			GrantHolder grantHolder = deserializeAccessGrant(String.valueOf(consentJSON.get("id")), consentJSON);
			if(grantHolder != null) {
				returnList.add(grantHolder);
			}
		}
		return returnList;
	}
	
	
	/**
	 * Get a GrantHolder by the consent-guid
	 * @param accessGrantGuid
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private GrantHolder getGrantHolderByGuid(String accessGrantGuid) throws AccessGrantManagementException {
		String url = String.format("%s%s/%s",consentAPIHost,CONSENT_URL_EXTENSION,accessGrantGuid);
		HttpGet request = new HttpGet(url);
		request.addHeader("Content-Type", "application/json");
		addAuthorizationHeader(request);
		
		HttpResponseObj responseObj = executeHttpRequest(request, 200);
		
		if(responseObj == null) {
			return null;
		}
		JSONParser parser = new JSONParser();
		JSONObject responseJSONObj = null;
		try {
			responseJSONObj = (JSONObject) parser.parse(responseObj.getResponseBody());
		} catch (ParseException e) {
			throw new AccessGrantManagementException("Unable to parse Consent API response",e);
		}
		return deserializeAccessGrant(accessGrantGuid,responseJSONObj);
	}
	
	
	/**
	 * Deletes a grant, by first performing a GrantHolder lookup, and comparing the userId param against
	 * the subject attribute.
	 * 
	 * If this passes, then the grant will be deleted based on the guid
	 * 
	 * @param userKey
	 * @param accessGrantGuid
	 * @return
	 * @throws AccessGrantManagementException
	 */
	private boolean deleteGrantHolderByUserGuid(String userKey, String accessGrantGuid) throws AccessGrantManagementException {
		AccessGrant accessGrant = getByGuid(accessGrantGuid);
		// The grant is deleted only if its subject equals userKey exactly. A missing grant, or a
		// grant belonging to another user, returns false, and the caller turns that into an
		// exception.
		if(accessGrant == null || !accessGrant.getUniqueUserIdentifer().contentEquals(userKey)) {
			return false;
		}
		return deleteGrantHolderByGuid(accessGrantGuid);
	}
	
	
	/**
	 * Makes the call to deleteGrant
	 * @param accessGrantGuid the global identifier (guid) of the grant;
	 * @return boolean value which designates when deletion was successful;
	 * @throws AccessGrantManagementException 
	 */
	private boolean deleteGrantHolderByGuid(String accessGrantGuid) throws AccessGrantManagementException {
		
		String url = String.format("%s%s/%s",consentAPIHost,CONSENT_URL_EXTENSION,accessGrantGuid);
		HttpDelete request = new HttpDelete(url);
		request.addHeader("Content-Type", "application/json");
		addAuthorizationHeader(request);
		
		HttpResponseObj responseObj = executeHttpRequest(request, 204);
		
		// Deletion succeeds only on a 204 reply.
		return responseObj != null && responseObj.getStatusCode() == 204;
	}
	
	/**
	 * Takes the GrantGuid and JSON grant structure (consent) and deserialises it into a GrantHolder structure
	 * @param accessGrantGuid
	 * @param responseJSONObj
	 * @return
	 */
	private GrantHolder deserializeAccessGrant(String accessGrantGuid, JSONObject responseJSONObj) {
		/*
		 * Only accepted consents are used
		 */
		if(!responseJSONObj.containsKey("status") || !responseJSONObj.get("status").equals("accepted")) {
			return null;
		}
		// A consent missing data, consentContext or collaborators is treated as not found.
		// generateConsentRequest writes all three on create, so grants saved here pass this check.
		if(!responseJSONObj.containsKey("data") || !responseJSONObj.containsKey("consentContext") || !responseJSONObj.containsKey("collaborators")) {
			return null;
		}
		
		JSONObject extendedGrantAttrJSON = (JSONObject)responseJSONObj.get("data");
		
		JSONObject contextAttrJSON = (JSONObject)responseJSONObj.get("consentContext");
		JSONArray collaboratorsArray = (JSONArray)responseJSONObj.get("collaborators");

		String hashedRefreshToken = getValueFromCollaborators(collaboratorsArray, COLLABORATOR_RT);
		// A missing subject or audience becomes null.
		String uniqueUserId = responseJSONObj.containsKey("subject")?responseJSONObj.get("subject").toString():null;
		String grantType = contextAttrJSON.containsKey("grant-type")?contextAttrJSON.get("grant-type").toString():null;
		String scopeStr = contextAttrJSON.containsKey("scope")?contextAttrJSON.get("scope").toString():"";
		Scope scope = new Scope(scopeStr.split(" "));
		String clientId = responseJSONObj.containsKey("audience")?responseJSONObj.get("audience").toString():null;
		// json-simple parses JSON integers as Long, so these casts hold for whole numbers; a
		// fractional number would fail the cast. "updated" is a primitive long, so a missing value
		// becomes 0, while issued and expires stay null.
		Long issued = contextAttrJSON.containsKey("issued")?(Long)contextAttrJSON.get("issued"):null;
		long updated = contextAttrJSON.containsKey("updated")?(Long)contextAttrJSON.get("updated"):0L;
		Long expires = contextAttrJSON.containsKey("expires")?(Long)contextAttrJSON.get("expires"):null;
		String ctxQual = contextAttrJSON.containsKey("contextual-qualifier")?contextAttrJSON.get("contextual-qualifier").toString():null;

		AccessGrant accessGrant = new AccessGrant(hashedRefreshToken, 
				accessGrantGuid, 
				uniqueUserId, 
				grantType , 
				scope, 
				clientId,
				issued, 
				updated, 
				expires, 
				ctxQual);
		
		AttributeMap extendedGrantsAttrMap = convertJSONToAttrMap(extendedGrantAttrJSON);
		// Missing authn-ctx-attrs gives an empty context map, not null.
		AttributeMap contextAttrMap = convertJSONToAttrMap(contextAttrJSON.containsKey("authn-ctx-attrs") ? (JSONObject)contextAttrJSON.get("authn-ctx-attrs") : new JSONObject());
		
		AccessGrantAttributesHolder accessGrantAttributesHolder = 
				new AccessGrantAttributesHolder(extendedGrantsAttrMap, contextAttrMap);
		
		return new GrantHolder(accessGrantGuid, accessGrant, accessGrantAttributesHolder);
	}
	
	
	/**
	 * 
	 * Loops around the collaborators looking for the first one with the given prefix and returns
	 * its value without the prefix (for "RT:" this is the hashed refresh token).
	 * 
	 * @param collaboratorsArray the string array of collaborators, each prefixed with an indicator.
	 * @param prefix The prefix to search for
	 * @return
	 */
	private String getValueFromCollaborators(JSONArray collaboratorsArray, String prefix) {
		if(collaboratorsArray == null) {
			return null;
		}
		for(Object obj : collaboratorsArray) {
			String objStr = String.valueOf(obj);
			if(objStr.startsWith(prefix)) {
				// The prefix is stripped from the first collaborator that starts with it, so
				// "RT:abc123" yields "abc123". replaceFirst treats the prefix as a regular
				// expression; "RT:" has no special characters, so it matches literally.
				return objStr.replaceFirst(prefix, "");
			}
		}
		return null;
	}
	

	/**
	 * Converts a JSON object containing a set of keys which map collections of string values (String[])
	 * into a workable AttributeMap (String, AttributeValue).
	 * 
	 * @param jsonObject {@link JSONObject} instance.
	 * @return {@link AttributeMap} This is a mapping between {@link String} key and {@link AttributeValue} values.
	 */
	private AttributeMap convertJSONToAttrMap(JSONObject jsonObject) {
		AttributeMap returnMap = new AttributeMap();

		// Only array-valued keys are copied, and each element becomes its String.valueOf. So
		// {"a":["x",1],"b":"y"} gives a=[x, 1] and no entry for b.
		for(Object keyObj : jsonObject.keySet()) {
			Object keyObjValue = jsonObject.get(keyObj);
			if(!(keyObjValue instanceof JSONArray)) {
				continue;
			}
			String key = String.valueOf(keyObj);
			List<String> valueList = new ArrayList<String>(((JSONArray)keyObjValue).size());
			for(Object currentValue : (JSONArray)keyObjValue) { 
				valueList.add(String.valueOf(currentValue));
			}
			AttributeValue value = new AttributeValue(valueList);
			returnMap.put(key, value);
		}
		return returnMap;
	}
	
	
	/**
	 * Modifies the provided JSONObject and adds the extended grant_attributes to the correct structure.
	 * 
	 * 
	 * @param newRequest
	 * @param accessGrant
	 * @param accessGrantAttributesHolder
	 */
	private void addGrantAttributes(JSONObject newRequest, AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder) {
		JSONObject dataObject = new JSONObject();
		// An empty "data" object is still written when there are no extended attributes, because
		// reads reject consents without "data".
		if (accessGrantAttributesHolder.getExtendedGrantAttrs() != null) {
			for (String key : accessGrantAttributesHolder.getExtendedGrantAttrs().keySet()) {
				AttributeValue grantValues = accessGrantAttributesHolder.getExtendedGrantAttrs().get(key);
				Collection<String> grantValCollection = grantValues.getValuesAsCollection();
				dataObject.put(key, grantValCollection);
			}
		}
		newRequest.put("data", dataObject);
	}
	
	
	/**
	 * Modifies the provided JSONObject and adds the authn_context_attributes to the correct structure.
	 */
	private void addContextAttributes(JSONObject newRequest, AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder) {
		Client client = MgmtFactory.getClientManager().getClient(accessGrant.getClientId());
		// This sets the expiry from the client's lifetime settings and must run before the
		// sharing-duration clamp below. If the order were swapped, the client lifetime would
		// overwrite the clamp. It changes the AccessGrant passed in, so callers see the new expiry
		// after the call.
		PersistentGrantLifetimeHelper.setExpirationOnGrant(accessGrant, client, null);
		Long sharingDurationExpiresSeconds = 0L;
		
		if(accessGrantAttributesHolder.getExtendedGrantAttrs().containsKey("SHARING_DURATION_EXPIRES_AT")) {	
			if(accessGrantAttributesHolder.getExtendedGrantAttrs().get("SHARING_DURATION_EXPIRES_AT").getObjectValue() instanceof Long) {
				sharingDurationExpiresSeconds = (Long)accessGrantAttributesHolder.getExtendedGrantAttrs().get("SHARING_DURATION_EXPIRES_AT").getObjectValue();
			}
			else {
				
				try {
					sharingDurationExpiresSeconds = Long.valueOf(accessGrantAttributesHolder.getExtendedGrantAttrs().get("SHARING_DURATION_EXPIRES_AT").getValue());
				}
				catch(Exception e) {
					log.error("Unable to parse Long value for sharing duration: " + accessGrantAttributesHolder.getExtendedGrantAttrs().get("SHARING_DURATION_EXPIRES_AT").getValue());
				}
			}
		}

		// The grant must carry SHARING_DURATION_EXPIRES_AT, in epoch seconds, set to a time still
		// in the future. When the attribute is missing or cannot be parsed, the value stays 0,
		// which is always before now, so this throws. Every save, attribute update and
		// refresh-token update passes through here.
		if(sharingDurationExpiresSeconds < Instant.now().getEpochSecond()) {
			throw new AccessGrantManagementException("Refresh token expired");
		}
		/*
		 * Here we're enforcing the expiry set by the sharing duration
		 */
		if(accessGrant.getExpires() == null || accessGrant.getExpires() > (sharingDurationExpiresSeconds * 1000)) {
			accessGrant.setExpires(sharingDurationExpiresSeconds * 1000);
		}
		JSONObject contextObject = new JSONObject();
		
		
		
		// These keys are the ones deserializeAccessGrant reads back, so a renamed key on either
		// side breaks the round trip.
		contextObject.put("contextual-qualifier", accessGrant.getContextualQualifier());
		if(accessGrant.getExpires() != null) {
			contextObject.put("expires", accessGrant.getExpires());
		}
		contextObject.put("grant-type", accessGrant.getGrantType() );
		contextObject.put("issued", accessGrant.getIssued());
		// The scope is stored as its space-separated string and split on single spaces when read.
		contextObject.put("scope", accessGrant.getScope().getScopeStr());
		contextObject.put("updated", accessGrant.getUpdated());

		
		if (accessGrantAttributesHolder.getAuthnContextAttrs() != null) {
			JSONObject contextAttrs = new JSONObject();
			for (String key : accessGrantAttributesHolder.getAuthnContextAttrs().keySet()) {
				AttributeValue contextValues = accessGrantAttributesHolder.getAuthnContextAttrs().get(key);
				Collection<String> ctxValCollection = contextValues.getValuesAsCollection();
				contextAttrs.put(key, ctxValCollection);
			}
			contextObject.put("authn-ctx-attrs",contextAttrs);
		}
		
		newRequest.put("consentContext", contextObject);
	}

	
	

	/**
	 * Gets a single value from the grant attribute.
	 * @param extendedGrantAttrs {@link AttributeMap} of extended grant attributes contained within the {@link AccessGrantAttributesHolder} instance.
	 * @param grantAttr The attributeMap key;
	 * @param defaultValue The default value which will be returned.
	 * @return
	 */
	private String getGrantValue(AttributeMap extendedGrantAttrs, String grantAttr, String defaultValue) {
		if(extendedGrantAttrs == null) {
			return defaultValue;
		}
		if(!extendedGrantAttrs.containsKey(grantAttr)) {
			return defaultValue;
		}
		return extendedGrantAttrs.getSingleValue(grantAttr);
	}

	/**
	 * Get the value from {@link ConfigStore} reference. If no value exists, then simply return the default value.
	 * @param configStore the {@link ConfigStore} instance.
	 * @param configName The {@link String} which houses the value to lookup.
	 * @param defaultValue The {@link String} default value.
	 * @return
	 * @throws NoSuchValueException
	 */
	private String getConfig(ConfigStore configStore, String configName, String defaultValue) throws NoSuchValueException {
		// When the key exists, the default handed to the store is "", not defaultValue.
		if(configStore.getKeys().contains(configName)) {
			return configStore.getStringValue(configName, "");
		}
		return defaultValue;
	}

	/**
	 * Get the value from {@link ConfigStore} reference. If no value exists, then simply return a null value.
	 * @param configStore the {@link ConfigStore} instance.
	 * @param configName The {@link String} which houses the value to lookup.
	 * @return
	 * @throws NoSuchValueException
	 */
	private String getConfig(ConfigStore configStore, String configName) throws NoSuchValueException {
		return getConfig(configStore, configName, null);
	}
	
	/**
	 * Gets the configuration value as boolean. Returns false if it does NOT exist.
	 * @param configStore
	 * @param configName
	 * @return
	 * @throws NoSuchValueException
	 */
	private Boolean getConfigBoolean(ConfigStore configStore, String configName) throws NoSuchValueException{
		// A missing key means false.
		if(configStore.getKeys().contains(configName)) {
			return configStore.getBooleanValue(configName);
		}
		return false;
	}
	
	/**
	 * Gets the configuration value as {@link Integer} based on a {@link ConfigStore} instance. If value doesn't exist, then return
	 * default. If value isn't an integer, the log it.
	 * @param configStore {@link ConfigStore} instance.
	 * @param configName The Configuration parameter.
	 * @param defaultValue The default value.
	 * @return
	 * @throws NoSuchValueException
	 */
	private Integer getConfigInteger(ConfigStore configStore, String configName, int defaultValue) throws NoSuchValueException {
		if(configStore.getKeys().contains(configName)) {
			String stringVal = configStore.getStringValue(configName);
			try {
				// A value that is not an integer, for example "100a", is logged and the default is
				// used.
				return Integer.parseInt(stringVal);
			}
			catch(NumberFormatException e) {
				log.error(String.format("There was an issue parsing %s into an integer", stringVal));
			}
		}
		return defaultValue;
	}
	
	
	/**
	 * Load configuration for this class.
	 */
	private void loadConfig() {
		log.info("Loading configuration");
		ConfigStore configStore = ConfigStoreFarm.getConfig(this.getClass());
		// Configuration failures are logged and swallowed here, leaving the earlier settings in
		// place, or nulls on the first load. The constructor that takes a ConfigStore propagates
		// them instead.
		try {
			loadConfig(configStore);
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | NoSuchValueException e) {
			log.warn("Could not load configuration",e);
		}
	}
	
	
	/**
	 * Load configuration for this class, passing in a {@link ConfigStore} instance.
	 * @param configStore {@link ConfigStore} instance.
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws NoSuchValueException
	 */
	private void loadConfig(ConfigStore configStore) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, NoSuchValueException {

		/*
		 * HTTP Entity
		 */
		boolean ignoreSSLErrors = getConfigBoolean(configStore,CONFIG_IGNORESSL);
		int maxConnections = getConfigInteger(configStore,CONFIG_MAXCONNECTIONS,DEFAULT_MAXCONNECTIONS);
		int idleTimeout = getConfigInteger(configStore,CONFIG_IDLE_TIMEOUT,DEFAULT_IDLE_TIMEOUT);
		
		
		/*
		 * Default Consent JSON which should be used.
		 * 
		 */
		defaultConsentDefinition = getConfig(configStore,CONFIG_CONSENTDEFINITION);
		defaultDataText = getConfig(configStore,CONFIG_CONSENTAPI_DATATEXT);
		
		
		consentAPIHost = getConfig(configStore,CONFIG_CONSENTAPI_HOST);
		consentAPIAdminScope = getConfig(configStore,CONFIG_CONSENTAPI_SCOPE,DEFAULT_ADMIN_SCOPE);
		consentAPIClientATM = getConfig(configStore,CONFIG_CONSENTAPI_ATM);
		consentAPIClientId = getConfig(configStore,CONFIG_CONSENTAPI_CLIENTID);
		consentAPIActor = getConfig(configStore,CONFIG_CONSENTAPI_ACTOR,DEFAULT_CONSENT_ACTOR);


		String username = configStore.getStringValue(CONFIG_CONSENTAPI_USERNAME, "");
		String password = configStore.getStringValue(CONFIG_CONSENTAPI_PASSWORD, "");
		
		// Basic auth is used only when both username and password are non-empty; otherwise
		// addAuthorizationHeader issues a bearer token. For example, username u and password p
		// give "Basic dTpw". getBytes uses the platform default charset.
		if(!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			String userPass = username + ":" + password;
			this.basicAuthString = "Basic " + new String(Base64.getEncoder().encode(userPass.getBytes()));
		}
		
		/*
		 * TLS Connection (not mutual TLS)
		 */
		prepareHttpConnection(maxConnections, idleTimeout, ignoreSSLErrors);

		
	}

	/**
	 * Prepare the (Closeable)HttpClient with TLS config. Additionally, if ignoreSSLErrors is true, then
	 * trust all certificates.
	 * 
	 * @param maxConnections max number of connections
	 * @param idleTimeout idle timeout
	 * @param ignoreSSLErrors true or false
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 */
	private void prepareHttpConnection(int maxConnections,int idleTimeout, boolean ignoreSSLErrors) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// HTTPS connections offer only TLS 1.2.
		String[] httpsProtocolSupport = new String[] { "TLSv1.2" };
		HostnameVerifier hostnameVerifier = DEFAULT_HOSTNAMEVERIFIER;
		SSLContextBuilder sslCtx = SSLContexts.custom();
		if (ignoreSSLErrors) {
			hostnameVerifier = NoopHostnameVerifier.INSTANCE;
			sslCtx.loadTrustMaterial(null, new TrustStrategy() {
				// trusting all certificate
				public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					return true;
				}
			});
		}
		SSLContext sslCtxBuild = sslCtx.build();
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new SSLConnectionSocketFactory(sslCtxBuild, httpsProtocolSupport, null, hostnameVerifier)).build();

		clientContext = HttpClientContext.create();
		clientContext.setAttribute("http.socket-factory-registry", socketFactoryRegistry);

		/*
		 * Build the pooled HttpClient
		 */
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslCtxBuild, httpsProtocolSupport, null, hostnameVerifier);
		// Connections left idle for longer than idleTimeout milliseconds (5000 by default) are
		// validated before they are reused.
		poolingConnManager.setValidateAfterInactivity(idleTimeout);
		// All requests go to the one consent host, which is a single route. At most 5 requests
		// therefore run at once, whatever HTTP_MAX_CONNECTIONS says, and raising the total alone
		// adds no concurrency.
		poolingConnManager.setDefaultMaxPerRoute(5);
		poolingConnManager.setMaxTotal(maxConnections);
		// A connect may take up to 2 s, waiting for a pooled connection up to 1 s, and waiting for
		// response data up to 25 s. If 5 calls are busy for longer than a second, a further call
		// times out and surfaces as an AccessGrantManagementException.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(2000).setConnectionRequestTimeout(1000)
				.setSocketTimeout(25000).build();
		HttpClientBuilder httpClientBuilder =
				HttpClientBuilder.create()
				.setConnectionManager(poolingConnManager)
				.setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE)
				.evictExpiredConnections()
				.setSSLSocketFactory(socketFactory)
				.setDefaultRequestConfig(config);
		/*
		 * Maximum Connection Total, across all routes.
		 */
		httpClientBuilder.setMaxConnTotal(maxConnections);
		httpClient = httpClientBuilder.build();
	}

	/**
	 * Executes the provided request and returns the result as a HttpResponseObj object. This
	 * is essentially a wrapper to execute and simplify the code of any
	 * of the other execution methods.
	 * This method also performs a check against an expected status code. If the return status is not as expected
	 * then we return null;
	 * 
	 * @param request to execute
	 * @param expectedStatus expected status code
	 * @return {@link HttpResponseObj}
	 * @throws AccessGrantManagementException
	 */
	private HttpResponseObj executeHttpRequest(HttpRequestBase request, int expectedStatus) throws AccessGrantManagementException {
		CloseableHttpResponse closeableResponse;
		try {
			closeableResponse = httpClient.execute(request, clientContext);
		} catch (IOException e) {
			throw new AccessGrantManagementException("Error performing request",e);
		}
		if (closeableResponse == null) {
			if (log.isTraceEnabled()) {
				log.trace("Response is null for the request");
			}
			throw new AccessGrantManagementException("Response is null");
		}

		HttpResponseObj responseObj = null;
		// Closing the response releases its pooled connection, including when the status turns out
		// to be unexpected.
		try (closeableResponse) {
			String responseContent = null;
			// A 204 reply carries no entity, so the body is not read and responseContent stays
			// null.
			if(closeableResponse.getStatusLine().getStatusCode() != 204) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(closeableResponse.getEntity().getContent()));

				StringBuffer result = new StringBuffer();
				String line = "";

				//parse the response
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				if (log.isTraceEnabled()) {
					log.trace("Response is: " + result.toString());
				}
				responseContent = result.toString();
			}
			responseObj = new HttpResponseObj(closeableResponse.getStatusLine().getStatusCode(), responseContent);
		} catch (UnsupportedOperationException | IOException e) {
			throw new AccessGrantManagementException("Unable to read response",e);
		}
		
		// Any status other than the expected one returns null instead of throwing, so callers
		// treat a 404 and a 500 alike as not found or failed. Only transport and read errors
		// throw.
		if(responseObj.getStatusCode() != expectedStatus) {
			return null;
		}
		
		return responseObj;
	}
	
	/**
	 * Adds the Authorization header, using either the basic auth string or
	 * a bearer token issued for the configured client.
	 * @param request
	 */
	private void addAuthorizationHeader(HttpRequestBase request) {
		// Basic credentials take precedence. Otherwise a new access token is issued on every call,
		// with the configured client id as "sub" and the admin scope, which is consent_admin
		// unless configured.
		if(!StringUtils.isBlank(this.basicAuthString)) {
			request.addHeader("Authorization", this.basicAuthString);
			return;
		}
		Map<String,Object> attributes = new HashMap<String,Object>();
		attributes.put("sub", consentAPIClientId);
		String accessToken = AccessTokenIssuer.issueToken(attributes, consentAPIAdminScope, null, consentAPIClientATM);
		request.addHeader("Authorization", "Bearer " + accessToken);
		
	}

	@Override
	public String getServiceName() {
		return "access-grant-manager";
	}
	
	/**
	 * This is used to house the grantGuid, grant, and grantAttributes. 
	 */
	class GrantHolder {
		private final String accessGrantGuid;
		private final AccessGrant accessGrant;
		private final AccessGrantAttributesHolder accessGrantAttributesHolder;
		
		
		
		/**
		 * Constructor
		 * @param accessGrantGuid
		 * @param accessGrant
		 * @param accessGrantAttributesHolder
		 */
		GrantHolder(String accessGrantGuid, AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder) {
			this.accessGrantGuid = accessGrantGuid;
			this.accessGrant = accessGrant;
			this.accessGrantAttributesHolder = accessGrantAttributesHolder;
		}
		
		public AccessGrant getAccessGrant() {
			return this.accessGrant;
		}
		
		public AccessGrantAttributesHolder getAccessGrantAttributesHolder() {
			return this.accessGrantAttributesHolder;
		}
		
		public String getAccessGrantGuid() {
			return this.accessGrantGuid;
		}
	}

}
