/*
 * Unregisters the shared music receiver if one exists, then clears it.
 */
package com.calvivel.nuts.androidframe;

import android.util.Log;

class StopTrackingTask implements Runnable {
    public StopTrackingTask() {
    };

    @Override
    public void run() {
        if (NutsMusicTracker.getLog() == 1)
            Log.d("NUTS-MUSIC", "stopTracking: enter");
        try {
            if (NutsMusicTracker.getReceiver() != null)
                NutsActivityContainer.unregisterReceiver(NutsMusicTracker.getReceiver());
        }
        catch (Exception e) {};
        // This runs even when unregistering threw, so the next StartTrackingTask run sees null and
        // registers afresh.
        NutsMusicTracker.clearReceiver();
        if (NutsMusicTracker.getLog() == 1)
            Log.d("NUTS-MUSIC", "stopTracking: done");
    };
}
