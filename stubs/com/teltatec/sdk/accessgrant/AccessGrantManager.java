/* Stand-in for the authorization server's class of the same name, written from its callers. */
package com.teltatec.sdk.accessgrant;

import java.util.Collection;

import com.teltatec.sdk.accessgrant.exception.AccessGrantManagementException;
import com.teltatec.sdk.oauth20.Scope;

/**
 * The host's persistent grant store.
 */
public interface AccessGrantManager {

	void deleteExpiredGrants();

	Collection<AccessGrant> getByClientId(String clientId) throws AccessGrantManagementException;

	AccessGrant getByGuid(String accessGrantGuid) throws AccessGrantManagementException;

	AccessGrant getByRefreshToken(String refreshTokenValue) throws AccessGrantManagementException;

	Collection<AccessGrant> getByUserKey(String userKey) throws AccessGrantManagementException;

	AccessGrant getByUserKeyScopeClientIdGrantTypeContext(String userKey, Scope scope, String clientId, String grantType,
			String contextQualifier) throws AccessGrantManagementException;

	AccessGrantAttributesHolder getGrantAttributes(String accessGrantGuid) throws AccessGrantManagementException;

	boolean isDataSourceInUse(String dataSourceName);

	void revokeGrant(String accessGrantGuid) throws AccessGrantManagementException;

	void revokeGrant(String userKey, String accessGrantGuid) throws AccessGrantManagementException;

	void saveGrant(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder)
			throws AccessGrantManagementException;

	void saveGrantPost(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder,
			String consentRequestJSONString) throws AccessGrantManagementException;

	void saveGrantPut(AccessGrant accessGrant, AccessGrantAttributesHolder accessGrantAttributesHolder,
			String consentRequestJSONString) throws AccessGrantManagementException;

	void updateGrantAttributes(String accessGrantGuid, AccessGrantAttributesHolder accessGrantAttributesHolder)
			throws AccessGrantManagementException;

	void updateRefreshToken(AccessGrant accessGrant) throws AccessGrantManagementException;
}
