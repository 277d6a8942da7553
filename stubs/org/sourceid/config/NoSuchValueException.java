/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.config;

/**
 * Thrown when a setting asked for without a default is not set.
 */
public class NoSuchValueException extends Exception {

	public NoSuchValueException(String key) {
		super("No value for " + key);
	}
}
