// Plain stand-in for the Google Maps Android API, written for this project's build.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
