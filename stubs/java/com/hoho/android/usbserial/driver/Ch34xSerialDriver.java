// Stand-in for outside code: the USB serial driver library's driver for CH34x USB-UART bridges.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** Vendor requests: serial init, register writes for baud rate and line control, modem lines. */
public class Ch34xSerialDriver extends UsbSerialDriver {
    public Ch34xSerialDriver(UsbDevice device) {
        super(device, new Ch34xPort(device));
    }

    static class Ch34xPort extends UsbSerialPort {
        private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
        private static final int WRITE_REGISTERS = 0x9A;
        private static final int SERIAL_INIT = 0xA1;
        private static final int MODEM_CONTROL = 0xA4;
        private static final int REG_DIVISOR = 0x1312;
        private static final int REG_PRESCALER = 0x0F2C;
        private static final int REG_LINE_CONTROL = 0x2518;
        private static final long CLOCK = 1532620800L;

        Ch34xPort(UsbDevice device) {
            super(device);
        }

        @Override
        protected void startChip() throws IOException {
            control(REQTYPE_HOST_TO_DEVICE, SERIAL_INIT, 0, 0, null);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            long factor = CLOCK / baudRate;
            int divisor = 3;
            while (factor > 0xFFF0 && divisor > 0) {
                factor >>= 3;
                divisor--;
            }
            factor = 0x10000 - factor;
            control(REQTYPE_HOST_TO_DEVICE, WRITE_REGISTERS, REG_DIVISOR, (int) (factor & 0xFF00) | divisor, null);
            control(REQTYPE_HOST_TO_DEVICE, WRITE_REGISTERS, REG_PRESCALER, (int) (factor & 0xFF), null);

            // Receiver and transmitter on, word length, then stop bits and parity.
            int line = 0xC0 | (dataBits - 5);
            if (stopBits == 2) {
                line |= 0x04;
            }
            if (parity != PARITY_NONE) {
                line |= 0x08 | ((parity - 1) << 4);
            }
            control(REQTYPE_HOST_TO_DEVICE, WRITE_REGISTERS, REG_LINE_CONTROL, line, null);
        }

        /** The chip takes the modem lines inverted. */
        @Override
        protected void setControlLines(boolean dtr, boolean rts) throws IOException {
            int lines = (dtr ? 0x20 : 0) | (rts ? 0x40 : 0);
            control(REQTYPE_HOST_TO_DEVICE, MODEM_CONTROL, ~lines & 0xFF, 0, null);
        }
    }
}
