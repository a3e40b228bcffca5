/*
 * Listens for posted status-bar notifications and passes the package, title and text of each new
 * one to the current activity's showNotificationHaxxor. A notification whose package, title and
 * text all equal the last forwarded one is skipped. Notifications from com.android.systemui are
 * never forwarded. The last forwarded values live in instance fields that start as empty strings.
 */
package com.calvivel.nuts.androidframe;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class RDNotificationService extends NotificationListenerService {
    final private static int LOG = 0;
    final private static String TAG = "NUTS-NOTIFICATION";
    private String previousPackageName = "";
    private String previousTitle = "";
    private String previousText = "";

    /**
     * Returns the named extra as a string, or an empty string when it is absent or reading it
     * throws, so callers never get null.
     */
    private static String getExtraText(StatusBarNotification sbn, String key) {
        try {
            if (sbn.getNotification().extras.getCharSequence(key) != null)
                return sbn.getNotification().extras.getCharSequence(key).toString();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String packageName = sbn.getPackageName();
            String text = getExtraText(sbn, "android.text");
            String title = getExtraText(sbn, "android.title");
            String bigText = getExtraText(sbn, "android.bigText");
            String infoText = getExtraText(sbn, "android.infoText");
            String summaryText = getExtraText(sbn, "android.summaryText");
            String subText = getExtraText(sbn, "android.subText");
            // Forwarding needs at least one of package, title or text to differ from the last
            // forwarded notification.
            if (!previousPackageName.equals(packageName) || !previousTitle.equals(title) || !previousText.equals(text)) {
                // Do not repeat notifications
                if (!packageName.equals("com.android.systemui")) {
                    // System UI notifications never reach this point, so they neither get
                    // forwarded nor replace the remembered values.
                    previousPackageName = packageName;
                    previousTitle = title;
                    previousText = text;
                    NutsAndroidActivity activity = NutsActivityContainer.getActivity();
                    if (activity != null)
                        activity.showNotificationHaxxor(packageName, title, text);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
