// Stand-in for outside code: the USB serial driver library's driver for CP210x USB-UART bridges.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** Vendor requests to the first interface: enable, baud rate, line control, modem lines. */
public class Cp21xxSerialDriver extends UsbSerialDriver {
    public Cp21xxSerialDriver(UsbDevice device) {
        super(device, new Cp21xxPort(device));
    }

    static class Cp21xxPort extends UsbSerialPort {
        private static final int REQTYPE_HOST_TO_INTERFACE = 0x41;
        private static final int IFC_ENABLE = 0x00;
        private static final int SET_LINE_CTL = 0x03;
        private static final int SET_MHS = 0x07;
        private static final int SET_BAUDRATE = 0x1E;

        Cp21xxPort(UsbDevice device) {
            super(device);
        }

        @Override
        protected void startChip() throws IOException {
            vendor(IFC_ENABLE, 1, null);
        }

        @Override
        protected void stopChip() {
            try {
                vendor(IFC_ENABLE, 0, null);
            } catch (IOException e) {
                // The port is going away; a refused disable changes nothing.
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            vendor(SET_BAUDRATE, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)});
            vendor(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0), null);
        }

        @Override
        protected void setControlLines(boolean dtr, boolean rts) throws IOException {
            vendor(SET_MHS, 0x0300 | (dtr ? 0x01 : 0) | (rts ? 0x02 : 0), null);
        }

        private void vendor(int request, int value, byte[] data) throws IOException {
            control(REQTYPE_HOST_TO_INTERFACE, request, value, openInterface().getId(), data);
        }
    }
}
