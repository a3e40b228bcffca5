/*
 * Robolectric tests that call NutsAndroidActivity and NutsActivityContainer the way the engine
 * calls them, and check the result in two places: the engine calls recorded as text by EngineLog,
 * and the intents, toasts, dialogs, notifications and settings seen through the Robolectric
 * shadows. Each test gets a freshly set-up activity and a log mark, so calls() returns only that
 * test's engine calls. Work that is posted to the main looper runs only when a helper idles the
 * looper, so assertions come after calls() or nextStarted().
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.app.Notification;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The activity core: keys, messages, notifications, settings, links, apps and updates, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private ActivityController<NutsAndroidActivity> controller;
    private NutsAndroidActivity activity;
    /**
     * Log position taken in start; it is never moved, so every calls() returns all of the test's
     * calls so far, not just the new ones.
     */
    private long mark;

    @Before
    public void start() throws IOException {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        activity = controller.get();
        // Drops the intents started during setup, so nextStarted returns only intents the test
        // causes.
        shadowOf(activity).clearNextStartedActivities();
        mark = EngineLog.mark();
    }

    @After
    public void finish() {
        // Ends the lifecycle so the next test's activity does not share a live one with this test.
        controller.pause().stop().destroy();
    }

    private String calls() throws IOException {
        // Runs 200 ms of the main looper's clock so that posted and delayed work reaches EngineLog
        // before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return EngineLog.since(mark);
    }

    /**
     * Each call takes one intent off the queue; intents started through the application context
     * land on the application's queue, hence the fallback; null means nothing was started.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void keysAndOnScreenKeyboardReachEngine() throws IOException {
        // KEYCODE_A is 29 and 'a' is 97, the numbers the key-down and key-up assertions expect.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // The keyboard opens with the text "ab" and session 7, which comes back in nutsVKBClosed.
        NutsActivityContainer.showVKB("", "ab", 0, 7);
        calls();
        NutsKeyboard keyboard = NutsActivityContainer.getKeyboard();
        assertTrue(keyboard.isFocused());
        // "ab" plus the appended "c" gives "abc", and inserting "x" at index 1 gives "axbc", the
        // text reported on close.
        keyboard.append("c");
        keyboard.getText().insert(1, "x");
        // Hardware keys are not passed on while the keyboard has focus
        activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        // Done sends character 10 after the edited characters, then closes the session with the
        // final text.
        keyboard.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String calls = calls();
        assertTrue(calls, calls.contains("NutsKeyboard.nutsKeyDown virtualKey=29 character=97"));
        assertTrue(calls, calls.contains("NutsKeyboard.nutsKeyUp virtualKey=29 character=97"));
        // Each edit reaches the engine as a character in the order it was made, c (99) before x
        // (120), whatever its position in the text.
        assertTrue(calls, calls.contains("NutsKeyboard.nutsChar character=99\n"
            + "ENGINE NutsKeyboard.nutsChar character=120\n"
            + "ENGINE NutsKeyboard.nutsChar character=10"));
        assertTrue(calls, calls.contains("NutsKeyboard.nutsVKBClosed text=\"axbc\" sessionId=7"));
        // KEYCODE_B is 30, and its absence shows that the key pressed while the keyboard had focus
        // never reached the engine.
        assertFalse(calls, calls.contains("virtualKey=30"));

        // A new activity that replaces this one gets its own keyboard
        ActivityController<NutsAndroidActivity> next =
            Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        // Opened after the second activity is set up, so the container must now serve that
        // activity.
        NutsActivityContainer.showVKB("", "", 0, 8);
        calls();
        assertSame(next.get(), NutsActivityContainer.getKeyboard().getContext());
        assertTrue(NutsActivityContainer.getKeyboard().isFocused());
        next.pause().stop().destroy();
    }

    @Test
    public void messagesToastsAndPostedNotificationsReachEngine() throws IOException {
        // showMessage goes to the engine, while showMessage2 only shows a toast.
        activity.showMessage("hello");
        activity.showMessage2("toast");
        RDNotificationService service = Robolectric.setupService(RDNotificationService.class);
        Notification notification = new Notification();
        notification.extras.putCharSequence("android.title", "Title");
        notification.extras.putCharSequence("android.text", "Text");
        StatusBarNotification posted = new StatusBarNotification("com.mail", "com.mail", 1, null, 0, 0, notification, UserHandle.CURRENT, null, 0);
        service.onNotificationPosted(posted);
        // The same notification again and one of the system UI are not passed on
        service.onNotificationPosted(posted);
        service.onNotificationPosted(new StatusBarNotification("com.android.systemui", "com.android.systemui", 2, null, 0, 0, notification, UserHandle.CURRENT, null, 0));
        String calls = calls();
        assertTrue(calls, calls.contains("NutsAndroidActivity.nutsShowMessage msg=\"hello\""));
        assertEquals("toast", ShadowToast.getTextOfLatestToast());
        // Splitting on the call name gives one piece more than the number of calls, so the posted
        // notification counts once and the repeat and the system UI one count zero times.
        assertEquals(calls, 1, calls.split("nutsNotification").length - 1);
        assertTrue(calls, calls.contains("nutsNotification subject=\"com.mail\" text=\"Title\" titleIn=\"Text\""));
        // Access is allowed only once the setting lists this package's listener
        assertFalse(activity.isNotificationListenerAllowed());
        // The setting holds flattened component names, so listing this service's name is what
        // grants access.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(activity, RDNotificationService.class).flattenToString());
        assertTrue(activity.isNotificationListenerAllowed());
    }

    @Test
    public void notificationChannelIsMadeAndNotificationCancelled() {
        android.app.NotificationManager manager = activity.getSystemService(android.app.NotificationManager.class);
        // The channel id is the number written as a string, and badges are off on it.
        activity.showNotification(887799, "quiet");
        assertFalse(manager.getNotificationChannel("887799").canShowBadge());
        manager.notify(5, new Notification.Builder(activity, "887799").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // Cancelling by id 5 removes the notification just posted with id 5.
        activity.cancelNotification(5);
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void preferencesReadBackWhatWasWritten() {
        activity.setSharedPreferencesValue("Volume", 7);
        activity.setSharedPreferencesValue("Name", "car");
        activity.commitStringToSharedPrefs("token", "abc");
        assertEquals(7, activity.getSharedPreferencesValue("Volume", 0));
        assertEquals("car", activity.getSharedPreferencesValue("Name", ""));
        assertEquals("abc", activity.getStringFromSharedPrefs("token"));
        // A value of another type, a missing key and the other file give the defaults
        assertEquals(3, activity.getSharedPreferencesValue("Name", 3));
        // getStringFromSharedPrefs reads a different file from the one setSharedPreferencesValue
        // wrote, so Name is missing there.
        assertEquals("", activity.getStringFromSharedPrefs("Name"));
    }

    @Test
    public void linksNavigationAndSharingStartTheirIntents() throws IOException {
        // The address goes into the uri as given, spaces included, while the link at 762 is
        // percent-encoded.
        activity.openNavigator("Main St 5");
        assertEquals("google.navigation:q=Main St 5", nextStarted().getData().toString());
        activity.launchNavigation("Main St 5", 2);
        // No activity resolves for that app yet, so the launch reports a message to the engine
        // instead of starting an intent.
        assertTrue(calls(), calls().contains("nutsShowMessage msg=\"Not Installed\""));
        ResolveInfo waze = new ResolveInfo();
        waze.activityInfo = new ActivityInfo();
        waze.activityInfo.packageName = "com.waze";
        waze.activityInfo.name = "com.waze.Main";
        // Registers a match for exactly the intent launchNavigation builds, so the second call
        // finds the app and starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?q=Main%20St%205&navigate=yes")).setPackage("com.waze"), waze);
        activity.launchNavigation("Main St 5", 2);
        assertEquals("https://waze.com/ul?q=Main%20St%205&navigate=yes", nextStarted().getData().toString());
        activity.shareText("Share", "Subject", "Body", "");
        // Sharing starts a chooser, and the intent that carries the text is inside it as
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.watchYoutubeVideo("https://youtu.be/x");
        assertEquals("https://youtu.be/x", nextStarted().getDataString());
        NutsActivityContainer.openWebLink("example.com");
        assertEquals("https://example.com", nextStarted().getDataString());
        activity.openAppRating();
        assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getDataString());
        // Launching other apps is refused from API level 30 on
        assertFalse(NutsActivityContainer.launchApp("com.waze"));
        // minimizeApp refuses another package's name but accepts the empty one.
        assertFalse(NutsActivityContainer.minimizeApp("other"));
        assertTrue(NutsActivityContainer.minimizeApp(""));
        assertTrue(NutsActivityContainer.restoreApp(""));
        // restoreApp brings back this app by starting its own activity.
        assertEquals(new ComponentName(activity, NutsAndroidActivity.class), nextStarted().getComponent());
    }

    @Test
    public void appListShowsInstalledLaunchableApps() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.music";
        app.activityInfo.name = "com.music.Main";
        app.nonLocalizedLabel = "Music";
        // Only activities matched by the launcher query are listed, so the grid should have this
        // one entry.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        activity.showApps();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.GridView grid = findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking the entry must start exactly the component that was registered for it.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(new ComponentName("com.music", "com.music.Main"), nextStarted().getComponent());
    }

    /**
     * Searches the view tree depth-first and returns the first GridView, or null if there is none.
     */
    private static android.widget.GridView findGrid(android.view.View view) {
        if (view instanceof android.widget.GridView) return (android.widget.GridView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView grid = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    @Test
    public void updateInstallsThroughFileProviderOnlyInsideARoot() throws IOException {
        // The space in the name becomes %20, and a path under getFilesDir maps to the provider's
        // files path, as the expected uri shows.
        File apk = new File(activity.getFilesDir(), "up/a b.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        activity.installUpdate(apk.getPath());
        Intent install = nextStarted();
        assertEquals("content://com.calvivel.nuts.androidframe.provider/files/up/a%20b.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A path outside every configured root makes FileProvider log the failure, and nothing is
        // started.
        activity.installUpdate("/proc/version");
        assertNull(nextStarted());
        assertTrue(ShadowLog.getLogsForTag("FileProvider").get(0).msg.startsWith("Failed to find configured root that contains /proc/version"));
    }
}
