// Stand-in for outside code: the serial driver library's packing of a vendor and product id into one sortable key.
package unnamed;

public final class UsbIdUtils {
    private UsbIdUtils() {
    }

    public static long makeKey(int vendorId, int productId) {
        return ((long) vendorId << 16) | (productId & 0xFFFF);
    }

    static long[] keys(int... pairs) {
        long[] result = new long[pairs.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = makeKey(pairs[2 * i], pairs[2 * i + 1]);
        }
        java.util.Arrays.sort(result);
        return result;
    }
}
