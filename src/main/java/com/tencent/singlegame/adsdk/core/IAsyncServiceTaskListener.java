/*
 * Receives a task's token and its result, timeouts included.
 */
package com.tencent.singlegame.adsdk.core;

public interface IAsyncServiceTaskListener {
	public void updateAsyncResult(String token, ServiceResult result);
}
