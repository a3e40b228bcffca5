// Stand-in for outside code: the USB serial driver library's prober, matching attached devices to drivers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks each attached device up in the table and builds its driver. The default prober knows the
 * chip vendors and also takes any device with a CDC data interface as CDC ACM.
 */
public class UsbSerialProber {
    private final ProbeTable mTable;
    private final boolean mProbeCdc;

    public UsbSerialProber(ProbeTable table) {
        this(table, false);
    }

    private UsbSerialProber(ProbeTable table, boolean probeCdc) {
        mTable = table;
        mProbeCdc = probeCdc;
    }

    public static UsbSerialProber getDefaultProber() {
        ProbeTable table = new ProbeTable()
                .addVendor(0x0403, FtdiSerialDriver.class)
                .addVendor(0x10C4, Cp21xxSerialDriver.class)
                .addVendor(0x1A86, Ch34xSerialDriver.class)
                .addVendor(0x067B, ProlificSerialDriver.class);
        return new UsbSerialProber(table, true);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    private UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = mTable.findDriver(device);
        if (driverClass == null && mProbeCdc && hasCdcData(device)) {
            driverClass = CdcAcmSerialDriver.class;
        }
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create " + driverClass.getSimpleName(), e);
        }
    }

    private static boolean hasCdcData(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }
}
