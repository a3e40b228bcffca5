// Stand-in for outside code: the USB serial library's output stream over a synchronously opened port.
package com.felhr.usbserial;

import java.io.IOException;
import java.io.OutputStream;

/** Each write is sent to the device by bulk transfer before it returns; a failed one throws. */
public class SerialOutputStream extends OutputStream {
    private final UsbSerialDevice device;

    SerialOutputStream(UsbSerialDevice device) {
        this.device = device;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        device.syncWrite(b, off, len);
    }
}
