/* Stand-in for the remote Consent API that ConsentAPIAccessGrantManager keeps its grants in: in memory, on the JDK's HTTP server. */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.common.Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves consents at {@code /consent/v1/consents}: POST creates one, GET reads one by id or
 * searches by {@code subject}, {@code audience} and {@code collaborator}, PUT replaces, PATCH sets
 * top-level fields, DELETE removes. A consent created or replaced needs the status accepted, denied
 * or revoked. Every request needs the Basic credentials given, or a Bearer
 * token when none are given.
 */
public class ConsentApiServer {
	private static final String PATH = "/consent/v1/consents";
	private static final List<String> STATUSES = List.of("accepted", "denied", "revoked");

	private final Map<String, JSONObject> consents = new LinkedHashMap<String, JSONObject>();
	private final String expectedBasic;

	public ConsentApiServer(String host, int port, String username, String password) throws IOException {
		boolean basic = !username.isEmpty() && !password.isEmpty();
		this.expectedBasic = basic ? "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)) : null;
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// With no Basic credentials configured, any Bearer value that is not blank is let
			// through, because the token itself is never checked.
			if (expectedBasic != null ? !expectedBasic.equals(authorization)
					: authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
				send(exchange, 401, error("unauthorized"));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			String id = path.startsWith(PATH + "/") ? path.substring(PATH.length() + 1) : null;
			String method = exchange.getRequestMethod();
			JSONObject consent = "POST".equals(method) || "PUT".equals(method) ? readBody(exchange) : null;
			if (consent != null && !STATUSES.contains(consent.get("status"))) {
				send(exchange, 400, error("status is none of " + STATUSES));
			} else if (id == null && "POST".equals(method)) {
				consent.put("id", UUID.randomUUID().toString());
				consents.put(consent.get("id").toString(), consent);
				send(exchange, 201, consent);
			} else if (id == null && "GET".equals(method)) {
				send(exchange, 200, search(exchange.getRequestURI().getRawQuery()));
			} else if (id == null) {
				send(exchange, 405, error("method not allowed"));
			} else if (!consents.containsKey(id)) {
				send(exchange, 404, error("no consent " + id));
			} else if ("GET".equals(method)) {
				send(exchange, 200, consents.get(id));
			} else if ("PUT".equals(method)) {
				consent.put("id", id);
				consents.put(id, consent);
				send(exchange, 200, consent);
			} else if ("PATCH".equals(method)) {
				consents.get(id).putAll(readBody(exchange));
				send(exchange, 200, consents.get(id));
			} else if ("DELETE".equals(method)) {
				consents.remove(id);
				send(exchange, 204, null);
			} else {
				send(exchange, 405, error("method not allowed"));
			}
		} catch (ParseException | ClassCastException e) {
			send(exchange, 400, error("the body is no JSON object"));
		} finally {
			exchange.close();
		}
	}

	/**
	 * @return the consents that match every filter given, as {"_embedded":{"consents":[...]}}
	 */
	private JSONObject search(String query) {
		Map<String, String> filters = query == null ? Map.of() : Util.parseQueryString(query, true);
		JSONArray found = new JSONArray();
		for (JSONObject consent : consents.values()) {
			Object collaborators = consent.get("collaborators");
			if (matches(filters.get("subject"), consent.get("subject")) && matches(filters.get("audience"), consent.get("audience"))
					&& (filters.get("collaborator") == null || collaborators instanceof JSONArray && ((JSONArray) collaborators).contains(filters.get("collaborator")))) {
				found.add(consent);
			}
		}
		JSONObject embedded = new JSONObject();
		embedded.put("consents", found);
		JSONObject result = new JSONObject();
		result.put("_embedded", embedded);
		return result;
	}

	private static boolean matches(String filter, Object value) {
		return filter == null || filter.equals(value);
	}

	private static JSONObject readBody(HttpExchange exchange) throws IOException, ParseException {
		return (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
	}

	private static JSONObject error(String message) {
		JSONObject error = new JSONObject();
		error.put("message", message);
		return error;
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
