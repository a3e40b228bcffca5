/*
 * Tests NutsVideoPlayer on files and on a camera, using Robolectric's media and camera2 shadows
 * and two shadows of its own. CurrentLooperCameraDevice hands the camera a handler when the player
 * passes null, and JpegImage gives captured reader images a single plane holding fixed bytes.
 * videoFile registers a small file with the media shadows so that it reports a known duration,
 * size and frame rate. The tests drive the player, run its main-looper work with idle or timed
 * advances, and read private fields through ReflectionHelpers to check the MediaPlayer, the
 * ImageReader and the camera device. Every result reported to the engine is checked through
 * EngineLog with the nativeUserData passed to create.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Listing both nested shadows here replaces Robolectric's defaults for these two classes in every
 * test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoPlayerTest.CurrentLooperCameraDevice.class, VideoPlayerTest.JpegImage.class})
public class VideoPlayerTest {
    /** A null handler means the calling thread's looper on a device; Robolectric's camera needs one given. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CurrentLooperCameraDevice extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // Only a null handler is replaced, with one on the calling thread's looper; a handler
            // given by the caller is passed through unchanged.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Robolectric's reader images have no planes; here each holds the camera's JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Four fixed bytes, which the capture log prints as "ff d8 ff d9" with count=4.
         */
        static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};

        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each call wraps the same static array in a new buffer, so reading one plane's buffer
            // does not move the position seen by later readers.
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(JPEG);
                }
            }};
        }
    }

    private NutsVideoPlayer player;

    @Before
    public void startApp() {
        Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        // A new player for each test keeps state from leaking between tests.
        player = new NutsVideoPlayer();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file in the app's storage that the media shadows know as a 12.5 s, 640x360, 25 fps video. */
    private String videoFile() throws Exception {
        // The eight bytes only make the file exist; MediaInfo(12500, 0) gives 12500 ms with no
        // preparation delay, and the extractor track gives 640x360 at 25 fps with no sample data.
        File file = new File(app.getFilesDir(), "clip.mp4");
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String path = file.getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(12500, 0));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
        return path;
    }

    private MediaPlayer mediaPlayer() {
        // Reaches MediaPlayer through the player's private "player" field and then its
        // "mediaPlayer" field, so renaming either field breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "player"), "mediaPlayer");
    }

    @Test
    public void fileOpensPlaysPausesSeeksAndStops() throws Exception {
        long mark = EngineLog.mark();
        // create returns true before the file is prepared; init is logged with nativeUserData=7,
        // the last argument, only after idle runs the posted work.
        assertTrue(player.create(videoFile(), 3, 0, 0, 7L));
        idle();
        assertTrue(EngineLog.since(mark).contains("NutsVideoPlayer.nutsVideoInit nativeUserData=7 ok=true"));
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
        // Duration is reported in seconds: 12500 ms becomes 12.5.
        assertEquals(12.5f, player.getVideoDuration(), 0);
        assertEquals(25f, player.getVideoFrameRate(), 0);

        player.play(false);
        idle();
        assertTrue(player.isPlaying());
        assertTrue(mediaPlayer().isPlaying());
        player.pause();
        idle();
        assertFalse(player.isPlaying());
        assertFalse(mediaPlayer().isPlaying());
        // seek takes seconds: 3.25 s becomes 3250 ms on the MediaPlayer.
        player.seek(3.25f);
        idle();
        assertEquals(3250, mediaPlayer().getCurrentPosition());
        // past the end, a seek stops at the duration
        player.seek(99f);
        idle();
        assertEquals(12500, mediaPlayer().getCurrentPosition());
        player.stop();
        idle();
        // stop rewinds to position 0 as well as stopping playback.
        assertEquals(0, mediaPlayer().getCurrentPosition());
        assertFalse(player.isPlaying());
    }

    @Test
    public void playbackToTheEndTellsTheEngineAndRewindsUnlessLooping() throws Exception {
        player.create(videoFile(), 3, 0, 0, 7L);
        idle();
        long mark = EngineLog.mark();
        player.play(true);
        idle();
        // Advancing 13 s passes the 12.5 s end; with looping on, no stop is reported.
        ShadowLooper.idleMainLooper(13000, TimeUnit.MILLISECONDS);
        assertTrue(mediaPlayer().isLooping());
        assertFalse(EngineLog.since(mark).contains("nutsVideoStopped"));

        // Played again without looping, the 13 s advance reaches the end and logs
        // nutsVideoStopped.
        player.stop();
        player.play(false);
        idle();
        ShadowLooper.idleMainLooper(13000, TimeUnit.MILLISECONDS);
        assertTrue(EngineLog.since(mark).contains("NutsVideoPlayer.nutsVideoStopped nativeUserData=7"));
        assertFalse(player.isPlaying());
        // the engine stand-in answers false, so the player is rewound
        assertEquals(0, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void missingFileIsReportedToTheEngine() throws Exception {
        long mark = EngineLog.mark();
        // create still returns true for a missing file; the failure arrives later as
        // nutsVideoStopped, with no init logged.
        assertTrue(player.create(new File(app.getFilesDir(), "missing.mp4").getAbsolutePath(), 3, 0, 0, 8L));
        idle();
        String log = EngineLog.since(mark);
        assertTrue(log.contains("NutsVideoPlayer.nutsVideoStopped nativeUserData=8"));
        assertFalse(log.contains("nutsVideoInit"));
        assertFalse(player.isPlaying());
    }

    @Test
    public void cameraPreviewsCapturesAndRecords() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(back);
        // A back camera with sensor orientation 90 and two output sizes, one of them the 1280x720
        // that create asks for.
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(3840, 2160)).addOutputSize(new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        long mark = EngineLog.mark();
        // The "CAMERA1" path makes create open the camera instead of a file; after init it reports
        // the requested width and is already playing.
        assertTrue(player.create("CAMERA1", 3, 1280, 720, 9L));
        idle();
        assertTrue(EngineLog.since(mark).contains("NutsVideoPlayer.nutsVideoInit nativeUserData=9 ok=true"));
        assertEquals(1280, player.getVideoWidth());
        assertTrue(player.isPlaying());

        // the camera delivers the still into the reader's surface
        player.captureImage();
        idle();
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "camera"), "imageReader");
        Surface surface = reader.getSurface();
        // Drawing and posting on the reader's surface makes an image available, whose plane comes
        // from JpegImage; the capture is then logged in hex with its byte count.
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        idle();
        assertTrue(EngineLog.since(mark).contains("NutsVideoPlayer.nutsCaptureImageData nativeUserData=9 jpegData=[4 bytes: ff d8 ff d9] count=4"));

        File movie = new File(app.getFilesDir(), "movie.mp4");
        player.startRecording(movie.getAbsolutePath(), 2.5f, false);
        idle();
        assertTrue(player.isRecording());
        // While recording, pause pauses the recording, and stop then ends it and logs
        // nutsVideoRecordingStopped.
        player.pause();
        idle();
        assertTrue(player.isRecordingPaused());
        player.stop();
        idle();
        assertFalse(player.isRecording());
        assertTrue(EngineLog.since(mark).contains("NutsVideoPlayer.nutsVideoRecordingStopped nativeUserData=9"));

        // a camera closed while recording, from the engine's thread, stays closed
        NutsCamera camera = ReflectionHelpers.getField(player, "camera");
        player.startRecording(movie.getAbsolutePath(), 2.5f, false);
        idle();
        assertTrue(player.isRecording());
        // destroy runs on another thread while recording; join and then idle let any work it posts
        // to the main looper finish, and the null cameraDevice shows the camera ended closed.
        Thread engine = new Thread(player::destroy);
        engine.start();
        engine.join();
        idle();
        assertNull(ReflectionHelpers.getField(camera, "cameraDevice"));
    }

    @Test
    public void deviceWithoutCameraIsRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Without the camera feature, create returns false and canRecord is false even though both
        // permissions are granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertFalse(player.create("CAMERA1", 3, 1280, 720, 9L));
        assertFalse(player.canRecord());
    }
}
