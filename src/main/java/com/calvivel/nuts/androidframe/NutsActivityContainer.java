/*
 * Static bridge that holds the one current NutsAndroidActivity and its application context, and
 * offers platform services as plain static calls: clipboard, audio, screen brightness and
 * orientation, permissions, storage paths, media queries, content-URI streams, web links and the
 * on-screen keyboard. setActivity must run first. It stores the activity, counts starts in shared
 * preferences, captures the launch URI, fetches the clipboard manager and registers a
 * ScreenReceiver, and many other methods return a default until it has run. Receivers registered
 * here are remembered so they can be unregistered from the old activity when the activity changes,
 * before the native side is told the old one is gone. Methods that touch views post Runnables to
 * the UI thread, and most failures are swallowed into a false, null, zero or empty result.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.ReceiverCompat;

public class NutsActivityContainer {
    public static final int APP_USE_DEPTHBUFFER = 8;
    public static final int APP_USE_MULTISAMPLING = 256;
    private static final String TAG = "NUTS";
    /**
     * Passed to requestPermissions, so the permission result callback for these requests arrives
     * with this code.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 245345;
    /**
     * When this is true and setActivity receives null, the process is killed. Each completed
     * activity change resets it to false.
     */
    public static boolean mUserInitiatedExit = false;
    private static final int LOG = 0;
    /**
     * Volatile because it is read from other threads and from Runnables posted to the UI thread.
     * It is changed only in setActivity.
     */
    private static volatile NutsAndroidActivity mCurrentActivity = null;
    private static volatile Context mApplicationContext = null;
    private static ClipboardManager mClipboardManager = null;
    private static boolean mAskedCameraPermission;
    private static String mDeviceId = null;
    private static String mDeviceName = null;
    /**
     * Stays null until the first registerReceiver call. setActivity clears it when it unregisters
     * everything from the previous activity.
     */
    private static ArrayList<BroadcastReceiver> mBroadcastReceivers = null;
    private static String mLaunchParams = null;
    /**
     * Percent value. -1 marks it as not yet read, which makes getScreenBrightness query the system
     * setting once.
     */
    private static float screenBrightness = -1;
    /**
     * Set once the write-settings screen has been opened, so later setScreenBrightness calls skip
     * the check and try to write directly.
     */
    private static boolean brightnessAdjustPermissionAsked = false;
    public static NutsKeyboard mKeyboard = null;

    public static NutsAndroidActivity currentActivity() {
        return mCurrentActivity;
    }

    /**
     * Copies the file into a named subfolder of the public Pictures directory, then broadcasts a
     * media-scan request so the copy shows up in galleries. Any failure during the copy or the
     * broadcast returns false.
     */
    public static boolean addFileToGallery(final String sourceFilePath, final String destinationFileName, final String photoGalleryFolder) {
        if (mCurrentActivity == null)
            return false;

        File albumDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File sourceFile = new File(sourceFilePath);
        File targetDir = new File(albumDir, photoGalleryFolder);
        targetDir.mkdirs();
        // An empty destination name keeps the source file's own name.
        File destFile = new File(targetDir, destinationFileName.isEmpty() ? sourceFile.getName() : destinationFileName);

        try {
            FileInputStream inputStream = new FileInputStream(sourceFile);
            FileOutputStream outputStream = new FileOutputStream(destFile.getAbsolutePath());
            FileChannel inputChannel = inputStream.getChannel();
            FileChannel outputChannel = outputStream.getChannel();
            // Copies the whole source in one channel transfer, starting at offset 0 of the
            // destination.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            outputChannel.close();
            inputChannel.close();
            inputStream.close();
            outputStream.close();

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(destFile);
            mediaScanIntent.setData(contentUri);
            mCurrentActivity.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static float cachedScreenBrightness() {
        return screenBrightness;
    }

    public static void openWebLinkOnUiThread(final String url) {
        openWebLinkInternal(url);
    }

    /**
     * Returns true only when the primary clip's first item has text. If the item has no text,
     * getText yields null and the toString call throws, and the catch turns that into false.
     */
    public static boolean clipboardHasText() {

        try {
            if (mClipboardManager == null || mClipboardManager.hasPrimaryClip() == false)
                return false;

            ClipData clipData = mClipboardManager.getPrimaryClip();
            if (clipData != null) {
                String text = clipData.getItemAt(0).getText().toString();

                if (text != null) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static void closeUriInputStream(InputStream stream) {

        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    public static void closeUriOutputStream(OutputStream stream) {

        try {
            stream.flush();
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Posts the close to the UI thread. The keyboard is checked again there because it may have
     * been cleared before the Runnable runs.
     */
    public static void closeVKB() {
        if (mKeyboard != null && mCurrentActivity != null) {
            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mKeyboard != null) {
                        mKeyboard.close();
                    }
                }
            });
        }
    }

    public static NutsAndroidActivity getActivity() {
        return mCurrentActivity;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Only API 29 and up is queried; below that, and whenever nothing is found, the result is
     * null. Each entry is "contentUri,artist,album,title,seconds", with the duration turned from
     * milliseconds into seconds, so 215500 ms gives "215.5".
     */
    public static String[] getAudioFiles() {
        ArrayList<String> files = new ArrayList<String>();

        if (android.os.Build.VERSION.SDK_INT >= 29) {

            Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE
            };

            try (Cursor cursor = mCurrentActivity.getApplicationContext().getContentResolver().query(
                    collection,
                    projection,
                    null,
                    null,
                    null
            )) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int durationColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int artistColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int albumColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int titleColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    int duration = cursor.getInt(durationColumn);
                    String artist = cursor.getString(artistColumn);
                    String album = cursor.getString(albumColumn);
                    String title = cursor.getString(titleColumn);

                    files.add(ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString()
                            + "," + artist
                            + "," + album
                            + "," + title + "," +
                            "" + ((float) duration) / 1000.0f);
                }
            }
        }

        // Copied element by element into a plain array because callers receive String[] and an
        // empty list maps to null, not to a zero-length array.
        if (!files.isEmpty()) {
            String[] list = new String[files.size()];

            for (int i = 0; i < files.size(); ++i) {
                list[i] = files.get(i);
            }
            return list;
        }

        return null;
    }

    /**
     * Returns {sampleRate, framesPerBuffer}, defaulting to {48000, 192}. Each property replaces
     * its default only if present and parseable. A parse failure on the sample rate jumps to the
     * catch, so the frames value then also stays at its default.
     */
    public static int[] getAudioOutputProperties() {
        int[] results = {48000, 192};

        if (mApplicationContext != null) {
            try {
                AudioManager am = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);

                String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

                if (sampleRate != null) {
                    results[0] = Integer.parseInt(sampleRate);
                }
                if (framesPerBuffer != null) {
                    results[1] = Integer.parseInt(framesPerBuffer);
                }

            } catch (Exception e) {
            }
        }
        return results;
    }

    /**
     * Returns the music stream volume as a percentage of its maximum, for example index 7 of 15
     * gives 46.67. It is 0 when there is no activity or the lookup throws.
     */
    public static float getAudioVolume() {
        int streamType = AudioManager.STREAM_MUSIC;

        if (mCurrentActivity != null) {
            try {
                AudioManager audioManager = (AudioManager) mCurrentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                int currentVolumeIndex = audioManager.getStreamVolume(streamType);
                int maxVolumeIndex = audioManager.getStreamMaxVolume(streamType);

                return ((float) currentVolumeIndex) / ((float) maxVolumeIndex) * 100.0f;
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Returns the first clip item's text. Any missing clip or a thrown exception gives an empty
     * string rather than null.
     */
    public static String getClipboardText() {
        try {
            if (mClipboardManager != null && mClipboardManager.hasPrimaryClip()) {
                ClipData clipData = mClipboardManager.getPrimaryClip();

                if (clipData != null) {
                    String text = clipData.getItemAt(0).getText().toString();

                    if (text == null) {
                        text = "";
                    }
                    return text;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The ID is cached after the first lookup. If the lookup throws, the cache stays null and the
     * next call retries. With no activity, the cached value, possibly null, is returned unchanged.
     */
    public static String getDeviceId() {
        if (mDeviceId == null && mCurrentActivity != null) {
            try {
                mDeviceId = Settings.Secure.getString(mCurrentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                mDeviceId = null;
            }
            return mDeviceId;
        } else {
            return mDeviceId;
        }
    }

    /**
     * Caches Build.MODEL on first use and returns the cached value afterwards.
     */
    public static String getDeviceName() {
        if (mDeviceName != null)
            return mDeviceName;

        try {
            mDeviceName = Build.MODEL;
        } catch (Exception e) {
            mDeviceName = null;
        }
        return mDeviceName;
    }

    public static String[] getFileMetadata(String fileName) {

        String metaData[] = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (fileName.startsWith("content://")) {
                Uri uri = Uri.parse(fileName);
                retriever.setDataSource(mCurrentActivity.getApplicationContext(), uri);
            } else {
                retriever.setDataSource(fileName);
            }
            metaData = new String[3];
            metaData[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metaData[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metaData[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

            // Falls back to the album artist tag when the track has no artist tag.
            if (metaData[2] == null) {
                metaData[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            retriever.release();
        } catch (Exception e) {
            Log.e(TAG, "getFileMetadata, exception: " + e.getMessage());
        }

        return metaData;
    }

    /**
     * Returns the embedded cover picture bytes. The result is null when the file has none or when
     * opening it throws, which is logged.
     */
    public static byte[] getFileMetadataImage(String fileName) {
        byte[] img = null;

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (fileName.startsWith("content://")) {
                Uri uri = Uri.parse(fileName);
                retriever.setDataSource(mCurrentActivity.getApplicationContext(), uri);
            } else {
                retriever.setDataSource(fileName);
            }
            img = retriever.getEmbeddedPicture();
            retriever.release();
        } catch (Exception e) {
            Log.e(TAG, "getFileMetadataImage, exception: " + e.getMessage());
        }

        return img;
    }

    /**
     * Lists names under path that match searchPattern. It first looks in the app's assets. If that
     * finds nothing, it lists the real directory and uses isDirectory to split files from folders.
     * getDirs chooses folders when true and files when false. The result is null when neither
     * source has entries.
     */
    public static String[] getFilesOrDirs(String path, String searchPattern, boolean getDirs) {
        String[] files = null;

        try {
            files = mCurrentActivity.getAssets().list(path);
        } catch (Exception e) {
        }

        int length = files != null ? files.length : 0;
        if (length == 0) {
            File directory = new File(path);
            File[] filesInDir = directory.listFiles();
            // The array is sized for every entry in the directory, and only matching entries are
            // written from index 0 on.
            if (filesInDir != null && filesInDir.length > 0) {
                files = new String[filesInDir.length];
                int ptr = 0;

                for (File file : filesInDir) {
                    String applyTo = file.getName();

                    if (wildcardCheck(applyTo, searchPattern)) {
                        if (getDirs == file.isDirectory()) {
                            files[ptr] = applyTo;
                            ++ptr;
                        }
                    }
                }
            } else {
                files = null;
            }
        } else {
            String[] matches = new String[length];
            int ptr = 0;
            for (String absFileName : files) {

                String applyTo = absFileName;

                // Asset entries without an extension are treated as directories
                if (wildcardCheck(applyTo, searchPattern)) {
                    // This parses as (getDirs == hasDot) == false, so an entry is kept when
                    // getDirs differs from "name contains a dot". For example, getDirs true with
                    // "fonts" gives (true == false) == false, which is true, so it is kept.
                    if (getDirs == absFileName.contains(".") == false) {
                        matches[ptr] = applyTo;
                        ++ptr;
                    }
                }
            }
            files = matches;
        }
        return files;
    }

    public static NutsKeyboard getKeyboard() {
        return mKeyboard;
    }

    public static String getLaunchParams() {
        return mLaunchParams;
    }

    public static String getLocaleCode() {
        return Locale.getDefault().getLanguage();

    }

    /**
     * Reads the system brightness only while the cache is negative, and maps 0..255 to a
     * percentage, so 128 becomes about 50.2. After that, or after setScreenBrightness, the cached
     * value is returned without another read.
     */
    public static float getScreenBrightness() {
        if (screenBrightness < 0) {
            if (mCurrentActivity != null) {
                // Updates current value
                screenBrightness = Settings.System.getInt(mCurrentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) / 255.0f * 100.0f;
            }
        }
        return screenBrightness;
    }

    /**
     * Opens a content or file URI through the content resolver. An IOException, including
     * file-not-found, returns null.
     */
    public static InputStream getUriInputStream(String uriString) {
        Uri uri = Uri.parse(uriString);

        try {
            ContentResolver resolver = mCurrentActivity.getContentResolver();
            return resolver.openInputStream(uri);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens a URI for writing. With append set to true it writes after the existing content;
     * otherwise it truncates. An IOException returns null.
     */
    public static OutputStream getUriOutputStream(String uriString, boolean append) {
        Uri uri = Uri.parse(uriString);

        try {
            ContentResolver resolver = mCurrentActivity.getContentResolver();
            return resolver.openOutputStream(uri, append ? "wa" : "wt");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns a directory path ending in "/" that passed a real write probe, or "" if none did.
     * Below API 29 it tries the shared external storage root. From 29 on it tries the app's
     * external files directories in the order the system lists them. If neither works, it falls
     * back to the private files directory.
     */
    public static String getUserDocumentsPath() {
        Context context = mApplicationContext;
        if (context == null)
            return "";

        try {
            if (android.os.Build.VERSION.SDK_INT < 29) {
                String externalPath = writableDirectory(Environment.getExternalStorageDirectory());
                if (!externalPath.isEmpty()) {
                    return externalPath;
                }
            } else {
                File[] paths = context.getExternalFilesDirs(null);

                if (paths != null) {
                    for (File path : paths) {
                        String externalPath = writableDirectory(path);
                        if (!externalPath.isEmpty()) {
                            return externalPath;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Documents storage lookup failed", e);
        }

        try {
            return writableDirectory(context.getFilesDir());
        } catch (Exception e) {
            Log.w(TAG, "Private documents storage lookup failed", e);
            return "";
        }
    }

    /**
     * Tries three places in order and returns the first one that is writable: the public Downloads
     * directory, the app's external Downloads directory, then a Download-named folder inside the
     * private files directory. Each step's exception is logged and the next step is tried.
     */
    public static String getUserDownloadsPath() {
        Context context = mApplicationContext;

        if (context == null)
            return "";

        try {
            String externalDownloads = writableDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            if (!externalDownloads.isEmpty()) {
                return externalDownloads;
            }
        } catch (Exception e) {
            Log.w(TAG, "Public downloads lookup failed", e);
        }

        try {
            String externalDownloads = writableDirectory(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
            if (!externalDownloads.isEmpty()) {
                return externalDownloads;
            }
        } catch (Exception e) {
            Log.w(TAG, "External downloads lookup failed", e);
        }

        try {
            File privateDownloads = context.getFilesDir();
            return privateDownloads != null
                    ? writableDirectory(new File(privateDownloads, Environment.DIRECTORY_DOWNLOADS))
                    : "";
        } catch (Exception e) {
            Log.w(TAG, "Private downloads lookup failed", e);
            return "";
        }
    }

    /**
     * Returns false at the first permission not granted. With no activity or a null list, nothing
     * is checked and the answer is true.
     */
    public static boolean hasPermissions(String... permissionName) {
        if (mCurrentActivity != null && permissionName != null) {
            for (String name : permissionName) {
                if (PackageManager.PERMISSION_GRANTED != mCurrentActivity.checkSelfPermission(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only for the stored activity while it is neither finishing nor destroyed.
     */
    public static boolean isCurrentActivity(NutsAndroidActivity activity) {
        return activity != null
                && activity == mCurrentActivity
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Starts the package's launch intent, or a market details page for it when the package has no
     * launch intent. It returns true only if startActivity did not throw.
     */
    public static boolean launchApp(String packageName) {
        boolean res = false;
        if (mCurrentActivity != null) {
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    // Launching other apps is not supported from API level 30 on
                    return false;
                }
                Intent intent = mCurrentActivity.getPackageManager().getLaunchIntentForPackage(packageName);

                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCurrentActivity.startActivity(intent);
                res = true;
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * Chooses a fixed requested orientation from the pair of display rotation and configuration
     * orientation, so later device turns do not rotate the activity. ROTATION_270 and any unknown
     * rotation share the last branch.
     */
    public static void lockScreenOrientation() {
        if (mCurrentActivity == null)
            return;

        int orientation = mCurrentActivity.getResources().getConfiguration().orientation;
        int rotationIndex = mCurrentActivity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotationIndex) {
            case Surface.ROTATION_0:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_90:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_180:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_270:
            default:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    mCurrentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
        }
    }

    /**
     * Sends the task to the background only when no app name is given. A non-empty name always
     * returns false.
     */
    public static boolean minimizeApp(String appName) {
        try {
            if (mCurrentActivity != null) {
                if (appName == null || appName.isEmpty()) {
                    mCurrentActivity.moveTaskToBack(true);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Forwards activity results and focus changes to NutsFilePicker, which reports whether it
     * handled them.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return NutsFilePicker.onActivityResult(requestCode, resultCode, data);
    }

    public static boolean onFocusChanged(boolean focus) {
        return NutsFilePicker.onFocusChanged(focus);
    }

    /**
     * Updates the activity's intent and, if the new intent carries a data URI, replaces
     * mLaunchParams. An intent without data leaves the earlier launch parameters in place.
     */
    public static void onNewIntent(Intent intent) {
        if (intent != null) {
            if (mCurrentActivity != null) {
                mCurrentActivity.setIntent(intent);
            }

            Uri launchUri = intent.getData();

            if (launchUri != null) {
                mLaunchParams = launchUri.toString();
            }
        }
    }

    /**
     * Posts the open to the UI thread. Nothing happens when there is no activity.
     */
    public static void openWebLink(final String url) {
        if (mCurrentActivity != null) {
            mCurrentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    openWebLinkOnUiThread(url);
                }
            });
        }
    }

    private static void openWebLinkInternal(String url) {
        if (mCurrentActivity == null || url == null || url.trim().isEmpty()) {
            return;
        }

        String targetUrl = url.startsWith("http://") || url.startsWith("https://")
                ? url : "https://" + url;
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));

        webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mCurrentActivity.startActivity(webIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Reads up to readSize bytes with one read call and returns the bytes read, none at the end of
     * the stream. It returns null on a null stream or an IOException.
     */
    public static byte[] readUriInputStream(InputStream stream, int readSize) {

        if (stream != null) {
            byte[] buffer = new byte[readSize];
            int count;

            try {
                count = stream.read(buffer);
            } catch (IOException e) {
                return null;
            }
            return Arrays.copyOf(buffer, Math.max(count, 0));
        }

        return null;
    }

    /**
     * Does nothing without an activity. The receiver is recorded so setActivity can unregister it
     * when the activity changes.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter, boolean exported) {
        if (mCurrentActivity != null) {
            if (mBroadcastReceivers == null) {
                mBroadcastReceivers = new ArrayList<BroadcastReceiver>();
            }
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverCompat.registerReceiver(mCurrentActivity, receiver, intentFilter, exported == true ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
            } else {
                mCurrentActivity.registerReceiver(receiver, intentFilter);
            }
            mBroadcastReceivers.add(receiver);
        }
    }

    /**
     * From API 30, opens the system screen where the user can grant this package all-files access,
     * but only while that access is not yet granted.
     */
    public static void requestAllFilesPermission() {
        if (android.os.Build.VERSION.SDK_INT >= 30 && mCurrentActivity != null && Environment.isExternalStorageManager() == false) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.fromParts("package", mCurrentActivity.getPackageName(), null);
            intent.setData(uri);
            mCurrentActivity.startActivity(intent);
        }
    }

    /**
     * With showMessage false the request is always made. With showMessage true it is made only
     * when at least one permission is missing.
     */
    public static void requestAppPermissions(boolean showMessage, String... permissionName) {
        if (!showMessage || !hasPermissions(permissionName)) {
            if (mCurrentActivity != null) {
                mCurrentActivity.requestPermissions(permissionName, REQUEST_PERMISSIONS_REQUEST_CODE);
            }
        }
    }


    /**
     * Asks for camera and microphone at most once per process. The return value is the state
     * before the request, so a grant made in response shows up only on a later call.
     */
    public static boolean requestCameraPermissions() {
        String[] permissionName = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        boolean hasPermission = hasPermissions(permissionName);

        if (!mAskedCameraPermission && !hasPermission) {
            requestAppPermissions(false, permissionName);
            mAskedCameraPermission = true;
        }

        return hasPermission;
    }

    /**
     * Brings NutsAndroidActivity back to the front in a new or reordered task, but only when no
     * app name is given.
     */
    public static boolean restoreApp(String appName) {
        try {
            if (mCurrentActivity != null) {
                if (appName == null || appName.isEmpty()) {
                    final Intent restoreApp = new Intent(mCurrentActivity.getApplicationContext(), NutsAndroidActivity.class);

                    restoreApp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCurrentActivity.getApplicationContext().startActivity(restoreApp);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Moves to position counted from the start of the stream. The file streams that
     * getUriInputStream gives support no mark, so their channel is moved; other streams reset to
     * their mark and skip. If that throws, the position is unchanged.
     */
    public static void seekUriInputStream(InputStream stream, long position) {

        if (stream != null) {
            try {
                if (stream instanceof FileInputStream) {
                    ((FileInputStream) stream).getChannel().position(position);
                    return;
                }
                stream.reset();
                stream.skip(position);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Switches the current activity. It unregisters the tracked receivers from the old activity,
     * tells native code the old one is gone, then stores and initialises the new one. Passing null
     * clears the activity only when the old one is already finishing or destroyed.
     */
    public static void setActivity(NutsAndroidActivity activity) {
        NutsAndroidActivity prev = mCurrentActivity;

        // Ignore a null activity while the previous one is still alive
        if (activity == null && prev != null && (prev.isFinishing() == false && prev.isDestroyed() == false)) {
            return;
        }

        // ignore if new is old
        if (activity == prev) {
            return;
        }

        if (prev != null && mBroadcastReceivers != null) {
            for (int i = 0; i < mBroadcastReceivers.size(); ++i) {
                try {
                    // mCurrentActivity still equals prev here, so receivers are removed from the
                    // activity they were registered on.
                    mCurrentActivity.unregisterReceiver(mBroadcastReceivers.get(i));
                } catch (Exception e) {
                    Log.e(TAG, "setActivity: Exception while unregistering receivers: " + e.toString());
                }
            }
            mBroadcastReceivers.clear();
            mBroadcastReceivers = null;
        }

        if (prev != null) {
            // Runs after the receivers are removed and before the field is replaced, so the native
            // side sees the old activity while it is still the stored one.
            nutsActivityDeleted(prev);
            // The keyboard view is in the old activity; showVKB makes one in the new activity.
            mKeyboard = null;
        }

        if (activity != mCurrentActivity) {
            mCurrentActivity = activity;

            if (mCurrentActivity != null) {
                mApplicationContext = mCurrentActivity.getApplicationContext();

                try {
                    // Counts each activity start under "boot" in private shared preferences. If
                    // storage cannot be accessed, the process is killed instead of continuing.
                    SharedPreferences shared = activity.getApplicationContext().getSharedPreferences("boot", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    int bootCount = shared.getInt("boot", 0);
                    ++bootCount;
                    editor.putInt("boot", bootCount);
                    editor.apply();
                } catch (Exception e) {
                    Log.e(TAG, "setActivity: Exception while accessing SharedPreferences: " + e);
                    mCurrentActivity = null;
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }

                // Launch parameters from the starting intent
                Intent intent = activity.getIntent();
                Uri launchUri = intent.getData();

                if (launchUri != null) {
                    mLaunchParams = launchUri.toString();
                } else {
                    mLaunchParams = "";
                }

                // Initialize clipboard manager:
                mClipboardManager = (ClipboardManager) mCurrentActivity.getSystemService(Context.CLIPBOARD_SERVICE);

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                // Runs after mCurrentActivity is set, because registerReceiver does nothing
                // without an activity. Registered as not exported.
                registerReceiver(new ScreenReceiver(), filter, false);
            } else {
                mClipboardManager = null;
                mKeyboard = null;

                if (mUserInitiatedExit == true) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
            mUserInitiatedExit = false;
        }
    }

    /**
     * Maps a percentage to a volume index, truncating the result. For example, 50 with a maximum
     * of 15 gives 7.5, which becomes 7. It is set with no flags, so no volume UI is shown.
     */
    public static void setAudioVolume(float volume) {
        int streamType = AudioManager.STREAM_MUSIC;

        if (mCurrentActivity != null) {
            try {
                AudioManager audioManager = (AudioManager) mCurrentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int maxVolumeIndex = audioManager.getStreamMaxVolume(streamType);
                int newVolume = (int) (0.01f * volume * maxVolumeIndex);

                audioManager.setStreamVolume(streamType, newVolume, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ignored when the text is null or no clipboard manager has been set by setActivity.
     */
    public static void setClipboardText(String text) {
        if (text != null && mClipboardManager != null) {
            try {
                mClipboardManager.setPrimaryClip(ClipData.newPlainText("label", text));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posted to the UI thread because it changes a view property.
     */
    public static void setKeepScreenOn(final boolean set) {
        if (mCurrentActivity != null) {
            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NutsAndroidActivity.getView() != null) {
                        NutsAndroidActivity.getView().setKeepScreenOn(set);
                    }
                }
            });
        }
    }

    /**
     * The first call made without write-settings permission opens the system permission screen and
     * returns without changing anything. Later calls store the percentage and write it on the UI
     * thread. A write that still fails is ignored.
     */
    public static void setScreenBrightness(float brightness) {
        if (mCurrentActivity != null && brightnessAdjustPermissionAsked == false) {
            if (Settings.System.canWrite(mCurrentActivity.getApplicationContext()) == false) {
                brightnessAdjustPermissionAsked = true;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + mCurrentActivity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCurrentActivity.startActivity(intent);
                return;
            }
        }

        if (mCurrentActivity != null) {
            screenBrightness = brightness;

            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Converts the percentage back to 0..255, truncating. For example, 50 gives
                    // 127.5, which becomes 127.
                    int value = (int) ((cachedScreenBrightness() / 100.0f) * 255.0f);
                    try {
                        Settings.System.putInt(NutsActivityContainer.currentActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * On the UI thread, creates the keyboard view once per activity and attaches it at 1x1 to the
     * current activity, then shows it with the given text, input mode and session ID.
     */
    public static void showVKB(String placeholder, String text, int inputMode, long sessionId) {
        if (mCurrentActivity != null) {
            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mKeyboard == null) {
                        mKeyboard = new NutsKeyboard();
                        currentActivity().addContentView(mKeyboard, new ViewGroup.LayoutParams(1, 1));
                    }
                    mKeyboard.show(text, inputMode, sessionId);
                }
            });
        }
    }

    /**
     * The receiver is dropped from the tracked list only when unregistering succeeds, so a failure
     * leaves it listed for setActivity's cleanup.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (mCurrentActivity != null && mBroadcastReceivers != null) {
            try {
                mCurrentActivity.unregisterReceiver(receiver);
                mBroadcastReceivers.remove(receiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterReceiver: Exception while unregistering receiver: " + e);
            }
        }
    }

    /**
     * Splits the pattern at each "*" and requires every piece to occur in order, each one after
     * the end of the previous match. For example, "*.png" splits into "" and ".png". A lone "*"
     * splits into no pieces and matches everything. The first piece need not start the name, and
     * the last need not end it.
     */
    private static boolean wildcardCheck(String filename, String searchPattern) {
        String[] matchStrings = searchPattern.split("\\*");

        for (String match : matchStrings) {
            int offset = filename.indexOf(match);
            if (offset == -1) {
                return false;
            }
            int length = match.length();
            filename = filename.substring(offset + length);
        }
        return true;
    }

    /**
     * Confirms that a directory is usable by creating it if needed, then creating a temp file and
     * writing one byte to it. The probe file is deleted in every case. Success returns the
     * absolute path with a trailing "/", and anything else returns "".
     */
    private static String writableDirectory(File directory) {
        if (directory == null) {
            return "";
        }

        File probe = null;

        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return "";
            }

            probe = File.createTempFile("nuts-write-", ".tmp", directory);

            try (FileOutputStream stream = new FileOutputStream(probe)) {
                stream.write(0);
            }

            return directory.getAbsolutePath() + "/";
        } catch (Exception e) {
            Log.w(TAG, "Storage directory is not writable: " + directory, e);
            return "";
        } finally {
            if (probe != null && !probe.delete()) {
                Log.w(TAG, "Could not remove storage probe: " + probe);
            }
        }
    }

    /**
     * Returns data.length after a successful write, or 0 for a null stream or an IOException.
     */
    public static long writeUriOutputStream(OutputStream stream, byte[] data) {

        if (stream != null) {
            try {
                stream.write(data);
            } catch (IOException e) {
                return 0;
            }
            return data.length;
        }

        return 0;
    }


    /**
     * Forwards screen on as 1 and screen off as 0 to the activity's view, but only while an
     * activity and view exist.
     */
    public static class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        Log.d(TAG, "Screen ON");
                        if (currentActivity() != null && NutsAndroidActivity.getView() != null) {
                            NutsAndroidActivity.getView().onScreenStatusChanged(1);
                        }
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        Log.d(TAG, "Screen OFF");
                        if (currentActivity() != null && NutsAndroidActivity.getView() != null) {
                            NutsAndroidActivity.getView().onScreenStatusChanged(0);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Implemented natively. It receives the outgoing activity during setActivity.
     */
    private static native void nutsActivityDeleted(NutsAndroidActivity activity);
}
