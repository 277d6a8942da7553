/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.saml20.adapter.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The values of one attribute.
 */
public class AttributeValue {
	private final List<String> values;

	public AttributeValue(Collection<String> values) {
		this.values = new ArrayList<String>(values);
	}

	public Collection<String> getValuesAsCollection() {
		return values;
	}

	/**
	 * @return the first value, or null.
	 */
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @return the first value as it is held, or null.
	 */
	public Object getObjectValue() {
		return getValue();
	}
}
