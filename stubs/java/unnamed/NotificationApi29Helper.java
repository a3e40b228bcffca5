/*
 * Stand-in for outside code: the builder settings of Android 10 and later, each set to its plain
 * default.
 */
package unnamed;

import android.app.Notification;

public class NotificationApi29Helper {
    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void setBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
