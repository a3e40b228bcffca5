// Stand-in for outside code: a helper that fails with an illegal-state error.
package unnamed;

public final class Failures {
    private Failures() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
