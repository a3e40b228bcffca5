/*
 * Registers the shared music receiver for the broadcast actions of the selected player. When no
 * receiver exists yet, it first sends an empty track to native code. It then has NutsMusicTracker
 * create the receiver, builds an IntentFilter from getPlayerId, and registers the receiver through
 * NutsActivityContainer. If a receiver already exists, only logging happens, so a second start
 * without a stop keeps the earlier filter even if the player id has changed. StopTrackingTask
 * undoes this by unregistering and clearing the receiver.
 */
package com.calvivel.nuts.androidframe;

import android.content.IntentFilter;
import android.util.Log;

import unnamed.IntentFilterUtil;

/**
 * Holds no state of its own; each run reads everything from NutsMusicTracker's static members.
 */
class StartTrackingTask implements Runnable {
    public StartTrackingTask() {
    };
    @Override
    public void run() {
        if (NutsMusicTracker.getLog() == 1)
            Log.d("NUTS-MUSIC", "startTracking: enter, playerid=" + NutsMusicTracker.getPlayerId());
        // Because of this null check, repeated runs do nothing extra: only the first run after a
        // stop, or the very first run, creates and registers a receiver.
        if (NutsMusicTracker.getReceiver() == null) {
            // Native code starts from empty fields and keeps them until the first broadcast for
            // the new player arrives, so data from an earlier session is not kept.
            NutsMusicTracker.resetTrack();
            // This must come before the registration below, which passes the receiver read back
            // through getReceiver; without it that value would be null.
            NutsMusicTracker.setupReceiver();

            // Actions depend only on the player id, and onReceive uses the same id to pick extra
            // keys. When a player is added, both switches need a matching case, or its broadcasts
            // arrive but are read with the wrong keys.
            IntentFilter iF = new IntentFilter();
            switch (NutsMusicTracker.getPlayerId()) {
                case NutsMusicTracker.PLAYERID_SPOTIFY:
                    // Four actions for this id, passed in a single call to
                    // IntentFilterUtil.addActions.
                    IntentFilterUtil.addActions(iF, "com.spotify.music.metadatachanged", "com.spotify.music.playstatechanged", "com.spotify.mobile.android.playbackstatechanged", "com.spotify.mobile.android.metadatachanged");
                    break;

                case NutsMusicTracker.PLAYERID_PLAYMUSIC:
                    // Twelve actions in three groups of four. Command actions sit next to the
                    // meta-changed and play-state ones, so those broadcasts also reach onReceive
                    // and go through the default key lookup.
                    IntentFilterUtil.addActions(iF, "com.android.music.metachanged", "com.android.music.playstatechanged", "com.android.music.musicservicecommand.togglepause", "com.android.music.musicservicecommand.pause");
                    IntentFilterUtil.addActions(iF, "com.android.music.musicservicecommand.previous", "com.android.music.musicservicecommand.next", "com.android.music.musicservicecommand", "com.android.music.togglepause");
                    IntentFilterUtil.addActions(iF, "com.android.music.pause", "com.android.music.previous", "com.android.music.next", "com.sec.android.app.music.metachanged");
                    break;

                case NutsMusicTracker.PLAYERID_APPLEMUSIC:
                    // Only two actions for this id, added one at a time with addAction.
                    iF.addAction("com.apple.android.music.metachanged");
                    iF.addAction("com.apple.android.music.playstatechanged");
                    break;

				case NutsMusicTracker.PLAYERID_AMAZONMUSIC:
                    // These actions go with the prefixed extra keys that onReceive reads for
                    // PLAYERID_AMAZONMUSIC.
                    iF.addAction("com.amazon.mp3.metachanged");
                    iF.addAction("com.amazon.mp3.playstatechanged");
                    break;

                case NutsMusicTracker.PLAYERID_POWERAMP:
                    // One action only; its broadcasts carry the nested "track" bundle handled in
                    // onReceive.
                    iF.addAction("com.maxmpz.audioplayer.TRACK_CHANGED");
                    break;

                case NutsMusicTracker.PLAYERID_YOUTUBE:
                    // Eleven actions in all: two groups of four through
                    // IntentFilterUtil.addActions, then three added singly below. With no matching
                    // case in onReceive, they are read with the default keys.
                    IntentFilterUtil.addActions(iF, "com.google.android.apps.youtube.music.metachanged",
                            "com.google.android.apps.youtube.music.playstatechanged",
                            "com.google.android.apps.youtube.music.musicservicecommand.togglepause",
                            "com.google.android.apps.youtube.music.musicservicecommand.pause");
                    IntentFilterUtil.addActions(iF,
                            "com.google.android.apps.youtube.music.musicservicecommand.previous",
                            "com.google.android.apps.youtube.music.musicservicecommand.next",
                            "com.google.android.apps.youtube.music.musicservicecommand",
                            "com.google.android.apps.youtube.music.togglepause");
                    iF.addAction("com.google.android.apps.youtube.music.pause");
                    iF.addAction("com.google.android.apps.youtube.music.previous");
                    iF.addAction("com.google.android.apps.youtube.music.next");
                    break;

                case NutsMusicTracker.PLAYERID_OTHER:
                   // The fallback id listens for seventy-seven actions at once: nineteen groups of
                   // four plus one added singly. Every broadcast is then read with the unprefixed
                   // default keys in onReceive, so an action added here only reports data if its
                   // sender uses those keys.
                   IntentFilterUtil.addActions(iF, "com.htc.music.metachanged", "com.htc.music.playstatechanged", "fm.last.android.metachanged", "com.miui.player.metachanged");
                   IntentFilterUtil.addActions(iF, "com.miui.player.playbackcomplete", "com.miui.player.playstatechanged", "com.real.IMP.playbackcomplete", "com.real.IMP.metachanged");
                   IntentFilterUtil.addActions(iF, "com.real.IMP.playstatechanged", "com.real.RealPlayer.metachanged", "com.real.RealPlayer.playstatechanged", "com.real.RealPlayer.playbackcomplete");
                   IntentFilterUtil.addActions(iF, "com.rdio.android.metachanged", "com.rdio.android.playbackcomplete", "com.andrew.apollo.metachanged", "net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
                   IntentFilterUtil.addActions(iF, "com.adam.aslfms.notify.playstatechanged", "gonemad.dashclock.music.metachanged", "gonemad.dashclock.music.playstatechanged", "gonemad.dashclock.music.playbackcomplete");
                   IntentFilterUtil.addActions(iF, "com.mog.android.action.PLAY_OR_PAUSE_ACTION", "com.mog.android.action.ANNOUNCE_PLAYBACK_INFO", "com.musixmatch.android.lyrify.service.playstatechanged", "com.musixmatch.android.lyrify.metachanged");
                   IntentFilterUtil.addActions(iF, "com.musixmatch.android.lyrify.playbackcomplete", "com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY", "com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PAUSE", "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
                   IntentFilterUtil.addActions(iF, "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED", "com.sonyericsson.music.TRACK_COMPLETED", "com.sonyericsson.music.metachanged", "com.sonyericsson.music.playbackcomplete");
                   IntentFilterUtil.addActions(iF, "com.sonyericsson.music.playstatechanged", "com.samsung.sec.android.MusicPlayer.playbackcomplete", "com.samsung.sec.android.MusicPlayer.metachanged", "com.samsung.sec.android.MusicPlayer.playstatechanged");
                   IntentFilterUtil.addActions(iF, "com.samsung.music.metachanged", "com.samsung.music.playbackcomplete", "com.samsung.music.playstatechanged", "com.samsung.sec.metachanged");
                   IntentFilterUtil.addActions(iF, "com.samsung.sec.playbackcomplete", "com.samsung.sec.playstatechanged", "com.samsung.sec.android.metachanged", "com.samsung.sec.android.playbackcomplete");
                   IntentFilterUtil.addActions(iF, "com.samsung.sec.android.playstatechanged", "com.samsung.MusicPlayer.metachanged", "com.samsung.MusicPlayer.playbackcomplete", "com.samsung.MusicPlayer.playstatechanged");
                   IntentFilterUtil.addActions(iF, "com.nullsoft.winamp.playbackcomplete", "com.nullsoft.winamp.metachanged", "com.nullsoft.winamp.playstatechanged", "com.doubleTwist.androidPlayer.playstatechanged");
                   IntentFilterUtil.addActions(iF, "com.doubleTwist.androidPlayer.metachanged", "com.doubleTwist.androidPlayer.playbackcomplete", "com.tbig.playerprotrial.playstatechanged", "com.tbig.playerprotrial.metachanged");
                   IntentFilterUtil.addActions(iF, "com.tbig.playerprotrial.playbackcomplete", "com.tbig.playerpro.playstatechanged", "com.tbig.playerpro.metachanged", "com.tbig.playerpro.playbackcomplete");
                   IntentFilterUtil.addActions(iF, "com.jrtstudio.AnotherMusicPlayer.playstatechanged", "com.jrtstudio.AnotherMusicPlayer.metachanged", "com.jrtstudio.AnotherMusicPlayer.playbackcomplete", "com.jrtstudio.music.playstatechanged");
                   IntentFilterUtil.addActions(iF, "com.jrtstudio.music.metachanged", "com.jrtstudio.music.playbackcomplete", "com.lge.music.playstatechanged", "com.lge.music.metachanged");
                   IntentFilterUtil.addActions(iF, "com.lge.music.playbackcomplete", "com.lge.music.endofplayback", "com.rhapsody.playstatechanged", "org.iii.romulus.meridian.playstatechanged");
                   IntentFilterUtil.addActions(iF, "org.iii.romulus.meridian.metachanged", "org.iii.romulus.meridian.playbackcomplete", "org.abrantix.rockon.rockonnggl.playstatechanged", "org.abrantix.rockon.rockonnggl.metachanged");
                   iF.addAction("org.abrantix.rockon.rockonnggl.playbackcomplete");
                   break;
            }
            // An id with no case above, such as PLAYERID_REALDASH, reaches this call with a filter
            // that holds no actions, and the receiver is still registered.
            NutsActivityContainer.registerReceiver(NutsMusicTracker.getReceiver(), iF, true);
        }
        if (NutsMusicTracker.getLog()==1)
            Log.d("NUTS-MUSIC", "startTracking: done");
    };
}
