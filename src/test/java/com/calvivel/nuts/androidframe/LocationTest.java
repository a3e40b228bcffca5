/*
 * Checks that NutsLocation turns Robolectric LocationManager fixes into nutsLocationUpdate engine
 * calls and stops doing so after stopGps. It also checks that without location permission it asks
 * for permission once and registers no listener. fix builds one fixed position; only its accuracy
 * and its elapsed-realtime second change between calls.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The order matters: the permission request is compared to this array element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private static Location fix(float accuracy, long second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.25);
        location.setLongitude(24.5);
        location.setAltitude(12);
        location.setSpeed(8.5f);
        location.setTime(1700000000000L);
        location.setAccuracy(accuracy);
        // The second is turned into elapsed-realtime nanoseconds, so fix(_, 2) gives 2000000000.
        location.setElapsedRealtimeNanos(second * 1000000000L);
        return location;
    }

    @Test
    public void gpsFixesReachEngineUntilStopped() throws Exception {
        NutsAndroidActivity activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        long mark = EngineLog.mark();
        NutsLocation.startGps();
        shadowOf(Looper.getMainLooper()).idle();
        // getStatus is expected to be 6 after start and 1 once fixes have arrived; the test checks
        // only these values.
        assertEquals(6, NutsLocation.getStatus());
        shadowOf(manager).simulateLocation(fix(35, 1));
        // A poor fix repeats the last good position without speed or time.
        shadowOf(manager).simulateLocation(fix(150, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NutsLocation.getStatus());
        String calls = EngineLog.since(mark);
        // endsWith pins the last two calls. The 35 m fix goes through in full, with timestamp
        // 1700000000000. The 150 m fix keeps the position but gives speed 0 and timestamp -1.
        assertTrue(calls, calls.endsWith(
                "ENGINE NutsLocation.nutsLocationUpdate speed=8.500000 latitude=60.250000 longitude=24.500000 altitude=12.000000 timestamp=1700000000000\n"
                + "ENGINE NutsLocation.nutsLocationUpdate speed=0.000000 latitude=60.250000 longitude=24.500000 altitude=12.000000 timestamp=-1\n"));

        NutsLocation.stopGps();
        shadowOf(Looper.getMainLooper()).idle();
        // stopGps drops the listener, so the fix simulated next must produce no call.
        assertNull(NutsLocation.getLocationListener());
        mark = EngineLog.mark();
        shadowOf(manager).simulateLocation(fix(10, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EngineLog.since(mark).contains("nutsLocationUpdate"));
    }

    @Test
    public void withoutPermissionItAsksOnceAndDoesNotListen() {
        NutsAndroidActivity activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        NutsLocation.startGps();
        assertEquals(0, NutsLocation.getStatus());
        // Without permission, startGps requests both location permissions from the current
        // activity, and no listener is registered.
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(NutsLocation.getLocationListener());
        NutsAndroidActivity next = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        Object before = shadowOf(next).getLastRequestedPermission();
        NutsLocation.startGps();
        // The second activity's last request stays the same object, so the second startGps made no
        // new request.
        assertSame(before, shadowOf(next).getLastRequestedPermission());
    }
}
