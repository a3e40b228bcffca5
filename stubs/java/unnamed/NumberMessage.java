// Stand-in for outside code: a helper that builds a message from two labels and two numbers.
package unnamed;

public final class NumberMessage {
    private NumberMessage() {
    }

    /** For example ("control request ", " returned ", 3, -1) gives "control request 3 returned -1". */
    public static String of(String first, String second, int a, int b) {
        return first + a + second + b;
    }
}
