/* Stand-in for the authorization server's class of the same name, written from its callers. */
package com.teltatec.sdk.accessgrant.exception;

/**
 * A failure of the persistent grant store.
 */
public class AccessGrantManagementException extends RuntimeException {

	public AccessGrantManagementException(String message) {
		super(message);
	}

	public AccessGrantManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
