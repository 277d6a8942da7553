/*
 * Tests the token endpoint of the host that TestHost starts by posting form requests that carry
 * client assertions, then checking the status and JSON fields of each answer. Each test signs a
 * fresh RS256 JWT with assertion(...), sends it with post(...), and checks the result with
 * assertAnswer, or with assertError, which also compares error_description. All tests share one
 * host, started once in the @BeforeAll, and its client settings, including replay prevention on
 * client "jwt".
 */
package com.teltatec.cdr.sharing_arrangement_id;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

/**
 * ClientJwtValidator, through the token endpoint of the start.
 */
class ClientJwtValidatorTest {
	/**
	 * A whole form field; post URL-encodes only what follows its first '=', so the colons of the
	 * URN are encoded while the name stays as it is.
	 */
	private static final String TYPE = "client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	@BeforeAll
	static void start() {
		// The body of start is empty; the call only makes sure TestHost's static initializer has
		// run, which writes the settings and starts the host once per JVM.
		TestHost.start();
	}

	@Test
	void authenticatesAClientByItsAssertionOnceOnly() throws Exception {
		// The same compact JWT is posted twice below; client "jwt" has enforceReplayPrevention
		// set, so only the first use is accepted.
		String assertion = assertion("jwt", TestHost.BASE_URL + "/as/token.oauth2", TestHost.CLIENT_KEY.getPrivateKey());
		assertAnswer(200, "client_id", "jwt", post(null, null, TYPE, "client_assertion=" + assertion));
		assertError(400, "invalid_client", "Reusing JWT for client authentication.", post(null, null, TYPE, "client_assertion=" + assertion));
	}

	@Test
	void refusesAJwtClientWithoutItsAssertionOrDisabled() throws Exception {
		// Only the error field is checked here, not the description.
		assertAnswer(401, "error", "invalid_client", post(null, null, "client_id=jwt"));
		assertError(401, "invalid_client", "Invalid client or client credentials.",
				post(null, null, TYPE, "client_assertion=" + assertion("disabled", TestHost.BASE_URL, TestHost.CLIENT_KEY.getPrivateKey())));
	}

	@Test
	void refusesAnAssertionForAnotherAudienceOrByAnotherKey() throws Exception {
		// Both failures give the same 400 "Invalid JWT token", so the answer does not tell a wrong
		// audience from a wrong key.
		String otherAudience = assertion("jwt", "https://elsewhere/as/token.oauth2", TestHost.CLIENT_KEY.getPrivateKey());
		assertError(400, "invalid_client", "Invalid JWT token", post(null, null, TYPE, "client_assertion=" + otherAudience));
		// A freshly generated RSA key that is not in the JWK Set registered for "jwt".
		String otherKey = assertion("jwt", TestHost.BASE_URL, RsaJwkGenerator.generateJwk(2048).getPrivateKey());
		assertError(400, "invalid_client", "Invalid JWT token", post(null, null, TYPE, "client_assertion=" + otherKey));
	}

	@Test
	void refusesOtherClientCredentialsBesideTheAssertion() throws Exception {
		// The client_id "other" differs from the assertion's issuer and subject "jwt".
		assertAnswer(400, "error", "invalid_request", post(null, null, TYPE, "client_id=other", "client_assertion=" + assertion()));
		assertError(401, "invalid_client", "Invalid client or client credentials.",
				post(null, null, TYPE, "client_secret=secret", "client_assertion=" + assertion()));
		// The Basic username "other" is meant to disagree with the form's client_id "jwt".
		String basic = "Basic " + Base64.getEncoder().encodeToString("other:secret".getBytes(StandardCharsets.UTF_8));
		assertError(401, "invalid_client", "client_id value doesn't match HTTP Basic username value",
				post(null, basic, TYPE, "client_id=jwt", "client_assertion=" + assertion()));
	}

	@Test
	void refusesARepeatedAssertionOrOneInTheQueryString() throws Exception {
		// Two separately generated assertions have different jti values, so the failure comes from
		// the repeated parameter and not from replay.
		assertError(400, "invalid_request", "parameter client_assertion repeats",
				post(null, null, TYPE, "client_assertion=" + assertion(), "client_assertion=" + assertion()));
		// The form carries only TYPE, so the assertion is present only in the query string.
		assertError(401, "invalid_client", "client_assertion MUST NOT be sent as part of the query string.",
				post("client_assertion=" + assertion(), null, TYPE));
	}

	/**
	 * The default assertion: client "jwt", audience BASE_URL, signed with the key registered for
	 * that client.
	 */
	private static String assertion() throws Exception {
		return assertion("jwt", TestHost.BASE_URL, TestHost.CLIENT_KEY.getPrivateKey());
	}

	private static String assertion(String clientId, String audience, Key key) throws Exception {
		JwtClaims claims = new JwtClaims();
		claims.setIssuer(clientId);
		claims.setSubject(clientId);
		claims.setAudience(audience);
		claims.setExpirationTimeMinutesInTheFuture(5);
		// A new random jti on each call, so no two calls return the same token, which the replay
		// check in the first test relies on.
		claims.setGeneratedJwtId();
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(key);
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		return jws.getCompactSerialization();
	}

	/**
	 * POSTs the form fields (name=value, the value URL-encoded here) to the token endpoint.
	 */
	private static HttpResponse<String> post(String query, String authorization, String... fields) throws Exception {
		// Example: "client_id=jwt" splits into "client_id=" plus the encoded "jwt"; a field with
		// no '=' gives eq = -1, an empty name part and the whole field encoded.
		List<String> form = new ArrayList<String>();
		for (String field : fields) {
			int eq = field.indexOf('=');
			form.add(field.substring(0, eq + 1) + URLEncoder.encode(field.substring(eq + 1), StandardCharsets.UTF_8));
		}
		// The query is appended as given, without encoding.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestHost.BASE_URL + "/as/token.oauth2" + (query == null ? "" : "?" + query)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(String.join("&", form)));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static void assertAnswer(int status, String field, String value, HttpResponse<String> response) {
		// The body is passed as the failure message, so a failed status check shows what the host
		// answered.
		assertEquals(status, response.statusCode(), response.body());
		// A body that is not a JSON object makes the cast or the lookup throw instead of failing
		// the assertion.
		assertEquals(value, ((JSONObject) JSONValue.parse(response.body())).get(field), response.body());
	}

	private static void assertError(int status, String error, String description, HttpResponse<String> response) {
		assertAnswer(status, "error", error, response);
		assertEquals(description, ((JSONObject) JSONValue.parse(response.body())).get("error_description"));
	}
}
