package com.teltatec.grantstorage.consentapi;

/**
 * The status code and body of a response from the consent API.
 */
public class HttpResponseObj {
	private final int statusCode;
	private final String responseBody;

	/**
	 * Both values are stored as given, with no check on the status code or the body.
	 */
	public HttpResponseObj(int statusCode, String responseBody) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getResponseBody() {
		return this.responseBody;
	}
}
