// Stand-in for outside code: the serial driver library's table of vendor/product ids for CH34x USB-UART bridges.
package unnamed;

public final class Ch34xDeviceIds {
    /** Keys from UsbIdUtils.makeKey, sorted for binarySearch. */
    public static final long[] supportedIds = UsbIdUtils.keys(0x1A86, 0x7523, 0x1A86, 0x5523);

    private Ch34xDeviceIds() {
    }
}
