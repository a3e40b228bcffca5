/*
 * Collects track metadata from music-player broadcasts and reports it to native code through
 * nutsMusicTrackChanged. A static receiver is built by setupReceiver and dropped by clearReceiver.
 * It reads the extras that match the player id stored by startTracking, and postMediaChange turns
 * null fields into empty strings before reporting. The receiver, player id and log flag are static
 * state that StartTrackingTask and StopTrackingTask read through the getters. Playback commands
 * and the start and stop of tracking are handed to NutsMusicTracker2.
 */
package com.calvivel.nuts.androidframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BaseBundle;
import android.util.Log;
import android.view.KeyEvent;

public class NutsMusicTracker {
    private static final String TAG = "NUTS-MUSIC";

    /**
     * Player ids passed to startTracking. They choose which broadcast actions StartTrackingTask
     * filters for and which extras onReceive reads.
     */
    public static final int PLAYERID_OTHER = -1;
    public static final int PLAYERID_SPOTIFY = 1;
    public static final int PLAYERID_PLAYMUSIC = 2;
    public static final int PLAYERID_APPLEMUSIC = 3;
	public static final int PLAYERID_REALDASH = 4;
	public static final int PLAYERID_AMAZONMUSIC = 5;
    public static final int PLAYERID_POWERAMP = 6;
    public static final int PLAYERID_YOUTUBE = 7;

    public static final int PLAYERSTATUS_PLAYING = 1;
    public static final int PLAYERSTATUS_PAUSED = 2;
    public static final int PLAYERSTATUS_STOPPED = 3;

    /**
     * Debug switch: only the value 1 turns on the Log.d output here and in both tracking tasks.
     */
    private static int LOG = 0; //0=off
    /**
     * Starts as PLAYERID_OTHER. It is read when a broadcast arrives and when StartTrackingTask
     * builds its filter.
     */
    private static int mPlayerId = PLAYERID_OTHER;

    /**
     * Null means no receiver is set up, which is the condition StartTrackingTask checks before
     * creating and registering one.
     */
    private static BroadcastReceiver mReceiver = null;

    public static int getLog() {
        return LOG;
    }
    public static int getPlayerId() {
        return mPlayerId;
    }
    public static BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    /**
     * Returns the result of NutsMusicTracker2 unchanged.
     */
    public static int controlMusic(final String command) {
        return NutsMusicTracker2.controlMusic(command);
    }

    // Reports the current track info to the native side.
	private static native void nutsMusicTrackChanged(String artist, String albumart, String trackname, int trackTimeMs);

    /**
     * Replaces mReceiver with a new instance but does not register it; StartTrackingTask does that
     * afterwards.
     */
    private static void createReceiver() {
        if (LOG == 1)
            Log.d(TAG, "createReceiver");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Exceptions while reading extras are logged and swallowed, so they never leave
				// onReceive.
				try {
                    // Dump all contained broadcast info
				    if (NutsMusicTracker.getLog() == 1) {
						BaseBundle bundle = intent.getExtras();
                        if (bundle != null) {
                            for (String key : bundle.keySet()) {
                                Object value = bundle.get(key);
                                Log.d(TAG, key + " " + value.toString() + " (" + value.getClass().getName() + ")");
                            }
                        }
					}

                    String id, artist, albumart, trackname;
                    int trackTimeMs;

                    // The generic "length" extra defaults to 0 when absent; only the
                    // PLAYERID_POWERAMP branch overrides it.
                    trackTimeMs = intent.getIntExtra("length", 0);
                    switch (NutsMusicTracker.getPlayerId()) {
                        case PLAYERID_POWERAMP:
                            // This player nests its fields in a "track" bundle, and its duration
                            // is under "dur".
                            BaseBundle track = intent.getBundleExtra("track");
                            id = track.getString("id");
                            artist = track.getString("artist");
                            albumart = track.getString("album");
                            trackname = track.getString("title");
                            trackTimeMs = track.getInt("dur");
                            break;

                        case PLAYERID_AMAZONMUSIC:
                            // Keys carry a prefix here, and the length stays the generic value
                            // read above.
                            id = intent.getStringExtra("com.amazon.mp3.id");
                            artist = intent.getStringExtra("com.amazon.mp3.artist");
                            albumart = intent.getStringExtra("com.amazon.mp3.album");
                            trackname = intent.getStringExtra("com.amazon.mp3.track");
                            break;

                        default:
                            // Every other id, PLAYERID_OTHER included, uses unprefixed keys, with
                            // the title under "track".
                            id = intent.getStringExtra("id");
                            artist = intent.getStringExtra("artist");
                            albumart = intent.getStringExtra("album");
                            trackname = intent.getStringExtra("track");
                            break;
                    }

                    postMediaChange(id, artist, albumart, trackname, trackTimeMs);
				}
				catch (Exception e) {
					Log.e(TAG, "MusicTracker: Exception in onReceive: " + e.toString());
				}
			}
		};
	};

    public static void clearReceiver() {
		mReceiver = null;
	}

    public static void setupReceiver() {
		createReceiver();
	}

    /**
     * Calls native code directly, which skips the empty-update check in postMediaChange, so the
     * native side receives a cleared track.
     */
    public static void resetTrack() {
        nutsMusicTrackChanged("","","",0);
    }

    /**
     * The id is accepted but not passed on. Example: artist null, album "X", title null becomes
     * ("", "X", "") and is reported; if all three end up empty, nothing is sent.
     */
    public static void postMediaChange(String id, String artist, String albumart, String trackname, int trackTimeMs) {
        if (trackname == null) trackname = "";
        if (albumart == null) albumart = "";
        if (artist == null) artist = "";
        if (LOG == 1)
        Log.d(TAG, "MusicTracker::postMediaChange: track: " + trackname + ", length: " + trackTimeMs);

        // Ignore updates that carry no track info at all
        if (!(artist.length() > 0 || albumart.length() > 0 || trackname.length() > 0)) return;

        nutsMusicTrackChanged(artist, albumart, trackname, trackTimeMs);
    }

    private static boolean postMediaKeyEvent(AudioManager mgr, int key) {
        mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        return true;
    }

    /**
     * The id is stored before delegating, so getPlayerId already returns it while
     * NutsMusicTracker2.startTracking runs.
     */
    public static void startTracking(int playerid) {
        mPlayerId = playerid;
        NutsMusicTracker2.startTracking(playerid);
    };

    public static void stopTracking() {
        // mPlayerId keeps its value after a stop.
        NutsMusicTracker2.stopTracking();
    };
}
