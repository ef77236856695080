package com.tencent.singlegame.adsdk;

/**
 * The splash ad's listener, which AdSDK keeps; nothing of it is called yet.
 */
public interface SplashListener {
}
