// Stand-in for outside code: the USB serial library's blocking input stream over a synchronously opened port.
package com.felhr.usbserial;

import java.io.InputStream;

/** Each read blocks until the device sends data, taking at most bufferSize bytes; -1 after close. */
public class SerialInputStream extends InputStream {
    private final UsbSerialDevice device;
    private final byte[] buffer;

    public SerialInputStream(UsbSerialDevice device, int bufferSize) {
        this.device = device;
        this.buffer = new byte[bufferSize];
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int count = device.syncRead(buffer, Math.min(len, buffer.length));
        if (count > 0) {
            System.arraycopy(buffer, 0, b, off, count);
        }
        return count;
    }
}
