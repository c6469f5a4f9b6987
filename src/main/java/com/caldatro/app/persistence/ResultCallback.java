/*
 * Receives a background task's outcome: a success flag plus optional result data.
 */
package com.caldatro.app.persistence;

public interface ResultCallback {
    void onResult(boolean completed, Object data);
}
