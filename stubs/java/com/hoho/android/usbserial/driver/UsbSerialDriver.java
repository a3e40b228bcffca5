// Stand-in for outside code: the USB serial driver library's driver base, one device with its ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/** A driver bound to one device; the chip drivers supply their single port. */
public abstract class UsbSerialDriver {
    protected final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    protected UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        mDevice = device;
        mPort = port;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }
}
