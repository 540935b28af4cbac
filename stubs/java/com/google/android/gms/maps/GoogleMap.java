// Plain stand-in for the Google Maps Android API, written for this project's build.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private float maxZoomPreference = 21;
    private CameraPosition camera = CameraPosition.builder().target(new LatLng(0, 0)).build();
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Drops markers and tile overlays; camera, settings and listeners stay. */
    public void clear() {
        markers.clear();
        tileOverlays.clear();
    }

    public void setMinZoomPreference(float zoom) {
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoomPreference = zoom;
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = CameraPosition.builder()
                .target(update.target)
                .zoom(update.zoom != null ? update.zoom : camera.zoom)
                .build();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
        return new TileOverlay();
    }

    /** Test accessor: the largest zoom that the map may be zoomed to. */
    public float getMaxZoomPreference() {
        return maxZoomPreference;
    }

    /** Test accessor: the markers added since the last clear(). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Test accessor: the tile overlays added since the last clear(). */
    public List<TileOverlayOptions> getTileOverlays() {
        return Collections.unmodifiableList(tileOverlays);
    }

    /** Called by MapView on a click; returns whether a map click listener was there. */
    boolean dispatchClick() {
        if (mapClickListener == null) {
            return false;
        }
        mapClickListener.onMapClick(camera.target);
        return true;
    }
}
