// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// The format of the video track being played.
package unnamed;

public final class VideoFormat {
    public final int width;
    public final int height;
    /** Frames per second, or -1 when the media does not say. */
    public final float frameRate;

    public VideoFormat(int width, int height, float frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
