/*
 * Stand-in for outside code: the remote input history of Android 7 and later, left empty.
 */
package unnamed;

import android.app.Notification;

public class NotificationExtrasHelper {
    public static void setRemoteInputHistory(Notification.Builder builder) {
        builder.setRemoteInputHistory((CharSequence[]) null);
    }
}
