// Stand-in for outside code: part of a media player library, replaced by a small player over android.media.MediaPlayer.
// A media item: its uri, either "asset:///name" for an app asset or a file path.
package unnamed;

public final class MediaEntry {
    public final String uri;

    private MediaEntry(String uri) {
        this.uri = uri;
    }

    public static MediaEntry fromUri(String uri) {
        return new MediaEntry(uri);
    }
}
