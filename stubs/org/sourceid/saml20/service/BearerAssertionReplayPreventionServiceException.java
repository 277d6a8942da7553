/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.saml20.service;

/**
 * Thrown when the replay prevention service fails.
 */
public class BearerAssertionReplayPreventionServiceException extends Exception {
}
