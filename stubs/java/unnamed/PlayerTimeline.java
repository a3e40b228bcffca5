// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// The media the player has to play; empty until a media item is set.
package unnamed;

public final class PlayerTimeline {
    public static final PlayerTimeline EMPTY = new PlayerTimeline(null);
    public final MediaEntry entry;

    public PlayerTimeline(MediaEntry entry) {
        this.entry = entry;
    }

    public boolean isEmpty() {
        return entry == null;
    }
}
