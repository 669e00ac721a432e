package com.selritro.herve.gpslocationsharing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the last position a location provider knew, so MainActivity can show one at start
 * before any new fix arrives.
 */
public class AppLocationService {
    LocationManager locationManager;
    Context context;

    public AppLocationService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns null when fine location isn't granted yet, the provider is disabled or has no last
     * known location.
     */
    public Location getLocation(String provider) {
        // Checked first because getLastKnownLocation throws SecurityException without a location
        // permission; returning null instead lets the caller skip the early display.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager.isProviderEnabled(provider)) {
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }
}
