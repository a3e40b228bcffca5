// Stand-in for outside code: the USB serial library's driver for CDC ACM (USB class) serial devices.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * Data moves on the CDC data interface; class requests go to the communication interface, or to
 * the data interface when the device has no separate one.
 */
class CdcAcmSerialDevice extends UsbSerialDevice {
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT_MS = 1000;

    private int mControlIndex;

    CdcAcmSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    protected UsbInterface openInterface() {
        UsbInterface data = findDataInterface(device);
        if (data == null) {
            return null;
        }
        mControlIndex = data.getId();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && connection.claimInterface(intf, true)) {
                mControlIndex = intf.getId();
                break;
            }
        }
        return data;
    }

    @Override
    protected boolean startChip() {
        return true;
    }

    @Override
    protected void stopChip() {
        control(SET_CONTROL_LINE_STATE, 0, null);
    }

    @Override
    protected void setLine() {
        int baud = baudRate;
        control(SET_LINE_CODING, 0, new byte[] {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits});
    }

    /** CDC ACM has no flow control request; off is what the device does anyway. */
    @Override
    public void setFlowControl(int flowControl) {
    }

    @Override
    public void setDTR(boolean state) {
        control(SET_CONTROL_LINE_STATE, state ? 1 : 0, null);
    }

    private void control(int request, int value, byte[] data) {
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value, mControlIndex,
                data, data == null ? 0 : data.length, TIMEOUT_MS);
    }
}
