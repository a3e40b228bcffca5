// Stand-in for outside code: a helper that fails an I/O step with the given message.
package unnamed;

import java.io.IOException;

public final class IoFailures {
    private IoFailures() {
    }

    public static void fail(String message) throws IOException {
        throw new IOException(message);
    }
}
