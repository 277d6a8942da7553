/* Stand-in for the authorization server's class of the same name, written from its callers. */
package com.teltatec.configservice;

/**
 * A service that the host tells when its set-up is done.
 */
public interface AutoReloadable {

	default void finishInit() {
	}
}
