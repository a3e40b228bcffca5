/*
 * Follows the device's active media sessions, picks one controller for the configured player, and
 * forwards that controller's track text, album art and playback position to native code;
 * controlMusic sends transport commands to the same controller. startTracking registers a session
 * listener through createReceiver and starts a one-second position poller, and stopTracking undoes
 * both. All state is static and shared: mController and mMetadataCallback are replaced together
 * each time chooseMediaController runs, and the previous* fields suppress repeated reports until a
 * session switch resets them. The start and stop tasks, the poller and the registered metadata
 * callbacks all run through mPollHandler on the main looper.
 */
package com.calvivel.nuts.androidframe;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Objects;

public class NutsMusicTracker2 {

    private static final int LOG = 0;
    private static final String TAG = "NUTS-MUSIC2";
    private static MediaSessionManager mMediaSessionManager = null;
    private static MediaController mController = null;
    private static ComponentName mComponentName = null;
    private static MediaController.Callback mMetadataCallback = null;
    private static MediaSessionManager.OnActiveSessionsChangedListener mSessionsChangedListener = null;

    /**
     * Decides which sessions qualify in chooseMediaController; it is PLAYERID_OTHER until
     * setPlayerId runs, and any value other than the Spotify, Poweramp or YouTube id lets every
     * session compete.
     */
    private static int mPlayerId = NutsMusicTracker.PLAYERID_OTHER;

    /**
     * Last album art handled, compared with sameAs so an unchanged image is not compressed and
     * sent again; resetPreviousMetadata nulls it.
     */
    private static Bitmap mPreviousAlbumArt = null;
    /**
     * Bound to the main looper, so the poller, the start and stop tasks and the metadata callbacks
     * run on one thread and touch the static fields in sequence.
     */
    private static final Handler mPollHandler = new Handler(Looper.getMainLooper());
    private static final long POLL_INTERVAL_MS = 1000L;
    // Reports the playback position once per interval and reschedules itself.
    private static final Runnable mPositionPoller = new Runnable() {
        @Override
        public void run() {
            // The poll reschedules itself even while no controller is chosen, so it ends only
            // through removeCallbacks in stopTracking.
            if (mController != null) {
                PlaybackState state = mController.getPlaybackState();
                if (state != null) {
                    long pos = state.getPosition();
                    if (pos < 0) pos = 0;
                    nutsMusicTrackPositionChanged(pos);
                }
            }
            mPollHandler.postDelayed(mPositionPoller, POLL_INTERVAL_MS);
        }
    };

    /**
     * Last posted track fields; fetchCurrentInfo posts only when one of the four differs, and
     * resetPreviousMetadata empties them so the next metadata read is posted again.
     */
    static private String previousTrackNumber = "";
    static private String previousArtistName = "";
    static private String previousAlbumName = "";
    static private String previousTrackName = "";

    /**
     * Returns PLAYERSTATUS_PLAYING if the controller then reports playing, PLAYERSTATUS_PAUSED if
     * paused, and PLAYERSTATUS_STOPPED otherwise: no controller, any other state, an unknown
     * command, and every next or previous request whatever the skip did.
     */
    public static int controlMusic(String command){
        if(command.equals("play")) {
            if(mController == null){
                return NutsMusicTracker.PLAYERSTATUS_STOPPED;
            }
            mController.getTransportControls().play();
        }
        else if(command.equals("pause")){
            if(mController == null){
                return NutsMusicTracker.PLAYERSTATUS_STOPPED;
            }
            mController.getTransportControls().pause();
        }
        else if(command.equals("togglepause")){
            if(mController == null){
                return NutsMusicTracker.PLAYERSTATUS_STOPPED;
            }
            // Plays only from STATE_PAUSED; any other state, including stopped or buffering, or
            // no state yet, gets pause.
            PlaybackState toggleState = mController.getPlaybackState();
            if(toggleState != null && toggleState.getState() == PlaybackState.STATE_PAUSED){
                mController.getTransportControls().play();
            }
            else{
                mController.getTransportControls().pause();
            }
        }
        else if(command.equals("next")){
            if(mController != null) {
                mController.getTransportControls().skipToNext();
            }
            return NutsMusicTracker.PLAYERSTATUS_STOPPED;
        }
        else if(command.equals("previous")){
            if(mController != null) {
                mController.getTransportControls().skipToPrevious();
            }
            return NutsMusicTracker.PLAYERSTATUS_STOPPED;
        }
        else{
            return NutsMusicTracker.PLAYERSTATUS_STOPPED;
        }
        // The state is read right after the command is sent, so the code returned is whatever the
        // controller reports at that moment.
        if(mController != null) {
            PlaybackState pbstate = mController.getPlaybackState();
            if (pbstate != null && pbstate.getState() == PlaybackState.STATE_PAUSED) {
                return NutsMusicTracker.PLAYERSTATUS_PAUSED;
            } else if (pbstate != null && pbstate.getState() == PlaybackState.STATE_PLAYING) {
                return NutsMusicTracker.PLAYERSTATUS_PLAYING;
            }
            else{
                return NutsMusicTracker.PLAYERSTATUS_STOPPED;
            }
        }
        else{
            return NutsMusicTracker.PLAYERSTATUS_STOPPED;
        }
    }

