package com.caldatro.app.network;

import g.j0;

import retrofit2.s;

/**
 * onError gets a response that arrived but was not routed to onSuccess. onFailure gets the
 * Throwable of a call with no response.
 */
public interface ApiCallback {
	
	void onSuccess(s<j0> response, String service);
	
	void onError(s<j0> callback, String service);
	
	void onFailure(Throwable throwable);
}
