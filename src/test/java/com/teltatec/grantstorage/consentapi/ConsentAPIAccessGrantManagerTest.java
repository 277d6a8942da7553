/*
 * Exercises ConsentAPIAccessGrantManager through its public methods: one manager is created and
 * initialised after the host is started, then every test saves grants with save(...) and reads
 * them back by guid, user, client, refresh token, and user with scope, client, grant type and
 * context. Each test uses a new random user, so getByUserKey sees only that test's grants.
 * Attributes are NAME=VALUE strings. Per the assertions, names with the "ctx." prefix come back as
 * authentication-context attributes and other names come back as extended attributes.
 * SHARING_DURATION_EXPIRES_AT, in epoch seconds, becomes the expiry in milliseconds. CONSENTAPI_ID
 * and CONSENTAPI_STATUS steer how a save is treated.
 */
package com.teltatec.grantstorage.consentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.oauth20.token.TokenUtil;

import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.accessgrant.exception.AccessGrantManagementException;
import com.teltatec.sdk.oauth20.Scope;

import standin.Host;
import standin.TestHost;

/**
 * ConsentAPIAccessGrantManager, made as the host makes it, against the Consent API stand-in.
 */
class ConsentAPIAccessGrantManagerTest {
	/**
	 * Computed once at class load, in epoch seconds one hour ahead, and shared by all tests; the
	 * manager reports expiry in milliseconds, hence the "* 1000" in the checks.
	 */
	private static final long SHARING_DURATION_EXPIRES_AT = System.currentTimeMillis() / 1000 + 3600;
	private static ConsentAPIAccessGrantManager manager;

	@BeforeAll
	static void start() throws Exception {
		// Runs first so that conf.dir and the settings file named after
		// ConsentAPIAccessGrantManager exist before the manager is created and finishInit is
		// called.
		TestHost.start();
		manager = new ConsentAPIAccessGrantManager();
		manager.finishInit();
	}

	@Test
	void savesAGrantThatIsFoundEveryWayWithItsAttributes() {
		String user = UUID.randomUUID().toString();
		// save passes a null guid, so reading grant.getGuid() afterwards relies on saveGrant
		// filling the guid into the object it was given.
		AccessGrant grant = save(user, "rt-find", SHARING_DURATION_EXPIRES_AT, "purpose=banking", "ctx.acr=urn:acr:mfa");
		// Example: an expiry of N seconds comes back as N * 1000 milliseconds.
		assertEquals(SHARING_DURATION_EXPIRES_AT * 1000, manager.getByGuid(grant.getGuid()).getExpires());
		assertEquals(user, manager.getByGuid(grant.getGuid()).getUniqueUserIdentifer());
		assertEquals(grant.getGuid(), manager.getByUserKey(user).iterator().next().getGuid());
		assertTrue(manager.getByClientId("client").stream().anyMatch(found -> found.getGuid().equals(grant.getGuid())));
		assertEquals(grant.getGuid(), manager.getByRefreshToken("rt-find").getGuid());
		// "openid" is enough because the saved scope is "openid accounts"; "email" is not in it,
		// and context "app" differs from the saved "web", so both of the following lookups give
		// null.
		assertEquals(grant.getGuid(), manager.getByUserKeyScopeClientIdGrantTypeContext(user, new Scope("openid"), "client", "authorization_code", "web").getGuid());
		assertNull(manager.getByUserKeyScopeClientIdGrantTypeContext(user, new Scope("email"), "client", "authorization_code", "web"));
		assertNull(manager.getByUserKeyScopeClientIdGrantTypeContext(user, new Scope("openid"), "client", "authorization_code", "app"));
		AccessGrantAttributesHolder attributes = manager.getGrantAttributes(grant.getGuid());
		assertEquals("banking", attributes.getExtendedGrantAttrs().getSingleValue("purpose"));
		assertEquals("urn:acr:mfa", attributes.getAuthnContextAttrs().getSingleValue("acr"));
	}

	@Test
	void refusesAGrantWhoseSharingDurationHasPassed() {
		String user = UUID.randomUUID().toString();
		AccessGrantManagementException e = assertThrows(AccessGrantManagementException.class,
				() -> save(user, "rt-past", System.currentTimeMillis() / 1000 - 1));
		assertEquals("Refresh token expired", e.getMessage());
		assertTrue(manager.getByUserKey(user).isEmpty());
	}

	@Test
	void reportsASaveThatTheConsentApiRefuses() {
		String user = UUID.randomUUID().toString();
		AccessGrantManagementException e = assertThrows(AccessGrantManagementException.class,
				() -> save(user, "rt-pending", SHARING_DURATION_EXPIRES_AT, "CONSENTAPI_STATUS=pending"));
		assertEquals("Unable to save grant", e.getMessage());
		assertThrows(AccessGrantManagementException.class,
				() -> save(user, "rt-unknown", SHARING_DURATION_EXPIRES_AT, "CONSENTAPI_ID=" + UUID.randomUUID()));
		assertTrue(manager.getByUserKey(user).isEmpty());
	}

