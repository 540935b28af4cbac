// Plain stand-in for the Google Maps Android API, written for this project's build.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
