/*
 * Coordinates a one-shot location fix. getLocation registers listeners on the enabled providers
 * and arms a 10-second timer; whichever fires first stops the rest and hands a result to the
 * callback. The listeners and the timer task share the manager, the timer, the result callback and
 * the provider flags set by getLocation, so getLocation must run before any of them fires.
 */
package com.elvovia.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Requests a location from the enabled GPS and network providers.
 * If no update arrives within 10 seconds, the newest last known location (or null) is delivered.
 * getLocation returns false when neither provider is enabled.
 */
public class LocationUtil {
    LocationResult locationResult;
    Timer timer;
    LocationManager locationManager;
    /**
     * The provider flags record what was enabled at request time; the timeout task reads the last
     * known location only from those providers.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;

    public boolean getLocation(Context context, LocationResult result) {

        locationResult = result;
        // This runs before the provider checks, so the loading callback fires even when the method
        // then returns false.
        locationResult.whileLoadingLocation();

        if (locationManager == null) {
            // The manager is fetched once and reused on later calls to this instance.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }


        try {
            this.gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            this.network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            return false;
        }

        if (gps_enabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        }

        if (network_enabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        }

        // A timer left from an earlier call is cancelled, so its stale fallback cannot deliver a
        // second result.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new GetLastLocation(), 10000);

        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The timeout is cancelled before delivery so the fallback does not deliver as well.
            // Removing both listeners afterwards keeps the other provider from reporting too.
            timer.cancel();
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer.cancel();
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Timeout fallback that runs on the Timer's own thread, so gotLocation called from here is not
     * on the main thread. It stops both listeners, then chooses among the last known locations.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            timer.cancel();
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);
            Location net_loc = null, gps_loc = null;
            if (gps_enabled) {
                gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (network_enabled) {
                net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // GPS wins only when strictly newer. On equal times the network fix is used, so if
                // both are at 1000 ms the network location is delivered.
                if (gps_loc.getTime() > net_loc.getTime()) {
                    locationResult.gotLocation(gps_loc);
                } else {
                    locationResult.gotLocation(net_loc);
                }
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // Neither provider had a cached location, so the callback receives null.
            locationResult.gotLocation(null);
        }
    }

    /**
     * whileLoadingLocation is called at the start of each request, and gotLocation receives a fix
     * or null.
     */
    public static abstract class LocationResult {
        public abstract void whileLoadingLocation();
        public abstract void gotLocation(Location location);
    }
}
