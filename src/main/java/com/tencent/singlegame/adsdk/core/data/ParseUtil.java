package com.tencent.singlegame.adsdk.core.data;

import org.json.JSONObject;

public class ParseUtil {

	/**
	 * The value as text, or null when the object or the key is missing or the value is null.
	 */
	public static String parseString(JSONObject json, String key) {
		// isNull is also true when the key is absent.
		if (json == null || json.isNull(key)) {
			return null;
		}
		// optString turns other types into text: 5 gives "5".
		return json.optString(key);
	}

	/**
	 * The value as a number (a numeric string counts), or 0 when missing or not a number.
	 */
	public static long parseLong(JSONObject json, String key) {
		// "12" gives 12 and "abc" gives 0.
		return json == null ? 0 : json.optLong(key, 0);
	}
}
