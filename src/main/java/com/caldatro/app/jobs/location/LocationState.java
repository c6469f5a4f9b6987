/*
 * Carries the distance setting that LocationViewModel publishes for LocationFragment to apply.
 */
package com.caldatro.app.jobs.location;

public class LocationState {
    private DistanceSetting distance;

    public LocationState(DistanceSetting distance) {
        this.distance = distance;
    }

    public DistanceSetting getDistance() {
        return distance;
    }
}
