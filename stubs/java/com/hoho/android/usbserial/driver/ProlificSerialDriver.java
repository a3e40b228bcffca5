// Stand-in for outside code: the USB serial driver library's driver for PL2303 USB-UART bridges.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** Class requests on the first interface for line coding and modem lines, as the chip takes them. */
public class ProlificSerialDriver extends UsbSerialDriver {
    public ProlificSerialDriver(UsbDevice device) {
        super(device, new ProlificPort(device));
    }

    static class ProlificPort extends UsbSerialPort {
        private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
        private static final int SET_LINE_REQUEST = 0x20;
        private static final int SET_CONTROL_REQUEST = 0x22;

        ProlificPort(UsbDevice device) {
            super(device);
        }

        @Override
        protected void startChip() {
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            control(REQTYPE_HOST_TO_INTERFACE, SET_LINE_REQUEST, 0, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8),
                    (byte) (baudRate >> 16), (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits});
        }

        @Override
        protected void setControlLines(boolean dtr, boolean rts) throws IOException {
            control(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_REQUEST, (dtr ? 0x01 : 0) | (rts ? 0x02 : 0), 0, null);
        }
    }
}
