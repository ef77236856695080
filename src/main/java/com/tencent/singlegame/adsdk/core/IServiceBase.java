package com.tencent.singlegame.adsdk.core;

/**
 * A request that AsyncServiceTask runs; an exception it throws is reported as a
 * network-unavailable result.
 */
public interface IServiceBase {
	public ServiceResult makeRequest() throws Exception;
}
