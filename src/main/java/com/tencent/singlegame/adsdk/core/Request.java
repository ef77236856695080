package com.tencent.singlegame.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.singlegame.adsdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP GET of url with the parameters, its reply parsed as JSON. A request made to be cached
 * keeps its last good reply, across app starts, under url + encodeParameters(params, true) +
 * "?method=GET"; fetchFromJsonCache reads it back.
 */
public class Request implements IServiceBase {
	/**
	 * The SharedPreferences file that holds saved replies; renaming it drops every saved list.
	 */
	private static final String JSON_CACHE = "tencent_singlegame_adsdk_json_cache";
	/**
	 * Used for both connect and read, so one slow request can take up to 30 s.
	 */
	private static final int TIMEOUT_MS = 15000;

	private Context mContext;
	private String mUrl;
	private boolean mSaveCache;
	private ServiceParameters mParams;

	public Request(Context context, String url, boolean saveCache, ServiceParameters params) {
		mContext = context;
		mUrl = url;
		mSaveCache = saveCache;
		mParams = params;
	}

	/**
	 * "?k=v&k=v", URL-encoded. As the cache key (forCacheKey true) it leaves out clientTime and
	 * adType, which differ between the request that saves a list and the one that reads it.
	 */
	public static String encodeParameters(ServiceParameters params, boolean forCacheKey) {
		// With adType=1, gameId=7 and clientTime=123 this gives
		// "?adType=1&gameId=7&clientTime=123", or "?gameId=7" as a key. No parameters give "". An
		// encoding error leaves the pairs built so far.
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
				String key = entry.getKey();
				if (forCacheKey && ("clientTime".equals(key) || "adType".equals(key))) {
					continue;
				}
				// The separator is chosen by what has been written, so skipped names leave no
				// stray "&".
				builder.append(builder.length() == 0 ? "?" : "&");
				builder.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return builder.toString();
	}

	@Override
	public ServiceResult makeRequest() throws Exception {
		// With no network, nothing is sent and the saved reply stays as it was.
		if (!NetworkManager.isNetworkAvailable(mContext)) {
			return ServiceResult.makeNetworkUnavailableResult();
		}
		ServiceResult result = get();
		// Only a reply that parsed as JSON is saved, so a failed request keeps the last good one.
		if (mSaveCache && result.getJsonObject() != null) {
			getJsonCache().edit().putString(mUrl + encodeParameters(mParams, true) + "?method=GET",
					result.getJsonObject().toString()).apply();
		}
		return result;
	}

	private ServiceResult get() throws Exception {
		// Unlike the cache key, the sent URL keeps clientTime and adType.
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl + encodeParameters(mParams, false)).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			// The body of a non-200 reply is never read.
			if (status != HttpURLConnection.HTTP_OK) {
				LogUtils.i("request " + mUrl + " status:" + status);
				return new ServiceResult(status, null);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			try {
				// The body is decoded as UTF-8 whatever the reply's headers say.
				return new ServiceResult(status, new JSONObject(body.toString("UTF-8")));
			} catch (JSONException ex) {
				LogUtils.i("request " + mUrl + " reply is not JSON");
				return new ServiceResult(status, null);
			}
		} finally {
			// Runs even when an exception passes up to the caller.
			conn.disconnect();
		}
	}

	/**
	 * The saved reply as a good result, or null when nothing was saved under key.
	 */
	public ServiceResult fetchFromJsonCache(String key) {
		// A saved reply is reported as STATUS_OK though no request was made; an unparsable saved
		// value counts as missing.
		String json = getJsonCache().getString(key, null);
		if (json == null) {
			return null;
		}
		try {
			return new ServiceResult(ServiceResult.STATUS_OK, new JSONObject(json));
		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private SharedPreferences getJsonCache() {
		return mContext.getSharedPreferences(JSON_CACHE, Context.MODE_PRIVATE);
	}

	public AsyncServiceTask makeAsyncTask(String token, IAsyncServiceTaskListener listener) {
		// The task is started here; the caller gets it only to keep.
		AsyncServiceTask task = new AsyncServiceTask(token, this, listener);
		AsyncTaskManager.startTask(task);
		return task;
	}

	/**
	 * Sends the request on BussinessHandler's pool and drops the reply.
	 */
	public void sendServiceTaskWithNoResult() {
		// Uses get(), not makeRequest(), so the status and errors are dropped and no cache is
		// written even when saveCache is set.
		BussinessHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					if (NetworkManager.isNetworkAvailable(mContext)) {
						get();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
