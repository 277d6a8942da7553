/* Stand-in for the authorization server's class of the same name, written from its callers. */
package org.sourceid.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Common helpers.
 */
public class Util {

	public static Calendar getUtcCalendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * @return the first value of each name in the query string, URL-decoded when decode is set.
	 */
	public static Map<String, String> parseQueryString(String query, boolean decode) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (decode) {
				name = decode(name);
				value = decode(value);
			}
			values.putIfAbsent(name, value);
		}
		return values;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
