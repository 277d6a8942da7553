/* The start: does the authorization server's part in joining the two plug-ins, and no more. */
package standin;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.sourceid.config.ConfigStore;
import org.sourceid.config.ConfigStoreFarm;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.handlers.AccessTokenRequestException;
import org.sourceid.oauth20.token.TokenUtil;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.metadata.MetaDataFactory;
import org.sourceid.util.log.AttributeMap;
import org.sourceid.websso.profiles.idp.AsAuditLogger;

import com.teltatec.cdr.sharing_arrangement_id.ClientJwtValidator;
import com.teltatec.grantstorage.consentapi.ConsentAPIAccessGrantManager;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;
import com.teltatec.sdk.accessgrant.exception.AccessGrantManagementException;
import com.teltatec.sdk.oauth20.Scope;

/**
 * {@code serve}: the Consent API stand-in, and the token endpoint that authenticates clients
 * through {@link ClientJwtValidator}. {@code grants CALL ARGS...}: one call of
 * {@link ConsentAPIAccessGrantManager}, its result printed.
 */
public class Host {
	private static final String CONTEXT_PREFIX = "ctx.";

	public static void main(String[] args) throws Exception {
		if (args.length == 1 && "serve".equals(args[0])) {
			serve().join();
		} else if (args.length > 1 && "grants".equals(args[0])) {
			System.exit(grants(args));
		} else {
			System.err.println("usage: serve | grants CALL ARGS...");
			System.exit(2);
		}
	}

	/**
	 * Starts the Consent API stand-in on the port of CONSENT_API_HOST, and the token endpoint
	 * POST /as/token.oauth2 on the port of the host's baseUrl.
	 */
	public static Server serve() throws Exception {
		ConfigStore consentConfig = ConfigStoreFarm.getConfig(ConsentAPIAccessGrantManager.class);
		URI consentApi = URI.create(consentConfig.getStringValue("CONSENT_API_HOST"));
		new ConsentApiServer(consentApi.getHost(), consentApi.getPort(), consentConfig.getStringValue("CONSENT_API_USERNAME", ""),
				consentConfig.getStringValue("CONSENT_API_PASSWORD", ""));

		ClientJwtValidator validator = new ClientJwtValidator();
		URI baseUrl = URI.create(MetaDataFactory.getLocalMetaData().getBaseUrl());
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(baseUrl.getHost());
		connector.setPort(baseUrl.getPort());
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				JSONObject body = new JSONObject();
				try {
					Client client = validator.getValidClient(req);
					if (client != null) {
						// A successful answer holds only client_id. An OAuth 2.0 token endpoint
						// answers success with an access_token in its JSON response, and no token
						// is issued here.
						resp.setStatus(200);
						body.put("client_id", client.getClientId());
					} else {
						resp.setStatus(401);
						body.put("error", "invalid_client");
					}
				} catch (AccessTokenRequestException e) {
					resp.setStatus(e.getHttpStatus());
					body.put("error", Objects.toString(e.getError(), null));
					body.put("error_description", e.getErrorDescription());
				}
				AsAuditLogger.log("token endpoint answered " + resp.getStatus());
				resp.setContentType("application/json");
				resp.getWriter().write(body.toJSONString());
			}
		}), "/as/token.oauth2");
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * Makes one call of the grant store, args[1] naming it, and prints its result.
	 *
	 * @return the exit code: 0, or 1 when the call is refused.
	 */
	static int grants(String[] args) throws Exception {
		ConsentAPIAccessGrantManager manager = new ConsentAPIAccessGrantManager();
		manager.finishInit();
		try {
			switch (args[1]) {
			case "save":
				long now = System.currentTimeMillis();
				AccessGrant grant = new AccessGrant(TokenUtil.digestToken(args[7]), null, args[2], args[4], new Scope(args[5].split(" ")),
						args[3], now, now, null, args[6]);
				manager.saveGrant(grant, attributes(args, 8));
				System.out.println(grant.getGuid());
				break;
			case "get":
				print(manager.getByGuid(args[2]));
				break;
			case "attributes":
				AccessGrantAttributesHolder holder = manager.getGrantAttributes(args[2]);
				if (holder == null) {
					System.out.println("(none)");
					break;
				}
				print("", holder.getExtendedGrantAttrs());
				print(CONTEXT_PREFIX, holder.getAuthnContextAttrs());
				break;
			case "by-user":
				print(manager.getByUserKey(args[2]));
				break;
			case "by-client":
				print(manager.getByClientId(args[2]));
				break;
			case "by-refresh-token":
				print(manager.getByRefreshToken(args[2]));
				break;
			case "find":
				print(manager.getByUserKeyScopeClientIdGrantTypeContext(args[2], new Scope(args[3].split(" ")), args[4], args[5], args[6]));
				break;
			case "update-attributes":
				manager.updateGrantAttributes(args[2], attributes(args, 3));
				System.out.println("updated");
				break;
			case "rotate":
				AccessGrant rotated = manager.getByGuid(args[2]);
				if (rotated == null) {
					System.out.println("No grant " + args[2]);
					return 1;
				}
				rotated.setHashedRefreshTokenValue(TokenUtil.digestToken(args[3]));
				manager.updateRefreshToken(rotated);
				System.out.println("rotated");
				break;
			case "revoke":
				if (args.length > 3) {
					manager.revokeGrant(args[3], args[2]);
				} else {
					manager.revokeGrant(args[2]);
				}
				System.out.println("revoked");
				break;
			default:
				System.out.println("Unknown call " + args[1]);
				return 1;
			}
		} catch (AccessGrantManagementException e) {
			System.out.println(e.getMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Reads NAME=VALUE arguments from args[from] on; a NAME prefixed "ctx." is an
	 * authentication-context attribute.
	 */
	public static AccessGrantAttributesHolder attributes(String[] args, int from) {
		AttributeMap extended = new AttributeMap();
		AttributeMap context = new AttributeMap();
		for (int i = from; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			AttributeValue value = new AttributeValue(List.of(args[i].substring(name.length() + 1)));
			if (name.startsWith(CONTEXT_PREFIX)) {
				context.put(name.substring(CONTEXT_PREFIX.length()), value);
			} else {
				extended.put(name, value);
			}
		}
		return new AccessGrantAttributesHolder(extended, context);
	}

	private static void print(String prefix, AttributeMap attributes) {
		for (Map.Entry<String, AttributeValue> attribute : attributes.entrySet()) {
			System.out.println(prefix + attribute.getKey() + "=" + String.join(",", attribute.getValue().getValuesAsCollection()));
		}
	}

	private static void print(Collection<AccessGrant> grants) {
		if (grants.isEmpty()) {
			System.out.println("(none)");
		}
		for (AccessGrant grant : grants) {
			print(grant);
		}
	}

	private static void print(AccessGrant grant) {
		if (grant == null) {
			System.out.println("(none)");
			return;
		}
		System.out.println("guid=" + grant.getGuid() + " user=" + grant.getUniqueUserIdentifer() + " client=" + grant.getClientId()
				+ " grant_type=" + grant.getGrantType() + " scope=\"" + grant.getScope().getScopeStr() + "\" context="
				+ grant.getContextualQualifier() + " issued=" + Instant.ofEpochMilli(grant.getIssued()) + " expires="
				+ (grant.getExpires() == null ? "never" : Instant.ofEpochMilli(grant.getExpires())));
	}
}
