// Stand-in for outside code: the USB serial driver library's driver for CDC ACM (USB class) serial devices.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Data moves on the CDC data interface, or the only interface when there is one; class requests
 * go to the communication interface when there is one.
 */
public class CdcAcmSerialDriver extends UsbSerialDriver {
    public CdcAcmSerialDriver(UsbDevice device) {
        super(device, new CdcAcmPort(device));
    }

    static class CdcAcmPort extends UsbSerialPort {
        private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;

        private int mControlIndex;

        CdcAcmPort(UsbDevice device) {
            super(device);
        }

        @Override
        protected UsbInterface openInterface() {
            UsbInterface data = mDevice.getInterfaceCount() == 1 ? mDevice.getInterface(0) : null;
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    data = intf;
                }
            }
            if (data == null) {
                return null;
            }
            mControlIndex = data.getId();
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mDevice.getInterface(i);
                if (intf != data && intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mConnection.claimInterface(intf, true)) {
                    mControlIndex = intf.getId();
                    break;
                }
            }
            return data;
        }

        @Override
        protected void startChip() {
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Unlike the library, this stub has no range checks, where the library throws
            // IllegalArgumentException for a bad baud rate, data bits, stop bits or parity, and
            // 1.5 stop bits goes out as code 0 where the library sends 1.
            control(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0, mControlIndex, new byte[] {(byte) baudRate, (byte) (baudRate >> 8),
                    (byte) (baudRate >> 16), (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits});
        }

        @Override
        protected void setControlLines(boolean dtr, boolean rts) throws IOException {
            control(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE, (dtr ? 0x01 : 0) | (rts ? 0x02 : 0), mControlIndex, null);
        }
    }
}
