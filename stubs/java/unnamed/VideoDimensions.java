// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// The size of the video in pixels.
package unnamed;

public final class VideoDimensions {
    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
