/*
 * Stand-in for outside code: registers a broadcast receiver with the flags of Android 13 and later
 * (Context.RECEIVER_EXPORTED or Context.RECEIVER_NOT_EXPORTED).
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class ReceiverCompat {
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        context.registerReceiver(receiver, filter, flags);
    }
}
