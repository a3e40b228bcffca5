// Stand-in for outside code: the serial driver library's driver for CDC ACM (USB class) serial devices.
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/** Data on the CDC data interface; class requests SET_LINE_CODING and SET_CONTROL_LINE_STATE. */
public class CdcSerialDevice extends SerialDevice {
    private static final int REQTYPE = 0x21;

    public CdcSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected UsbInterface pickInterface() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    protected boolean startChip() {
        return true;
    }

    @Override
    protected void stopChip() {
        control(REQTYPE, 0x22, 0, usbInterface.getId(), null);
    }

    @Override
    protected void setLine() {
        byte[] baud = le32(baudRate);
        control(REQTYPE, 0x20, 0, usbInterface.getId(), new byte[] {baud[0], baud[1], baud[2], baud[3],
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits});
    }

    @Override
    protected void setModemLines() {
        control(REQTYPE, 0x22, (dtrState ? 1 : 0) | (rtsState ? 2 : 0), usbInterface.getId(), null);
    }
}
