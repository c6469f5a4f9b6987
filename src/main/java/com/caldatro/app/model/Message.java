/*
 * Holds one inbox message as a plain value: the constructor fills every field and only getters
 * follow, so nothing changes after creation and the whole object can travel as a Serializable
 * extra.
 */
package com.caldatro.app.model;

import java.io.Serializable;

/**
 * One message of the worker's inbox, as listed by MessagesFragment and passed whole to
 * NotificationsMessage. time is UTC "yyyy-MM-dd HH:mm:ss".
 */
public class Message implements Serializable {
    private String id, type, message, senderName, senderId, agency, time, option;
    private boolean read;

    /**
     * Arguments follow the field list except that the boolean read comes between agency and time.
     */
    public Message(String id, String type, String message, String senderName, String senderId, String agency, boolean read, String time, String option) {
        this.id = id;
        this.type = type;
        this.message = message;
        this.senderName = senderName;
        this.senderId = senderId;
        this.agency = agency;
        this.read = read;
        this.time = time;
        this.option = option;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getAgency() {
        return agency;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Returns the raw time string unparsed, so any caller that needs a date must parse it itself.
     */
    public String getDate() {
        return time;
    }
}
