/*
 * Tracks the device position for native code through a single Android LocationListener. startGps
 * checks location permissions, asking at most once per process, then on the UI thread picks a
 * provider, builds a fresh listener and requests updates. stopGps removes and drops that listener
 * on the UI thread. The listener forwards accurate fixes to nutsLocationUpdate; when a fix is poor
 * or the provider drops out, it repeats the last good position with zero speed. A volatile status
 * code, read through getStatus, follows each of these steps.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

public class NutsLocation
{

    private static final String TAG                       = "NUTS-LOCATION";

    private static final int    LOG                       = 0;

    /**
     * Status codes returned by getStatus; the numeric values are what callers receive.
     */
    private static final int    GPS_STATUS_NO_PERMISSION  = 0;
    private static final int    GPS_STATUS_RUNNING        = 1;
    private static final int    GPS_STATUS_NOT_AVAILABLE  = 2;
    private static final int    GPS_STATUS_UNINITIALIZED  = 3;
    private static final int    GPS_STATUS_PROVIDER_DISABLED = 4;
    private static final int    GPS_STATUS_PROVIDER_ENABLED = 5;
    private static final int    GPS_STATUS_LOOKING_FOR_A_FIX = 6;

    /**
     * Volatile because it is written both from the caller's thread in startGps/stopGps and from
     * UI-thread callbacks.
     */
    private static volatile int status                    = GPS_STATUS_UNINITIALIZED;

    /**
     * Set when startGps's UI-thread task runs and cleared by stopGps's task; startGps does nothing
     * while it is non-null.
     */
    private static LocationListener mLocationListener      = null;
    /**
     * Static, so the permission prompt appears at most once per process, even if startGps is
     * called again after a denial.
     */
    private static boolean      askedLocationPermission   = false;

    // Native method:
    private static native void nutsLocationUpdate (float speed, double latitude, double longitude, double altitude, long timestamp);

    public static LocationListener getLocationListener ()
    {
        return mLocationListener;
    }

    public static void clearLocationListener ()
    {
        mLocationListener = null;
    }

    public static void setStatus (int newstatus)
    {
        status = newstatus;
    }

    /**
     * Each call builds a new listener, so previousLocation starts empty and nothing is repeated
     * until a good fix has arrived.
     */
    private static void createLocationListener () {
        mLocationListener = new LocationListener ()
        {
            private Location previousLocation = null;

            @Override
            public void onLocationChanged (Location location)
            {
                setStatus (GPS_STATUS_RUNNING);
                // Accepts fixes whose accuracy radius is at most 100 m: accuracy 35 is forwarded,
                // while accuracy 150 is rejected and the previous position is repeated.
                if (location != null && location.hasAccuracy () == true && !(location.getAccuracy () > 100f))
                {
                    // Accepted fixes from other providers are sent with timestamp 0, unlike
                    // repeats, which are sent with -1.
                    long timestamp = 0;
                    // Only fixes from the "gps" provider carry a timestamp:
                    if ("gps".equals (location.getProvider ())) {
                        timestamp = location.getTime (); // Timestamp (epoch) in milliseconds
                    }
                    previousLocation = location;
                    updateLocation (location.getSpeed (), location.getLatitude (), location.getLongitude (), location.getAltitude (), timestamp);
                } else if (previousLocation != null) {
                    // Inaccurate or missing fix: repeat the previous position with zero speed and no timestamp.
                    updateLocation (0,
                            previousLocation.getLatitude (), previousLocation.getLongitude (), previousLocation.getAltitude (), -1);
                }
            }

            @Override
            public void onProviderDisabled (String provider)
            {
                // When the provider is disabled, the last position is re-sent with zero speed
                // before the status changes.
                if (previousLocation != null) {
                    updateLocation (0, previousLocation.getLatitude (), previousLocation.getLongitude (), previousLocation.getAltitude (), -1);
                }
                setStatus (GPS_STATUS_PROVIDER_DISABLED);
            }

            @Override
            public void onProviderEnabled (String provider)
            {
                setStatus (GPS_STATUS_PROVIDER_ENABLED);
            }

            @Override
            public void onStatusChanged (String provider, int status, Bundle extras)
            {
                // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are handled alike: status becomes
                // looking-for-a-fix and the last position is repeated; AVAILABLE leaves the status
                // unchanged.
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    setStatus (GPS_STATUS_LOOKING_FOR_A_FIX);
                    if (previousLocation != null) {
                        updateLocation (0, previousLocation.getLatitude (), previousLocation.getLongitude (), previousLocation.getAltitude (), -1);
                    }
                }
                else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
                {
                    setStatus (GPS_STATUS_LOOKING_FOR_A_FIX);
                    if (previousLocation != null)
                    {
                        updateLocation (0, previousLocation.getLatitude (), previousLocation.getLongitude (), previousLocation.getAltitude (), -1);
                    }
                }
                // status == 2 -> LocationProvider.AVAILABLE
            }
        };
    }

    public static void initLocationListener () {
        createLocationListener();
    }

    public static String chooseProvider (LocationManager locationManager) {
        return getBestProvider (locationManager);
    }

    public static void updateLocation (float speed, double latitude, double longitude, double altitude, long timestamp) {
        nutsLocationUpdate (speed, latitude, longitude, altitude, timestamp);
    }

    /**
     * Preference order is gps if listed, then fused on API 31+, then the first listed provider
     * that reports speed support. If none qualifies, it returns fused or gps by API level even if
     * unlisted; for example, only a speedless "network" on API 30 yields "gps".
     */
    private static String getBestProvider (LocationManager locationManager)
    {
        List<String> providers = locationManager.getAllProviders ();
        // First option: GPS
        if (providers.contains(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;
        // Second option (android >= 12): FUSED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && providers.contains(LocationManager.FUSED_PROVIDER))
            return LocationManager.FUSED_PROVIDER;
        // Fallback: first provider that supports speed
        if (!providers.isEmpty()) {
            for ( String provider : providers ) {
                LocationProvider providerDetail = locationManager.getProvider(provider);
                // getProvider can return null for a listed name; such entries are skipped.
                if (providerDetail == null) continue;
                if (providerDetail.supportsSpeed()) {
                    return provider;
                }
            }
        }
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                LocationManager.FUSED_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    public static int getStatus ()
    {
        return status;
    }

    public static boolean isSupported ()
    {
        return true;
    }

    /**
     * Start listening to GPS location updates
     */
    static public void startGps () {
        if (mLocationListener == null)
        {
            status = GPS_STATUS_UNINITIALIZED;
            final String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            final Activity activity = NutsActivityContainer.getActivity ();
            // Without both permissions the status stays NO_PERMISSION and the listener stays null,
            // so a later startGps call, made after the permissions are granted, tries again.
            if (!NutsActivityContainer.hasPermissions (permissions))
            {
                status = GPS_STATUS_NO_PERMISSION;
                if (!askedLocationPermission) {
                    NutsActivityContainer.requestAppPermissions (false, permissions);
                    askedLocationPermission = true;
                }
            }
            else if (activity != null)
            {
                // requestLocationUpdates with a listener and no Looper delivers callbacks on the
                // calling thread's Looper, so posting to the UI thread ties them to the main
                // looper.
                activity.runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        try
                        {
                            final LocationManager locationManager = (LocationManager) NutsActivityContainer.getActivity ().getSystemService (Context.LOCATION_SERVICE);
                            setStatus (GPS_STATUS_LOOKING_FOR_A_FIX);
                            initLocationListener();
                            // Minimum interval of 1000 ms and minimum distance of 0 m: updates
                            // come at most about once a second, whether or not the device moves.
                            locationManager.requestLocationUpdates (chooseProvider(locationManager), 1000, 0.0f, getLocationListener ());
                        } catch (Exception e) {
                            // Any failure in this block, such as a missing service or a rejected
                            // provider, leaves the status NOT_AVAILABLE.
                            setStatus (GPS_STATUS_NOT_AVAILABLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stop listening to GPS location updates
     */
    static public void stopGps () {
        // With no listener, only the status is reset.
        if (mLocationListener == null)
        {
            status = GPS_STATUS_UNINITIALIZED;
            return;
        }

        // The status resets at once, before the posted removal has run.
        status = GPS_STATUS_UNINITIALIZED;
        final Activity activity = NutsActivityContainer.getActivity ();
        if (activity != null)
        {
            activity.runOnUiThread (new Runnable ()
            {
                @Override
                public void run ()
                {
                    try
                    {
                        final LocationManager locationManager = (LocationManager) NutsActivityContainer.getActivity ().getSystemService (Context.LOCATION_SERVICE);
                        locationManager.removeUpdates (getLocationListener ());
                    } catch (Exception e) {
                        // ignored; the listener is cleared below in any case
                    }
                    // Cleared even when removeUpdates threw, so the next startGps builds a new
                    // listener.
                    clearLocationListener ();
                }
            });
        }
    }

}
