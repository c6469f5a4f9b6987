/*
 * Receives the outcome of a request from ApiRequests: a success, an HTTP error reply or a
 * transport failure.
 */
package com.caldatro.app.network;

import okhttp3.ResponseBody;

import retrofit2.Response;

public interface ApiCallback {
	
	void onSuccess(Response<ResponseBody> response, String service);
	
	void onError(Response<ResponseBody> callback, String service);
	
	void onFailure(Throwable throwable);
}
