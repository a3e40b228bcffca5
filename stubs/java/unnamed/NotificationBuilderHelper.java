/*
 * Stand-in for outside code: a notification builder on the screen capture channel, and the
 * builder settings of Android 8 and later, each set to its plain default.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public class NotificationBuilderHelper {
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, NotificationChannelHelper.CHANNEL_ID);
    }

    public static void setBadgeIconType(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void setSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void setShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void setTimeoutAfter(Notification.Builder builder) {
        builder.setTimeoutAfter(0);
    }

    public static void setGroupAlertBehavior(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }
}
