// Stand-in for outside code: the serial driver library's table of vendor/product ids for FTDI USB-UART bridges.
package unnamed;

public final class FtdiDeviceIds {
    /** Keys from UsbIdUtils.makeKey, sorted for binarySearch. */
    public static final long[] supportedIds = UsbIdUtils.keys(0x0403, 0x6001, 0x0403, 0x6010, 0x0403, 0x6011, 0x0403, 0x6014, 0x0403, 0x6015);

    private FtdiDeviceIds() {
    }
}
