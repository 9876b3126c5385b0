/* Stand-in for the phone's map services (stubs/maps, see README): draws nothing, keeps what the app puts on the map. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
