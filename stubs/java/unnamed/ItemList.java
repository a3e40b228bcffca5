// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// An immutable list of items.
package unnamed;

public final class ItemList {
    public static final ItemList EMPTY = new ItemList();

    private ItemList() {
    }
}
