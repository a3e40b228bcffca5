/*
 * Stand-in for outside code: reports a file that a FileProvider can't serve to the log.
 */
package unnamed;

import android.util.Log;

public class ProviderErrors {
    private static final String TAG = "FileProvider";

    public static void report(Object subject, String message) {
        Log.e(TAG, message + subject);
    }
}
