/*
 * Checks, one at a time, the pieces the SDK's jobs rest on, away from the screen: the bounded FIFO
 * list, request parameter encoding and the reply cache keyed by it, the statuses of failed
 * requests, the one-time timeout of an async task, ParseUtil's defaults, NetworkManager's operator
 * and network codes, and ImageManager's single download with its token callback.
 */
package com.tencent.singlegame.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.singlegame.adsdk.core.AsyncServiceTask;
import com.tencent.singlegame.adsdk.core.FixedList;
import com.tencent.singlegame.adsdk.core.IAsyncServiceTaskListener;
import com.tencent.singlegame.adsdk.core.NetworkManager;
import com.tencent.singlegame.adsdk.core.Request;
import com.tencent.singlegame.adsdk.core.ServiceParameters;
import com.tencent.singlegame.adsdk.core.ServiceResult;
import com.tencent.singlegame.adsdk.core.data.ParseUtil;
import com.tencent.singlegame.adsdk.core.image.IImageManagerListener;
import com.tencent.singlegame.adsdk.core.image.ImageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules that the SDK's jobs rest on.
 */
public class CoreRulesTest extends SdkTestBase {
    /**
     * The ad list's address on the test server, used both as the request URL and as the start of
     * each cache key.
     */
    private static final String ADLIST = "https://ads-api.example/idataManagement/gameads/GetSDKAdsInfo.php";

    private final List<ServiceResult> results = new ArrayList<ServiceResult>();
    /**
     * Records each result delivered, in order, so a test can count how many times a task called
     * back.
     */
    private final IAsyncServiceTaskListener listener = (token, result) -> results.add(result);

    /**
     * clientTime and adType come last because they are the two parameters left out of a cache key,
     * so changing them alone does not change the key.
     */
    private static ServiceParameters params(String appid, String clientTime, String adType) {
        ServiceParameters params = new ServiceParameters();
        params.add("appid", appid);
        params.add("clientTime", clientTime);
        params.add("adType", adType);
        return params;
    }

    @Test
    public void fixedListGivesTheOldestFirstAndDropsItWhenFull() {
        // With room for 3, adding 1 through 4 drops the oldest, 1; remove then gives the oldest
        // left, and on an empty list it returns null rather than throwing.
        FixedList<Integer> list = new FixedList<Integer>(3);
        for (int i = 1; i <= 4; i++) {
            list.add(i);
        }
        assertEquals(Integer.valueOf(2), list.remove());
        assertEquals(Integer.valueOf(3), list.remove());
        list.add(5);
        assertEquals(Integer.valueOf(4), list.remove());
        list.clear();
        assertNull(list.remove());
    }

    @Test
    public void encodeParametersKeepsTheOrderAndTheCacheKeyLeavesOutTimeAndAdType() {
        ServiceParameters params = new ServiceParameters();
        params.add("name", "first");
        params.add("loginStatus", 2);
        params.add("openid", (String) null);
        params.add("clientTime", "9");
        params.add("adType", "1");
        // Adding name again replaces the value but keeps the name's first position. A null value
        // is encoded as empty, and the space, ampersand and equals sign are form-encoded as +, %26
        // and %3D.
        params.add("name", "a b&c=d");
        assertEquals("?name=a+b%26c%3Dd&loginStatus=2&openid=&clientTime=9&adType=1", Request.encodeParameters(params, false));
        // With true, clientTime and adType are left out of the result; empty parameters give an
        // empty string with no question mark.
        assertEquals("?name=a+b%26c%3Dd&loginStatus=2&openid=", Request.encodeParameters(params, true));
        assertEquals("", Request.encodeParameters(new ServiceParameters(), false));
    }

    @Test
    public void aRequestToBeCachedSavesItsReplyUnderTheCacheKey() throws Exception {
        // A request made with caching on saves its reply. A later lookup with a different
        // clientTime and an empty adType finds it under the same key: the URL, then the encoded
        // parameters without those two, then ?method=GET.
        new Request(activity, ADLIST, true, params("a", "1", "0")).makeRequest();
        ServiceParameters reading = params("a", "2", "");
        ServiceResult cached = new Request(activity, ADLIST, false, reading)
                .fetchFromJsonCache(ADLIST + Request.encodeParameters(reading, true) + "?method=GET");
        assertNotNull(cached.getJsonObject().optString("dataAdsInfo"));

        // A request made with caching off still returns JSON but saves nothing, so the same key
        // finds no entry.
        ServiceParameters notCached = params("b", "1", "0");
        assertNotNull(new Request(activity, ADLIST, false, notCached).makeRequest().getJsonObject());
        assertNull(new Request(activity, ADLIST, false, notCached)
                .fetchFromJsonCache(ADLIST + Request.encodeParameters(notCached, true) + "?method=GET"));
    }

