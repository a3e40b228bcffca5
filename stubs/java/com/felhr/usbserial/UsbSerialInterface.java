// Stand-in for outside code: the line-setting constants and read callback of the USB serial library.
package com.felhr.usbserial;

/**
 * The values are the ones both drivers send on the wire: 8 data bits, stop-bit code 0 for one stop
 * bit, parity code 0 for none.
 */
public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    /** Called on the port's read thread with each chunk the device sends. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
