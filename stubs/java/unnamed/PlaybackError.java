// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// Why playback failed.
package unnamed;

public final class PlaybackError extends Exception {
    public PlaybackError(String message, Throwable cause) {
        super(message, cause);
    }
}
