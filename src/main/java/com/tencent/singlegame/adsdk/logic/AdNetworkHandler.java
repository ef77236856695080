/*
 * Fetches ad configuration from a remote endpoint, holds the parsed result in public fields, and
 * reports click and download events as pipe-separated log lines. Requests are queued on
 * BussinessHandler's looper, either as AsyncServiceTask messages or as Runnables. Replies come
 * back through updateAsyncResult, which routes them by token to parseServiceResult. That method
 * stores the two JSON payloads, and parseData spreads them into image URLs, display limits and a
 * three-entry game list; registered listeners are then notified. setLoginData supplies the id
 * type, app id, open id and login type that every request and log line reads.
 */
package com.tencent.singlegame.adsdk.logic;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.webkit.URLUtil;

import com.tencent.singlegame.adsdk.AdSDKInner;
import com.tencent.singlegame.adsdk.core.AsyncServiceTask;
import com.tencent.singlegame.adsdk.core.BussinessHandler;
import com.tencent.singlegame.adsdk.core.IAsyncServiceTaskListener;
import com.tencent.singlegame.adsdk.core.NetworkManager;
import com.tencent.singlegame.adsdk.core.Request;
import com.tencent.singlegame.adsdk.core.ServiceParameters;
import com.tencent.singlegame.adsdk.core.ServiceResult;
import com.tencent.singlegame.adsdk.core.data.ParseUtil;
import com.tencent.singlegame.adsdk.core.image.ImageManager;
import com.tencent.singlegame.adsdk.utils.LogUtils;
import com.tencent.singlegame.adsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNetworkHandler implements IAsyncServiceTaskListener {

	/**
	 * The single shared instance, created by the first getInstance call and never replaced.
	 */
	private static AdNetworkHandler sIntance;

	private Context mContext;

	private static final String REQUEST_ADLIST_URI = "https://ads-api.example/idataManagement/gameads/GetSDKAdsInfo.php";
	private static final String REQUEST_TLOG_URI = "https://ads-api.example/idataManagement/gameads/UdpClientTlog.php";
	private static final String TOKEN_GET_ADLIST_BEFORELOGIN = "BEFORE_LOGIN_REQUEST_ADLIST";
	private static final String TOKEN_GET_ADLIST_AFTERLOGIN = "AFTER_LOGIN_REQUEST_ADLIST";
	private static final String TOKEN_TLOG_STAT = "";
	
	private static boolean bBeforeLoginRquestHasSend = false;
	/**
	 * Set when an after-login request is queued and cleared when updateAsyncResult handles that
	 * token's reply, so calls made in between send nothing.
	 */
	private static boolean bAfterLoginRequestHasSend = false;
	/**
	 * The parsed dataAdsInfo object from the last usable reply or cache read; isAdDataReady tests
	 * only this field.
	 */
	public JSONObject mDefalutAdsJson;
	/**
	 * The parsed dataAdsGameInfo array; parseGameloadInfo indexes into it by position.
	 */
	public JSONArray mDefalutGameInfoJson;
	/**
	 * Built lazily on the first after-login send; each later send adds the login fields and
	 * clientTime again to this same object.
	 */
	private ServiceParameters afterLoginRequestparams;

	public String mAppIdType;
	public String mAppId;
	public String mOpenId;
	public int mLoginType;

	public CopyOnWriteArrayList<GameItem> mGameItemList = new CopyOnWriteArrayList<GameItem>();
	//appid
	public CopyOnWriteArrayList<String> mGameInfoAppidList = new CopyOnWriteArrayList<String>();
	//appname
	public CopyOnWriteArrayList<String> mGameInfoAppNameList = new CopyOnWriteArrayList<String>();
	
	/**
	 * Image URLs read from mDefalutAdsJson by the parseFloat methods; they stay empty strings
	 * until the first successful parse.
	 */
	public String floatingImgUrl = "";
	public String hScreenImgUrl = "";
	public String vScreenImgUrl = "";
	public String hStopImgUrl = "";
	public String vStopImgUrl = "";
	public String hStartImgUrl = "";
	public String vStartImgUrl = "";
	
	/**
	 * Display limits read by parseExternalShowLimitParams; they stay 0 until parsed.
	 */
	public long stopDisplayFrequency  = 0;
	public long stopNoLongerShow = 0;
	public long actionDisplayFrequency = 0;
	public long actionNoLongerShow = 0;

	private Map<String, IAdNetworkHandlerListener> listeners = new HashMap<String, IAdNetworkHandlerListener>();

	private AdNetworkHandler(Context context) {
		mContext = context;
	}

	/**
	 * The context from the first call is kept, and contexts passed on later calls are ignored.
	 */
	public static AdNetworkHandler getInstance(Context context) {
		if (sIntance == null) {
			sIntance = new AdNetworkHandler(context);
		}
		return sIntance;
	}
	
	
	
	 
	public void registerNetworkDataListener(String listenerKey, IAdNetworkHandlerListener listener) {
		try {

			// The key check here is case-sensitive; a second listener under an existing key is
			// dropped, and the first one stays registered.
			if (!listeners.containsKey(listenerKey)) {
				listeners.put(listenerKey, listener);
			}

		} catch (Exception ex) {

		}

	}

	public void unregisterNetworkDataListener(String listenerKey) {
		try {

			Iterator<Map.Entry<String, IAdNetworkHandlerListener>> it = listeners.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry<String, IAdNetworkHandlerListener> entry = it.next();

				String key = entry.getKey();

				// Removal matches case-insensitively, so unregistering "Main" also removes a
				// listener stored as "main". Removing through the iterator avoids a
				// concurrent-modification error during the loop.
				if (key.equalsIgnoreCase(listenerKey)) {

					it.remove();
				}
			}
		} catch (Exception ex) {

		}
	}

	public void notifyNetworkDataListener() {
		try {

			// HashMap iteration has no fixed order. Because the try wraps the whole loop, an
			// exception from one listener stops the remaining ones from being called.
			for (Map.Entry<String, IAdNetworkHandlerListener> entry : listeners.entrySet()) {

				IAdNetworkHandlerListener l = entry.getValue();

				l.onNetworkAdDataGet();
			}
		} catch (Exception ex) {

		}
	}

	
	public void setLoginData(String appIdType, String appId, String openID, int loginType) {
		mAppIdType = appIdType;
		mAppId = appId;
		mOpenId = openID;
		mLoginType = loginType;
		LogUtils.i("appIdType:" + appIdType + ",appId:" + appId + ",openId:" + openID);
	}
	
	/**
	 * Runs on the BussinessHandler thread: it rebuilds the same parameters as a live request,
	 * reads any cached reply and parses it, but never notifies listeners.
	 */
	public void setAdDataFromCache() {
		
			BussinessHandler.getInstance().post(new Runnable() {
	
				@Override
				public void run() {
					try {

						ServiceParameters parmas = new ServiceParameters();
						parmas.add("appidType", getAppIdType());
						parmas.add("appid", getAppId());
						parmas.add("openid", getOpenId());
						parmas.add("platform", AdSDKInner.getInstance().getAppPlatId());
						parmas.add("channel", AdSDKInner.getInstance().getAppChannel());
						parmas.add("sdkversion", "0.1");
						parmas.add("clientTime", String.valueOf(System.currentTimeMillis()));
						// Here loginStatus is fixed at "0" and adType is empty, whereas the live
						// requests send getLoginType() and "0" or "1".
						parmas.add("loginStatus", "0");
						parmas.add("adType", "");
						// The cache key is built from the base URI, the encoded parameter string
						// and a method suffix. Changing this format changes which cached reply
						// fetchFromJsonCache can find.
						String urlNotEncode = REQUEST_ADLIST_URI + Request.encodeParameters(parmas, true) + "?" + "method=" + "GET";
						ServiceResult result = new Request(mContext, REQUEST_ADLIST_URI, false, parmas).fetchFromJsonCache(urlNotEncode);
						// A null or unusable result is ignored inside parseServiceResult, so a
						// missing cache entry leaves existing data untouched.
						parseServiceResult(result);

					} catch (Exception ex) {
						
					}

				}
	
			});
		
	}

	/**
	 * request to server before login
	 */
	public void sendBeforeLoginAdRequest() {
		// Sent with the current login fields and adType "0"; the reply returns to
		// updateAsyncResult under the before-login token.
		ServiceParameters parmas = new ServiceParameters();
		parmas.add("appidType", getAppIdType());
		parmas.add("appid", getAppId());
		parmas.add("openid", getOpenId());
		parmas.add("platform", AdSDKInner.getInstance().getAppPlatId());
		parmas.add("channel", AdSDKInner.getInstance().getAppChannel());
		parmas.add("sdkversion", "0.1");
		parmas.add("clientTime", String.valueOf(System.currentTimeMillis()));
		parmas.add("loginStatus", getLoginType());
		parmas.add("adType", "0");
		AsyncServiceTask requestTask = new Request(mContext, REQUEST_ADLIST_URI, true, parmas).makeAsyncTask(
				TOKEN_GET_ADLIST_BEFORELOGIN, this);
		// Any still-pending before-login message is removed first, so rapid repeated calls
		// collapse to one queued task, the latest.
		BussinessHandler.getInstance().getHandler().removeMessages(BussinessHandler.MSG_SEND_ADLIST_REQUEST_BEFORELOGIN);
		Message msg = Message.obtain();
		// Message.obtain hands out a pooled message; if it returns null, a fresh one is built
		// instead.
		if (msg == null) {
			msg = new Message();
		}
		msg.what = BussinessHandler.MSG_SEND_ADLIST_REQUEST_BEFORELOGIN;
		msg.obj = requestTask;
		BussinessHandler.getInstance().sendMessageToLooper(msg);

	}

	/**
	 * request to server after login
	 */
	public void sendAfterLoginAdRequest() {
		if(bAfterLoginRequestHasSend){
			return;
		}
		bAfterLoginRequestHasSend = true;
		// The fixed platform, channel, version and adType "1" fields are added only once, when the
		// object is first built.
		if(afterLoginRequestparams == null)
		{
			afterLoginRequestparams = new ServiceParameters();
			afterLoginRequestparams.add("platform", AdSDKInner.getInstance().getAppPlatId());
			afterLoginRequestparams.add("channel", AdSDKInner.getInstance().getAppChannel());
			afterLoginRequestparams.add("sdkversion", "0.1");
			afterLoginRequestparams.add("adType", "1");
		}
	
		afterLoginRequestparams.add("appidType", getAppIdType());
		afterLoginRequestparams.add("appid", getAppId());
		afterLoginRequestparams.add("openid", getOpenId());
		afterLoginRequestparams.add("clientTime", String.valueOf(System.currentTimeMillis()));
		afterLoginRequestparams.add("loginStatus", getLoginType());
		
		AsyncServiceTask requestTask = new Request(mContext, REQUEST_ADLIST_URI, true, afterLoginRequestparams).makeAsyncTask(
				TOKEN_GET_ADLIST_AFTERLOGIN, this);
		
		// Unlike the before-login path, queued messages are not removed here; the flag above is
		// what keeps duplicates out.
		Message msg = Message.obtain();
		if (msg == null) {
			msg = new Message();
		}
		msg.what = BussinessHandler.MSG_SEND_ADLIST_REQUEST_AFTERLOGIN;
		msg.obj = requestTask;
		BussinessHandler.getInstance().sendMessageToLooper(msg);

	}

	/**
	 * tlog
	 */
	public void sendTLogStat(final int sceneId, final int actionType, final ArrayList<Integer> adDataIndexList) {
	
		
		// The Runnable runs 500 ms later on the business thread and builds the log line only then,
		// so it reflects the ad data present at that moment.
		BussinessHandler.getInstance().postDelay(new Runnable() {
		
					public void run() {
						
						ServiceParameters tLogParams = new ServiceParameters();

						StringBuilder tLogBuilder = new StringBuilder();
						
							// The record layout is the field order: event name, time, app version,
							// SDK version, id type, platform, open id, scene, action, channel, app
							// id, package, game ids, game names, IMEI, OS, device, operator and
							// network code. Each field but the last is followed by a pipe, so
							// inserting or moving one shifts every later field.
							tLogBuilder.append("GameSdkBgClickDown").append("|");
							tLogBuilder.append(Long.toString(System.currentTimeMillis())).append("|"); 
							tLogBuilder.append(AdSDKInner.getInstance().getAppVersion()).append("|"); 
							tLogBuilder.append("0.1").append("|"); 
							tLogBuilder.append(getAppIdType()).append("|"); 
							tLogBuilder.append(AdSDKInner.getInstance().getAppPlatId()).append("|"); 
							tLogBuilder.append(getOpenId()).append("|"); 
							tLogBuilder.append(String.valueOf(sceneId)).append("|"); 
							tLogBuilder.append(String.valueOf(actionType)).append("|");
							tLogBuilder.append(AdSDKInner.getInstance().getAppChannel()).append("|"); 
							tLogBuilder.append(getAppId()).append("|");
							tLogBuilder.append(Utils.getAppPackageName(mContext)).append("|");
							
	
							// Refills the id and name lists from the given indexes. Each entry is
							// then joined with a trailing ";", so ids "a" and "b" give "a;b;".
							parseGameloadInfo(adDataIndexList);
							//appid
							String gameIdStr ="";
							for (String gameId : mGameInfoAppidList) {
								gameIdStr += gameId + ";";
							}
							LogUtils.i(gameIdStr);
							tLogBuilder.append(gameIdStr).append("|"); 
							
							//appname
							gameIdStr ="";
							for (String gameName : mGameInfoAppNameList) {
								gameIdStr += gameName + ";";
							}
							LogUtils.i(gameIdStr);
							tLogBuilder.append(gameIdStr).append("|"); 
							
							tLogBuilder.append(AdSDKInner.getInstance().getIMEI()).append("|"); 
							tLogBuilder.append("android" + ":" + Build.VERSION.RELEASE).append("|"); 
							tLogBuilder.append(AdSDKInner.getInstance().getDeviceName()).append("|"); 
							tLogBuilder.append(NetworkManager.getNetworkOperatorType(mContext)).append("|");
							tLogBuilder.append(NetworkManager.getCurrentNetworkCode(mContext));
						
						String sLog = tLogBuilder.toString();
						tLogParams.add("sLog", sLog);
						LogUtils.i(" send  sendTLogStat:"+sLog);
						//send
						new Request(mContext, REQUEST_TLOG_URI, true, tLogParams).sendServiceTaskWithNoResult();
						System.gc();
					}
				
			
	
			},500);
		
	}

	/**
	 * tlog
	 */
	public void sendDownloadTLogStat(final int sceneId, final String appid, final String packageName) {

		// Posted with no delay. It uses the same layout as sendTLogStat, but the action field is
		// fixed at 5 and the game-id and game-name fields hold the single appid and packageName.
		BussinessHandler.getInstance().post(new Runnable() {

			public void run() {
				ServiceParameters tLogParams = new ServiceParameters();

				StringBuilder tLogBuilder = new StringBuilder();
				
					tLogBuilder.append("GameSdkBgClickDown").append("|");
					tLogBuilder.append(Long.toString(System.currentTimeMillis())).append("|"); 
					tLogBuilder.append(AdSDKInner.getInstance().getAppVersion()).append("|"); 
					tLogBuilder.append("0.1").append("|"); 
					tLogBuilder.append(getAppIdType()).append("|"); 
					tLogBuilder.append(AdSDKInner.getInstance().getAppPlatId()).append("|"); 
					tLogBuilder.append(getOpenId()).append("|"); 
					tLogBuilder.append(String.valueOf(sceneId)).append("|"); 
					tLogBuilder.append(String.valueOf(5)).append("|");
					tLogBuilder.append(AdSDKInner.getInstance().getAppChannel()).append("|"); 
					tLogBuilder.append(getAppId()).append("|");
					tLogBuilder.append(Utils.getAppPackageName(mContext)).append("|");
					
					
					// Plain string concatenation is used, so appid "x" gives "x;", and a null
					// appid gives "null;".
					String gameIdStr = appid;
					gameIdStr += ";";
					LogUtils.i(gameIdStr);
					tLogBuilder.append(gameIdStr).append("|"); 
					
					
					gameIdStr = packageName;
					gameIdStr += ";";
					LogUtils.i(gameIdStr);
					tLogBuilder.append(gameIdStr).append("|");
					
					tLogBuilder.append(AdSDKInner.getInstance().getIMEI()).append("|"); 
					tLogBuilder.append("android" + ":" + Build.VERSION.RELEASE).append("|"); 
					tLogBuilder.append(AdSDKInner.getInstance().getDeviceName()).append("|"); 
					tLogBuilder.append(NetworkManager.getNetworkOperatorType(mContext)).append("|");
					tLogBuilder.append(NetworkManager.getCurrentNetworkCode(mContext));
				
				String sLog = tLogBuilder.toString();
				tLogParams.add("sLog", sLog);
				LogUtils.i(" send  sendDownloadTLogStat:"+sLog);
				new Request(mContext, REQUEST_TLOG_URI, true, tLogParams).sendServiceTaskWithNoResult();
				System.gc();
			}

		});
	}


	private void parseFloatIconImg(){
		if(mDefalutAdsJson != null){
			floatingImgUrl = ParseUtil.parseString(mDefalutAdsJson, "floatingImg");
			// The icon image is preloaded under "FLOATICON" only when the URL is non-null,
			// non-empty and passes URLUtil.isValidUrl.
			if(floatingImgUrl !=null && floatingImgUrl.length() > 0 && URLUtil.isValidUrl(floatingImgUrl)){
							ImageManager.from(AdSDKInner.getInstance().getContext()).loadImage(floatingImgUrl,
									"FLOATICON", null);
			}
		}		
	}
	private void parseFloatHScreenImg(){
		if(mDefalutAdsJson != null){
			hScreenImgUrl = ParseUtil.parseString(mDefalutAdsJson, "hScreenImg");
		}		
	}
	private void parseFloatVScreenImg(){
		if(mDefalutAdsJson != null){
			vScreenImgUrl = ParseUtil.parseString(mDefalutAdsJson, "vScreenImg");
		}		
	}
	private void parseFloatVStopImg(){
		if(mDefalutAdsJson != null){
			vStopImgUrl = ParseUtil.parseString(mDefalutAdsJson, "vStopImg");
		}		
	}
	private void parseFloatHStopImg(){
		if(mDefalutAdsJson != null){
			hStopImgUrl = ParseUtil.parseString(mDefalutAdsJson, "hStopImg");
		}		
	}
	private void parseFloatVStartImg(){
		if(mDefalutAdsJson != null){
			vStartImgUrl = ParseUtil.parseString(mDefalutAdsJson, "vActionImg");
			// Only one start image is preloaded per parse: this vertical one under "STARTIMG" when
			// mOrientation is not 1, or the horizontal one in parseFloatHStartImg under "PAUSEIMG"
			// when it is 1.
			if(AdSDKInner.getInstance().mOrientation != 1 && URLUtil.isValidUrl(vStartImgUrl)){
				ImageManager.from(AdSDKInner.getInstance().getContext()).loadImage(vStartImgUrl,
						"STARTIMG", null);
			}
		}		
	}
	private void parseFloatHStartImg(){
		if(mDefalutAdsJson != null){
			hStartImgUrl = ParseUtil.parseString(mDefalutAdsJson, "hActionImg");
			if(AdSDKInner.getInstance().mOrientation == 1 && URLUtil.isValidUrl(hStartImgUrl)){
				ImageManager.from(AdSDKInner.getInstance().getContext()).loadImage(hStartImgUrl,
						"PAUSEIMG", null);
			}
		}		
	}
	

	

	private void parseExternalShowLimitParams(){
		if(mDefalutAdsJson != null ){
			stopDisplayFrequency = ParseUtil.parseLong(mDefalutAdsJson, "stopDisplayFrequency");
			stopNoLongerShow = ParseUtil.parseLong(mDefalutAdsJson, "stopNoLongerShow");
			actionDisplayFrequency = ParseUtil.parseLong(mDefalutAdsJson, "actionDisplayFrequency");
			actionNoLongerShow = ParseUtil.parseLong(mDefalutAdsJson, "actionNoLongerShow");
		}
	}
	/**
	 * Rebuilds exactly three entries from the keys dlImg_1 to dlImg_3 and their matching name,
	 * title and desc keys. An item is added even when its keys are absent, holding whatever
	 * ParseUtil returns for them.
	 */
	private void parseGameList(){
		if(mDefalutAdsJson != null){
			mGameItemList.clear();
			for( int i = 1 ; i <= 3; i++){
				String urlImg = ParseUtil.parseString(mDefalutAdsJson, "dlImg_"+i);
				String gameName = ParseUtil.parseString(mDefalutAdsJson, "dlGameName_"+i);
				String gameTitle = ParseUtil.parseString(mDefalutAdsJson, "dlTitle_"+i);
				String gameDesc = ParseUtil.parseString(mDefalutAdsJson, "dlDesc_"+i);
				GameItem gameItem = new GameItem(gameName,urlImg,gameTitle,gameDesc,"","");
			
				mGameItemList.add(gameItem);
		
			}
		}
	}
	
	/**
	 * Each value in adDataIndexList is a position in mDefalutGameInfoJson; for example, [0, 2]
	 * adds sGameName and appId from the first and third objects. If the array is null or empty,
	 * neither list is cleared, so their earlier contents remain.
	 */
	public void parseGameloadInfo(final ArrayList<Integer> adDataIndexList){
		if(mDefalutGameInfoJson != null && mDefalutGameInfoJson.length() > 0){
			JSONObject item = null;
			mGameInfoAppidList.clear();
			mGameInfoAppNameList.clear();
			for( int i = 0 ; i < adDataIndexList.size(); i++){
			
				try {
					item = (JSONObject) mDefalutGameInfoJson.get(adDataIndexList.get(i));
				} catch (JSONException e) {
				}
				if(item != null){
					String gameName = ParseUtil.parseString(item, "sGameName");
					String appId = ParseUtil.parseString(item, "appId");
					mGameInfoAppNameList.add(gameName);
					mGameInfoAppidList.add(appId);
					LogUtils.i("TLog gameName:"+gameName +",appId:"+appId);
				}
				
			}
		}
	}
	
	/**
	 * parser json info from server
	 */
	private void parseServiceResult(final ServiceResult serviceResult){
		// Replies marked network-unavailable, or without a JSON body, are ignored, which leaves
		// the data from any earlier parse in place.
		if (null != serviceResult && serviceResult.getStatus() != ServiceResult.STATUS_NETWORK_UNAVAILABLE && null != serviceResult.getJsonObject()) {
			JSONObject json = serviceResult.getJsonObject();
			
			if (json != null) {
				String defaultAdsJsonStr = ParseUtil.parseString(json, "dataAdsInfo");
				String defaultGameInfoJsonStr = ParseUtil.parseString(json, "dataAdsGameInfo");
				LogUtils.i(" parseServiceResult AdsJsonStr:"+defaultAdsJsonStr);
				LogUtils.i(" parseServiceResult GameInfoJsonStr:"+defaultGameInfoJsonStr);
				
				// Both payload strings must be present. If the array fails to parse after the
				// object succeeded, mDefalutAdsJson already holds the new object but parseData is
				// skipped.
				if (defaultAdsJsonStr != null && defaultGameInfoJsonStr != null) {
					try {
						mDefalutAdsJson = new JSONObject(defaultAdsJsonStr);
						mDefalutGameInfoJson = new JSONArray(defaultGameInfoJsonStr);
						
						parseData();
						System.gc();
						
					} catch (JSONException e) {

					}catch(Exception ex){
						ex.printStackTrace();
					}
				}

			}
		}
		
	}
	
	/**
	 * Each step reads mDefalutAdsJson and writes its own fields, so their order here does not
	 * matter. Game-info lookups happen later, in parseGameloadInfo, when a log line is built.
	 */
	private void parseData(){
		parseFloatIconImg();
		parseFloatHScreenImg();
		parseFloatVScreenImg();
		parseFloatVStopImg();
		parseFloatHStopImg();
		parseFloatVStartImg();
		parseFloatHStartImg();
		parseExternalShowLimitParams();
		parseGameList();
		
	}
	
	/**
	 * Only the ad object is checked, so the game-info array can still be null when this returns
	 * true.
	 */
	public boolean isAdDataReady(){
		if(mDefalutAdsJson != null){
			return true;
		}
		return false;
	}
	

	@Override
	public void updateAsyncResult(String token, final ServiceResult serviceResult) {
		if (token.equals(TOKEN_GET_ADLIST_BEFORELOGIN)) {
			

			// This repeats the check that parseServiceResult makes, so listeners are notified only
			// when a reply is usable.
			if (null != serviceResult && serviceResult.getStatus() != ServiceResult.STATUS_NETWORK_UNAVAILABLE && null != serviceResult.getJsonObject()) {
				LogUtils.i("getData:TOKEN_GET_ADLIST_BEFORELOGIN begin");
				parseServiceResult(serviceResult);
				notifyNetworkDataListener();
				LogUtils.i("getData:TOKEN_GET_ADLIST_BEFORELOGIN end ");
			}
			
			bBeforeLoginRquestHasSend = false;
		} else if (token.equals(TOKEN_GET_ADLIST_AFTERLOGIN)) {

			if (null != serviceResult && serviceResult.getStatus() != ServiceResult.STATUS_NETWORK_UNAVAILABLE && null != serviceResult.getJsonObject()) {
				LogUtils.i("TOKEN_GET_ADLIST_AFTERLOGIN begin");
				parseServiceResult(serviceResult);
				notifyNetworkDataListener();
				LogUtils.i("TOKEN_GET_ADLIST_AFTERLOGIN end");
				AdSDKInner.getInstance().doNeedShowFloatingAdview();
			}
			
			bAfterLoginRequestHasSend = false;
		}
		else if (token.equals(TOKEN_TLOG_STAT)) {

		}
		

	}
	
	public String getAppIdType() {

		return mAppIdType;

	}

	public String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}
	
	public int getLoginType() {
		
		return mLoginType; 
		
	}

	
}
