// Stand-in for outside code: the USB serial driver library's driver for FTDI USB-UART bridges.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Vendor requests for reset, baud divisor, data format and modem lines. Each packet from the chip
 * starts with two modem status bytes, which are stripped from the data.
 */
public class FtdiSerialDriver extends UsbSerialDriver {
    public FtdiSerialDriver(UsbDevice device) {
        super(device, new FtdiPort(device));
    }

    static class FtdiPort extends UsbSerialPort {
        private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
        private static final int SIO_RESET = 0;
        private static final int SIO_MODEM_CTRL = 1;
        private static final int SIO_SET_BAUD_RATE = 3;
        private static final int SIO_SET_DATA = 4;
        private static final int STATUS_BYTES = 2;
        /** Encoding of the divisor's eighths in the top bits. */
        private static final int[] FRACTION_CODE = {0, 3, 2, 4, 1, 5, 6, 7};

        FtdiPort(UsbDevice device) {
            super(device);
        }

        @Override
        protected void startChip() throws IOException {
            control(REQTYPE_HOST_TO_DEVICE, SIO_RESET, 0, 0, null);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            int eighths = Math.round(24000000f / baudRate);
            int divisor;
            if (eighths == 8) {
                divisor = 0;
            } else if (eighths == 12) {
                divisor = 1;
            } else {
                divisor = (eighths >> 3) | (FRACTION_CODE[eighths & 7] << 14);
            }
            control(REQTYPE_HOST_TO_DEVICE, SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16, null);
            control(REQTYPE_HOST_TO_DEVICE, SIO_SET_DATA, dataBits | (parity << 8) | ((stopBits == 2 ? 2 : 0) << 11), 0, null);
        }

        @Override
        protected void setControlLines(boolean dtr, boolean rts) throws IOException {
            control(REQTYPE_HOST_TO_DEVICE, SIO_MODEM_CTRL, 0x0300 | (dtr ? 0x01 : 0) | (rts ? 0x02 : 0), 0, null);
        }

        @Override
        protected byte[] unwrap(byte[] data) {
            int packet = getReadEndpoint().getMaxPacketSize();
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            for (int start = 0; start < data.length; start += packet) {
                int end = Math.min(start + packet, data.length);
                if (end > start + STATUS_BYTES) {
                    out.write(data, start + STATUS_BYTES, end - start - STATUS_BYTES);
                }
            }
            return out.toByteArray();
        }
    }
}
