/*
 * Stand-in for outside code: the wake handling of Android 8.1 and later, where the activity itself
 * turns the screen on instead of a window flag.
 */
package unnamed;

import android.app.Activity;

public class WakeCompat {
    public static void applyWakeFlags(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
