/* Stand-in for the authorization server's class of the same name, written from its callers. */
package com.teltatec.common.util;

/**
 * A service that tells its name.
 */
public interface ServiceInformation {

	String getServiceName();
}
