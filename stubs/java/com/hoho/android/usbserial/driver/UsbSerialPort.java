// Stand-in for outside code: the USB serial driver library's port, over Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A serial port on one claimed interface with a bulk IN and a bulk OUT endpoint. The chip driver
 * sends its control transfers for the line and the modem lines; writes are bulk transfers and
 * reads go through a UsbRequest and requestWait.
 */
public abstract class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    private static final int MAX_TRANSFER = 16384;

    protected final UsbDevice mDevice;
    protected UsbDeviceConnection mConnection;
    private UsbInterface mDataInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;
    private boolean mDtr = false;
    private boolean mRts = false;
    private int mReadSize;
    private UsbRequest mReadRequest;
    private volatile boolean mOpen = false;

    protected UsbSerialPort(UsbDevice device) {
        mDevice = device;
    }

    /** Claims the data interface, finds its bulk endpoints and readies the chip. */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("no connection to the device");
        }
        mConnection = connection;
        mDataInterface = openInterface();
        if (mDataInterface == null || !connection.claimInterface(mDataInterface, true)) {
            throw new IOException("cannot claim the data interface");
        }
        for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                mReadEndpoint = endpoint;
            } else {
                mWriteEndpoint = endpoint;
            }
        }
        if (mReadEndpoint == null || mWriteEndpoint == null) {
            connection.releaseInterface(mDataInterface);
            throw new IOException("no bulk endpoints on the data interface");
        }
        mReadSize = mReadEndpoint.getMaxPacketSize();
        startChip();
        mOpen = true;
    }

    public UsbEndpoint getReadEndpoint() {
        return mReadEndpoint;
    }

    /**
     * Sets the read transfer size. One request is kept in flight at a time, so the count only
     * needs to be positive.
     */
    public void setReadQueue(int count, int bufferSize) {
        if (count < 1 || bufferSize < 1) {
            throw new IllegalArgumentException("read queue needs a positive count and size");
        }
        mReadSize = bufferSize;
    }

    /**
     * Waits for the next chunk from the device; null once the port is closed. The chip driver may
     * strip its own framing from the chunk.
     */
    public byte[] read() throws IOException {
        if (!mOpen) {
            return null;
        }
        if (mReadRequest == null) {
            mReadRequest = new UsbRequest();
            if (!mReadRequest.initialize(mConnection, mReadEndpoint)) {
                throw new IOException("cannot set up the read request");
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(mReadSize);
        UsbRequest request = mReadRequest;
        if (!request.queue(buffer) || mConnection.requestWait() != request) {
            if (!mOpen) {
                return null;
            }
            throw new IOException("read request failed");
        }
        return unwrap(Arrays.copyOf(buffer.array(), buffer.position()));
    }

    public void write(byte[] data, int timeout) throws IOException {
        if (!mOpen) {
            throw new IOException("port not open");
        }
        int offset = 0;
        while (offset < data.length) {
            int chunk = Math.min(data.length - offset, MAX_TRANSFER);
            if (mConnection.bulkTransfer(mWriteEndpoint, data, offset, chunk, timeout) != chunk) {
                throw new IOException("bulk transfer to the device failed");
            }
            offset += chunk;
        }
    }

    public void setDTR(boolean value) throws IOException {
        mDtr = value;
        setControlLines(mDtr, mRts);
    }

    public void setRTS(boolean value) throws IOException {
        mRts = value;
        setControlLines(mDtr, mRts);
    }

    /** Stops reading and releases the interface; the caller closes the connection. */
    public void close() throws IOException {
        if (!mOpen) {
            throw new IOException("port already closed");
        }
        mOpen = false;
        if (mReadRequest != null) {
            mReadRequest.cancel();
        }
        stopChip();
        mConnection.releaseInterface(mDataInterface);
    }

    /** Sends a control transfer and fails when the device refuses it. */
    protected void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (mConnection.controlTransfer(requestType, request, value, index, data, length, 1000) < 0) {
            throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
        }
    }

    /** The interface carrying the data endpoints; the first one unless the chip says otherwise. */
    protected UsbInterface openInterface() {
        return mDevice.getInterfaceCount() > 0 ? mDevice.getInterface(0) : null;
    }

    protected byte[] unwrap(byte[] data) {
        return data;
    }

    protected abstract void startChip() throws IOException;

    protected void stopChip() {
    }

    public abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    protected abstract void setControlLines(boolean dtr, boolean rts) throws IOException;
}
