package com.tencent.singlegame.adsdk.logic;

/**
 * Told when AdNetworkHandler has a new ad list from the server.
 */
public interface IAdNetworkHandlerListener {
	/**
	 * Carries no data, so the listener has to read the new list from the handler.
	 */
	public void onNetworkAdDataGet();
}
