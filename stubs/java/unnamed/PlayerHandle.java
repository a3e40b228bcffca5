// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// A player as its listeners see it.
package unnamed;

public interface PlayerHandle {
}
