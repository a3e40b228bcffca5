/*
 * Checks that RealDashScreenCapture asks for the microphone permission before starting a
 * recording. With the permission, it starts RealDashScreenCaptureService and asks for screen
 * capture consent. The test then runs the service to check its foreground notification and checks
 * that stopping and starting again stop and start that service. Robolectric's records of started
 * and stopped services, permission requests and activities started for result stand in for the
 * system's view.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    private static void call(String name, Object... args) throws Exception {
        // Only two signatures are looked up: no parameters, or one String; any call with arguments
        // uses the String form.
        Method method = args.length == 0 ? RealDashScreenCapture.class.getDeclaredMethod(name)
                : RealDashScreenCapture.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        // The receiver is null because the methods are static; a failure inside them arrives
        // wrapped in an InvocationTargetException.
        method.invoke(null, args);
    }

    @Test
    public void recordingRunsTheCaptureServiceInTheForegroundWithItsNotification() throws Exception {
        NutsAndroidActivity activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        // Services started during activity setup are cleared, so the next started service can only
        // come from the recording.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // without the microphone permission it is asked for and nothing starts
        call("startRecording", "clip.mp4");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("startRecording", "clip.mp4");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RealDashScreenCaptureService.class.getName(), started.getComponent().getClassName());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The consent request is compared by component with the intent that MediaProjectionManager
        // builds itself.
        assertEquals(((MediaProjectionManager) activity.getSystemService(MediaProjectionManager.class))
                .createScreenCaptureIntent().getComponent(), consent.getComponent());

        ServiceController<RealDashScreenCaptureService> service =
                Robolectric.buildService(RealDashScreenCaptureService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The service is expected to run in the foreground with notification id 1.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("RealDash", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Screen Capture", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens NutsAndroidActivity.
        assertEquals(NutsAndroidActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        call("stopRecording");
        // stopRecording stops the same service component; destroying the service afterwards must
        // also end its foreground state.
        assertEquals(started.getComponent(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        service.destroy();
        assertEquals(true, shadowOf(service.get()).isForegroundStopped());
        // a second recording needs the service running again
        call("startRecording", "two.mp4");
        assertEquals(started.getComponent(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        // the notification's icon 0 becomes the application's, so it must have one
        assertNotEquals(0, activity.getApplicationInfo().icon);
    }
}
