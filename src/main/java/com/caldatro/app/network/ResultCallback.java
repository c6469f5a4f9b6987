/*
 * Delivers one Result, success or error, such as the outcome of OAuthTokenRefresher.refresh.
 */
package com.caldatro.app.network;

import com.caldatro.app.data.Result;

public interface ResultCallback {
	
	void onResult(Result result);
}
