/* Stand-in for the phone's map services (stubs/maps, see README): draws nothing, keeps what the app puts on the map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final MarkerOptions options;
    private float zIndex;

    /** Made by GoogleMap.addMarker, from a copy of the options, which the app may go on changing. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
                .snippet(options.getSnippet()).icon(options.getIcon());
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        map.removeMarker(this);
    }
}
