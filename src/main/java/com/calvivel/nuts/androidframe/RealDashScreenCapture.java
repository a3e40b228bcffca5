/*
 * Records the screen, plus the microphone when that permission is granted, to an MP4 file in the
 * public Movies folder. The work is split across calls. startRecording sets the output path,
 * starts the capture service unless it runs and launches the system consent screen. The activity
 * must then pass its result to onActivityResult, which creates the projection, configures
 * MediaRecorder and mirrors the display into the recorder's surface. stopRecording stops the
 * recorder and then releases the display, the projection and the service. All state is in static
 * fields, so there is one recording per process.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;

class RealDashScreenCapture {
    private static final String TAG = "NUTS-SC";
    private static final int LOG = 1;

    /**
     * Matches the consent result to this class; onActivityResult ignores any other request code.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 12414315;

    /**
     * Set, like the display metrics, by each start that launches the service, and never cleared.
     */
    private static MediaProjectionManager mediaProjectionManager;
    private static MediaProjection mediaProjection;
    private static VirtualDisplay virtualDisplay;
    private static MediaRecorder mediaRecorder;
    private static boolean askedMicrophonePermission = false;
    private static String videoOutputFile;

    /**
     * Filled when the service starts; its width, height and density size the virtual display.
     */
    private static final DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Non-null while the capture service started here is running; stopRecording uses it to stop
     * that service.
     */
    private static Intent screenCaptureIntent = null;

    /**
     * Needs mediaProjection set and mediaRecorder already prepared, because the recorder's input
     * surface only exists after prepare().
     */
    private static VirtualDisplay createVirtualDisplay() {
        Log.d(TAG, "createVirtualDisplay");

        return mediaProjection.createVirtualDisplay("MainActivity",
                        displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(), null, null);
    }


    /**
     * A cancelled consent (any result other than RESULT_OK) changes no state and starts nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
         if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult");
                try {
                    mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

                    // A recorder left from an earlier attempt is reused.
                    if (mediaRecorder == null) {
                        mediaRecorder = new MediaRecorder();
                    }

                    Log.d(TAG, "starting mediaRecorder with " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
                    // The audio source and the audio encoder are both set only with RECORD_AUDIO,
                    // so without it the file has no audio track; the two checks must agree.
                    boolean audioPermissionValid = NutsActivityContainer.hasPermissions(Manifest.permission.RECORD_AUDIO);
                    if (audioPermissionValid) {
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    }
                    // MediaRecorder needs this order: sources, then output format, then output
                    // file and encoders, then rate and size settings, then prepare().
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setOutputFile(videoOutputFile);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    if (audioPermissionValid) {
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    }
                    // 6 Mbit/s at 30 fps, with a fixed 1920x1080 output size regardless of the
                    // display metrics.
                    mediaRecorder.setVideoEncodingBitRate(6000000);
                    mediaRecorder.setVideoFrameRate(30);
                    mediaRecorder.setVideoSize(1920, 1080);
                    mediaRecorder.prepare();

                    // The display is created after prepare() and before start(), so frames flow
                    // into the surface once recording begins.
                    virtualDisplay = createVirtualDisplay();
                    mediaRecorder.start();

                    Log.d(TAG, "mediaRecorder.start complete");
                } catch (IOException e) {
                    Log.d(TAG, "exception: " + e.toString());
                    virtualDisplay = null;
                    mediaRecorder.release();
                    mediaRecorder = null;
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                    }
                    mediaProjection = null;
                }
            }
        }
    }

    /**
     * The output path is the Movies directory plus videoName. Without RECORD_AUDIO, the first call
     * requests it and each call returns without recording, so the caller must call again after the
     * grant.
     */
    private static void startRecording(String videoName) {
        File videosDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        videoOutputFile = videosDir.getAbsolutePath() + "/" + videoName;
        Log.d(TAG, videoOutputFile);

        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
        };

        if (NutsActivityContainer.hasPermissions(permissions) == false) {
            if (askedMicrophonePermission == false) {
                NutsActivityContainer.requestAppPermissions(false, permissions);
                askedMicrophonePermission = true;
            }
            return;
        }

        NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();
        if (screenCaptureIntent == null) {
            Log.d(TAG, "Launching screen capture service");
            screenCaptureIntent = new Intent(currentActivity, RealDashScreenCaptureService.class);
            // Android O (API 26) and later require startForegroundService for a service that runs
            // in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                currentActivity.startForegroundService(screenCaptureIntent);
            }
            else {
                currentActivity.startService(screenCaptureIntent);
            }
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            mediaProjectionManager = (MediaProjectionManager) currentActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        Log.d(TAG, "starting screen capture intent");
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // this will cause onActivityResult to be called, which will start mediaRecorder...
        currentActivity.startActivityForResult(captureIntent, REQUEST_CODE_SCREEN_CAPTURE);
    }

    /**
     * Each part is checked for null, so a call while nothing is recording only logs.
     */
    private static void stopRecording() {
        Log.d(TAG, "stop recording");

        if (mediaRecorder != null) {
            Log.d(TAG, "stopping mediaRecorder");
            // Stopping comes before reset and release, because release frees the recorder for
            // good. A stop before the first encoded frame throws, and the rest is released anyway.
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            Log.d(TAG, "releasing virtualDisplay");
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            Log.d(TAG, "stopping mediaProjection");
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Stops the service launched in startRecording; this needs a current activity.
        if (screenCaptureIntent != null) {
            final NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();
            currentActivity.stopService(screenCaptureIntent);
            screenCaptureIntent = null;
        }
    }
}