    private static native void nutsMusicTrackAlbumArtUpdated(int a, int b, byte[] data);
    private static native void nutsMusicTrackPositionChanged(long durationMs);

    /**
     * Each callback is tied to one controller; the two identity checks drop calls from a callback
     * whose controller or callback has since been replaced by chooseMediaController or cleared by
     * stopTracking.
     */
    private static MediaController.Callback createMetadataCallback(final MediaController controller) {
        return new MediaController.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                if (controller != mController) return;
                if (mMetadataCallback != this) return;
                if (metadata == null) return;

                updateTrackInfo(metadata);
                updateAlbumArt(metadata);

                PlaybackState state = controller.getPlaybackState();
                if (state != null) {
                    long pos = state.getPosition();
                    if (pos < 0) pos = 0;
                    reportPosition(pos);
                }
            }
        };
    }

    /**
     * Builds the active-sessions listener, registers it through a ComponentName for
     * RDNotificationService, then chooses a controller at once instead of waiting for a change;
     * any exception is only logged and leaves the fields set before it.
     */
    private static void createReceiver()
    {
        try {

            final Context context = NutsActivityContainer.getActivity();

            mComponentName = new ComponentName(context, RDNotificationService.class);

            mSessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> controllers) {
                    // Ignores a listener that stopTracking has cleared or a later registration has
                    // replaced.
                    if (mSessionsChangedListener != this) return;
                    Log.d(TAG, "onActiveSessionsChanged: session is changed");
                    // The old callback is unregistered before choosing, because
                    // chooseMediaController registers a fresh one on the winner even when it is
                    // the same session.
                    if (mController != null && mMetadataCallback != null) {
                        mController.unregisterCallback(mMetadataCallback);
                    }
                    mController = chooseController(controllers);
                    if (mController != null) {
                        MediaMetadata metadata = mController.getMetadata();
                        if (metadata != null) {
                            updateTrackInfo(metadata);
                            updateAlbumArt(metadata);
                        }
                    }
                }
            };

            // The manager is stored before the listener is added, so if the add throws,
            // startTracking still sees a non-null manager.
            mMediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);

            mMediaSessionManager.addOnActiveSessionsChangedListener(mSessionsChangedListener, mComponentName);

            List<MediaController> controllers = mMediaSessionManager.getActiveSessions(mComponentName);
            if (mController != null && mMetadataCallback != null) {
                mController.unregisterCallback(mMetadataCallback);
            }
            mController = chooseMediaController(controllers);
            if (mController != null) {
                MediaMetadata metadata = mController.getMetadata();
                if (metadata != null) {
                    fetchCurrentInfo(metadata);
                    fetchCurrentAlbumArt(metadata);
                }
            }
        }
        catch(Exception e){
            Log.e(TAG, "MusicTracker: Exception in createReceiver: " + e.toString());
            return;
        }
    }

    // Picks the session of the requested player, preferring playing sessions;
    // on a tie the current session is kept.
    private static MediaController chooseMediaController(List<MediaController> controllers) {
        // Scores start at -1 so the first qualifying session always becomes best; sessions with a
        // null state get no state bonus.
        MediaController best = null;
        int bestScore = -1;

        if (controllers != null) {
            for (MediaController c : controllers) {
                if (c == null) continue;
                String pkg = c.getPackageName();
                int score;

                // With the YouTube id only the two listed packages qualify, at base 20 and 10; the
                // state bonus (playing 3, buffering 2, paused 1) is then added, so the first
                // package while paused scores 21 and still beats the second while playing at 13.
                if (mPlayerId == NutsMusicTracker.PLAYERID_YOUTUBE) {
                    if ("com.google.android.apps.youtube.music".equals(pkg)) {
                        score = 20;
                    } else if ("com.google.android.youtube".equals(pkg)) {
                        score = 10;
                    } else {
                        continue;
                    }
                } else {
                    // For the Spotify and Poweramp ids a package must contain the given substring;
                    // otherwise every session starts at 0 and only the state bonus ranks them.
                    if (mPlayerId == NutsMusicTracker.PLAYERID_SPOTIFY && !pkg.contains("spotify")) continue;
                    if (mPlayerId == NutsMusicTracker.PLAYERID_POWERAMP && !pkg.contains("maxmpz")) continue;
                    score = 0;
                }

                PlaybackState state = c.getPlaybackState();
                if (state != null) {
                    if (state.getState() == PlaybackState.STATE_PLAYING) {
                        score += 3;
                    } else if (state.getState() == PlaybackState.STATE_BUFFERING) {
                        score += 2;
                    } else if (state.getState() == PlaybackState.STATE_PAUSED) {
                        score += 1;
                    }
                }

                boolean currentSame = (mController != null && c.getSessionToken().equals(mController.getSessionToken()));
                // A tie replaces best only when the newcomer is the current session, so the
                // current session wins a tie whether it comes before or after its rival in the
                // list.
                if (score > bestScore || (score == bestScore && currentSame)) {
                    bestScore = score;
                    best = c;
                }
            }
        }

        // Switching to another session, or to none, empties the previous* fields so the new
        // session's track and art are sent even if they equal the last ones.
        if (mController == null || best == null
                || !best.getSessionToken().equals(mController.getSessionToken())) {
            resetPreviousMetadata();
        }

        if (best != null) {
            // A new callback is made on every choice, which makes any older callback fail its
            // identity check; its events are delivered on mPollHandler.
            mMetadataCallback = createMetadataCallback(best);
            best.registerCallback(mMetadataCallback, mPollHandler);
        } else {
            mMetadataCallback = null;
        }
        return best;
    }

    public static Handler getPollHandler()                    { return mPollHandler; }
    public static Runnable getPositionPoller()               { return mPositionPoller; }
    public static MediaController getController()            { return mController; }
    public static MediaSessionManager getSessionManager()    { return mMediaSessionManager; }
    public static MediaSessionManager.OnActiveSessionsChangedListener getSessionsChangedListener() {
        return mSessionsChangedListener;
    }
    public static MediaController.Callback getMetadataCallback() { return mMetadataCallback; }

    /**
     * Only assigns the field; no callback is registered or unregistered, so mMetadataCallback may
     * still belong to another controller.
     */
    public static void setController(MediaController c) {
        mController = c;
    }

    public static void clearSessionManager() {
        mMediaSessionManager = null;
    }

    public static void clearMetadataCallback() {
        mMetadataCallback = null;
    }

    public static void setPlayerId(int id) {
        mPlayerId = id;
    }

    public static void clearSessionsChangedListener() {
        mSessionsChangedListener = null;
    }

    public static MediaController chooseController(List<MediaController> controllers) {
        return chooseMediaController(controllers);
    }

    public static void registerSessionListener() {
        createReceiver();
    }

    public static void updateAlbumArt(MediaMetadata metadata) {
        fetchCurrentAlbumArt(metadata);
    }

    public static void updateTrackInfo(MediaMetadata metadata) {
        fetchCurrentInfo(metadata);
    }

    public static void reportPosition(long positionMs) {
        nutsMusicTrackPositionChanged(positionMs);
    }

    public static void clearPreviousMetadata() {
        resetPreviousMetadata();
    }

    private static void resetPreviousMetadata() {
        previousTrackNumber = "";
        previousArtistName  = "";
        previousAlbumName   = "";
        previousTrackName   = "";
        mPreviousAlbumArt   = null;
    }

    /**
     * The player id is updated on every call, but the listener and poller are set up only when no
     * session manager is held, so a call while tracking only changes the id used at the next
     * choice.
     */
    public static void startTracking(final int playerId)
    {
        mPollHandler.post(new StartTrackingTask());
        mPollHandler.post(new Runnable() {
            @Override
            public void run() {
                setPlayerId(playerId);

                if (getSessionManager() != null) return;
                registerSessionListener();
                // Starts the poller only if createReceiver got as far as storing a session
                // manager.
                if (getSessionManager() != null) {
                    mPollHandler.post(mPositionPoller);
                }
            }
        });
    }

    public static void stopTracking(){
        // Posted to the same handler as startTracking, so a start followed by a stop is applied in
        // that order.
        mPollHandler.post(new Runnable() {
            @Override
            public void run() {
                mPollHandler.removeCallbacks(mPositionPoller);
                if (mController != null && mMetadataCallback != null) {
                    mController.unregisterCallback(mMetadataCallback);
                }
                mController = null;
                mMetadataCallback = null;
                clearPreviousMetadata();
                try {
                    if (mMediaSessionManager != null && mSessionsChangedListener != null) {
                        mMediaSessionManager.removeOnActiveSessionsChangedListener(mSessionsChangedListener);
                    }
                }
                catch(Exception e){
                    Log.e(TAG, "MusicTracker: Exception in stopTracking: " + e.toString());
                }
                finally {
                    // Cleared in finally so the next startTracking finds no manager and registers
                    // again, even if removing the listener threw.
                    mSessionsChangedListener = null;
                    mMediaSessionManager = null;
                }
            }
        });
        mPollHandler.post(new StopTrackingTask());
    }

    /**
     * Falls back from album art to art to display icon; each lookup is wrapped so a failing key
     * only moves on to the next.
     */
    private static void fetchCurrentAlbumArt(MediaMetadata metadata){

        Bitmap image = null;
        try {
            image = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        } catch(Exception e) {}

        if (image == null) {
            try {
                image = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
            } catch(Exception e) {}
        }

        if (image == null) {
            try {
                image = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            } catch(Exception e) {}
        }

        // An unchanged image is not re-sent, while a missing image is reported with null data on
        // every call.
        if (image == null || image.sameAs(mPreviousAlbumArt)) {
            mPreviousAlbumArt = image;
            if (image == null) {
                nutsMusicTrackAlbumArtUpdated(0, 0, null);
            }
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 100 and handed to native code as bytes; both native calls
        // pass 0 for the first two arguments.
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] data = stream.toByteArray();
        mPreviousAlbumArt = image;

        nutsMusicTrackAlbumArtUpdated(0, 0, data);
    }

    /**
     * Each field is read separately so one failing key keeps its default; a missing track number
     * reads as 0 from getLong, giving "0", while a missing string comes back as null.
     */
    private static void fetchCurrentInfo(MediaMetadata metadata){
        String trackNumber = "";
        String artistName = "";
        String albumName = "";
        String trackName = "";
        long duration_ms = 0L;

        try{
            trackNumber = String.valueOf(metadata.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER));
        }
        catch(Exception e){}
        try{
            artistName = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        }
        catch(Exception e){}
        try{
            albumName = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
        }
        catch(Exception e){}
        try{
            trackName = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        }
        catch(Exception e){}
        try{
            duration_ms = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        }
        catch(Exception e){}

        if (!previousTrackNumber.equals(trackNumber)
                || !Objects.equals(previousArtistName, artistName)
                || !Objects.equals(previousAlbumName, albumName)
                || !Objects.equals(previousTrackName, trackName)) {
            previousTrackNumber = trackNumber;
            // Text is stored as it was read, null included, so an unchanged track compares equal
            // next time; postMediaChange turns null into empty.
            previousArtistName = artistName;
            previousAlbumName = albumName;
            previousTrackName = trackName;

            // Duration is truncated to whole seconds, so 215999 ms becomes 215.
            NutsMusicTracker.postMediaChange(trackNumber, artistName, albumName, trackName, (int)(duration_ms / 1000));
        }
    }
}
