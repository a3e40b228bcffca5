// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// What a player tells its listeners; the player here calls onPlaybackStateChanged, onPlayerError,
// onPlayerErrorChanged, onPlayWhenReadyChanged, onPlaybackParametersChanged, onTimelineChanged,
// onRepeatModeChanged, onSurfaceSizeChanged and onVideoSizeChanged.
package unnamed;

import java.util.List;

public interface PlayerListener {
    void onAudioSessionIdChanged(int audioSessionId);

    void onAvailableCommandsChanged(PlayerCommands availableCommands);

    void onCues(CueSet cues);

    void onCues(List cues);

    void onEvents(PlayerHandle player, PlayerEvents events);

    void onIsLoadingChanged(boolean isLoading);

    void onIsPlayingChanged(boolean isPlaying);

    void onLoadingChanged(boolean isLoading);

    void onMediaItemTransition(MediaEntry mediaItem, int reason);

    void onMediaMetadataChanged(MediaInfo mediaMetadata);

    void onMetadata(TimedMetadata metadata);

    void onPlayWhenReadyChanged(boolean playWhenReady, int reason);

    void onPlaybackParametersChanged(PlaybackRate playbackParameters);

    void onPlaybackStateChanged(int state);

    void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason);

    void onPlayerError(PlaybackError error);

    void onPlayerErrorChanged(PlaybackError error);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPositionDiscontinuity(int reason);

    void onPositionDiscontinuity(PlayerPosition oldPosition, PlayerPosition newPosition, int reason);

    void onRenderedFirstFrame();

    void onRepeatModeChanged(int repeatMode);

    void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled);

    void onSurfaceSizeChanged(int width, int height);

    void onTimelineChanged(PlayerTimeline timeline, int reason);

    void onTracksChanged(TrackInfo trackGroups);

    void onVideoSizeChanged(VideoDimensions videoSize);
}
