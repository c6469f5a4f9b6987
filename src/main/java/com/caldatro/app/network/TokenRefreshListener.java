/*
 * Receives the outcome of a token refresh: onRefreshSucceeded alone, or onRefreshError followed by
 * onRefreshFinished.
 */
package com.caldatro.app.network;

public interface TokenRefreshListener {
	
	void onRefreshFinished();
	
	void onRefreshSucceeded();
	
	void onRefreshError(String message);
}
