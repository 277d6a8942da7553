package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;

import com.teltatec.grantstorage.consentapi.ConsentAPIAccessGrantManager;

/**
 * Starts {@link Host#serve()} once for the tests, on free loopback ports, with its settings in a
 * new folder: the client "jwt" (JWT authentication, one-time use, {@link #CLIENT_KEY}) and the
 * disabled client "disabled".
 */
public class TestHost {
	public static final RsaJsonWebKey CLIENT_KEY;
	public static final String BASE_URL;

	static {
		// All set-up runs in this class initializer, so once per JVM on first use; start() exists
		// only to trigger it. A failure here becomes ExceptionInInitializerError.
		try {
			CLIENT_KEY = RsaJwkGenerator.generateJwk(2048);
			BASE_URL = "http://localhost:" + freePort();
			Path dir = Files.createTempDirectory("conf");
			write(dir, "host", "baseUrl=" + BASE_URL);
			write(dir, "oauth-clients", "jwt.jwtAuthn=true", "jwt.enforceReplayPrevention=true",
					"jwt.jwks=" + new JsonWebKeySet(CLIENT_KEY).toJson(), "disabled.jwtAuthn=true", "disabled.enabled=false");
			// A second free port is used for the Consent API the manager calls.
			write(dir, ConsentAPIAccessGrantManager.class.getName(), "CONSENT_API_HOST=http://localhost:" + freePort(),
					"CONSENT_API_DEFAULT_DEFINITION={\"id\":\"test\"}", "CONSENT_API_USERNAME=admin", "CONSENT_API_PASSWORD=secret");
			// Set before Host.serve() so the host reads this folder.
			System.setProperty("conf.dir", dir.toString());
			Host.serve();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Starts the host, once.
	 */
	public static void start() {
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void write(Path dir, String name, String... lines) throws IOException {
		Files.write(dir.resolve(name + ".properties"), Arrays.asList(lines));
	}
}