	@Test
	void replacesTheConsentGivenAndReturnsOnlyAcceptedOnes() {
		String user = UUID.randomUUID().toString();
		AccessGrant first = save(user, "rt-first", SHARING_DURATION_EXPIRES_AT);
		// Naming the first grant's guid replaces that grant: the user still has one grant, and
		// that grant now carries the new refresh token and purpose.
		save(user, "rt-second", SHARING_DURATION_EXPIRES_AT, "CONSENTAPI_ID=" + first.getGuid(), "purpose=replaced");
		assertEquals(1, manager.getByUserKey(user).size());
		assertEquals("replaced", manager.getGrantAttributes(first.getGuid()).getExtendedGrantAttrs().getSingleValue("purpose"));
		assertEquals(first.getGuid(), manager.getByRefreshToken("rt-second").getGuid());

		// The same grant with status "revoked" is no longer returned by guid or by user.
		save(user, "rt-first", SHARING_DURATION_EXPIRES_AT, "CONSENTAPI_ID=" + first.getGuid(), "CONSENTAPI_STATUS=revoked");
		assertNull(manager.getByGuid(first.getGuid()));
		assertTrue(manager.getByUserKey(user).isEmpty());
	}

	@Test
	void rotatesTheRefreshTokenAndUpdatesAttributes() {
		AccessGrant saved = save(UUID.randomUUID().toString(), "rt-old", SHARING_DURATION_EXPIRES_AT, "purpose=banking", "ctx.acr=urn:acr:pwd");
		AccessGrant grant = manager.getByGuid(saved.getGuid());
		// Only the hashed refresh token changes, digested the same way save digests it; the checks
		// that follow show updateRefreshToken keeps the attributes.
		grant.setHashedRefreshTokenValue(TokenUtil.digestToken("rt-new"));
		manager.updateRefreshToken(grant);
		assertNull(manager.getByRefreshToken("rt-old"));
		assertEquals(grant.getGuid(), manager.getByRefreshToken("rt-new").getGuid());
		assertEquals("urn:acr:pwd", manager.getGrantAttributes(grant.getGuid()).getAuthnContextAttrs().getSingleValue("acr"));
		assertEquals("banking", manager.getGrantAttributes(grant.getGuid()).getExtendedGrantAttrs().getSingleValue("purpose"));

		// Sixty seconds earlier; updateGrantAttributes also moves the expiry, which is then
		// reported as shorter * 1000.
		long shorter = SHARING_DURATION_EXPIRES_AT - 60;
		manager.updateGrantAttributes(grant.getGuid(), Host.attributes(new String[] {"SHARING_DURATION_EXPIRES_AT=" + shorter, "purpose=savings", "ctx.acr=urn:acr:mfa" }, 0));
		AccessGrantAttributesHolder updated = manager.getGrantAttributes(grant.getGuid());
		assertEquals("savings", updated.getExtendedGrantAttrs().getSingleValue("purpose"));
		assertEquals("urn:acr:mfa", updated.getAuthnContextAttrs().getSingleValue("acr"));
		assertEquals(shorter * 1000, manager.getByGuid(grant.getGuid()).getExpires());
	}

	@Test
	void revokesAGrantByGuidOrByItsOwnUser() {
		String user = UUID.randomUUID().toString();
		AccessGrant byUser = save(user, "rt-user", SHARING_DURATION_EXPIRES_AT);
		// A user key that does not own the grant gives an exception and leaves the grant in place.
		assertThrows(AccessGrantManagementException.class, () -> manager.revokeGrant("someone-else", byUser.getGuid()));
		assertNotNull(manager.getByGuid(byUser.getGuid()));
		manager.revokeGrant(user, byUser.getGuid());
		assertNull(manager.getByGuid(byUser.getGuid()));

		AccessGrant byGuid = save(user, "rt-guid", SHARING_DURATION_EXPIRES_AT);
		manager.revokeGrant(byGuid.getGuid());
		assertNull(manager.getByGuid(byGuid.getGuid()));
		// A second revoke of the same guid throws.
		assertThrows(AccessGrantManagementException.class, () -> manager.revokeGrant(byGuid.getGuid()));
	}

	/**
	 * Saves a grant of the user to "client" (no grant lifetime of its own), scope "openid accounts",
	 * context "web", with the sharing duration and the NAME=VALUE attributes given.
	 */
	private static AccessGrant save(String user, String refreshToken, long sharingDurationExpiresAt, String... attributes) {
		long now = System.currentTimeMillis();
		// Issued and updated both get the current time in milliseconds; guid and the grant's own
		// expiry are null.
		AccessGrant grant = new AccessGrant(TokenUtil.digestToken(refreshToken), null, user, "authorization_code", new Scope("openid", "accounts"),
				"client", now, now, null, "web");
		// The sharing duration goes first and the caller's attributes follow, e.g. ("purpose=x")
		// gives ["SHARING_DURATION_EXPIRES_AT=...", "purpose=x"].
		String[] all = new String[attributes.length + 1];
		all[0] = "SHARING_DURATION_EXPIRES_AT=" + sharingDurationExpiresAt;
		System.arraycopy(attributes, 0, all, 1, attributes.length);
		manager.saveGrant(grant, Host.attributes(all, 0));
		return grant;
	}
}
