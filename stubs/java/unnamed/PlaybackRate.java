// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// Playback speed and pitch, 1 being normal.
package unnamed;

public final class PlaybackRate {
    public final float speed;
    public final float pitch;

    public PlaybackRate(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackRate))
            return false;
        PlaybackRate other = (PlaybackRate) o;
        return speed == other.speed && pitch == other.pitch;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(speed) + Float.floatToIntBits(pitch);
    }
}
