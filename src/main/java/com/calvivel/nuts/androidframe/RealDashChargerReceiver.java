/*
 * Relays power connect and disconnect broadcasts to the current activity as a charging state of 1
 * or 0, but only while the app's "UsePowerReceiver" setting is nonzero. Creating an instance is
 * what starts listening, because the constructor registers it for both actions through
 * NutsActivityContainer. On connect the receiver also brings the app forward, or launches
 * NutsAndroidActivity in a new task when no activity is current; in that branch no charging state
 * is reported.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

public class RealDashChargerReceiver extends BroadcastReceiver {
    /**
     * Resolved once when the class loads; onReceive builds the preferences file name from it as
     * "<bundle id>.Settings".
     */
    private final static String BUNDLE_ID = NutsAndroidActivity.getBundleId();

    private static final String TAG = "NUTS-CHARGER";
    private static final int LOG = 1;

    public RealDashChargerReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        theFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        NutsActivityContainer.registerReceiver(this, theFilter, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LOG>=1) Log.d(TAG, "RealDashChargerReceiver onReceive");

        // Starts at 0 (off), so a missing preference, a null preferences object or a failed read
        // all leave the receiver doing nothing.
        int usePowerReceiver = 0;
        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(BUNDLE_ID + ".Settings", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                usePowerReceiver = sharedPreferences.getInt("UsePowerReceiver", 0);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "onReceive sharedpref exception: "+e.getMessage());
        }

        if (usePowerReceiver != 0) {
            try {
                // Calling equals on the constant keeps a null action from throwing.
                if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                    final NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();
                    if (currentActivity != null) {
                        // The app is restored first and the charging state is reported afterwards,
                        // so the activity gets the update after it is brought forward.
                        NutsActivityContainer.restoreApp("");
                        chargerConnected();
                    } else {
                        Intent newIntent = new Intent(context,NutsAndroidActivity.class);
                        // A broadcast receiver's context is not an activity, so starting an
                        // activity from it needs the new-task flag.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(newIntent);

                    }
                }
                if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                    chargerDisconnected();
                }

            } catch (Exception e) {
                Log.e(TAG, "onReceive usePowerReceiver exception: " + e.getMessage());
            }
        }
    }

    /**
     * Looks up the current activity again rather than reusing the one onReceive found, and only
     * logs when none is registered.
     */
    private void chargerConnected() {
        try {
            final NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();
            if (currentActivity != null) {
                currentActivity.chargingChanged(1);
            } else {
                Log.i(TAG, "no activity");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "chargerConnected exception: "+e.getMessage());
        }
    }
    private void chargerDisconnected() {
        try {
            final NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();
            if (currentActivity != null) {
                currentActivity.chargingChanged(0);
            } else {
                Log.i(TAG, "no activity");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "chargerDisconnected exception: "+e.getMessage());
        }
    }


    /**
     * Empty lifecycle hooks; calling them has no effect.
     */
    public void onResume(Activity activity) {
    }
    public void onStop(Activity activity) {
    }
}
