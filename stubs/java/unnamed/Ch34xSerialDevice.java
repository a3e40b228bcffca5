// Stand-in for outside code: the serial driver library's driver for CH34x USB-UART bridges.
package unnamed;

import android.hardware.usb.UsbDeviceConnection;

/** Built from the connection alone; the caller sets usbInterface. Vendor requests for baud and modem lines. */
public class Ch34xSerialDevice extends SerialDevice {
    private static final int REQTYPE = 0x40;
    public boolean rtsCtsEnabled;
    public boolean dtrDsrEnabled;
    public boolean ctsState;
    public boolean dsrState;

    public Ch34xSerialDevice(UsbDeviceConnection connection) {
        super(null, connection);
    }

    @Override
    protected boolean startChip() {
        return control(REQTYPE, 0xA1, 0, 0, null) >= 0;
    }

    @Override
    protected void stopChip() {
    }

    @Override
    protected void setLine() {
        // Divisor form: 12 MHz / 8 prescaler, factor in the high byte.
        int factor = 256 - (1500000 / Math.max(1, baudRate));
        control(REQTYPE, 0x9A, 0x1312, ((factor & 0xFF) << 8) | 0x83, null);
    }

    @Override
    protected void setModemLines() {
        control(REQTYPE, 0xA4, ~((dtrState ? 0x20 : 0) | (rtsState ? 0x40 : 0)) & 0xFF, 0, null);
    }
}
