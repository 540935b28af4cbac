// Plain stand-in for the Google Maps Android API, written for this project's build.
package com.google.android.gms.maps.model;

/** Handle returned by GoogleMap.addTileOverlay; the stand-in keeps nothing in it. */
public final class TileOverlay {
}
