/*
 * Checks NutsMusicTracker's two sources of track data: player broadcasts read with each player's
 * own extra keys, and media sessions found through MediaSessionManager. The data reaches the
 * engine as nutsMusicTrack calls. session registers a controller for a package, paused or playing
 * at 42000 ms with the given metadata. track builds metadata with a 215999 ms duration and a 4×4
 * album art bitmap. tearDown stops tracking after every test so that a receiver or session watch
 * started in one test ends before the next.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTrackingTest {
    private NutsAndroidActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        NutsMusicTracker.stopTracking();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaController session(String pkg, int state, MediaMetadata metadata) {
        // A new MediaSession supplies a real token; the shadow then sets the package, playback
        // state and metadata the tracker will read.
        MediaController controller = new MediaController(activity, new MediaSession(activity, pkg).getSessionToken());
        shadowOf(controller).setPackageName(pkg);
        // The playback position is 42000 ms at normal speed; it comes back as durationMs=42000.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 42000L, 1f).build());
        shadowOf(controller).setMetadata(metadata);
        MediaSessionManager manager = (MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(manager).addController(controller);
        return controller;
    }

    private static MediaMetadata track(String artist, String title) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 215999L)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
                .build();
    }

    @Test
    public void playerBroadcastReachesEngineUntilTrackingStops() throws Exception {
        long mark = EngineLog.mark();
        NutsMusicTracker.startTracking(NutsMusicTracker.PLAYERID_SPOTIFY);
        idle();
        activity.sendBroadcast(new Intent("com.spotify.music.metadatachanged")
                .putExtra("artist", "Artist").putExtra("album", "Album").putExtra("track", "Song").putExtra("length", 180));
        idle();
        String calls = EngineLog.since(mark);
        // The broadcast's length of 180 is passed on unchanged, and its album extra appears under
        // the albumart label.
        assertTrue(calls, calls.contains("ENGINE NutsMusicTracker.nutsMusicTrackChanged artist=\"Artist\" albumart=\"Album\" trackname=\"Song\" trackTimeMs=180"));

        NutsMusicTracker.stopTracking();
        idle();
        mark = EngineLog.mark();
        // After stopTracking the same broadcast action yields no call, so the receiver is gone.
        activity.sendBroadcast(new Intent("com.spotify.music.metadatachanged").putExtra("track", "Late"));
        idle();
        assertFalse(EngineLog.since(mark).contains("nutsMusicTrackChanged"));
    }

    @Test
    public void broadcastsAreReadWithThePlayersKeysAndEmptyOnesDropped() throws Exception {
        NutsMusicTracker.startTracking(NutsMusicTracker.PLAYERID_POWERAMP);
        idle();
        long mark = EngineLog.mark();
        Bundle track = new Bundle();
        track.putString("artist", "Artist");
        // Poweramp sends the track as a Bundle under "track", with "title" and "dur" instead of
        // Spotify's keys.
        track.putString("title", "Nested");
        track.putInt("dur", 200000);
        activity.sendBroadcast(new Intent("com.maxmpz.audioplayer.TRACK_CHANGED").putExtra("track", track));
        // An empty track Bundle must produce no call.
        activity.sendBroadcast(new Intent("com.maxmpz.audioplayer.TRACK_CHANGED").putExtra("track", new Bundle()));
        // Another player's action is sent while Poweramp is tracked, and it must be ignored.
        activity.sendBroadcast(new Intent("com.spotify.music.metachanged").putExtra("track", "Other player"));
        idle();
        String calls = EngineLog.since(mark);
        assertTrue(calls, calls.contains("nutsMusicTrackChanged artist=\"Artist\" albumart=\"\" trackname=\"Nested\" trackTimeMs=200000"));
        // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one is the exact
        // number of calls.
        assertEquals(calls, 1, calls.split("nutsMusicTrackChanged", -1).length - 1);
    }

    @Test
    public void mediaSessionTrackArtAndPositionReachEngine() throws Exception {
        MediaController controller = session("com.example.player", PlaybackState.STATE_PLAYING, track("Artist", "Song"));
        long mark = EngineLog.mark();
        NutsMusicTracker.startTracking(NutsMusicTracker.PLAYERID_OTHER);
        // Advancing the looper clock by 1.5 s lets delayed work of the tracker run as well as what
        // is queued now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String calls = EngineLog.since(mark);
        // The cleared track of the start comes before the session's track, not after it.
        int cleared = calls.indexOf("trackname=\"\"");
        assertTrue(calls, cleared >= 0 && cleared < calls.indexOf("trackname=\"Song\""));
        assertTrue(calls, calls.contains("nutsMusicTrackChanged artist=\"Artist\" albumart=\"Album\" trackname=\"Song\" trackTimeMs=215"));
        // (?s) lets .* match across lines. The art arrives with a=0 b=0 and a byte list that
        // starts with a nonzero digit, so it is not empty.
        assertTrue(calls, calls.matches("(?s).*nutsMusicTrackAlbumArtUpdated a=0 b=0 data=\\[[1-9].*"));
        assertTrue(calls, calls.contains("nutsMusicTrackPositionChanged durationMs=42000"));

        mark = EngineLog.mark();
        // The shadow fires the session's metadata callback, so the new title must come through
        // without restarting tracking.
        shadowOf(controller).executeOnMetadataChanged(track("Artist", "Next song"));
        idle();
        calls = EngineLog.since(mark);
        assertTrue(calls, calls.contains("trackname=\"Next song\""));
    }

    @Test
    public void sessionOfRequestedPlayerIsChosenAndControlled() throws Exception {
        session("com.spotify.music", PlaybackState.STATE_PLAYING, track("S", "S"));
        session("com.google.android.youtube", PlaybackState.STATE_PLAYING, track("Y", "Y"));
        MediaController music = session("com.google.android.apps.youtube.music", PlaybackState.STATE_PAUSED, track("M", "M"));
        // Before tracking starts, controlMusic already returns 3 with three sessions registered.
        assertEquals(3, NutsMusicTracker.controlMusic("play"));
        NutsMusicTracker.startTracking(NutsMusicTracker.PLAYERID_YOUTUBE);
        idle();
        // Of the two YouTube packages, the YouTube Music session is the one picked, even though it
        // is paused and the other is playing.
        assertEquals(music.getSessionToken(), NutsMusicTracker2.getController().getSessionToken());
        // togglepause on the picked, paused session returns 2; next, rewind and togglepause
        // without a state return 3.
        assertEquals(2, NutsMusicTracker.controlMusic("togglepause"));
        assertEquals(3, NutsMusicTracker.controlMusic("next"));
        assertEquals(3, NutsMusicTracker.controlMusic("rewind"));
        // a session that has published no playback state yet is paused, not crashed on
        shadowOf(music).setPlaybackState(null);
        assertEquals(3, NutsMusicTracker.controlMusic("togglepause"));
    }
}
