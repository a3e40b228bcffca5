/*
 * Opens a USB serial link for native code on a worker thread and passes bytes both ways. connect
 * stores the native pointer and starts a thread; performConnect then parses the device info, finds
 * the USB device, checks permission, opens it, picks a driver class by vendor and product id,
 * configures the line and attaches a read callback. Its outcome is reported to native code through
 * nutsSerialOpenImmediate on every path, since that call sits in a finally block. Received data
 * flows through handleData and outgoing data through write. close zeroes the native pointer before
 * releasing the device and connection, so reads that arrive late are dropped.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import unnamed.CdcSerialDevice;
import unnamed.Ch34xDeviceIds;
import unnamed.Ch34xSerialDevice;
import unnamed.Cp21xxDeviceIds;
import unnamed.Cp21xxSerialDevice;
import unnamed.FtdiDeviceIds;
import unnamed.FtdiSerialDevice;
import unnamed.ProlificDeviceIds;
import unnamed.ProlificSerialDevice;
import unnamed.SerialDevice;
import unnamed.SerialReadCallback;
import unnamed.SerialReadWorker;
import unnamed.UsbIdUtils;

// Serial connection through the bundled USB serial device drivers.
class RealDashSerialFELHR85 {
    private static final String TAG = "NUTS-SERIAL";
    private static final int LOG = 1;
    private static final int SYNC = 0;


    /**
     * Static entry that runs the whole blocking connect sequence on the calling thread;
     * connectOnThread is private, so outside callers reach it through here.
     */
    public static void forwardConnect(RealDashSerialFELHR85 serial, String driverName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts) {
        serial.connectOnThread(driverName, deviceInfo, baudRate, vendorId, productId, dtr, rts);
    }

    /**
     * Static entry that hands a received buffer to the private handleData of the given instance.
     */
    public static void forwardData(RealDashSerialFELHR85 serial, byte[] data) {
        serial.handleData(data);
    }

    /**
     * Native address passed in by connect; zero means there is no native receiver. handleData and
     * the open report read it from other threads, hence volatile.
     */
    private volatile long mNativeSerialPtr = 0; // Pointer to the native serial object

    private volatile UsbDeviceConnection mConnection = null;
    private volatile SerialDevice mSerialDevice = null;

    /**
     * Callback created once per instance and attached to the driver's read worker after each
     * successful open.
     */
    private volatile SerialReadCallback mCallback = new FelhrDataCallback(this);

    /**
     * Connect thread started by connect; performConnect clears it when it finishes, and close
     * interrupts it.
     */
    private volatile Thread mThread = null;

    public RealDashSerialFELHR85()
    {

    }

    private void log(String text) {
        RealDashSerialCommon.nutsSerialLog(text);
    }


    /**
     * Returns true only when permission is already held. Otherwise it asks the user through
     * NutsUsbManager and returns false, and the current attempt ends as a failure rather than
     * waiting for the answer.
     */
    private boolean checkAndRequestPermission(UsbManager manager, UsbDevice device) {
        boolean result = true;

        if (!manager.hasPermission(device)) {
            result = false;
            log("FELHR: No permission to use device: " + NutsUsbManager.getUsbDeviceInfo(device));
            NutsUsbManager.requestPermission(manager, device);
        }

        return result;
    }

    /**
     * Applies the requested baud rate and the driver's default data bits, stop bits, parity and
     * flow control, then the optional DTR/RTS levels; mSerialDevice must already be open.
     */
    private void configureSerialDevice(int baudRate, int dtr, int rts) {
        mSerialDevice.setBaudRate(baudRate);
        mSerialDevice.setDefaultDataBits();
        mSerialDevice.setDefaultStopBits();
        mSerialDevice.setDefaultParity();
        mSerialDevice.setDefaultFlowControl();
        setSpecialLines(dtr, rts);
    }

    private UsbManager getUsbManager() {
        return (UsbManager) NutsActivityContainer.getActivity().getSystemService(Context.USB_SERVICE);
    }


    private void connectOnThread(String driverName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts) {
        performConnect(driverName, deviceInfo, baudRate, vendorId, productId, dtr, rts);
    }

    /**
     * Forwards received bytes to native code only while a native pointer is set and a device is
     * open. After close zeroes the pointer, late buffers are logged and dropped.
     */
    private void handleData(byte[] data) {
        if (mNativeSerialPtr != 0 && mSerialDevice != null) {
            RealDashSerialCommon.nutsSerialDataImmediate(data, data.length, mNativeSerialPtr);
        } else {
            log("FELHR: no native ptr or serial device. nativeptr=" + mNativeSerialPtr + ", serialDevice=" + mSerialDevice);
        }
    }

    /**
     * Normalizes the connection target into driver name, serial number, vendor id and product id
     * as strings, which performConnect parses back to ints.
     */
    private String[] parseDeviceInfo(String targetDriverName, String deviceInfo, int vendorId, int productId) {
        // USB-SERIAL is mapped to an empty driver name before the device lookup.
        if (targetDriverName.equals("USB-SERIAL")) {
            targetDriverName = "";
        }

        // deviceInfo may be "vid,pid[,serial]"; otherwise it is passed on unchanged
        if (deviceInfo != null && deviceInfo.contains(",")) {
            // Example: "1027,24577,AB12" gives vendor 1027, product 24577 and serial "AB12";
            // "1027,24577" gives serial "". A parse failure is logged and leaves the remaining
            // fields at their incoming values, while a vendor id already parsed stays set.
            try {
                String[] deviceParts = deviceInfo.split(",");
                vendorId = Integer.parseInt(deviceParts[0]);
                productId = Integer.parseInt(deviceParts[1]);
                if (deviceParts.length > 2) {
                    deviceInfo = deviceParts[2];
                } else {
                    deviceInfo = "";
                }
            } catch (Exception e) {
                log("FELHR: Failed to parse vid, pid, and serial number: " + e);
            }
        }

        return new String[]{targetDriverName, deviceInfo, String.valueOf(vendorId), String.valueOf(productId)};
    }


    /**
     * Runs on the connect thread. Each early return (no device, no permission, a driver that fails
     * to open, a close during the connect) and any exception ends in the finally block, which
     * reports 1 or 0 to native code and clears mThread.
     */
    private void performConnect(String targetDriverName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts) {
        boolean success = false;

        try
        {
            RealDashSerialCommon.staticInit();

            log("FELHR: Connecting to device: " + targetDriverName);

            UsbManager manager = getUsbManager();

            String[] deviceDetails = parseDeviceInfo(targetDriverName, deviceInfo, vendorId, productId);
            targetDriverName = deviceDetails[0];
            String serialNumber = deviceDetails[1];
            vendorId = Integer.parseInt(deviceDetails[2]);
            productId = Integer.parseInt(deviceDetails[3]);


            // A null result ends the attempt; the finally block still reports failure.
            UsbDevice device = RealDashSerialCommon.findSerialDevice(targetDriverName, serialNumber, vendorId, productId, manager);
            if (device == null)
                return;

            if (!checkAndRequestPermission(manager, device)) {
                log("FELHR: checkAndRequestPermission returned false");
                return;
            }

            // The connection is opened before selectDriver because every driver constructor there
            // takes mConnection.
            mConnection = manager.openDevice(device);

            mSerialDevice = selectDriver(device, vendorId, productId);

            // A missing driver or a failed open releases the connection opened above, so it is not
            // left open.
            if (mSerialDevice == null || !mSerialDevice.open()) {
                log("FELHR: Failed to open serial device");
                releaseResources();
                return;
            }

            configureSerialDevice(baudRate, dtr, rts);

            // Attach the read callback and queue the first read request
            SerialDevice serialDevice = mSerialDevice;
            // The read worker may be absent. When it is present, the callback is set before the
            // first 16384-byte read request is queued, so the first completed read already has a
            // receiver.
            SerialReadWorker readWorker = serialDevice.readWorker;
            if (readWorker != null) {
                readWorker.callback = mCallback;
                readWorker.usbRequest.queue(serialDevice.serialBuffer.getReadBuffer(), 16384);
            }

            // close ran during the connect, so what this attempt opened is released here
            if (mNativeSerialPtr == 0) {
                releaseResources();
                return;
            }

            log("FELHR: Connected");
            success = true;
        }
        catch (Exception e) {
            log("FELHR: Exception in connect: " + e);
            releaseResources();
        } finally {
            // Uses the pointer as it is now; if close ran meanwhile, the report carries zero.
            RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, success ? RealDashSerialCommon.CONNECT_STATUS_OK : RealDashSerialCommon.CONNECT_STATUS_FAILED);
            mThread = null;
        }
    }

    /**
     * Closes the driver before the underlying connection and nulls each field, so repeated calls
     * do nothing; an exception is logged, not thrown.
     */
    private void releaseResources() {
        try {
            if (mSerialDevice != null) {
                mSerialDevice.close();
                mSerialDevice = null;
                log("FELHR: Serial device closed");
            }
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
                log("FELHR: Connection closed");
            }
        } catch (Exception e) {
            log("FELHR: Exception while releasing resources: " + e);
        }
    }

    /**
     * Maps the known driver type for the vid/pid to a driver class: 1 CDC, 2 FTDI, 3 CP21xx, 4
     * CH34x, 5 Prolific, 100 automatic detection; any other type yields null.
     */
    private SerialDevice selectDriver(UsbDevice device, int vendorId, int productId) {
        log("FELHR: Selecting driver for VID: " + vendorId + ", PID: " + productId);
        int driverType = RealDashSerialCommon.getKnownDriver(vendorId, productId);

        SerialDevice result;

        switch (driverType){
            case RealDashSerialCommon.USB_DRIVER_CDCACM:
            result = new CdcSerialDevice(device, mConnection);
            break;

            case RealDashSerialCommon.USB_DRIVER_FTDI:
                result = new FtdiSerialDevice(device, mConnection);
                break;

            case RealDashSerialCommon.USB_DRIVER_CP21XX:
                result = new Cp21xxSerialDevice(device, mConnection);
                break;

            case RealDashSerialCommon.USB_DRIVER_CH34:
                // The CH34x driver is built from the connection alone, with hardware flow control
                // and the CTS/DSR states turned off.
                Ch34xSerialDevice ch34xDevice = new Ch34xSerialDevice(mConnection);
                ch34xDevice.rtsCtsEnabled = false; ch34xDevice.dtrDsrEnabled = false;
                ch34xDevice.ctsState = false; ch34xDevice.dsrState = false;
                result = ch34xDevice;
                break;

            case RealDashSerialCommon.USB_DRIVER_PROLIFIC:
                result = new ProlificSerialDevice(device, mConnection);
                break;

            // Automatic mode tests the device's own ids against each driver's id table in a fixed
            // order: FTDI, CP21xx, Prolific, CH34x, then any CDC data interface. binarySearch
            // needs each supportedIds table sorted by makeKey value.
            case RealDashSerialCommon.USB_DRIVER_AUTOMATIC:
                UsbDeviceConnection connection = mConnection;
                int deviceVid = device.getVendorId();
                int devicePid = device.getProductId();

                boolean isSupportedFTDI = Arrays.binarySearch(FtdiDeviceIds.supportedIds, UsbIdUtils.makeKey(device.getVendorId(), device.getProductId())) >= 0;
                if (!isSupportedFTDI) {
                    // Beyond its table, the FTDI driver also takes vendor 0x4D8, product 0xA, when
                    // one interface has the vendor-specific class, subclass 255 and protocol 0.
                    if (device.getVendorId() == 0x4D8 && device.getProductId() == 0xA) {
                        /* VID 4D8 / PID A is handled as FTDI when it exposes a vendor-specific interface. */
                        for (int i = 0; i < device.getInterfaceCount();i++) {
                            UsbInterface usbInterface = device.getInterface(i);
                            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                                    usbInterface.getInterfaceSubclass() == 255 && // Vendor spec subclass
                                    usbInterface.getInterfaceProtocol() == 0) { // No protocol
                                isSupportedFTDI = true;
                                break;
                            }
                        }
                    }
                }

                if (isSupportedFTDI) {
                    result = new FtdiSerialDevice(device, connection);

                } else if (Arrays.binarySearch(Cp21xxDeviceIds.supportedIds, UsbIdUtils.makeKey(deviceVid, devicePid)) >= 0) {
                    result = new Cp21xxSerialDevice(device, connection);

                } else if (Arrays.binarySearch(ProlificDeviceIds.supportedIds, UsbIdUtils.makeKey(deviceVid, devicePid)) >= 0) {
                    result = new ProlificSerialDevice(device, connection);
                } else if (Arrays.binarySearch(Ch34xDeviceIds.supportedIds, UsbIdUtils.makeKey(deviceVid, devicePid)) >= 0) {
                    // Automatic CH34x setup also forces the DTR and RTS states off and binds
                    // interface 0 explicitly.
                    Ch34xSerialDevice driver = new Ch34xSerialDevice(connection);
                    driver.rtsCtsEnabled = false; driver.dtrDsrEnabled = false; driver.ctsState = false;
                    driver.dsrState = false; driver.dtrState = false; driver.rtsState = false;
                    driver.usbInterface = device.getInterface(0);
                    result = driver;
                } else {
                    // Fallback: the first interface of CDC data class selects the CDC driver. With
                    // none, result stays null and performConnect reports failure.
                    int numberOfInterfaces = device.getInterfaceCount();

                    result = null;
                    for (int i = 0; i < numberOfInterfaces; ++i) {
                        final UsbInterface usbInterface = device.getInterface(i);
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) { // We have a serial device!
                            result = new CdcSerialDevice(device, connection);
                            break;
                        }
                    }
                }
                break;

            default:
                result = null;
        }

        return result;

    }


    /**
     * Zero or negative leaves the line untouched; 1 raises it, and any other positive value lowers
     * it, e.g. dtr=2 calls setDTR(false).
     */
    private void setSpecialLines(int dtr, int rts) {
        if (dtr > 0) {
            mSerialDevice.setDTR(dtr == 1);
        }

        if (rts > 0) {
            mSerialDevice.setRTS(rts == 1);
        }
    }


    /**
     * Returns 4 at once, before the outcome is known; the result arrives later through
     * nutsSerialOpenImmediate. The pointer is stored before the thread starts, so the thread sees
     * it.
     */
    public int connect(String targetDriverName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts, long nativeSerialPtr) {

        mNativeSerialPtr = nativeSerialPtr;
        mThread = new Thread(new SerialConnectTask(this, targetDriverName, deviceInfo, baudRate, vendorId, productId, dtr, rts, 0));
        mThread.start();
        return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
    }

    /**
     * Zeroes the pointer first so incoming data stops reaching native code, then interrupts any
     * connect still running and releases the device and connection.
     */
    public void close() {
        mNativeSerialPtr = 0;
        log("FELHR: Closing connection...");
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        releaseResources();
    }

    /**
     * Returns false without writing when no device is open. Writes are serialized on this
     * instance; a failure is logged, reported to native code through nutsSerialError, and returns
     * false.
     */
    public boolean write(byte[] data) {
        boolean res = false;
        try {
            if (mSerialDevice != null) {
                synchronized (this) {
                    mSerialDevice.write(data);
                    res = true;
                }
            }
        }
        catch (Exception e) {
            log("FELHR: Exception in write: " + e);
            RealDashSerialCommon.nutsSerialError(mNativeSerialPtr, e.toString());
        }
        return res;
    }

}
