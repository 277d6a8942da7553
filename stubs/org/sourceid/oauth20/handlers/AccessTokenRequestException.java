/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.oauth20.handlers;

/**
 * A refused token request, with the OAuth error and the HTTP status to answer with.
 */
public class AccessTokenRequestException extends Exception {

	public enum Error {
		invalid_request, invalid_client
	}

	private final Error error;
	private final int httpStatus;

	public AccessTokenRequestException(Error error, String errorDescription) {
		this(error, errorDescription, 400);
	}

	public AccessTokenRequestException(Error error, String errorDescription, int httpStatus) {
		super(errorDescription);
		this.error = error;
		this.httpStatus = httpStatus;
	}

	public Error getError() {
		return error;
	}

	public String getErrorDescription() {
		return getMessage();
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
