// Stand-in for outside code: the serial driver library's driver for CP210x USB-UART bridges.
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** Vendor requests to the interface: enable, baud rate, line control, modem lines. */
public class Cp21xxSerialDevice extends SerialDevice {
    private static final int REQTYPE = 0x41;

    public Cp21xxSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected boolean startChip() {
        return control(REQTYPE, 0x00, 1, usbInterface.getId(), null) >= 0;
    }

    @Override
    protected void stopChip() {
        control(REQTYPE, 0x00, 0, usbInterface.getId(), null);
    }

    @Override
    protected void setLine() {
        control(REQTYPE, 0x1E, 0, usbInterface.getId(), le32(baudRate));
        control(REQTYPE, 0x03, (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0), usbInterface.getId(), null);
    }

    @Override
    protected void setModemLines() {
        control(REQTYPE, 0x07, 0x0300 | (dtrState ? 1 : 0) | (rtsState ? 2 : 0), usbInterface.getId(), null);
    }
}
