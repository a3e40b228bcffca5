// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// The player's state at one moment. States: 1 idle, 2 buffering, 3 ready, 4 ended.
package unnamed;

public final class PlaybackSnapshot {
    public final int state;
    public final PlayerTimeline timeline;
    /** Milliseconds. */
    public final long position;
    public final PlaybackRate parameters;
    public final PlaybackError error;

    public PlaybackSnapshot(int state, PlayerTimeline timeline, long position, PlaybackRate parameters, PlaybackError error) {
        this.state = state;
        this.timeline = timeline;
        this.position = position;
        this.parameters = parameters;
        this.error = error;
    }

    public PlaybackSnapshot withError(PlaybackError error) {
        return new PlaybackSnapshot(state, timeline, position, parameters, error);
    }

    public PlaybackSnapshot withParameters(PlaybackRate parameters) {
        return new PlaybackSnapshot(state, timeline, position, parameters, error);
    }
}
