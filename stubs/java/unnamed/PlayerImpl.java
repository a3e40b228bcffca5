// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// The player. It plays one media item, a file path or "asset:///name", onto the given surface.
// Its owner publishes snapshots and posts work to internalPlayer.handler: message 29 prepares the
// media and message 4 applies the playback parameters. It is used on the thread that made it.
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayerImpl implements PlayerApi {
    private static final String ASSET = "asset:///";
    public static final long TIME_UNSET = -9223372036854775807L;

    public final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    public final InternalPlayer internalPlayer;
    public PlaybackSnapshot snapshot = new PlaybackSnapshot(1, PlayerTimeline.EMPTY, 0, new PlaybackRate(1.0f, 1.0f), null);
    /** Messages posted to internalPlayer.handler and not yet handled. */
    public int pendingOperations;
    /** 0 off, 1 repeat one. */
    public int repeatMode;
    /** Known once the media is prepared. */
    public VideoFormat videoFormat;

    private final Context context;
    private final Looper looper;
    private Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;
    private MediaEntry mediaEntry;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;

    public PlayerImpl(PlayerBuilder builder) {
        context = builder.context;
        looper = Looper.myLooper();
        internalPlayer = new InternalPlayer();
    }

    public static PlaybackSnapshot withState(PlaybackSnapshot snapshot, int state) {
        return new PlaybackSnapshot(state, snapshot.timeline, snapshot.position, snapshot.parameters, snapshot.error);
    }

    public void verifyThread() {
        if (Looper.myLooper() != looper)
            throw new IllegalStateException("Player is accessed on the wrong thread");
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null)
            mediaPlayer.setSurface(surface);
    }

    public void notifySurfaceSize(int width, int height) {
        if (width == surfaceWidth && height == surfaceHeight)
            return;
        surfaceWidth = width;
        surfaceHeight = height;
        for (PlayerListener listener : listeners)
            listener.onSurfaceSizeChanged(width, height);
    }

    public void setMediaEntry(MediaEntry entry) {
        mediaEntry = entry;
        updateSnapshot(new PlaybackSnapshot(snapshot.state, new PlayerTimeline(entry), 0, snapshot.parameters, snapshot.error), 0, false, 5, TIME_UNSET, -1);
    }

    /** Publishes a new snapshot and tells the listeners what changed in it. */
    public void updateSnapshot(PlaybackSnapshot newSnapshot, int timelineChangeReason, boolean positionDiscontinuity, int discontinuityReason, long discontinuityWindowStartPositionUs, int mediaItemTransitionReason) {
        PlaybackSnapshot old = snapshot;
        snapshot = newSnapshot;
        for (PlayerListener listener : listeners) {
            if (old.timeline != newSnapshot.timeline)
                listener.onTimelineChanged(newSnapshot.timeline, timelineChangeReason);
            if (old.error != newSnapshot.error) {
                listener.onPlayerErrorChanged(newSnapshot.error);
                if (newSnapshot.error != null)
                    listener.onPlayerError(newSnapshot.error);
            }
            if (!old.parameters.equals(newSnapshot.parameters))
                listener.onPlaybackParametersChanged(newSnapshot.parameters);
            if (old.state != newSnapshot.state)
                listener.onPlaybackStateChanged(newSnapshot.state);
        }
    }

    public int getPlaybackState() {
        return snapshot.state;
    }

    public boolean isPlaying() {
        return playWhenReady && snapshot.state == 3;
    }

    /** Milliseconds, or TIME_UNSET before the media is prepared. */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public void seekTo(long positionMs) {
        if (prepared)
            mediaPlayer.seekTo((int) positionMs);
        // A seek leaves the ended state, since there is media to play again.
        int state = snapshot.state == 4 ? 3 : snapshot.state;
        updateSnapshot(new PlaybackSnapshot(state, snapshot.timeline, positionMs, snapshot.parameters, snapshot.error), 0, true, 1, TIME_UNSET, -1);
    }

    public void setRepeatMode(int mode) {
        if (mode == repeatMode)
            return;
        repeatMode = mode;
        if (mediaPlayer != null)
            mediaPlayer.setLooping(mode != 0);
        for (PlayerListener listener : listeners)
            listener.onRepeatModeChanged(mode);
    }

    public void updatePlayWhenReady(int reason, boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady)
            return;
        this.playWhenReady = playWhenReady;
        syncPlayback();
        for (PlayerListener listener : listeners)
            listener.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    /** Drops the media and returns to the idle state, with the given error or none. */
    public void stopInternal(PlaybackError error) {
        releaseMediaPlayer();
        updateSnapshot(withState(snapshot, 1).withError(error), 0, false, 5, TIME_UNSET, -1);
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        internalPlayer.handler.handler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();
        listeners.clear();
    }

    private void handleMessage(int what) {
        if (what == 29)
            prepare();
        else if (what == 4)
            syncPlayback();
    }

    private void prepare() {
        mediaPlayer = new MediaPlayer();
        try {
            try (AssetFileDescriptor afd = openAsset()) {
                if (afd != null)
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                else
                    mediaPlayer.setDataSource(mediaEntry.uri);
            }
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(repeatMode != 0);
            mediaPlayer.setOnPreparedListener(mp -> onPrepared());
            mediaPlayer.setOnCompletionListener(mp -> {
                if (repeatMode == 0)
                    updateSnapshot(withState(snapshot, 4), 0, false, 5, TIME_UNSET, -1);
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stopInternal(new PlaybackError("Playback failed: " + what + ", " + extra, null));
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            stopInternal(new PlaybackError("Cannot open " + mediaEntry.uri, e));
        }
    }

    /** The asset that the media item names, or null for a file path. */
    private AssetFileDescriptor openAsset() throws IOException {
        String uri = mediaEntry.uri;
        return uri.startsWith(ASSET) ? context.getAssets().openFd(uri.substring(ASSET.length())) : null;
    }

    private void onPrepared() {
        prepared = true;
        if (snapshot.position > 0)
            mediaPlayer.seekTo((int) snapshot.position);
        videoFormat = readVideoFormat();
        updateSnapshot(withState(snapshot, 3), 0, false, 5, TIME_UNSET, -1);
        syncPlayback();
        VideoDimensions size = new VideoDimensions(videoFormat.width, videoFormat.height);
        for (PlayerListener listener : listeners)
            listener.onVideoSizeChanged(size);
    }

    /** The video track's size and frame rate; without a readable track, the player's size alone. */
    private VideoFormat readVideoFormat() {
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();
        float frameRate = -1;
        MediaExtractor extractor = new MediaExtractor();
        try {
            try (AssetFileDescriptor afd = openAsset()) {
                if (afd != null)
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                else
                    extractor.setDataSource(mediaEntry.uri);
            }
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // stored as an integer by some extractors and as a float by others
                        try {
                            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        } catch (ClassCastException e) {
                            frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // the player's size stands
        } finally {
            extractor.release();
        }
        return new VideoFormat(width, height, frameRate);
    }

    /** Plays at the snapshot's rate or pauses, as playWhenReady asks, once the media is prepared. */
    private void syncPlayback() {
        if (!prepared)
            return;
        if (playWhenReady) {
            PlaybackRate rate = snapshot.parameters;
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate.speed).setPitch(rate.pitch));
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void releaseMediaPlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Runs the player's work on its thread, one message at a time. */
    public final class InternalPlayer {
        public final MessageHandler handler = new MessageHandler();
    }

    public final class MessageHandler {
        private final Handler handler = new Handler(looper);

        public PendingMessage obtainMessage(int what) {
            return new PendingMessage(what);
        }

        /** The argument travels in the snapshot, which its sender has updated. */
        public PendingMessage obtainMessageWith(int what, Object argument) {
            return new PendingMessage(what);
        }
    }

    public final class PendingMessage {
        private final int what;

        private PendingMessage(int what) {
            this.what = what;
        }

        public void send() {
            internalPlayer.handler.handler.post(() -> {
                pendingOperations--;
                handleMessage(what);
            });
        }
    }
}
