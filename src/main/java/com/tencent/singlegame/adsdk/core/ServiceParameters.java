package com.tencent.singlegame.adsdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's parameters in the order first added; adding a name again replaces its value, and a
 * null value goes out empty.
 */
public class ServiceParameters {
	private Map<String, String> mParams = new LinkedHashMap<String, String>();

	/**
	 * Re-adding a name keeps its first position, as LinkedHashMap does.
	 */
	public void add(String key, String value) {
		// Null becomes "", so URLEncoder.encode never receives null.
		mParams.put(key, value == null ? "" : value);
	}

	public void add(String key, int value) {
		add(key, String.valueOf(value));
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	Map<String, String> getParams() {
		return mParams;
	}
}
