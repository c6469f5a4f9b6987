/*
 * Carries a load or save outcome from the view model to the fragment: a range, an error, or both.
 * Whichever field the chosen constructor skips stays null, and the fragment checks each one
 * separately.
 */
package com.caldatro.app.settings.filterpreferences.location;

import com.caldatro.app.data.StatusMessage;

public class LocationResult2 {
    private DistanceRange range;
    private StatusMessage error;

    public DistanceRange getRange() {
        return range;
    }

    public StatusMessage getError() {
        return error;
    }

    public LocationResult2(DistanceRange range) {
        this.range = range;
    }

    public LocationResult2(StatusMessage error) {
        this.error = error;
    }

    public LocationResult2(StatusMessage error, DistanceRange range) {
        this.error = error;
        this.range = range;
    }
}
