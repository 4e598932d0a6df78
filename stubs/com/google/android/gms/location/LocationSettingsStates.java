// Stand-in for Google Play services location (LocationSettingsStates): whether the device has a
// GPS provider and whether it is on; no Play services.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsPresent;
    private final boolean gpsUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    @Override
    public String toString() {
        return "LocationSettingsStates{gpsPresent=" + gpsPresent + ", gpsUsable=" + gpsUsable + "}";
    }
}