    @Test
    public void failedRequestsCarryNoJson() throws Exception {
        // A 404 keeps its status but carries no JSON; a reply that is an image does not parse as
        // JSON, so it carries none either.
        ServiceResult notFound = new Request(activity, "http://ads-api.example/none.php", false, params("a", "1", "0")).makeRequest();
        assertEquals(404, notFound.getStatus());
        assertNull(notFound.getJsonObject());
        ServiceResult notJson = new Request(activity, "http://ads-api.example/img/game_1.png", false, new ServiceParameters()).makeRequest();
        assertNull(notJson.getJsonObject());

        server.stop();
        // run is called on the test thread, so the result has been delivered when it returns: with
        // the server stopped, it is STATUS_NETWORK_UNAVAILABLE with no JSON.
        new AsyncServiceTask("t", new Request(activity, ADLIST, true, params("a", "1", "0")), listener).run();
        assertEquals(ServiceResult.STATUS_NETWORK_UNAVAILABLE, results.get(0).getStatus());
        assertNull(results.get(0).getJsonObject());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the mobile network's info removed, makeRequest reports STATUS_NETWORK_UNAVAILABLE.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(ServiceResult.STATUS_NETWORK_UNAVAILABLE,
                new Request(activity, ADLIST, false, new ServiceParameters()).makeRequest().getStatus());
    }

    @Test
    public void asyncServiceTaskDeliversATimeoutOnceOnTheMonitorsOneCancel() throws Exception {
        // Cancelling a task whose work would throw delivers one STATUS_TIMEOUT result; a second
        // cancel and a later run deliver nothing more, so the listener hears from the task once.
        AsyncServiceTask task = new AsyncServiceTask("t", () -> { throw new IOException(); }, listener);
        task.cancelWithTimeoutResult();
        assertEquals(1, results.size());
        assertEquals(ServiceResult.STATUS_TIMEOUT, results.get(0).getStatus());
        task.cancelWithTimeoutResult();
        task.run();
        assertEquals(1, results.size());
    }

    @Test
    public void parseUtilGivesNullAndZeroForMissingValues() throws Exception {
        // The string "-1" parses to the long -1 and the number 5 to the string "5"; a missing key,
        // a JSON null or a null object give a null string, and a missing or non-numeric value
        // gives 0.
        JSONObject json = new JSONObject("{\"s\":\"v\",\"n\":\"-1\",\"num\":5,\"none\":null}");
        assertEquals("v", ParseUtil.parseString(json, "s"));
        assertEquals("5", ParseUtil.parseString(json, "num"));
        assertNull(ParseUtil.parseString(json, "missing"));
        assertNull(ParseUtil.parseString(json, "none"));
        assertNull(ParseUtil.parseString(null, "s"));
        assertEquals(-1, ParseUtil.parseLong(json, "n"));
        assertEquals(5, ParseUtil.parseLong(json, "num"));
        assertEquals(0, ParseUtil.parseLong(json, "missing"));
        assertEquals(0, ParseUtil.parseLong(json, "s"));
    }

    @Test
    public void networkManagerNamesTheOperator() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // Each SIM operator code in this table maps to the operator number at the same position; a
        // six-digit code and codes outside the table share 5. With no SIM, or with a null context,
        // the result is TYPE_UNKNOW.
        String[] sims = { "46000", "46002", "46007", "46001", "46006", "46003", "46005", "46020", "46009", "31026", "460001" };
        int[] codes = { 1, 1, 1, 2, 2, 3, 3, 4, 5, 5, 5 };
        for (int i = 0; i < sims.length; i++) {
            shadowOf(telephony).setSimOperator(sims[i]);
            assertEquals(sims[i], codes[i], NetworkManager.getNetworkOperatorType(activity));
        }
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(NetworkManager.TYPE_UNKNOW, NetworkManager.getNetworkOperatorType(activity));
        assertEquals(NetworkManager.TYPE_UNKNOW, NetworkManager.getNetworkOperatorType(null));
    }

    @Test
    public void networkManagerNamesTheNetwork() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // EDGE, HSPAP and LTE map to TYPE_2G, TYPE_3G and TYPE_4G; NR, which is not in the
        // mapping, gives -1.
        int[] types = { TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR };
        int[] codes = { NetworkManager.TYPE_2G, NetworkManager.TYPE_3G, NetworkManager.TYPE_4G, -1 };
        for (int i = 0; i < types.length; i++) {
            shadowOf(telephony).setNetworkType(types[i]);
            assertEquals(codes[i], NetworkManager.getCurrentNetworkCode(activity));
        }

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // An active, connected Wi-Fi network wins over the mobile type set above and gives
        // TYPE_WIFI.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals(NetworkManager.TYPE_WIFI, NetworkManager.getCurrentNetworkCode(activity));

        // With no network info at all, isNetworkAvailable is false and the network code is -1.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(false, NetworkManager.isNetworkAvailable(activity));
        assertEquals(-1, NetworkManager.getCurrentNetworkCode(activity));
    }

    @Test
    public void imageManagerDownloadsOnceAndCallsBackWithTheToken() throws Exception {
        List<String> calls = new ArrayList<String>();
        IImageManagerListener images = (token, url, bitmap) -> calls.add(token + " " + url + " " + bitmap.get().getWidth());
        ImageManager manager = ImageManager.from(activity);
        String url = "http://ads-api.example/img/game_1.png";
        // An empty URL and a string that is not a URL both return null and never call back, since
        // the calls list stays empty until the real image arrives.
        assertNull(manager.loadImage("", "E", images));
        assertNull(manager.loadImage("no url", "E", images));
        // The first load returns null and downloads the image in the background, then calls back
        // once with token A and the 120 px bitmap. The second load returns the cached bitmap at
        // once and never calls back with token B, so the server saw one request.
        assertNull(manager.loadImage(url, "A", images));
        waitFor("the image", () -> !calls.isEmpty());
        assertNotNull(manager.loadImage(url, "B", images));
        runFor(200);
        assertEquals(Arrays.asList("A " + url + " 120"), calls);
        assertEquals(1, Collections.frequency(server.imageRequests, url));
    }
}
