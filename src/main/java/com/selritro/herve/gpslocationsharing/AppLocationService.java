package com.selritro.herve.gpslocationsharing;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the last position a location provider knew, so MainActivity can show one at start
 * before any new fix arrives.
 */
public class AppLocationService {
    LocationManager locationManager;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns null when the provider is disabled or has no last known location.
     */
    public Location getLocation(String provider) {
        if (locationManager.isProviderEnabled(provider)) {
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }
}
