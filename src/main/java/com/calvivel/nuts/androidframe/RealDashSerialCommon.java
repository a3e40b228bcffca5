/*
 * Locates a USB serial adapter among the attached devices and gives native code an open file
 * descriptor for it, alongside shared constants and logging helpers. getSerialDeviceFD takes the
 * stored device name, serial string and vendor and product ids, normalises them through
 * parseDeviceInfo and searches with findSerialDevice. It opens the device only if the app already
 * holds USB permission. findSerialDevice narrows the candidates in stages: an exact id-and-name
 * match, a tie-break by serial number, then name alone, then ids alone. Most messages go to native
 * nutsSerialLog, while getSerialDeviceFD and parseDeviceInfo write to Android Log directly.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class RealDashSerialCommon {
    /**
     * These are the driver codes returned by getKnownDriver, and USB_DRIVER_AUTOMATIC is the
     * result for any vendor and product pair not listed there.
     */
    public static final int USB_DRIVER_AUTOMATIC = 100;
    public static final int USB_DRIVER_CDCACM = 1;
    public static final int USB_DRIVER_FTDI = 2;
    public static final int USB_DRIVER_CP21XX = 3;
    public static final int USB_DRIVER_CH34 = 4;
    public static final int USB_DRIVER_PROLIFIC = 5;

    public static final int CONNECT_STATUS_FAILED = 0;
    public static final int CONNECT_STATUS_OK = 1;
    public static final int CONNECT_STATUS_NO_BT = 2;
    public static final int CONNECT_STATUS_BT_DEVICE_NOT_FOUND = 3;

    public static final int CONNECT_STATUS_ASYNC = 4;
    public static final int CONNECT_STATUS_UNSUPPORTED_DEVICE = 5;

    private static final String TAG = "NUTS-SERIAL";
    /**
     * A non-zero LOG enables every nutsSerialLog call in findSerialDevice. It is a compile-time
     * constant, so setting it to 0 lets the compiler drop those calls entirely.
     */
    private static final int LOG = 1;

    public RealDashSerialCommon() {
    }

    /**
     * Returns null when no device matches or no USB devices are attached. Each device is checked
     * inside its own try, so an exception thrown while examining one device is logged and that
     * device is skipped; it does not end the search.
     */
    public static UsbDevice findSerialDevice(String usbDevName,String usbSerialNumber, int usbVid, int usbPid, UsbManager usbManager) {
        if (LOG != 0) nutsSerialLog("SERIAL: Searching for serial device: " + usbDevName + ", " + usbSerialNumber + ", " + usbVid + ", " + usbPid);

        ArrayList<UsbDevice> exactMatches = new ArrayList<UsbDevice>();

        UsbDevice serialDevice = null;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty() == false) {
            if (LOG != 0) nutsSerialLog("SERIAL: found " + deviceList.size() + " usb devices.");

            if (LOG != 0) nutsSerialLog("SERIAL: Searching for vid, pid and name match...");
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                try {
                    UsbDevice device = entry.getValue();
                    if (device == null)
                        continue;

                    int pid = device.getProductId();
                    int vid = device.getVendorId();

                    if (LOG != 0) nutsSerialLog("SERIAL: device: " + NutsUsbManager.getUsbDeviceInfo(device));

                    // Skip vendor 0x1D6B and pids 1, 2 and 3
                    if (vid == 0x1D6B || pid == 0x0001 || pid == 0x0002 || pid == 0x0003) {
                        continue;
                    }

                    // Vid and pid have to match first
                    if (vid == usbVid && pid == usbPid) {
                        // Match the interface name of the device
                        String name = NutsUsbManager.getDeviceProductName(device);
                        if (name.compareTo(usbDevName) == 0) {
                            if (LOG != 0)
                                nutsSerialLog("SERIAL: vid, pid & name match found: " + NutsUsbManager.getUsbDeviceInfo(device));
                            exactMatches.add(device);
                        }
                    }
                } catch (Exception e) {
                    if (LOG != 0) nutsSerialLog("SERIAL: Exception in findSerialDevice: " + e.toString());
                }
            }

            // Check if there is only one match
            if (exactMatches.size() == 1) {
                serialDevice = exactMatches.get(0);
            } else {
                // if there are multiple matches, search with the help of serial number
                if (exactMatches.size() > 1) {
                    if (LOG != 0)
                        nutsSerialLog("SERIAL: Multiple vid, pid and name matches. Trying serial number...");
                    // Search for match based on serial number
                    if (usbSerialNumber.length() > 1) {
                        for (int i = 0; i < exactMatches.size(); i++) {
                            UsbDevice test = exactMatches.get(i);
                            String serial = NutsUsbManager.getDeviceSerialNumber(test);
                            if (usbSerialNumber.compareTo(serial) == 0) {
                                if (LOG != 0) nutsSerialLog("SERIAL: Device Match (serial number): " + NutsUsbManager.getUsbDeviceInfo(test));
                                serialDevice = test;
                                break;
                            }
                        }
                    }
                }
            }

            // The name-only pass takes the first device whose product name equals usbDevName and
            // stops, ignoring vendor and product ids. Map iteration order therefore decides
            // between several devices with the same name.
            if (serialDevice == null) {
                if (LOG != 0) nutsSerialLog("SERIAL: No vid, pid, name match, trying name only...");

                for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                    try {
                        UsbDevice device = entry.getValue();
                        if (device == null) continue;

                        int pid = device.getProductId();
                        int vid = device.getVendorId();

                        if (LOG != 0) nutsSerialLog("SERIAL: device: " + NutsUsbManager.getUsbDeviceInfo(device));

                        // Skip vendor 0x1D6B and pids 1, 2 and 3
                        if (vid == 0x1D6B || pid == 0x0001 || pid == 0x0002 || pid == 0x0003) {
                            continue;
                        }

                        // Match the interface name of the device
                        String name = NutsUsbManager.getDeviceProductName(device);
                        if (name.compareTo(usbDevName) == 0) {
                            if (LOG != 0)
                                nutsSerialLog("SERIAL: Device Match (product name): " + NutsUsbManager.getUsbDeviceInfo(device));
                            serialDevice = device;
                            break;
                        }
                    } catch (Exception e) {
                        if (LOG != 0)
                            nutsSerialLog("SERIAL: Exception in findSerialDevice: " + e.toString());
                    }
                }
            }

            // Still not found?
            if (serialDevice == null) {
                if (LOG != 0) nutsSerialLog("SERIAL: No name match, trying vid/pid only...");

                // Unlike the earlier passes this loop has no break, so when several devices share
                // the ids the last one iterated is kept.
                for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                    try {
                        UsbDevice device = entry.getValue();
                        if (device == null) continue;

                        int pid = device.getProductId();
                        int vid = device.getVendorId();

                        if (LOG != 0) nutsSerialLog("SERIAL: device: " + NutsUsbManager.getUsbDeviceInfo(device));

                        // Skip vendor 0x1D6B and pids 1, 2 and 3
                        if (vid == 0x1D6B || pid == 0x0001 || pid == 0x0002 || pid == 0x0003) {
                            continue;
                        }

                        // Vid and pid have to match first
                        if (vid == usbVid && pid == usbPid) {
                            if (LOG != 0)
                                nutsSerialLog("SERIAL: vid/pid match found: " + NutsUsbManager.getUsbDeviceInfo(device));
                            serialDevice = device;
                        }
                    } catch (Exception e) {
                        if (LOG != 0)
                            nutsSerialLog("SERIAL: Exception in findSerialDevice: " + e.toString());
                    }
                }
            }

            if (serialDevice == null) {
                if (LOG != 0) nutsSerialLog("SERIAL: " + deviceList.size() + " serial devices found, none of them is a match");
            }

        } else {
            if (LOG != 0) nutsSerialLog("SERIAL: no serial devices found");
        }

        return serialDevice;
    }

    /**
     * Pairs are tested in the order Prolific, CP21xx, FTDI, then CDC ACM, and each pair appears in
     * one list only. For example, vid 0x2341 with pid 0x0043 returns USB_DRIVER_CDCACM, while vid
     * 0x2341 with pid 0x0042 is in no list and returns USB_DRIVER_AUTOMATIC.
     */
    public static int getKnownDriver(int vid, int pid)
    {
        // Prolific:
        if (vid == 0x0557 && pid == 0x2008)
            return USB_DRIVER_PROLIFIC;

        // CP21xx:
        if ((vid == 0x12B8 && pid == 0xEC60)
                || (vid == 0x12B8 && pid == 0xEC62)
                || (vid == 0x2641 && pid == 0x0001)) {
            return USB_DRIVER_CP21XX;
        }

        // FTDI:
        if (vid == 0x0403 && pid == 0x9728) {
            return USB_DRIVER_FTDI;
        }

        // CDC ACM:
        if ( (vid==0x1FC9 && pid==0x823D)||
                (vid==0x0483 && pid==0x5740)||
                (vid==0x2341 && pid==0x0001)||
                (vid==0x2341 && pid==0x0010)||
                (vid==0x2341 && pid==0x003B)||
                (vid==0x2341 && pid==0x003F)||
                (vid==0x2341 && pid==0x0043)||
                (vid==0x2341 && pid==0x0044)||
                (vid==0x2341 && pid==0x0045)||
                (vid==0x2341 && pid==0x8036)||
                (vid==0x1A86 && pid==0x55D3)||
                (vid==0x1546 && pid==0x01A7)||
                (vid==0x16D0 && pid==0x11FD)||
                (vid==0x2886 && pid==0x202F)||
                (vid==0x28E9 && pid==0x058F)) {
            return USB_DRIVER_CDCACM;
        }

        return USB_DRIVER_AUTOMATIC;
    }

    /**
     * Needs the activity held by NutsActivityContainer to reach the UsbManager. Returns -1 when no
     * device matches, when permission is missing, when openDevice yields no connection, or when the
     * descriptor is -1.
     * The method never requests permission itself, so permission has to be granted before this
     * call.
     */
    public static int getSerialDeviceFD(String usbDevName, String usbSerialNumber, int usbVid, int usbPid) {
        Activity activity = NutsActivityContainer.getActivity();

        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        String[] deviceDetails = parseDeviceInfo(usbDevName, usbSerialNumber, usbVid, usbPid);

        String deviceName = deviceDetails[0];
        String serialNumber = deviceDetails[1];
        // parseDeviceInfo returns the ids as decimal strings, so they are parsed back into numbers
        // here.
        int vendorId = Integer.parseInt(deviceDetails[2]);
        int productId = Integer.parseInt(deviceDetails[3]);

        UsbDevice serialDevice = findSerialDevice(deviceName, serialNumber, vendorId, productId, usbManager);

        if (serialDevice != null && usbManager.hasPermission(serialDevice)) {

            // The method keeps no reference to the opened connection, so the returned fd is the
            // only handle on it.
            UsbDeviceConnection connection = usbManager.openDevice(serialDevice);
            int fd = -1;
            if (connection != null) {
                fd = connection.getFileDescriptor();
            }

            if (fd != -1) {
                Log.i(TAG, "USB Device file descriptor: " + usbDevName + " fd: " + fd);
                return fd;
            } else {
                Log.e(TAG, "Failed to open file descriptor for USB device: " + usbDevName);
                return fd;
            }
        }

        return -1;
    }

    // Method to extract device info
    public static String[] parseDeviceInfo(String usbDevName, String usbSerialNumber, int usbVid, int usbPid) {
        // The generic name USB-SERIAL is turned into an empty string below. Name matching in
        // findSerialDevice then succeeds only for a device whose product name is empty.
        String deviceName;
        String serialNumber = usbSerialNumber;
        int vendorId = usbVid;
        int productId = usbPid;

        // Check and set default value for deviceName if it equals "USB-SERIAL"
        deviceName = usbDevName.equals("USB-SERIAL") ? "" : usbDevName;

        // Parse vendorId, productId, and serialNumber if usbSerialNumber contains a comma
        if (usbSerialNumber != null && usbSerialNumber.contains(",")) {
            try {
                String[] parts = usbSerialNumber.split(",");
                vendorId = Integer.parseInt(parts[0]);
                productId = Integer.parseInt(parts[1]);
                serialNumber = parts.length > 2 ? parts[2] : "";
            } catch (Exception e) {
                Log.d(TAG, "parseDeviceInfo: " + "Failed to parse vid, pid, and serial number: " + e);
            }
        }

        return new String[]{deviceName, serialNumber, String.valueOf(vendorId), String.valueOf(productId)};
    }

    /**
     * Lists the attached devices that findSerialDevice would consider, two strings each: the
     * product name, then "vid,pid,serial" in decimal, the form parseDeviceInfo and connect read
     * back. For example a CP2102 with serial A1 gives "CP2102", "4292,60000,A1". Empty when the
     * activity or the USB service is missing.
     */
    public static String[] getSerialDevices() {
        ArrayList<String> devices = new ArrayList<String>();
        Activity activity = NutsActivityContainer.getActivity();
        UsbManager usbManager = activity == null ? null : (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                int vid = device.getVendorId();
                int pid = device.getProductId();
                // Skip vendor 0x1D6B and pids 1, 2 and 3, as findSerialDevice does
                if (vid == 0x1D6B || pid == 0x0001 || pid == 0x0002 || pid == 0x0003) {
                    continue;
                }
                devices.add(NutsUsbManager.getDeviceProductName(device));
                devices.add(vid + "," + pid + "," + NutsUsbManager.getDeviceSerialNumber(device));
            }
        }
        return devices.toArray(new String[0]);
    }

    /**
     * The method body is empty, so calling it only ensures the class is loaded and its static
     * fields initialised.
     */
    public static void staticInit() {
    }

    // Static calls.
    public native static void nutsSerialError(long userData, String errorMessage);
    /**
     * These are native methods, so the library providing them must be loaded before any of them
     * runs, including the logging inside findSerialDevice. Otherwise the call throws
     * UnsatisfiedLinkError.
     */
    public native static void nutsSerialLog(String logMessage);
    public native static void nutsSerialDataImmediate(byte[] data, int dataLen, long userData);
    public native static void nutsSerialOpenImmediate(long userData, int status);
    public native static void nutsQueueBleData(byte[] data, long userData);
    public native static void nutsCloseBleReceive(long userData);

    /**
     * Logs the bytes as 0x-prefixed two-digit hex values, each followed by a comma, sixteen per
     * line: the counter reaches 16 after the sixteenth byte, adds a newline and resets. Null or
     * empty input logs nothing.
     */
    public static void LogByteArray(byte[] data)
    {
        if (data == null || data.length <= 0) return;

        StringBuilder sb = new StringBuilder(data.length * 7);
        int newLnBreak = 0;
        for(byte b : data)
        {
            // Formatting a Byte with %02x prints negative values in their unsigned form, so -1
            // becomes 0xff.
            sb.append(String.format("0x%02x,", b));
            if( ++newLnBreak > 15)
            {
                sb.append("\n");
                newLnBreak = 0;
            }
        }

        nutsSerialLog("DATA " + data.length + "\n" + sb.toString());
    }

}
