/*
 * Opens a USB serial link for native code through the usb-serial-for-android drivers and passes
 * bytes both ways. connect stores the native pointer and starts a thread, and performConnect
 * parses the device info and finds the device. setupDeviceConnection then probes for a matching
 * driver, checks permission, opens and configures port 0, and starts a SerialIoManager with this
 * object as its listener, so data and errors come back through onNewData and onRunError. The
 * outcome is reported to native code through nutsSerialOpenImmediate on every path. close zeroes
 * the native pointer, then releases the port, the connection and the IO manager.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.Failures;
import unnamed.SerialIoListener;
import unnamed.SerialIoManager;
import unnamed.SerialIoState;
import unnamed.SerialIoWorker;

// Serial connection through the usb-serial-for-android drivers.
class RealDashSerialMIK3Y implements SerialIoListener {
    private static final String TAG = "NUTS-SERIAL";
    private static final int LOG = 1;

    /**
     * Static entry that runs the blocking connect sequence on the calling thread, since
     * connectOnThread is private.
     */
    public static void forwardConnect(RealDashSerialMIK3Y serial, String deviceName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts) {
        serial.connectOnThread(deviceName, deviceInfo, baudRate, vendorId, productId, dtr, rts);
    }

    /**
     * Native address set by connect; zero means nothing should be forwarded. The connect thread,
     * the IO callbacks and callers all read it, hence volatile.
     */
    private volatile long mNativeSerialPtr = 0;

    private volatile UsbSerialPort mPort = null;
    private volatile UsbDeviceConnection mConnection = null;
    /**
     * Created by startIOManager and torn down by releaseResources; it holds the listener reference
     * that delivers onNewData.
     */
    private SerialIoManager mIOManager = null;

    private volatile Thread mThread = null;

    public RealDashSerialMIK3Y()
    {

    }

    /**
     * Builds a prober for the driver type chosen by getKnownDriver. Types 1 to 5 register only
     * this vid/pid with one driver class, 100 uses the library's default prober, and any other
     * type leaves the list null. The list can cover other attached devices, so the caller still
     * matches by device.
     */
    private List<UsbSerialDriver> GetDrivers(int vendorId, int productId, UsbManager manager) {
        RealDashSerialCommon.nutsSerialLog("MIK3Y: GetDrivers. Looking for drivers for vid: " + vendorId + ", pid: " + productId + ".");
        List<UsbSerialDriver> drivers = null;
        int driverType = RealDashSerialCommon.getKnownDriver(vendorId, productId);

        switch (driverType){
            case RealDashSerialCommon.USB_DRIVER_CDCACM:
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vendorId + ", pid: " + productId + ". CdcAcmSerialDriver");
                ProbeTable customTable = new ProbeTable();
                customTable.addProduct(vendorId, productId, CdcAcmSerialDriver.class);

                UsbSerialProber prober = new UsbSerialProber(customTable);
                drivers = prober.findAllDrivers(manager);
                break;

            case RealDashSerialCommon.USB_DRIVER_FTDI:
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vendorId + " (0x0403), pid: " + productId +" (0x9728). MaxxECU");
                ProbeTable ftdiTable = new ProbeTable();
                ftdiTable.addProduct(vendorId, productId, FtdiSerialDriver.class);

                UsbSerialProber ftdiProber = new UsbSerialProber(ftdiTable);
                drivers = ftdiProber.findAllDrivers(manager);
                break;


            case RealDashSerialCommon.USB_DRIVER_CP21XX:
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vendorId + ", pid: " + productId + ". CP21XX: Link, Vipec or Pro Tune ECU");
                // For Link ECU and other devices that use this driver
                ProbeTable cp21xxProbe = new ProbeTable();
                cp21xxProbe.addProduct(vendorId, productId, Cp21xxSerialDriver.class);

                UsbSerialProber cp21xxProber = new UsbSerialProber(cp21xxProbe);
                drivers = cp21xxProber.findAllDrivers(manager);
                break;

            case RealDashSerialCommon.USB_DRIVER_CH34:
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vendorId + ", pid: " + productId + ". CH34X"); // CH34X drivers

                ProbeTable ch34customTable = new ProbeTable();
                ch34customTable.addProduct(vendorId, productId, Ch34xSerialDriver.class);

                UsbSerialProber ch34prober = new UsbSerialProber(ch34customTable);
                drivers = ch34prober.findAllDrivers(manager);
                break;

            case RealDashSerialCommon.USB_DRIVER_PROLIFIC:
                RealDashSerialCommon.nutsSerialLog("MIK3Y: custom probe for vid: " + vendorId + ", pid: " + productId + ". Prolific"); // Prolific drivers

                ProbeTable prolificTable = new ProbeTable();
                prolificTable.addProduct(vendorId, productId, ProlificSerialDriver.class);

                UsbSerialProber prolificProber = new UsbSerialProber(prolificTable);
                drivers = prolificProber.findAllDrivers(manager);
                break;


            case RealDashSerialCommon.USB_DRIVER_AUTOMATIC:
                RealDashSerialCommon.nutsSerialLog("MIK3Y: vid: " + vendorId + ", pid: " + productId + ". Unknown, handle as automatic");

                drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
                break;
        }

        // Null and empty are only logged here; the caller receives them as they are.
        if (drivers == null || drivers.isEmpty()) {
            RealDashSerialCommon.nutsSerialLog("MIK3Y: GetDrivers returned no results (unsupported)");
        }

        return drivers;
    }

    /**
     * Matches on the system device name as well as the ids, so two identical adapters are told
     * apart by their device path.
     */
    private boolean deviceMatches(UsbDevice device1, UsbDevice device2) {
        return device1.getDeviceName().equals(device2.getDeviceName())
                && device1.getProductId() == device2.getProductId()
                && device1.getVendorId() == device2.getVendorId();
    }

    private UsbManager getUsbManager() {
        return (UsbManager) NutsActivityContainer.getActivity().getSystemService(Context.USB_SERVICE);
    }

    private void connectOnThread(String deviceName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts) {
        performConnect(deviceName, deviceInfo, baudRate, vendorId, productId, dtr, rts);
    }

    private void log(String text) {
        RealDashSerialCommon.nutsSerialLog(text);
    }

    /**
     * Runs on the connect thread. Success means setupDeviceConnection returned a connection and
     * close did not run meanwhile. A missing device, a permission request or no matching driver
     * ends with failure reported in the finally block, which also clears mThread.
     */
    private void performConnect(String deviceName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts) {
        boolean success = false;

        try {
            RealDashSerialCommon.staticInit();

            log("MIK3Y: Connecting to device: " + deviceName);

            UsbManager manager = getUsbManager();

            // Uses the shared parser in RealDashSerialCommon to split deviceInfo into driver name,
            // serial number, vendor id and product id strings.
            String[] deviceDetails = RealDashSerialCommon.parseDeviceInfo(deviceName, deviceInfo, vendorId, productId);
            deviceName = deviceDetails[0];
            String serialNumber = deviceDetails[1];
            vendorId = Integer.parseInt(deviceDetails[2]);
            productId = Integer.parseInt(deviceDetails[3]);

            UsbDevice device = RealDashSerialCommon.findSerialDevice(deviceName, serialNumber, vendorId, productId, manager);
            if (device == null) {
                return;
            }

            // setupDeviceConnection already stores mConnection; this assignment writes back the
            // same value, or null when nothing was opened.
            mConnection = setupDeviceConnection(device, manager, baudRate, dtr, rts);

            // close ran during the connect, so what this attempt opened is released here
            if (mNativeSerialPtr == 0) {
                releaseResources();
            }
            if (mConnection != null) {
                log("MIK3Y: connection established: " + device.getDeviceName());
                success = true;
            }
        } catch (Exception e) {
            log("MIK3Y: Exception in connect: " + e);
            releaseResources();
        } finally {
            RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, success ? RealDashSerialCommon.CONNECT_STATUS_OK : RealDashSerialCommon.CONNECT_STATUS_FAILED);
            mThread = null;
        }
    }

    /**
     * Closes the port, then the connection. It then detaches the IO manager's listener under the
     * manager's lock, so no callback reaches this object after release, before stopping the
     * manager. Synchronized, as close and the connect thread can both call it.
     */
    private synchronized void releaseResources() {

        closePort();
        closeConnection();

        if (mIOManager != null) {
            synchronized (mIOManager) {
                mIOManager.listener = null;
            }
            mIOManager.stop();
            mIOManager = null;
        }
    }

    private void closeConnection() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    private void closePort() {
        try {
            if (mPort != null) {
                mPort.close();
                mPort = null;
            }
        } catch (IOException e) {
            log("MIK3Y: Exception while closing port: " + e);
        }
    }


    /**
     * The port must be opened on mConnection before parameters can be set; the line is fixed at 8
     * data bits, 1 stop bit and no parity, at the requested baud rate.
     */
    private void configurePort(int baudRate, int dtr, int rts) throws IOException {

        mPort.open(mConnection);

        mPort.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE);

        setSpecialLines(dtr, rts);
    }

    /**
     * Zero or negative leaves the line untouched; 1 raises it, and any other positive value lowers
     * it, e.g. rts=2 calls setRTS(false).
     */
    private void setSpecialLines(int dtr, int rts) throws IOException {
        if (dtr > 0) {
            mPort.setDTR(dtr == 1);
        }

        if (rts > 0) {
            mPort.setRTS(rts == 1);
        }
    }

    /**
     * Takes the first driver whose device matches and uses only its first port. Without permission
     * it requests it and returns null, so the attempt fails; with no match it also returns null.
     */
    private UsbDeviceConnection setupDeviceConnection(UsbDevice device, UsbManager manager, int baudRate, int dtr, int rts) throws IOException {
        List<UsbSerialDriver> drivers = GetDrivers(device.getVendorId(), device.getProductId(), manager);

        for (UsbSerialDriver driver : drivers) {
            if (deviceMatches(driver.getDevice(), device)) {
                if (!manager.hasPermission(device)) {
                    NutsUsbManager.requestPermission(manager, device);
                    return null;
                }

                // Stored in the field before configurePort, because configurePort opens the port
                // on mConnection.
                mConnection = manager.openDevice(driver.getDevice());

                mPort = driver.getPorts().get(0);
                configurePort(baudRate, dtr, rts);

                startIOManager();

                return mConnection;
            }
        }

        return null;
    }

    /**
     * Wires a SerialIoManager to the port with this object as listener, queues two read requests
     * sized to its read buffer, and starts its read and write threads.
     */
    private void startIOManager() {
        mIOManager = new SerialIoManager(mPort, this);

        // Keep two read requests queued on the port
        mIOManager.port.setReadQueue(2, mIOManager.readBuffer.capacity());
        mIOManager.readQueueBufferCount = 2;

        // Start the read and write loops and wait until both have started
        SerialIoManager ioManager = mIOManager;
        // Repeats the read-queue setup with the count just stored, so the values are the same: two
        // requests of readBuffer capacity.
        ioManager.port.setReadQueue(ioManager.readQueueBufferCount, ioManager.readBuffer.capacity());
        AtomicReference<SerialIoState> state = ioManager.state;
        // Only the thread that moves the state from STOPPED to STARTING starts workers. The loop
        // retries while the state still reads STOPPED after a lost race, and any other state ends
        // in Failures.fail.
        do {
            if (state.compareAndSet(SerialIoState.STOPPED, SerialIoState.STARTING)) {
                // Latch count 2, one for each worker thread started below; the state becomes
                // RUNNING only after await returns.
                ioManager.startLatch = new CountDownLatch(2);
                new Thread(new SerialIoWorker(ioManager, 0), SerialIoManager.class.getSimpleName().concat("_read")).start();
                new Thread(new SerialIoWorker(ioManager, 1), SerialIoManager.class.getSimpleName().concat("_write")).start();
                try {
                    ioManager.startLatch.await();
                    state.set(SerialIoState.RUNNING);
                    return;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (state.get() == SerialIoState.STOPPED);
        Failures.fail("already started");
    }


    /**
     * Returns 4 at once, before the outcome is known; success or failure arrives later through
     * nutsSerialOpenImmediate. The pointer is set before the thread starts.
     */
    public int connect(String deviceName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts, long nativeSerialPtr) {

        mNativeSerialPtr = nativeSerialPtr;
        mThread = new Thread(new SerialConnectTask(this, deviceName, deviceInfo, baudRate, vendorId, productId, dtr, rts, 1));
        mThread.start();
        return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
    }

    /**
     * Zeroes the pointer first so onNewData stops forwarding, interrupts a connect still in
     * progress, then releases everything.
     */
    public void close() {
        mNativeSerialPtr = 0;
        log("MIK3Y: Closing connection...");
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        releaseResources();
    }

    /**
     * Returns false without writing when no port is open; each write waits at most 500 ms. A
     * failure is logged, reported through nutsSerialError, and returns false.
     */
    public boolean write(byte[] data) {
        boolean res = false;
        try {
            if (mPort != null) {
                mPort.write(data, 500);
                res = true;
            }
        }
        catch (Exception e) {
            log("MIK3Y: Exception in write: " + e);
            RealDashSerialCommon.nutsSerialError(mNativeSerialPtr, e.toString());
        }
        return res;
    }

    /**
     * Listener callback for received bytes; they are forwarded only while a native pointer is set
     * and the IO manager still exists.
     */
    @Override
    public void onNewData(byte[] data) {
        if (mNativeSerialPtr != 0 && mIOManager != null) {
            RealDashSerialCommon.nutsSerialDataImmediate(data, data.length, mNativeSerialPtr);
        }
    }

    /**
     * Reports the IO error to native code with the current pointer, which is zero after close.
     */
    @Override
    public void onRunError(Exception e) {
        log("MIK3Y: onRunError: Exception: " + e);
        RealDashSerialCommon.nutsSerialError(mNativeSerialPtr, e.toString());
    }

}
