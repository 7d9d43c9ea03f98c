/*
 * The callbacks for one API call: a start, then one success or one failure per call.
 */
package com.app.util.net;

/**
 * Hears one API call: its start, its progress, then its answer or its failure (errorNo is the
 * server's errcode, or 0 when no answer came).
 */
public interface ResponeCallBack {

	void onResponeStart(String apiName);

	void onLoading(String apiName, long count, long current);

	void onSuccess(String apiName, Object object);

	void onFailure(String apiName, Throwable t, int errorNo, String strMsg);
}
