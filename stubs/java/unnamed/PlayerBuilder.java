// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// Collects what a player is made from; built marks a builder already used.
package unnamed;

import android.content.Context;

public final class PlayerBuilder {
    public final Context context;
    public boolean built;

    public PlayerBuilder(Context context) {
        this.context = context;
    }
}
