// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// A value that the player hands its listeners; this player gives it no content.
package unnamed;

public final class DeviceDetails {
}
