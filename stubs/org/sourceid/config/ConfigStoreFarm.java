/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Reads the settings {@code <name>.properties} from the folder named by the system property
 * {@code conf.dir} (default {@code conf}) at each call; a missing file gives an empty store.
 */
public class ConfigStoreFarm {

	public static ConfigStore getConfig(String name) {
		Path file = Paths.get(System.getProperty("conf.dir", "conf"), name + ".properties");
		Properties properties = new Properties();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException("Unable to read " + file, e);
			}
		}
		return new ConfigStore(properties);
	}

	public static ConfigStore getConfig(Class<?> c) {
		return getConfig(c.getName());
	}
}
