/*
 * A process-wide singleton that caches the best fix in lastLocation. Fixes requested through
 * onStart or startRequest arrive on the main looper in onLocationChanged, which keeps a fix only
 * when isBetter prefers it. Readers get the cached fix or, when there is none, the best of the
 * providers' last known fixes. A SecurityException from a missing permission is logged and
 * otherwise ignored.
 */
package com.elvovia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.elvovia.base.MainApplication;
import com.androidquery.util.AQUtility;

/**
 * The app's location source over the system's GPS and network providers: onStart() listens for
 * fixes until onStop(), startRequest() asks each enabled provider for a fresh one, and the best
 * known fix is the newest, or the more accurate of two within two minutes of each other.
 */
public class LocationManager implements LocationListener {

    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still get one
     * instance.
     */
    private static LocationManager instance;

    private Location lastLocation;

    public static synchronized LocationManager getInstance() {
        if (instance == null) instance = new LocationManager();
        return instance;
    }

    /**
     * Looked up on each call through the application context.
     */
    private android.location.LocationManager system() {
        return (android.location.LocationManager) MainApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationAvailable() {
        android.location.LocationManager lm = system();
        // True when either provider is enabled, whether or not the app holds location permission.
        return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    public void onStart() {
        android.location.LocationManager lm = system();
        try {
            for (String provider : lm.getProviders(true)) {
                // Asks for updates at most every 60000 ms and 50 m. Every provider reports to the
                // same listener, and isBetter decides which fix is kept.
                lm.requestLocationUpdates(provider, 60000, 50, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A SecurityException stops the loop: providers registered before it stay registered,
            // and the rest are skipped.
            AQUtility.debug(e);
        }
    }

    public void onStop() {
        // Removes every registration of this listener, including single requests still pending.
        system().removeUpdates(this);
    }

    public void startRequest() {
        android.location.LocationManager lm = system();
        try {
            for (String provider : lm.getProviders(true)) {
                // Each enabled provider answers once, through onLocationChanged.
                lm.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            AQUtility.debug(e);
        }
    }

    public Location getLastLocation() {
        // A cached fix is returned without being compared to newer system fixes; providers are
        // scanned only when nothing is cached.
        return lastLocation != null ? lastLocation : getBestLocation();
    }

    public Location getBestLocation() {
        // Starts from the cached fix so a better system fix replaces it; the result is not stored
        // back into lastLocation.
        Location best = lastLocation;
        android.location.LocationManager lm = system();
        try {
            for (String provider : lm.getProviders(true)) {
                Location known = lm.getLastKnownLocation(provider);
                if (isBetter(known, best)) best = known;
            }
        } catch (SecurityException e) {
            AQUtility.debug(e);
        }
        return best;
    }

    private static boolean isBetter(Location location, Location current) {
        if (location == null) return false;
        if (current == null) return true;
        // A fix 3 minutes newer wins whatever its accuracy. A fix 3 minutes older loses. Within
        // two minutes either way, the smaller accuracy radius wins and a tie goes to the new fix:
        // 1 minute newer at 20 m against 10 m loses, and 1 minute older at 5 m against 10 m wins.
        long delta = location.getTime() - current.getTime();
        if (delta > TWO_MINUTES) return true;
        if (delta < -TWO_MINUTES) return false;
        return location.getAccuracy() <= current.getAccuracy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Worse or much older fixes, for example a late answer from another provider, are dropped.
        if (isBetter(location, lastLocation)) lastLocation = location;
    }

    /**
     * Provider and status changes are ignored; a provider enabled later gets no registration until
     * onStart runs again.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
