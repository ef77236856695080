package com.tencent.singlegame.adsdk.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A HandlerThread started at once, with a Handler on its looper that hands messages to the
 * callback.
 */
public class HandlerThreadEx extends HandlerThread {
	private Handler mHandler;

	public HandlerThreadEx(String name, int priority, Handler.Callback callback) {
		super(name, priority);
		// start() must come before getLooper(), which returns null for a thread that is not alive
		// and otherwise waits until the looper is ready.
		start();
		mHandler = new Handler(getLooper(), callback);
	}

	public Handler getHandler() {
		return mHandler;
	}
}
