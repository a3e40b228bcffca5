// Stand-in for outside code: the serial driver library's table of vendor/product ids for PL2303 USB-UART bridges.
package unnamed;

public final class ProlificDeviceIds {
    /** Keys from UsbIdUtils.makeKey, sorted for binarySearch. */
    public static final long[] supportedIds = UsbIdUtils.keys(0x067B, 0x2303);

    private ProlificDeviceIds() {
    }
}
