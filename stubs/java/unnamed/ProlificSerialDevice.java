// Stand-in for outside code: the serial driver library's driver for PL2303 USB-UART bridges.
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** Class requests SET_LINE_CODING and SET_CONTROL_LINE_STATE on interface 0. */
public class ProlificSerialDevice extends SerialDevice {
    private static final int REQTYPE = 0x21;

    public ProlificSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected boolean startChip() {
        return true;
    }

    @Override
    protected void stopChip() {
    }

    @Override
    protected void setLine() {
        byte[] baud = le32(baudRate);
        control(REQTYPE, 0x20, 0, 0, new byte[] {baud[0], baud[1], baud[2], baud[3],
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits});
    }

    @Override
    protected void setModemLines() {
        control(REQTYPE, 0x22, (dtrState ? 1 : 0) | (rtsState ? 2 : 0), 0, null);
    }
}
