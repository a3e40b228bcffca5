// Stand-in for outside code: the USB serial library's port, over Android's UsbDeviceConnection.
package com.felhr.usbserial;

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
 * A serial port on one claimed interface with a bulk IN and a bulk OUT endpoint. The driver
 * subclass sends the chip's control transfers; data moves by bulk transfers, read either by a
 * thread that hands each chunk to a callback (open, read) or by blocking calls (syncOpen and the
 * streams).
 */
public abstract class UsbSerialDevice {
    private static final int TRANSFER_TIMEOUT_MS = 100;
    private static final int MAX_TRANSFER = 16384;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected int baudRate = 9600;
    protected int dataBits = UsbSerialInterface.DATA_BITS_8;
    protected int stopBits = UsbSerialInterface.STOP_BITS_1;
    protected int parity = UsbSerialInterface.PARITY_NONE;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile boolean isOpen = false;
    private UsbRequest readRequest;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * CP210x for Silicon Labs' vendor id, CDC ACM for a device with a CDC data interface, else
     * null for unsupported hardware.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        if (device.getVendorId() == 0x10C4) {
            return new CP2102SerialDevice(device, connection);
        }
        if (CdcAcmSerialDevice.findDataInterface(device) != null) {
            return new CdcAcmSerialDevice(device, connection);
        }
        return null;
    }

    /** Claims the interface the driver picks and finds its bulk endpoints, then readies the chip. */
    public boolean open() {
        dataInterface = openInterface();
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        if (inEndpoint == null || outEndpoint == null || !startChip()) {
            connection.releaseInterface(dataInterface);
            return false;
        }
        isOpen = true;
        return true;
    }

    public boolean syncOpen() {
        return open();
    }

    /** Starts the read thread; each chunk received goes to the callback until close. */
    public void read(final UsbSerialInterface.UsbReadCallback callback) {
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, inEndpoint)) {
            return;
        }
        final UsbRequest request = readRequest;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (isOpen) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request || !isOpen) {
                        break;
                    }
                    if (buffer.position() > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                }
                request.close();
            }
        }, "UsbSerialRead");
        reader.setDaemon(true);
        reader.start();
    }

    public void write(byte[] data) {
        try {
            syncWrite(data, 0, data.length);
        } catch (IOException e) {
            // The asynchronous write has no result; a failed transfer drops the bytes.
        }
    }

    /** Blocks until the device sends something; -1 once the port is closed. */
    int syncRead(byte[] buffer, int length) {
        while (isOpen) {
            int count = connection.bulkTransfer(inEndpoint, buffer, Math.min(length, MAX_TRANSFER), TRANSFER_TIMEOUT_MS);
            if (count > 0) {
                return count;
            }
        }
        return -1;
    }

    void syncWrite(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            int chunk = Math.min(length, MAX_TRANSFER);
            if (connection.bulkTransfer(outEndpoint, data, offset, chunk, TRANSFER_TIMEOUT_MS * 10) != chunk) {
                throw new IOException("bulk transfer to the device failed");
            }
            offset += chunk;
            length -= chunk;
        }
    }

    public SerialOutputStream getOutputStream() {
        return new SerialOutputStream(this);
    }

    /** Stops reading, lets the chip go, releases the interface and closes the connection. */
    public void close() {
        isOpen = false;
        if (readRequest != null) {
            readRequest.cancel();
            readRequest = null;
        }
        if (dataInterface != null) {
            stopChip();
            connection.releaseInterface(dataInterface);
        }
        connection.close();
    }

    public void syncClose() {
        close();
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLine();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLine();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLine();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLine();
    }

    public abstract void setFlowControl(int flowControl);

    public abstract void setDTR(boolean state);

    /** The interface that carries the data endpoints, or null. */
    protected abstract UsbInterface openInterface();

    protected abstract boolean startChip();

    protected abstract void stopChip();

    /** Sends the current baud rate, data bits, stop bits and parity. */
    protected abstract void setLine();
}
