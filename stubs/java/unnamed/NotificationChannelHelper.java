/*
 * Stand-in for outside code: the notification channel of the screen capture service.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public class NotificationChannelHelper {
    public static final String CHANNEL_ID = "ScreenRecorder";

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Screen Capture", NotificationManager.IMPORTANCE_LOW);
    }
}
