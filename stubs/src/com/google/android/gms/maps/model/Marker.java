// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker that
// GoogleMap.addMarker kept, with the position and title it was given.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    /** Stand-in only: made by GoogleMap.addMarker from its options. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
