// Stand-in for outside code: the serial driver library's table of vendor/product ids for CP210x USB-UART bridges.
package unnamed;

public final class Cp21xxDeviceIds {
    /** Keys from UsbIdUtils.makeKey, sorted for binarySearch. */
    public static final long[] supportedIds = UsbIdUtils.keys(0x10C4, 0xEA60, 0x10C4, 0xEA70);

    private Cp21xxDeviceIds() {
    }
}
