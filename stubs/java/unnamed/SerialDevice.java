// Stand-in for outside code: the serial driver library's base port over Android's UsbDeviceConnection.
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A serial port on one claimed interface with bulk IN and OUT endpoints. open claims it, readies
 * the chip and starts readWorker; the chip subclass sends its own control requests for the line.
 */
public abstract class SerialDevice {
    protected static final int TIMEOUT_MS = 1000;
    private static final int MAX_TRANSFER = 16384;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public SerialReadWorker readWorker;
    public final SerialBuffer serialBuffer = new SerialBuffer();
    protected int baudRate = 9600;
    protected int dataBits = 8;
    protected int stopBits = 1;
    protected int parity = 0;
    public boolean dtrState;
    public boolean rtsState;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /** The buffer the read request fills. */
    public static class SerialBuffer {
        private final ByteBuffer readBuffer = ByteBuffer.allocate(MAX_TRANSFER);

        public ByteBuffer getReadBuffer() {
            return readBuffer;
        }
    }

    protected SerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public boolean open() {
        if (usbInterface == null && device != null && device.getInterfaceCount() > 0) {
            usbInterface = pickInterface();
        }
        if (usbInterface == null || connection == null || !connection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        UsbRequest request = new UsbRequest();
        if (inEndpoint == null || outEndpoint == null || !startChip() || !request.initialize(connection, inEndpoint)) {
            connection.releaseInterface(usbInterface);
            return false;
        }
        readWorker = new SerialReadWorker(connection, request, serialBuffer);
        readWorker.start();
        return true;
    }

    public void write(byte[] data) {
        for (int offset = 0; offset < data.length; offset += MAX_TRANSFER) {
            connection.bulkTransfer(outEndpoint, data, offset, Math.min(MAX_TRANSFER, data.length - offset), TIMEOUT_MS);
        }
    }

    public void close() {
        if (readWorker != null) {
            readWorker.stopWorking();
            readWorker.usbRequest.cancel();
            readWorker.usbRequest.close();
            readWorker = null;
        }
        if (usbInterface != null) {
            stopChip();
            connection.releaseInterface(usbInterface);
        }
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLine();
    }

    public void setDefaultDataBits() {
        dataBits = 8;
        setLine();
    }

    public void setDefaultStopBits() {
        stopBits = 1;
        setLine();
    }

    public void setDefaultParity() {
        parity = 0;
        setLine();
    }

    /** Off: no hardware or software handshake. */
    public void setDefaultFlowControl() {
    }

    public void setDTR(boolean state) {
        dtrState = state;
        setModemLines();
    }

    public void setRTS(boolean state) {
        rtsState = state;
        setModemLines();
    }

    /** The interface carrying the data endpoints; the first one unless the chip says otherwise. */
    protected UsbInterface pickInterface() {
        return device.getInterface(0);
    }

    protected int control(int requestType, int request, int value, int index, byte[] data) {
        return connection.controlTransfer(requestType, request, value, index, data, data == null ? 0 : data.length, TIMEOUT_MS);
    }

    protected static byte[] le32(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    protected abstract boolean startChip();

    protected abstract void stopChip();

    /** Sends the current baud rate, data bits, stop bits and parity. */
    protected abstract void setLine();

    /** Sends the current DTR and RTS levels. */
    protected abstract void setModemLines();
}
