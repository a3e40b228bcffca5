/*
 * Forwards wired-headset plug events to the current activity as headsetChanged(1) for plugged or
 * headsetChanged(0) for unplugged. Each instance skips the first headset event it receives,
 * because registering for this sticky broadcast delivers the last known state at once. A state
 * other than 0 or 1, including -1 when the extra is missing, is ignored.
 */
package com.calvivel.nuts.androidframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RealDashHeadsetReceiver extends BroadcastReceiver {

    private static final String TAG = "NUTS-HEADSET";
    private static final int LOG = 0;

    /**
     * Counted per instance, so a newly registered instance also skips its first event.
     */
    private int mNumEvents = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            ++mNumEvents;    // sticky broadcast so need to ignore 1st event
            if (mNumEvents > 1) {
                try {
                    final int state = intent.getIntExtra("state", -1);

                    if (state == 0) {   // unplugged from headset

                        headsetDisconnected();
                    }
                    if (state == 1) { // plugged into headset
                        headsetConnected();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "onReceive exception: "+e.getMessage());
                }
            }
        }
    }

    /**
     * When no activity is registered the change is dropped without logging.
     */
    private void headsetConnected() {
        try {
            final NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();
            if (currentActivity != null) {
                currentActivity.headsetChanged(1);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "headsetConnected exception: "+e.getMessage());
        }
    }
    private void headsetDisconnected() {
        try {
            final NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();
            if (currentActivity != null) {
                currentActivity.headsetChanged(0);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "headsetDisconnected exception: "+e.getMessage());
        }
    }

}
