// Stand-in for outside code: the serial driver library's driver for FTDI USB-UART bridges.
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** Vendor requests: reset, baud divisor, data characteristics, modem control. */
public class FtdiSerialDevice extends SerialDevice {
    private static final int REQTYPE = 0x40;

    public FtdiSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected boolean startChip() {
        return control(REQTYPE, 0x00, 0, 0, null) >= 0;
    }

    @Override
    protected void stopChip() {
    }

    @Override
    protected void setLine() {
        // 3 MHz base clock divided by the baud rate, in 1/8 steps (integer part only here).
        int divisor = 3000000 / Math.max(1, baudRate);
        control(REQTYPE, 0x03, divisor & 0xFFFF, usbInterface.getId() + 1, null);
        control(REQTYPE, 0x04, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), usbInterface.getId() + 1, null);
    }

    @Override
    protected void setModemLines() {
        control(REQTYPE, 0x01, 0x0300 | (dtrState ? 1 : 0) | (rtsState ? 2 : 0), usbInterface.getId() + 1, null);
    }
}
