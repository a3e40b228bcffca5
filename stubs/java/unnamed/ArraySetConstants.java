/*
 * Stand-in for outside code: the shared empty arrays of ArraySetCompat.
 */
package unnamed;

public class ArraySetConstants {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
}
