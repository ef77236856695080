package com.tencent.singlegame.adsdk.core;

/**
 * Runs one service request and reports its result to the listener at most once per delivery path;
 * the listener is cleared after use.
 */
public class AsyncServiceTask implements Runnable {
private IServiceBase mService;
private ServiceResult mResult;
private IAsyncServiceTaskListener mListener;
private String mToken;
public String mMd5;
private boolean mIsCanceledForTimeout = false;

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
public void cancelWithTimeoutResult() {

	try {
		// Only the second call delivers: the first stores a timeout result and sets the flag, the
		// next call reports that stored result.
		if (mIsCanceledForTimeout) {
			if (mListener != null) {
				mListener.updateAsyncResult(mToken, mResult);
				mListener = null;
			}
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	// Overwrites any result run() may have produced, so a later delivery reports a timeout.
	mResult = ServiceResult.makeTimeoutResult();
	mIsCanceledForTimeout = true;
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

	if (mListener != null) {
		mListener.updateAsyncResult(mToken, mResult);
		mListener = null;
	}
}
}
