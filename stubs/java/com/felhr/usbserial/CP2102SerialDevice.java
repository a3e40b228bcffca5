// Stand-in for outside code: the USB serial library's driver for the CP210x family of USB-UART bridges.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/** Vendor requests to the first interface: enable, baud rate, line control, modem lines, flow. */
public class CP2102SerialDevice extends UsbSerialDevice {
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_MHS = 0x07;
    private static final int SET_FLOW = 0x13;
    private static final int SET_BAUDRATE = 0x1E;
    private static final int MHS_DTR_MASK = 0x0100;
    private static final int TIMEOUT_MS = 1000;

    private UsbInterface mInterface;

    public CP2102SerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    protected UsbInterface openInterface() {
        mInterface = device.getInterfaceCount() > 0 ? device.getInterface(0) : null;
        return mInterface;
    }

    @Override
    protected boolean startChip() {
        return control(IFC_ENABLE, 1, null) >= 0;
    }

    @Override
    protected void stopChip() {
        control(IFC_ENABLE, 0, null);
    }

    @Override
    protected void setLine() {
        int baud = baudRate;
        control(SET_BAUDRATE, 0, new byte[] {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24)});
        control(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | stopBits, null);
    }

    /** Off: DTR held on, RTS on, no hardware or software handshake. */
    @Override
    public void setFlowControl(int flowControl) {
        // Every other mode is ignored here; the library's driver also sets RTS/CTS, DSR/DTR and
        // XON/XOFF handshakes.
        if (flowControl == UsbSerialInterface.FLOW_CONTROL_OFF) {
            control(SET_FLOW, 0, new byte[] {0x01, 0, 0, 0, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
    }

    @Override
    public void setDTR(boolean state) {
        control(SET_MHS, MHS_DTR_MASK | (state ? 1 : 0), null);
    }

    private int control(int request, int value, byte[] data) {
        return connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value, mInterface.getId(),
                data, data == null ? 0 : data.length, TIMEOUT_MS);
    }
}
