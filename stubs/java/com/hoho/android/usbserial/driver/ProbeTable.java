// Stand-in for outside code: the USB serial driver library's table of vendor/product ids to driver classes.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/** Exact vendor/product entries, and vendor-wide entries used by the default prober. */
public class ProbeTable {
    private final Map<Long, Class<? extends UsbSerialDriver>> mProducts = new HashMap<>();
    private final Map<Integer, Class<? extends UsbSerialDriver>> mVendors = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProducts.put(key(vendorId, productId), driverClass);
        return this;
    }

    ProbeTable addVendor(int vendorId, Class<? extends UsbSerialDriver> driverClass) {
        mVendors.put(vendorId, driverClass);
        return this;
    }

    /** The exact entry first, then the vendor entry, else null. */
    Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = mProducts.get(key(device.getVendorId(), device.getProductId()));
        return driverClass != null ? driverClass : mVendors.get(device.getVendorId());
    }

    private static long key(int vendorId, int productId) {
        return ((long) vendorId << 16) | (productId & 0xFFFF);
    }
}
