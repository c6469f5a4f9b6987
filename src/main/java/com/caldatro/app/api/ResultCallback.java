/*
 * Receives a request's outcome; ApiRequestTask passes 3, 1 or -1 with a body or message.
 */
package com.caldatro.app.api;

public interface ResultCallback {
    void onResult(int responseCode, String responseMessage);
}
