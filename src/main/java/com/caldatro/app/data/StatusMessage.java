/*
 * An immutable pair of a nullable Integer status and a message string, both set once in the
 * constructor.
 */
package com.caldatro.app.data;

public class StatusMessage {

    private final Integer status;
    private final String message;

    public StatusMessage(Integer status, String message) {
        this.status = status;
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }
    public String getMessage() {
        return message;
    }
}
