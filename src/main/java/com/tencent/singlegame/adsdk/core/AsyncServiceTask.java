package com.tencent.singlegame.adsdk.core;

/**
 * Runs one service request and reports its result, or a timeout, to the listener once; the listener
 * is cleared after use.
 */
public class AsyncServiceTask implements Runnable {
private IServiceBase mService;
private ServiceResult mResult;
private IAsyncServiceTaskListener mListener;
private String mToken;
public String mMd5;

public AsyncServiceTask(String token, IServiceBase service,
				IAsyncServiceTaskListener listener) {
	super();
	this.mToken = token;
	this.mService = service;
	this.mListener = listener;
}

public AsyncServiceTask(IServiceBase service, IAsyncServiceTaskListener listener) {
	mService = service;
	mListener = listener;
	mToken = "";
}

/**
 * 当超时时调用
 */
public synchronized void cancelWithTimeoutResult() {
	// Overwrites any result run() may have produced, so the delivery below reports a timeout.
	mResult = ServiceResult.makeTimeoutResult();

	try {
		if (mListener != null) {
			mListener.updateAsyncResult(mToken, mResult);
			mListener = null;
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

@Override
public void run() {
	// Any exception from the request is reported as a network-unavailable result, so the listener
	// always receives a non-null result object.
	try {
		mResult = mService.makeRequest();
	} catch (Exception e) {
		// 发送交易时出错
		mResult = ServiceResult.makeNetworkUnavailableResult();
	}

	synchronized (this) {
		if (mListener != null) {
			mListener.updateAsyncResult(mToken, mResult);
			mListener = null;
		}
	}
}
}
