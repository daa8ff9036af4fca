/*
 * Stand-in for Google Maps' UiSettings (see GoogleMap).
 */
package com.google.android.gms.maps;

public class UiSettings {

    boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        // the stand-in draws no toolbar
    }
}
