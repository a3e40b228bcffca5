// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// Argument and state checks.
package unnamed;

public final class Checks {
    private Checks() {
    }

    public static void checkState(boolean expression) {
        if (!expression)
            throw new IllegalStateException();
    }
}
