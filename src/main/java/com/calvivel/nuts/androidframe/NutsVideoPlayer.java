/*
 * Feeds video frames into an OpenGL texture for native code, either from a media player or, when
 * the file name starts with CAMERA, from a NutsCamera. create wraps the texture id in a
 * SurfaceTexture and, for files, posts player creation to the UI thread; onVideoSizeChanged then
 * runs initDone, which reports the outcome through nutsVideoInit. play, pause, stop, seek and
 * setPlaybackRate post their player work to the UI thread. onFrameAvailable counts new frames and
 * isFrameAvailable consumes them, treating a long run of empty polls during non-looping playback
 * as a stop. Native callbacks receive nativePlayerPtr, which destroy sets to 0.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import java.util.List;

import unnamed.Checks;
import unnamed.CueSet;
import unnamed.DeviceDetails;
import unnamed.MediaEntry;
import unnamed.MediaInfo;
import unnamed.AudioSettings;
import unnamed.PlaybackError;
import unnamed.PlaybackRate;
import unnamed.PlaybackSnapshot;
import unnamed.PlayerApi;
import unnamed.PlayerBuilder;
import unnamed.PlayerCommands;
import unnamed.PlayerEvents;
import unnamed.PlayerHandle;
import unnamed.PlayerImpl;
import unnamed.PlayerListener;
import unnamed.PlayerPosition;
import unnamed.PlayerTimeline;
import unnamed.TimedMetadata;
import unnamed.TrackInfo;
import unnamed.TrackSelectionSettings;
import unnamed.VideoDimensions;
import unnamed.VideoFormat;

public class NutsVideoPlayer implements SurfaceTexture.OnFrameAvailableListener, PlayerListener {
    final private static int LOG = 1;
    final private static String TAG = "NUTS-EXO";
    private SurfaceTexture videoTexture = null;
    private PlayerApi player = null;
    /**
     * Set on the UI thread by play, pause and stop, and read by isFrameAvailable, which need not
     * run there. Only active, non-looping playback is watched for stalls.
     */
    private volatile boolean playbackActive = false;
    private volatile boolean loopVideo = false;
    private NutsCamera camera = null;
    /**
     * Frames signalled by the SurfaceTexture since the last isFrameAvailable poll. It is guarded
     * by this, as frameNotAvailableCounter is.
     */
    private int frameAvailableCounter = 0;
    /**
     * Consecutive empty polls during active non-looping playback. Any new frame, play, stop or
     * seek resets it to 0, and it is set to -2000 after a stall is reported.
     */
    private int frameNotAvailableCounter = 0;

    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Seconds, since initDone receives the player's millisecond duration divided by 1000.
     */
    private float videoDuration = 0;
    private float videoFrameRate = 0;


    static private native void nutsVideoInit(long nativeUserData, boolean ok);

    /**
     * Its boolean result is used only by playbackStopped, which rewinds when it is false.
     */
    static private native boolean nutsVideoStopped(long nativeUserData);

    static private native void nutsCaptureImageData(long nativeUserData, byte[] jpegData, int count);

    static private native void nutsVideoRecordingStopped(long nativeUserData);

    /**
     * Handle supplied by create and passed back on each native call. destroy sets it to 0 before
     * releasing anything.
     */
    private long nativePlayerPtr = 0;

    /**
     * These static helpers only forward to the private methods. pause, play and stop call
     * invokePause, invokePlay and invokeStop from Runnables posted to the UI thread.
     */
    public static void invokeDestroy(NutsVideoPlayer instance) {
        instance.destroyPlayer();
    }

    public static void invokeCreate(final NutsVideoPlayer instance, final NutsAndroidActivity nutsAndroidActivity, final String videoFile) {
        instance.createPlayer(nutsAndroidActivity, videoFile);
    }


    public static void invokeStop(NutsVideoPlayer instance) {
        instance.stopPlayerNow();
    }

    public static void invokePause(NutsVideoPlayer instance) {
        instance.pausePlayer();
    }

    public static void invokePlay(final NutsVideoPlayer instance, boolean loop) {
        instance.playPlayer(loop);
    }

    public static void invokeStopPlayerOnUiThread(NutsVideoPlayer instance, boolean seekToStart) {
        instance.stopPlayerFromUi(seekToStart);
    }

    private void createPlayer(NutsAndroidActivity nutsAndroidActivity, String videoFile) {
        Context context = nutsAndroidActivity.getApplicationContext();

        PlayerBuilder playerBuilder = new PlayerBuilder(context);
        // checkState guards against a builder already marked built, and marking it here prevents a
        // second build from the same builder.
        Checks.checkState(!playerBuilder.built);
        playerBuilder.built = true;
        player = new PlayerImpl(playerBuilder);

        MediaEntry mediaItem;
        if (videoFile.contains("/") || videoFile.contains("\\"))
            mediaItem = MediaEntry.fromUri(videoFile);
        else
            mediaItem = MediaEntry.fromUri("asset:///" + videoFile);
        try {
            // The frame listener is attached here for file playback; the camera path in create
            // attaches it itself.
            videoTexture.setOnFrameAvailableListener(this);
            Surface surface = new Surface(videoTexture);
            PlayerImpl playerImpl = (PlayerImpl) player;
            playerImpl.verifyThread();
            playerImpl.setSurface(surface);
            playerImpl.notifySurfaceSize(-1, -1);
            ((PlayerImpl) player).setMediaEntry(mediaItem);
            ((PlayerImpl) player).listeners.add(this);

            PlayerImpl preparedPlayer = (PlayerImpl) player;
            preparedPlayer.verifyThread();
            PlaybackSnapshot snapshot = preparedPlayer.snapshot;
            // prepare playback when the player is idle
            if (snapshot.state == 1) {
                // Only from state 1, this clears any stored error and moves to state 4 when the
                // timeline is empty, 2 otherwise. It then counts one pending operation, posts
                // message 29 to the internal player's handler and publishes the new snapshot.
                PlaybackSnapshot cleared = snapshot.withError(null);
                PlaybackSnapshot prepared = PlayerImpl.withState(cleared, cleared.timeline.isEmpty() ? 4 : 2);
                preparedPlayer.pendingOperations++;
                preparedPlayer.internalPlayer.handler.obtainMessage(29).send();
                preparedPlayer.updateSnapshot(prepared, 1, false, 5, PlayerImpl.TIME_UNSET, -1);
            }
            if (LOG >= 1)
                Log.d(TAG, "create: done");
        } catch (Exception e) {
            Log.e(TAG, "create: exception: " + e);
            initDone(false, 0, 0, 0);
        }
    }

    /**
     * Runs on the UI thread to stop playback, detach this listener and release the player. If a
     * step throws, the error is only logged and player keeps its reference.
     */
    private void destroyPlayer() {
        try {
            PlayerImpl playerImpl = (PlayerImpl) player;
            playerImpl.verifyThread();
            playerImpl.stopInternal(null);
            ((PlayerImpl) player).removeListener(this);
            ((PlayerImpl) player).release();
            player = null;
        } catch (Exception e) {
            Log.e(TAG, "destroy: player- exception: " + e);
        }
    }

    private void pausePlayer() {
        // Cleared first so isFrameAvailable stops counting empty polls while paused.
        playbackActive = false;
        PlayerImpl playerImpl = (PlayerImpl) player;
        playerImpl.verifyThread();
        playerImpl.updatePlayWhenReady(1, false);
    }

    private void playPlayer(boolean loop) {
        // The stall count is reset under the same lock isFrameAvailable uses, so a fresh start is
        // not taken for a stall.
        synchronized (this) {
            frameNotAvailableCounter = 0;
        }
        // 4: playback ended, restart from the beginning
        if (((PlayerImpl) player).getPlaybackState() == 4)
            ((PlayerImpl) player).seekTo(0);
        // Looping playback is exempt from stall detection in isFrameAvailable.
        loopVideo = loop;
        // repeat mode 1: repeat one, 0: off
        if (loop)
            ((PlayerImpl) player).setRepeatMode(1);
        else
            ((PlayerImpl) player).setRepeatMode(0);
        playbackActive = true;
        PlayerImpl playerImpl = (PlayerImpl) player;
        playerImpl.verifyThread();
        playerImpl.updatePlayWhenReady(1, true);
    }

    private void stopPlayerNow() {
        // Always rewinds to 0, so the next play starts from the beginning.
        stopPlayer(true);
    }

    private void stopPlayerFromUi(boolean seekZero) {
        stopPlayer(seekZero);
    }

    /**
     * Reached through onPlaybackStateChanged when playback ends, and does nothing unless repeat
     * mode is 0. It stops without rewinding and tells native code. The player is rewound to 0 only
     * if native code returns false while the handle is still non-zero.
     */
    private void playbackStopped() {
        if (player != null) {
            PlayerImpl playerImpl = (PlayerImpl) player;
            playerImpl.verifyThread();
            if (playerImpl.repeatMode == 0) {
                if (LOG >= 1) Log.d(TAG, "playbackStopped");

                stopPlayer(false);
                if (!nutsVideoStopped(nativePlayerPtr) && nativePlayerPtr != 0) {
                    if (player != null)
                        ((PlayerImpl) player).seekTo(0);
                }
            }
        }
    }

    /**
     * Does nothing when there is no player. Repeat mode goes to 0 before pausing, and the flags
     * and stall count are cleared so isFrameAvailable stops watching for stalls.
     */
    private void stopPlayer(boolean seekZero) {
        if (player != null) {
            ((PlayerImpl) player).setRepeatMode(0);
            PlayerImpl playerImpl = (PlayerImpl) player;
            playerImpl.verifyThread();
            playerImpl.updatePlayWhenReady(1, false);
            playbackActive = false;
            loopVideo = false;
            synchronized (this) {
                frameNotAvailableCounter = 0;
            }
            if (seekZero)
                ((PlayerImpl) player).seekTo(0);
        }
    }

    /**
     * Posts stopPlayer to the UI thread for its caller, isFrameAvailable. Without a player or an
     * activity nothing happens.
     */
    private void stopPlayerOnUiThread(boolean seekZero) {
        if (player != null) {
            final Activity activity = NutsActivityContainer.getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopPlayer(seekZero);
                }
            });
        }
    }

    /**
     * Only a positive frame rate is stored. Otherwise the previous value stays, which is 0 after
     * create.
     */
    private void updateVideoFormat() {
        if (player != null) {
            PlayerImpl playerImpl = (PlayerImpl) player;
            playerImpl.verifyThread();
            VideoFormat f = playerImpl.videoFormat;
            if (f != null) {
                float frameRate = f.frameRate;
                if (frameRate > 0)
                    videoFrameRate = frameRate;
            }
        }
    }

    /**
     * Only camera mode can record.
     */
    public boolean canRecord() {
        return camera != null;
    }

    public void captureImage() {
        if (camera != null)
            camera.captureImage();
    }

    /**
     * The second argument goes unchanged to the native count parameter.
     */
    public void captureImageData(byte[] imageData, int count) {
        nutsCaptureImageData(nativePlayerPtr, imageData, count);
    }

    /**
     * Returns a real result only in camera mode, where it tells whether the camera started. For
     * files it returns true at once, and the outcome arrives later through nutsVideoInit. Size,
     * duration and frame rate are reset first so an earlier video's values are not reported.
     */
    public boolean create(String videoFile, int textureId, int width, int height, long nativeUserData) {
        videoWidth = 0;
        videoHeight = 0;
        videoDuration = 0;
        videoFrameRate = 0;

        this.nativePlayerPtr = nativeUserData;

        videoTexture = new SurfaceTexture(textureId);

        if (videoFile.startsWith("CAMERA")) {
            // Without camera permission create returns false and no camera is made; the
            // SurfaceTexture just made is kept.
            if (!NutsActivityContainer.requestCameraPermissions()) {
                return false;
            }
            videoTexture.setOnFrameAvailableListener(this);
            camera = new NutsCamera();
            boolean ok = camera.create(this, videoFile, width, height);
            // A failed camera is closed and cleared, so canRecord and isPlaying then report false.
            if (!ok) {
                camera.close();
                camera = null;
            }
            return ok;
        }

        final NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createPlayer(activity, videoFile);
            }
        });
        return true;
    }

    /**
     * Zeroes nativePlayerPtr first, so any later native callback receives 0. Player release is
     * posted to the UI thread and skipped without an activity. The camera and SurfaceTexture are
     * released at once on the calling thread, with the frame listener detached before the release.
     */
    public void destroy() {
        synchronized (this) {
            Log.d(TAG, "destroy: enter");
            nativePlayerPtr = 0;
            if (player != null) {
                if (NutsActivityContainer.getActivity() != null) {
                    NutsActivityContainer.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            destroyPlayer();
                        }
                    });
                }
            }
            try {
                if (camera != null) {
                    camera.close();
                    camera = null;
                }
                if (videoTexture != null) {
                    videoTexture.setOnFrameAvailableListener(null);
                    videoTexture.release();
                    videoTexture = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "destroy: exception: " + e);
            }
        }
    }

    public float getVideoDuration() {
        return videoDuration;
    }

    public float getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public SurfaceTexture getVideoTexture() {
        return videoTexture;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Called with true from onVideoSizeChanged and with false when createPlayer fails.
     */
    public void initDone(boolean init, int width, int height, float duration) {
        if (init) {
            this.videoWidth = width;
            this.videoHeight = height;
            this.videoDuration = duration;
            if (LOG >= 1)
                Log.d(TAG, "initDone: " + this.videoWidth + "x" + this.videoHeight + ", duration: " + this.videoDuration);
            nutsVideoInit(nativePlayerPtr, true);
        } else {
            if (player != null) {
                ((PlayerImpl) player).removeListener(this);
                ((PlayerImpl) player).release();
                player = null;
            }
            // nutsVideoInit runs before destroy because destroy sets nativePlayerPtr to 0. player
            // is already null by then, so destroy posts no second release.
            nutsVideoInit(nativePlayerPtr, false);
            destroy();
        }
    }

    /**
     * Polled, and returns 1 or 0. A pending frame is latched with updateTexImage, which
     * SurfaceTexture requires on the thread that owns the texture's GL context. Several frames
     * since the last poll still give a single 1, and errors from updateTexImage are ignored.
     */
    public int isFrameAvailable() {
        int result = 0;
        synchronized (this) {
            if (frameAvailableCounter > 0) {
                if (videoTexture != null) {
                    try {
                        videoTexture.updateTexImage();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                frameAvailableCounter = 0;
                frameNotAvailableCounter = 0;
                result = 1;
            } else {
                if (playbackActive && !loopVideo) {
                    frameNotAvailableCounter++;
                    // After 401 consecutive empty polls, playback is treated as stopped. The count
                    // then restarts at -2000, so a second report would take 2401 more empty polls
                    // unless a frame, play, seek or the posted stop resets it to 0 first.
                    if (frameNotAvailableCounter > 400) {
                        frameNotAvailableCounter = -2000;
                        stopPlayerOnUiThread(false);
                        nutsVideoStopped(nativePlayerPtr);
                    }
                } else {
                    // Paused, stopped and looping playback never build up a stall count.
                    frameNotAvailableCounter = 0;
                }
            }
        }
        return result;
    }

    /**
     * In camera mode this reports true whenever a camera exists.
     */
    public boolean isPlaying() {
        if (player != null)
            return ((PlayerImpl) player).isPlaying();
        return camera != null;
    }

    public boolean isRecording() {
        return camera != null && camera.isRecording();
    }

    public boolean isRecordingPaused() {
        return camera != null && camera.isRecordingPaused();
    }

    /**
     * These callbacks are empty. Of the player's events, only playback state, errors, position
     * discontinuities and video size changes are acted on.
     */
    public void onAudioAttributesChanged(AudioSettings audioAttributes) {

    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {

    }

    @Override
    public void onAvailableCommandsChanged(PlayerCommands availableCommands) {
    }

    @Override
    public void onCues(CueSet cues) {

    }

    @Override
    @Deprecated
    public void onCues(List cues) {

    }

    public void onDeviceInfoChanged(DeviceDetails deviceInfo) {

    }

    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onEvents(PlayerHandle player, PlayerEvents events) {
    }

    /**
     * Counts frames under the lock shared with isFrameAvailable, and each frame also clears the
     * stall count.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailableCounter++;
            frameNotAvailableCounter = 0;
        }
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean isLoading) {

    }

    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {

    }

    @Override
    public void onMediaItemTransition(MediaEntry mediaItem, int reason) {
    }

    @Override
    public void onMediaMetadataChanged(MediaInfo mediaMetadata) {

    }

    @Override
    public void onMetadata(TimedMetadata metadata) {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackRate playbackParameters) {
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // 4: playback ended
        if (state == 4)
            playbackStopped();

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    /**
     * Stops without rewinding and tells native code, ignoring the native result here.
     */
    @Override
    public void onPlayerError(PlaybackError error) {
        Log.e(TAG, "onPlayerError: " + error);
        stopPlayer(false);
        nutsVideoStopped(nativePlayerPtr);
    }

    @Override
    public void onPlayerErrorChanged(PlaybackError error) {

    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    public void onPlaylistMetadataChanged(MediaInfo mediaMetadata) {

    }

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPositionDiscontinuity(PlayerPosition oldPosition, PlayerPosition newPosition, int reason) {
        // Only reasons 0, 2 and 5 are logged, and others pass silently.
        switch (reason) {
            case 0:
                Log.i(TAG, "onPositionDiscontinuity: DISCONTINUITY_REASON_AUTO_TRANSITION");
                break;
            case 2:
                Log.i(TAG, "onPositionDiscontinuity: DISCONTINUITY_REASON_SEEK_ADJUSTMENT");
                break;
            case 5:
                Log.i(TAG, "onPositionDiscontinuity: DISCONTINUITY_REASON_INTERNAL");
                break;
        }
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {

    }

    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {

    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public void onTimelineChanged(PlayerTimeline timeline, int reason) {
    }

    public void onTrackSelectionParametersChanged(TrackSelectionSettings parameters) {

    }

    @Override
    public void onTracksChanged(TrackInfo trackGroups) {
    }

    /**
     * Serves as the readiness signal: each call re-runs initDone and nutsVideoInit. The frame rate
     * is refreshed first, a negative duration becomes 0, and milliseconds become seconds, so 12500
     * gives 12.5.
     */
    @Override
    public void onVideoSizeChanged(VideoDimensions videoSize) {
        float duration = ((PlayerImpl) player).getDuration();
        updateVideoFormat();
        if (duration < 0)
            duration = 0;
        initDone(true, videoSize.width, videoSize.height, duration / 1000.0f);
    }

    public void onVolumeChanged(float volume) {

    }

    /**
     * Recording pauses at once, and the player pause is posted to the UI thread.
     */
    public void pause() {
        if (camera != null) {
            camera.pauseRecording();
        }
        if (player != null) {
            if (LOG >= 1)
                Log.d(TAG, "pause");
            final Activity activity = NutsActivityContainer.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invokePause(NutsVideoPlayer.this);
                }
            });
        }
    }

    public void play(boolean loop) {
        // Until createPlayer has run on the UI thread, player is null and the call is dropped.
        if (player != null) {
            if (LOG >= 1)
                Log.d(TAG, "play (" + loop + ")");
            final Activity activity = NutsActivityContainer.getActivity();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    invokePlay(NutsVideoPlayer.this, loop);
                }
            });
        }
    }

    public void recordingStopped() {
        if (LOG >= 1)
            Log.d(TAG, "recordingStopped");
        nutsVideoRecordingStopped(nativePlayerPtr);
    }

    /**
     * Takes seconds, clamped to 0 and, once a duration is known, to videoDuration, then converted
     * to milliseconds, so 3.25 becomes 3250. Nothing happens without a player or an activity.
     */
    public void seek(float seconds) {
        if (player != null) {
            final Activity activity = NutsActivityContainer.getActivity();
            if (activity == null)
                return;
            if (seconds < 0)
                seconds = 0;
            if (videoDuration > 0 && seconds > videoDuration)
                seconds = videoDuration;
            final long pos = (long) (seconds * 1000);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resetting the stall count keeps the gap in frames during the seek from being
                    // counted as a stop.
                    synchronized (NutsVideoPlayer.this) {
                        frameNotAvailableCounter = 0;
                    }
                    ((PlayerImpl) player).seekTo(pos);
                }
            });
        }
    }

    /**
     * The preview is left alone while recording.
     */
    public void setFocus(boolean focus) {
        if (camera != null && !camera.isRecording()) {
            if (focus)
                camera.startPreview();
            else
                camera.stopPreview();
        }
    }

    public void setPlaybackRate(final float rate) {
        if (player != null)
            NutsActivityContainer.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The speed is rate and the second argument is fixed at 1.0. An equal setting
                    // returns early. Otherwise, as in createPlayer, one pending operation is
                    // counted, message 4 with the parameters is posted to the internal player, and
                    // the new snapshot is published.
                    PlaybackRate params = new PlaybackRate(rate, 1.0f);
                    PlayerImpl playerImpl = (PlayerImpl) player;
                    playerImpl.verifyThread();
                    if (playerImpl.snapshot.parameters.equals(params))
                        return;
                    PlaybackSnapshot snapshot = playerImpl.snapshot.withParameters(params);
                    playerImpl.pendingOperations++;
                    playerImpl.internalPlayer.handler.obtainMessageWith(4, params).send();
                    playerImpl.updateSnapshot(snapshot, 0, false, 5, PlayerImpl.TIME_UNSET, -1);
                }
            });

    }

    /**
     * Does nothing outside camera mode.
     */
    public void startRecording(String fileName, float mbps, boolean includeAudio) {
        if (camera != null)
            camera.startRecording(fileName, mbps, includeAudio);
    }

    /**
     * Stops recording at once and posts a stop that rewinds the player to 0.
     */
    public void stop() {
        if (camera != null)
            camera.stopRecording();
        if (player != null) {
            if (LOG >= 1)
                Log.d(TAG, "stop");
            final Activity activity = NutsActivityContainer.getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invokeStop(NutsVideoPlayer.this);
                }
            });
        }
    }
}
