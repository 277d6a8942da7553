/* Stand-in for the authorization server's class of the same name, written from its callers. */
package com.teltatec.sdk.oauth20;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of OAuth scopes.
 */
public class Scope {
	private final Set<String> scopes = new LinkedHashSet<String>();

	public Scope(String... scopes) {
		for (String scope : scopes) {
			if (scope != null && !scope.trim().isEmpty()) {
				this.scopes.add(scope.trim());
			}
		}
	}

	public boolean hasAllScopes(Scope other) {
		return scopes.containsAll(other.scopes);
	}

	/**
	 * @return the scopes joined by spaces.
	 */
	public String getScopeStr() {
		return String.join(" ", scopes);
	}
}
