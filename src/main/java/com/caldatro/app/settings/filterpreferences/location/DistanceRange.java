/*
 * Holds a distance with its unit flag and derives the slider maximum from that flag: 155 in miles,
 * 250 otherwise. It also gives the matching unit label.
 */
package com.caldatro.app.settings.filterpreferences.location;

public class DistanceRange {
    private final Integer distance;
    private final boolean inMiles;

    public DistanceRange(Integer distance, boolean inMiles) {
        this.distance = distance;
        this.inMiles = inMiles;
    }

    public Integer getDistance() {
        return distance;
    }

    public int getMaxDistance() {
        return inMiles ? 155 : 250;
    }

    public String getUnitLabel() {
        return inMiles ? "mi" : "km";
    }
}
