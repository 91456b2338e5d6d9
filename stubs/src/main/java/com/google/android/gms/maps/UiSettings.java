// Stand-in for Google Play services' UiSettings: keeps the flags; the map view honours scroll gestures.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, compass = true, tilt = true, rotate = true, scroll = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
}
