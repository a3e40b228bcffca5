// Stand-in for outside code: the text of a numeric status, given after a prefix.
package unnamed;

public final class StatusText {
    private StatusText() {
    }

    public static String describe(int status, String prefix) {
        return prefix + status;
    }
}
