/*
 * Shows a live camera feed on a video player's texture, takes JPEG stills and records MPEG-4 video
 * through the Android camera2 API and MediaRecorder. create picks the lens and calls openCamera,
 * which finds the matching camera, picks a record size and opens it; the device callback then
 * builds the preview session, and the player learns the outcome through initDone. Several public
 * methods post their work to the activity's UI thread, where the shared fields (device, current
 * session, recorder, recording flags) are changed. Recording replaces the preview session with one
 * that also feeds the recorder's surface, and stopping rebuilds the preview.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class NutsCamera
{
    /**
     * Compared with Log.WARN before logging; at 0 that check always passes, so the
     * configure-failure message is always written.
     */
    private static final int LOG = 0;
    private static final String TAG = "NUTS-CAM";
    /**
     * Tables from display rotation to the recorder's orientation hint in degrees; the first is
     * used for sensors mounted at 90 degrees, the second for back cameras mounted at 270. For
     * example, a 90-degree sensor with the display at ROTATION_0 gets a hint of 90.
     */
    private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;

    static
    {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    private NutsVideoPlayer videoPlayer;
    /**
     * Holds a CameraCharacteristics LENS_FACING value; create overwrites it before any camera is
     * opened.
     */
    private int cameraFacing = 0;
    /**
     * Starts as the requested size, then openCamera replaces it with chooseVideoSize's pick; it
     * sizes the preview buffer and the recording, and is what initDone reports.
     */
    private Size recordSize;
    private Size screenSize;

    private CameraDevice cameraDevice;
    /**
     * Holds whichever session is current, preview or recording, so stopPreview and stopRecording
     * act on the recording session too.
     */
    private CameraCaptureSession previewSession;
    /**
     * Rebuilt by startPreview2 and startRecording2 and read back inside their onConfigured
     * callbacks, which use this field rather than a local copy.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private ImageReader imageReader;

    private MediaRecorder mediaRecorder = null;
    private boolean recording = false;
    private boolean recordingPaused = false;
    /**
     * Set by startRecording2 just before setUpMediaRecorder reads it as the output file, and
     * cleared whenever a recording stops.
     */
    private String nextVideoAbsolutePath;
    /**
     * Filled from the chosen camera's characteristics in openCamera; setUpMediaRecorder compares
     * it with 90 and 270 to choose a table.
     */
    private Integer sensorOrientation;

    /**
     * openCamera registers these callbacks with a null handler from the UI thread, so they arrive
     * on that thread's looper.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            cameraDevice = camera;
            startPreview2();
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            // stopRecording only posts its work, so it runs after this method has closed and
            // cleared the device.
            stopRecording();
            if (cameraDevice != null)
            {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            stopRecording();
            if (cameraDevice != null)
            {
                cameraDevice.close();
                cameraDevice = null;
            }
            // The field must be cleared first, because openCamera returns at once while a device
            // is still stored.
            openCamera();
        }
    };
    /**
     * Passed with every repeating preview and recording request; all its handlers are empty.
     */
    private final CameraCaptureSession.CaptureCallback cameraCaptureSessionCaptureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
        {

        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
        {

        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {

        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {

        }
    };

    public NutsCamera()
    {
    }

    /**
     * The JPEG bytes come back later, through the image reader's listener, to
     * videoPlayer.captureImageData.
     */
    public void captureImage()
    {
        Activity theActivity = NutsActivityContainer.getActivity();
        if (theActivity == null)
            return;

        theActivity.runOnUiThread(() -> captureImage2());
    }

    /**
     * stopRecording's work is posted and runs later, while the session and device here are closed
     * right away.
     */
    public void close()
    {
        stopRecording();
        stopPreview();
        if (cameraDevice != null)
        {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Returns false only when there is no activity or the device lacks a camera; otherwise it
     * returns true before the camera opens, and the real result reaches the player through
     * initDone. "CAMERA1" selects the back lens and any other string the front lens.
     */
    public boolean create(NutsVideoPlayer player, String facing, int width, int height)
    {
        Context context = NutsActivityContainer.getActivity();
        if (context == null)
            return false;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return false;
        videoPlayer = player;
        cameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
        if (facing.equals("CAMERA1"))
            cameraFacing = CameraCharacteristics.LENS_FACING_BACK;
        screenSize = new Size(width, height);
        recordSize = new Size(width, height);
        openCamera();
        return true;
    }

    public boolean isRecording()
    {
        return recording;
    }

    public boolean isRecordingPaused()
    {
        return recordingPaused;
    }

    /**
     * Toggles: a running recording is paused and a paused one resumed; nothing happens when not
     * recording.
     */
    public void pauseRecording()
    {
        Activity theActivity = NutsActivityContainer.getActivity();
        if (theActivity == null)
            return;
        theActivity.runOnUiThread(() ->
        {
            if (recording)
            {
                if(recordingPaused)
                {
                    mediaRecorder.resume();
                    recordingPaused = false;
                }
                else
                {
                    mediaRecorder.pause();
                    recordingPaused = true;
                }
            }
        });
    }

    public void startPreview()
    {
        // With no device, opening the camera is enough, since onOpened builds the preview itself.
        if (cameraDevice == null)
        {
            openCamera();
            return;
        }
        Activity theActivity = NutsActivityContainer.getActivity();
        if (theActivity == null)
            return;
        theActivity.runOnUiThread(() -> startPreview2());
    }

    public void startRecording(String filename, float mbps, boolean recordAudio)
    {
        Activity theActivity = NutsActivityContainer.getActivity();
        if (theActivity == null)
            return;
        theActivity.runOnUiThread(() -> startRecording2(filename, mbps, recordAudio));
    }

    /**
     * Closes whichever session is current, including a recording session.
     */
    public void stopPreview()
    {
        if (previewSession != null)
        {
            previewSession.close();
            previewSession = null;
        }
    }

    public void stopRecording()
    {
        Activity theActivity = NutsActivityContainer.getActivity();
        if (theActivity == null)
            return;
        theActivity.runOnUiThread(() ->
        {
            // Repeating requests are stopped and in-flight captures aborted before the recorder
            // stops, so it no longer receives frames; any exception here is swallowed and cleanup
            // goes on.
            if (recording)
            {
                try
                {
                    try
                    {
                        previewSession.stopRepeating();
                        previewSession.abortCaptures();
                    } catch (CameraAccessException e)
                    {
                    }
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                } catch (Exception e)
                {
                }
                nextVideoAbsolutePath = null;
                // While the device is open this posts startPreview2, which builds a new preview
                // session in place of the recording one; a device closed meanwhile stays closed.
                if (cameraDevice != null)
                    startPreview();
                videoPlayer.recordingStopped();
            }
            // The recorder is released even when not recording, for example one created by
            // startRecording2 whose session never configured.
            if (mediaRecorder != null)
            {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            recording = false;
            recordingPaused = false;
        });
    }

    /**
     * Needs the preview session because the image reader's surface is an output only of the
     * session startPreview2 builds, so nothing is captured while recording.
     */
    private void captureImage2()
    {
        try
        {
            if (cameraDevice == null || previewSession == null || recording)
                return;
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // Still shot with continuous autofocus, auto exposure with auto flash, and auto white
            // balance.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // Does nothing beyond the default; the image itself arrives through the reader's
            // listener set in startPreview2.
            CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback()
            {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
                {
                    super.onCaptureCompleted(session, request, result);
                }
            };
            previewSession.capture(builder.build(), captureListener, null);
        } catch (CameraAccessException e)
        {
        }
    }

    // Returns the exact size if offered (up to 1080 px high), else the one closest in aspect ratio.
    private Size chooseVideoSize(Size[] choices, int desiredWidth, int desiredHeight)
    {
        // Example: choices 3840x2160, 1920x1080, 1280x720, 640x480 for a desired 1600x1200 (aspect
        // 1.333). The first is skipped, 1920x1080 leads with a delta of 0.444, 1280x720 ties and
        // does not replace it, and 640x480 with delta 0 wins. If every choice is over 1080 high,
        // bestId stays 0 and the first is returned.
        int bestId = 0;
        float desiredAspect = desiredWidth / (float) desiredHeight;
        // Starts large so the first eligible size always becomes the current best.
        float closeness = 999999;
        float aspectDelta;
        int id = 0;
        for (Size curSize : choices)
        {
            if (curSize.getHeight() >= 1081)
            {
                // The index still advances on a skipped size so it stays aligned with the array.
                id++;
                continue;
            }
            if (curSize.getWidth() == desiredWidth && curSize.getHeight() == desiredHeight)
            {
                bestId = id;
                break;
            }
            aspectDelta = Math.abs(curSize.getWidth() / (float) curSize.getHeight() - desiredAspect);
            if (aspectDelta < closeness)
            {
                closeness = aspectDelta;
                bestId = id;
            }
            id++;
        }
        return choices[bestId];
    }

    /**
     * Does nothing while a device is open. On the UI thread it takes the first camera whose lens
     * faces the requested way, stores its sensor orientation and picks recordSize from its
     * MediaRecorder output sizes against screenSize. Without a camera manager or a matching camera,
     * or when opening it throws, the player gets initDone(false); an exception during the scan
     * returns without reporting. Success continues in stateCallback.onOpened.
     */
    private void openCamera()
    {
        if (cameraDevice != null)
            return;
        Activity theActivity = NutsActivityContainer.getActivity();
        if (theActivity == null)
            return;

        theActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CameraManager manager = (CameraManager) NutsActivityContainer.getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                if (manager == null)
                {
                    videoPlayer.initDone(false, 0, 0, 0);
                    return;
                }
                CameraCharacteristics characteristics;
                StreamConfigurationMap map;
                String curCamera;
                try
                {
                    curCamera = null;
                    String[] cameras = manager.getCameraIdList();
                    for (String camera : cameras)
                    {
                        characteristics = manager.getCameraCharacteristics(camera);
                        Integer theFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (theFacing != null && theFacing == cameraFacing)
                        {
                            curCamera = camera;
                            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                            map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            recordSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class), screenSize.getWidth(), screenSize.getHeight());
                            break;
                        }
                    }
                } catch (Exception e)
                {
                    return;
                }
                try
                {
                    if (curCamera != null)
                    {
                        manager.openCamera(curCamera, stateCallback, null);
                    } else
                        videoPlayer.initDone(false, 0, 0, 0);
                } catch (Exception e)
                {
                    videoPlayer.initDone(false, 0, 0, 0);
                }
            }
        });
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then encoders, file, size and
     * rates, with prepare last. Any exception is swallowed, leaving the recorder unprepared.
     */
    private void setUpMediaRecorder(float mbps, boolean useAudio)
    {
        Activity theActivity = NutsActivityContainer.getActivity();
        if (theActivity == null)
            return;
        try
        {
            if (useAudio)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (useAudio)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setOutputFile(nextVideoAbsolutePath);
            mediaRecorder.setVideoSize(recordSize.getWidth(), recordSize.getHeight());
            // Converts megabits per second to bits per second, e.g. 2.5 gives 2,500,000.
            mediaRecorder.setVideoEncodingBitRate((int)(1000000 * mbps));
            mediaRecorder.setVideoFrameRate(30);

            int rotation = theActivity.getWindowManager().getDefaultDisplay().getRotation();
            // A 90-degree sensor always uses the first table; a 270-degree sensor uses it only for
            // the front lens and the inverse table otherwise, so a back camera with the display at
            // ROTATION_90 gets 180. Any other sensor angle sets no hint.
            if (sensorOrientation == SENSOR_ORIENTATION_DEFAULT_DEGREES)
            {
                mediaRecorder.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation));
            } else if (sensorOrientation == SENSOR_ORIENTATION_INVERSE_DEGREES)
            {
                if (cameraFacing == CameraMetadata.LENS_FACING_FRONT)
                    mediaRecorder.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation));
                else
                    mediaRecorder.setOrientationHint(INVERSE_ORIENTATIONS.get(rotation));
            }

            mediaRecorder.prepare();
        } catch (Exception e)
        {
        }
    }

    /**
     * Builds a session with two outputs: the player's texture, sized to recordSize, and a fresh
     * 1920x1080 JPEG reader holding up to two images. The repeating request targets only the
     * texture, so the reader gets frames only from captureImage2. Success stores the session and
     * reports recordSize through initDone; configure failure or an exception reports false.
     */
    private void startPreview2()
    {
        try
        {
            videoPlayer.getVideoTexture().setDefaultBufferSize(recordSize.getWidth(), recordSize.getHeight());
            Surface previewSurface = new Surface(videoPlayer.getVideoTexture());
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(previewSurface);
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            int width = 1920, height = 1080;
            if (imageReader != null)
                imageReader.close();
            imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
            surfaces.add(imageReader.getSurface());
            CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    // The device may have been closed between asking for the session and its
                    // configuration.
                    if (cameraDevice != null)
                    {
                        try
                        {
                            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                            session.setRepeatingRequest(captureRequestBuilder.build(), cameraCaptureSessionCaptureCallback, null);
                            previewSession = session;
                            videoPlayer.initDone(true, recordSize.getWidth(), recordSize.getHeight(), 0.0f);
                        } catch (Exception e)
                        {
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    videoPlayer.initDone(false, 0, 0, 0);
                }
            };
            cameraDevice.createCaptureSession(surfaces, stateCallback, null);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
            {
                @Override
                public void onImageAvailable(ImageReader reader)
                {
                    // acquireLatestImage drops older queued images, and the try block closes the
                    // image so the reader's two slots are freed.
                    try(Image image = reader.acquireLatestImage())
                    {
                        if(image == null)
                            return;
                        // A JPEG image has a single plane whose buffer holds the compressed bytes.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);
                        videoPlayer.captureImageData(data, data.length);
                    }
                }
            }, null);
        } catch (Exception e)
        {
            videoPlayer.initDone(false, 0, 0, 0);
        }
    }

    /**
     * Handles three starting states: a paused recording is resumed; a running one is stopped, its
     * player told, and a new file begun; with no recorder one is created. A resume leaves
     * recording true, so no new session is built.
     */
    private void startRecording2(String filename, float mbps, boolean useAudio)
    {
        if(mediaRecorder != null)
        {
            if(recordingPaused)
            {
                mediaRecorder.resume();
                recordingPaused = false;
            }
            else if(recording)
            {
                try
                {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                } catch (Exception e)
                {
                }
                nextVideoAbsolutePath = null;
                recording = false;
                recordingPaused = false;
                videoPlayer.recordingStopped();
            }
        }
        else
            mediaRecorder = new MediaRecorder();
        if(!recording && cameraDevice != null)
        {
            try
            {
                nextVideoAbsolutePath = filename;
                // The current session is closed before the recording session replaces it.
                stopPreview();
                // The recorder must be prepared before getSurface gives its input surface below.
                setUpMediaRecorder(mbps, useAudio);
                SurfaceTexture tex = videoPlayer.getVideoTexture();
                tex.setDefaultBufferSize(recordSize.getWidth(), recordSize.getHeight());
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                List<Surface> surfaces = new ArrayList<>();
                Surface surface = new Surface(tex);
                surfaces.add(surface);
                captureRequestBuilder.addTarget(surface);
                surface = mediaRecorder.getSurface();
                surfaces.add(surface);
                captureRequestBuilder.addTarget(surface);
                // Both surfaces are targets of the repeating request, so every frame goes to the
                // screen and to the encoder; recording becomes true and the recorder starts only
                // once the session is configured.
                CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback()
                {
                    @Override
                    public void onConfigured(CameraCaptureSession session)
                    {
                        try
                        {
                            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                            session.setRepeatingRequest(captureRequestBuilder.build(), cameraCaptureSessionCaptureCallback, null);
                            previewSession = session;
                            recording = true;
                            mediaRecorder.start();
                        } catch (Exception e)
                        {
                            // Any failure while starting tears down the recorder and goes back to
                            // a plain preview.
                            stopRecording();
                            startPreview();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session)
                    {
                        // Logs and goes back to a plain preview; recording stays false and the
                        // prepared recorder is left in place.
                        if (LOG <= Log.WARN)
                            Log.d(TAG, "FAILED");
                        startPreview();
                    }
                };
                cameraDevice.createCaptureSession(surfaces, stateCallback, null);
            } catch (Exception e)
            {
                // Already on the UI thread, so the preview is rebuilt directly.
                startPreview2();
            }
        }
    }
}
