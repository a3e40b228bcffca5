/*
 * Calls the device and storage entry points the engine uses on NutsActivityContainer and the
 * activity, and checks their results or the engine calls they produce. Each test sets up a new
 * activity and then marks EngineLog, so calls() returns only engine calls made during that test,
 * after the main looper has delivered pending broadcasts and posted work. The activity is torn
 * down after every test. AudioProvider stands in for the media store in the audio file query.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Device state, and files and streams, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndFilesTest {
    /**
     * Kept so finish can take the same activity through pause, stop and destroy.
     */
    private ActivityController<NutsAndroidActivity> controller;
    private NutsAndroidActivity activity;
    private long mark;

    @Before
    public void start() throws IOException {
        controller = Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        activity = controller.get();
        // Taken after setup, so calls made while the activity starts are left out of calls().
        mark = EngineLog.mark();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    /**
     * Broadcasts and posted work run only when the main looper is idled, so it is drained before
     * the log is read.
     */
    private String calls() throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        return EngineLog.since(mark);
    }

    @Test
    public void chargerAndHeadsetChangesReachEngine() throws IOException {
        // The charger is passed on only with UsePowerReceiver set; the first headset event is the
        // sticky one and is skipped.
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // This idle delivers the first broadcast before UsePowerReceiver is set, so that one is
        // not passed on.
        shadowOf(Looper.getMainLooper()).idle();
        activity.setSharedPreferencesValue("UsePowerReceiver", 1);
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        String calls = calls();
        // Splitting on the name and subtracting one counts its occurrences; exactly one charging
        // call and one headset call are expected.
        assertEquals(calls, 1, calls.split("realdashChargingChanged").length - 1);
        assertTrue(calls, calls.contains("realdashChargingChanged event=0"));
        assertEquals(calls, 1, calls.split("realdashHeadsetChanged").length - 1);
        assertTrue(calls, calls.contains("realdashHeadsetChanged event=0"));
    }

    @Test
    public void deviceValuesAreReadAndSet() {
        // Level 50 of scale 100 with EXTRA_PLUGGED 1 is expected to read as 150, which is 100
        // above the 50 percent level.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        assertEquals(150, activity.getBatteryLevel());
        // Gives ANDROID_ID a known value for getDeviceId to return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", NutsActivityContainer.getDeviceId());
        assertEquals(android.os.Build.MODEL, NutsActivityContainer.getDeviceName());
        assertEquals(java.util.Locale.getDefault().getLanguage(), NutsActivityContainer.getLocaleCode());
        assertEquals(35, NutsActivityContainer.getApiLevel());

        NutsActivityContainer.setAudioVolume(50);
        // Setting 50 percent lands on step 7 of 15, so it reads back as about 46.67, not 50.
        assertEquals(7f / 15f * 100f, NutsActivityContainer.getAudioVolume(), 0.01f);
        assertArrayEquals(new int[]{48000, 192}, NutsActivityContainer.getAudioOutputProperties());

        NutsActivityContainer.setKeepScreenOn(true);
        // The keep-screen-on flag shows on the view only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NutsAndroidActivity.getView().getKeepScreenOn());
        NutsActivityContainer.lockScreenOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The clipboard starts empty in a fresh test.
        assertFalse(NutsActivityContainer.clipboardHasText());
        NutsActivityContainer.setClipboardText("copied");
        assertTrue(NutsActivityContainer.clipboardHasText());
        assertEquals("copied", NutsActivityContainer.getClipboardText());
    }

    @Test
    public void brightnessAsksForWriteSettingsOnceThenWrites() {
        shadowOf(activity).clearNextStartedActivities();
        // With WRITE_SETTINGS errored for this app, the first call opens the system screen for
        // granting it instead of writing.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        NutsActivityContainer.setScreenBrightness(50);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The second call writes although the mode is unchanged: 50 percent of 255 is 127.5,
        // stored as 127, while getScreenBrightness still reports 50.
        NutsActivityContainer.setScreenBrightness(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(127, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(50f, NutsActivityContainer.getScreenBrightness(), 0f);
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        assertFalse(NutsActivityContainer.hasPermissions(Manifest.permission.CAMERA));
        // Returns false while CAMERA is not granted, and asks for CAMERA and RECORD_AUDIO in a
        // single request.
        assertFalse(NutsActivityContainer.requestCameraPermissions());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(NutsActivityContainer.hasPermissions(Manifest.permission.CAMERA));
    }

    @Test
    public void filesAreListedReadAndWritten() throws IOException {
        // The directory ends up holding sub, a.png and b.txt.
        File dir = new File(activity.getFilesDir(), "maps");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a.png").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.txt").toPath(), new byte[1]);
        // The result has three slots though only a.png matches *.png, the rest being null; with
        // true the directory sub is listed; a missing directory gives null.
        assertArrayEquals(new String[]{"a.png", null, null}, NutsActivityContainer.getFilesOrDirs(dir.getPath(), "*.png", false));
        assertEquals("sub", NutsActivityContainer.getFilesOrDirs(dir.getPath(), "*", true)[0]);
        assertNull(NutsActivityContainer.getFilesOrDirs(new File(dir, "none").getPath(), "*", false));

        // The file: uri of a.png, whose content is the ten digits 0 to 9.
        InputStream in = NutsActivityContainer.getUriInputStream(Uri.fromFile(new File(dir, "a.png")).toString());
        assertEquals("0123", new String(NutsActivityContainer.readUriInputStream(in, 4), StandardCharsets.UTF_8));
        // Seeks are absolute: after reading four bytes, seeking to 7 yields 789, and a read of 4
        // there returns only the 3 bytes left; the next read returns an empty array.
        NutsActivityContainer.seekUriInputStream(in, 7);
        assertEquals("789",
            new String(NutsActivityContainer.readUriInputStream(in, 4), StandardCharsets.UTF_8));
        assertEquals(0, NutsActivityContainer.readUriInputStream(in, 2).length);
        // Seeking back to 1 still works after the end was reached.
        NutsActivityContainer.seekUriInputStream(in, 1);
        assertEquals("12", new String(NutsActivityContainer.readUriInputStream(in, 2), StandardCharsets.UTF_8));
        NutsActivityContainer.closeUriInputStream(in);
        // A missing file gives a null stream rather than an exception.
        assertNull(NutsActivityContainer.getUriInputStream(Uri.fromFile(new File(dir, "none")).toString()));

        Files.write(new File(dir, "out.bin").toPath(), new byte[5]);
        String out = Uri.fromFile(new File(dir, "out.bin")).toString();
        // Without append, the five existing zero bytes are replaced, leaving only the three
        // written.
        OutputStream stream = NutsActivityContainer.getUriOutputStream(out, false);
        assertEquals(3, NutsActivityContainer.writeUriOutputStream(stream, new byte[]{1, 2, 3}));
        NutsActivityContainer.closeUriOutputStream(stream);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "out.bin").toPath()));
        // With append true, the new byte follows the earlier three.
        stream = NutsActivityContainer.getUriOutputStream(out, true);
        assertEquals(1, NutsActivityContainer.writeUriOutputStream(stream, new byte[]{4}));
        NutsActivityContainer.closeUriOutputStream(stream);
        assertArrayEquals(new byte[]{1, 2, 3, 4},
            Files.readAllBytes(new File(dir, "out.bin").toPath()));

        // Copies into Pictures/RealDash under the same name; a length of 10 confirms the whole
        // file arrived, and a missing source returns false.
        assertTrue(NutsActivityContainer.addFileToGallery(new File(dir, "a.png").getPath(), "", "RealDash"));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RealDash/a.png");
        assertEquals(10, copy.length());
        assertFalse(NutsActivityContainer.addFileToGallery(new File(dir, "none").getPath(), "", "RealDash"));
    }

    @Test
    public void storagePathsAreWritableDirectories() {
        String documents = NutsActivityContainer.getUserDocumentsPath();
        String downloads = NutsActivityContainer.getUserDownloadsPath();
        // Both paths end in a slash, so a file name can be appended directly, and both name
        // writable directories.
        assertTrue(documents, documents.endsWith("/") && new File(documents).canWrite());
        assertTrue(downloads, downloads.endsWith("/") && new File(downloads).canWrite());
    }

    @Test
    public void metadataAndAudioFilesAreRead() {
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        // Only title and album artist are set, so the middle slot stays null.
        assertArrayEquals(new String[]{"Song", null, "Band"}, NutsActivityContainer.getFileMetadata("/music/song.mp3"));

        Robolectric.setupContentProvider(AudioProvider.class, MediaStore.AUTHORITY);
        // Expected entry: the media uri with id 4, then artist, album, title, and 215500 ms as
        // 215.5 seconds.
        assertArrayEquals(new String[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/4,Band,Album,Song,215.5"},
            NutsActivityContainer.getAudioFiles());
    }

    /** The media store with one song. */
    public static class AudioProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The row is built in the caller's projection, so the values follow its column order,
            // and MatrixCursor throws if the projection lacks exactly five columns; uri and
            // selection are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{4L, 215500, "Band", "Album", "Song"});
            return cursor;
        }

        /**
         * The remaining operations are unused stubs.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
