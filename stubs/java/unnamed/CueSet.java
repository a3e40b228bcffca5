// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// The subtitle cues shown at one time.
package unnamed;

public final class CueSet {
    public static final CueSet EMPTY = new CueSet(ItemList.EMPTY);
    public final ItemList cues;

    public CueSet(ItemList cues) {
        this.cues = cues;
    }
}
