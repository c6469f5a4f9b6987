/*
 * Carries one logged assignment action as a plain value: every column is given to the constructor
 * and read back through getters, and id is the only member that can change later. Times, accuracy
 * and the permission flag are held as strings, so whoever builds the record decides their format.
 */
package com.caldatro.app.persistence;

import android.location.Location;

/**
 * One row of the log table: an action taken on an assignment, with its times, location and the
 * server's response. id stays null until setId is called after an insert.
 */
public class AssignmentRecord {

    /**
     * Integer rather than int, so a record not yet stored has no id at all instead of looking like
     * row 0.
     */
    private Integer id;
    private String assignmentId;
    private String assignmentTitle;
    private String action;
    private String status;
    private String localTime;
    private String serverTime;
    private String type;
    /**
     * Kept as the Location object it was given, not split into latitude and longitude; getLocation
     * returns that same reference.
     */
    private Location location;
    private String accuracy;
    private String locationPermissionsAccepted;
    private String response;

    /**
     * Parameters follow the field order after id, and most neighbours are Strings, so swapping two
     * of them still compiles but stores values under the wrong columns.
     */
    public AssignmentRecord(String assignmentId, String assignmentTitle, String action, String status, String localTime, String serverTime, String type, Location location, String accuracy, String locationPermissionsAccepted, String response) {
        this.assignmentId = assignmentId;
        this.assignmentTitle = assignmentTitle;
        this.action = action;
        this.status = status;
        this.localTime = localTime;
        this.serverTime = serverTime;
        this.type = type;
        this.location = location;
        this.accuracy = accuracy;
        this.locationPermissionsAccepted = locationPermissionsAccepted;
        this.response = response;
    }

    public Integer getId() {
        return this.id;
    }

    /**
     * Also accepts null, which puts the record back in its unstored state.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getAssignmentId() {
        return this.assignmentId;
    }

    public String getAssignmentTitle() {
        return this.assignmentTitle;
    }

    public String getAction() {
        return this.action;
    }

    public String getStatus() {
        return this.status;
    }

    public String getLocalTime() {
        return this.localTime;
    }

    public String getServerTime() {
        return this.serverTime;
    }

    public String getType() {
        return this.type;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getAccuracy() {
        return this.accuracy;
    }

    public String getLocationPermissionsAccepted() {
        return this.locationPermissionsAccepted;
    }

    /**
     * The server's response is read back under this name; the class has no getResponse.
     */
    public String getComment() {
        return this.response;
    }
}
