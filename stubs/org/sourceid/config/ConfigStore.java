/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.config;

import java.util.Properties;
import java.util.Set;

/**
 * A set of named settings.
 */
public class ConfigStore {
	private final Properties properties;

	public ConfigStore(Properties properties) {
		this.properties = properties;
	}

	public Set<String> getKeys() {
		return properties.stringPropertyNames();
	}

	public String getStringValue(String key) throws NoSuchValueException {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new NoSuchValueException(key);
		}
		return value;
	}

	public String getStringValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public boolean getBooleanValue(String key) throws NoSuchValueException {
		return Boolean.parseBoolean(getStringValue(key).trim());
	}

	public boolean getBooleanValue(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getIntValue(String key, int defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
