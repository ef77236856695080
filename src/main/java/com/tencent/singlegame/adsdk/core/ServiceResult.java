package com.tencent.singlegame.adsdk.core;

import org.json.JSONObject;

/**
 * The outcome of a request: the HTTP status, or a negative code when no reply came, and the
 * reply's JSON, which a failed request (time-out, no network, HTTP error, no JSON) lacks.
 */
public class ServiceResult {
	/**
	 * Equal to HTTP 200, so a cached reply passes as a fresh one.
	 */
	public static final int STATUS_OK = 200;
	/**
	 * The negative codes can never collide with an HTTP status.
	 */
	public static final int STATUS_TIMEOUT = -100;
	public static final int STATUS_NETWORK_UNAVAILABLE = -200;

	private int mStatus;
	private JSONObject mJsonObject;

	public ServiceResult(int status, JSONObject jsonObject) {
		mStatus = status;
		mJsonObject = jsonObject;
	}

	public static ServiceResult makeTimeoutResult() {
		return new ServiceResult(STATUS_TIMEOUT, null);
	}

	public static ServiceResult makeNetworkUnavailableResult() {
		return new ServiceResult(STATUS_NETWORK_UNAVAILABLE, null);
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * This is null for every failed result, including a 200 whose body is not JSON, so check it
	 * rather than the status.
	 */
	public JSONObject getJsonObject() {
		return mJsonObject;
	}
}
