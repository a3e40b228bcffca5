/*
 * Wraps a USB serial adapter, through the felhr usbserial library, for blocking reads and writes
 * driven by a native caller. connect locates the device with RealDashSerialCommon and asks for
 * permission if needed. It then opens a USB connection, builds and synchronously opens the port,
 * configures it as 8N1 with no flow control, and creates the input and output streams. read and
 * write use those streams, and close clears the native pointer and the streams and then closes the
 * port. nativeSerialPtr is shared state: read hands out data only while it is non-zero, so connect
 * must run before read and write return anything.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.SerialInputStream;
import com.felhr.usbserial.SerialOutputStream;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

class RealDashSerialSync {
    /**
     * Gates every log call in the class; setting it to 0 silences all serial logging.
     */
    private static final int LOG = 1;
    private UsbDevice mDevice = null; // USB
    private UsbDeviceConnection mConnection = null;
    private UsbSerialDevice mSerialDevice = null; //Serial port
    /**
     * Only a default; connect overwrites it with the requested baud before the port is configured.
     */
    private int mBaudRate = 115200;
    private static final String TAG = "NUTS-SERIAL";
    private long nativeSerialPtr = 0; // Native serial pointer; reset to 0 on close, data is only returned while it is set

    private SerialInputStream mSerialInputStream = null;
    private SerialOutputStream mSerialOutputStream = null;
    /**
     * Reused by every read call. Its 32768 bytes equal the 64 * 512 buffer given to the input
     * stream, so one stream read fits.
     */
    private byte[] recvBuffer = new byte[32768];

    public RealDashSerialSync() {
    }

    public static String[] getSerialDevices() {
        // Device enumeration is shared with other serial modes, so it is delegated rather than
        // kept here.
        return RealDashSerialCommon.getSerialDevices();
    }

    // Closes the serial port and drops the streams.
    public void close() {

        nativeSerialPtr = 0; // First assign 0 to serial pointer so we don't use serial from C after this.

        if (LOG > 0) {
            RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: close, entering");
        }

        try {
            // The stream references are only dropped, not closed; the port itself is closed by
            // syncClose below.
            if (mSerialInputStream != null) {
                mSerialInputStream = null;
            }
            if (mSerialOutputStream != null) {
                mSerialOutputStream = null;
            }

            if (mSerialDevice != null) {
                mSerialDevice.syncClose();
                mSerialDevice = null;
            }
        }
        catch (Exception e) {
            if (LOG > 0) {
                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: RealDashSerialSync: Exception in close: " + e.toString());
            }
        }

        if (LOG > 0) {
            RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: close, leaving");
        }

    }

    // Connect serial port. First create connection to USB interface. If connection is obtained, create serial port,
    // apply configuration (baud, 8N1, NoFlow), and open serial port. Also if permission is needed for this device,
    // raise request permission dialog to user. If device is allowed and unavailable, connection will be null.
    // If UsbSerialDevice.createUsbSerialDevice() fails to create the port, serialDevice will be null.
    public int connect(String serialDeviceInfo, String serialDeviceSerialNumber, int baud, int vid, int pid, int dtrMode, long serialPtr) {

        if (LOG > 0) {
            RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: connect: " + serialDeviceInfo + ", serialNumber: " + serialDeviceSerialNumber + ", baud: " + baud + ", vid: " + vid + ", pid: " + pid);
        }

        //Store the native C pointer
        nativeSerialPtr = serialPtr;


        UsbManager usbManager = null;

        // Stored so the value survives in a field, and applied after the port opens.
        mBaudRate = baud;

        try {
            // Shared setup must run before findSerialDevice is used.
            RealDashSerialCommon.staticInit();

            //Make sure serial device info is sane..
            if (serialDeviceInfo.compareTo("USB-SERIAL") == 0) {
                serialDeviceInfo = "";
            }

            // Format: vid,pid[,serialNumber]
            if (serialDeviceSerialNumber != null && serialDeviceSerialNumber.length() > 2) {
                try {
                    String[] serialInfo = serialDeviceSerialNumber.split(",");
                    int parsedVid = Integer.parseInt(serialInfo[0]);
                    int parsedPid = Integer.parseInt(serialInfo[1]);
                    String parsedSn;
                    if (serialInfo.length > 2 && serialInfo[2].length() > 0) {
                        parsedSn = serialInfo[2];
                    }
                    else {
                        parsedSn = "";
                    }

                    if (LOG > 0) {
                        RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: Parsed vid: " + parsedVid + ", pid: " + parsedPid + ", sn: " + parsedSn);
                    }

                    // Assigned only after both numbers parse, so a parse failure leaves all three
                    // original arguments untouched rather than half-updated.
                    vid = parsedVid;
                    pid = parsedPid;
                    serialDeviceSerialNumber = parsedSn;

                } catch (Exception e) {
                    // A non-numeric field or a missing pid lands here; the caller's vid, pid and
                    // serial number are then used for the lookup.
                    RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: Failed to parse vid-pid-sn: " + e.toString());
                }
            }

            // Needs a current activity; if getting it throws, the outer catch logs it and the
            // final check reports failure.
            usbManager = (UsbManager) NutsActivityContainer.getActivity().getSystemService(Context.USB_SERVICE);
            mDevice = RealDashSerialCommon.findSerialDevice(serialDeviceInfo, serialDeviceSerialNumber, vid, pid, usbManager);

            // A null device skips straight to the final check, which returns
            // CONNECT_STATUS_FAILED.
            if (mDevice != null) {

                if (LOG > 0) {
                    RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: findSerialDevice complete. Device " + NutsUsbManager.getUsbDeviceInfo(mDevice));
                }

                // Without permission, a request is raised and FAILED is returned at once; the
                // caller has to call connect again once the user grants access.
                if (usbManager.hasPermission(mDevice)) {

                    mConnection = usbManager.openDevice(mDevice);
                    if (LOG > 0) {
                        RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: connection created");
                    }

                    // This one vid/pid pair, possibly taken from the parsed string, is built as
                    // CP2102SerialDevice directly instead of going through the library's
                    // detection.
                    if (vid == 0x12b8 && pid == 0xec60) {
                        mSerialDevice = new CP2102SerialDevice(mDevice, mConnection);
                    } else {
                        mSerialDevice = UsbSerialDevice.createUsbSerialDevice(mDevice, mConnection);
                    }


                    if (mSerialDevice != null) {
                        if (LOG > 0) {
                            RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: port created");
                        }

                        // The port must be opened before any setting is applied, which is why
                        // configuration sits inside this branch.
                        if (mSerialDevice.syncOpen()) {

                            if (LOG > 0) {
                                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: serialDevice opened");
                            }

                            mSerialDevice.setBaudRate(mBaudRate);
                            mSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            mSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            mSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                            mSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);


                            // 1 raises DTR and 2 lowers it; any other value leaves DTR as the
                            // driver set it on open.
                            if (dtrMode == 1) {
                                mSerialDevice.setDTR(true);
                            } else if (dtrMode == 2) {
                                mSerialDevice.setDTR(false);
                            }

                            // 64 * 512 = 32768 bytes, matching recvBuffer.
                            mSerialInputStream   = new SerialInputStream(mSerialDevice,64 * 512);
                            mSerialOutputStream  = mSerialDevice.getOutputStream();

                        } else {
                            if (LOG > 0) {
                                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: serialDevice.open failed");
                            }
                            // On an open failure the port and the connection are cleared and
                            // FAILED is returned without reaching the final check.
                            mSerialDevice = null;
                            mConnection.close();
                            mConnection = null;

                            return RealDashSerialCommon.CONNECT_STATUS_FAILED;
                        }
                    } else {
                        if (LOG > 0) {
                            RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: createUsbSerialDevice returned null. Propably unsupported hardware.");
                        }

                        // Closed here so an unusable connection is not left open when the hardware
                        // is unsupported.
                        if (mConnection != null) {
                            mConnection.close();
                            mConnection = null;
                        }
                        return RealDashSerialCommon.CONNECT_STATUS_UNSUPPORTED_DEVICE;
                    }

                } else {

                    if (LOG > 0) {
                        RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: no permission to use device: " + NutsUsbManager.getUsbDeviceInfo(mDevice));
                    }

                    NutsUsbManager.requestPermission(usbManager, mDevice);
                    return RealDashSerialCommon.CONNECT_STATUS_FAILED;
                }

            }
        }
        catch (Exception e) {
            if (LOG > 0) {
                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: RealDashSerialSync: Exception in connect: " + e.toString());
            }
        }

        // OK requires a device, a connection and a port all to be set.
        if (mDevice != null && mSerialDevice != null && mConnection != null) {
            if (LOG > 0) {
                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: connect: OK");
            }

            return RealDashSerialCommon.CONNECT_STATUS_OK;
        } else {
            if (LOG > 0) {
                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: connection failed");

                if (mDevice == null) {
                    RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: serial device is null");
                }
                if (mSerialDevice == null) {
                    RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: serial port is null");
                }
                if (mConnection == null) {
                    RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: connection is null");
                }
            }

            return RealDashSerialCommon.CONNECT_STATUS_FAILED;
        }
    }

    // Returns the bytes read from the serial port, or null if nothing was read.
    public byte[] read() {
        // Stays null when there is no stream, when nothing was read, or when reading threw.
        byte[] retBuffer = null;
        try {
            if ( mSerialInputStream != null) {
                int count = mSerialInputStream.read(recvBuffer);
                // Bytes are dropped if the native pointer was cleared by close. Otherwise exactly
                // count bytes are copied out; for example, a count of 5 gives a new 5-byte array.
                // The caller therefore gets the real length and no reference to the reused buffer.
                if (count >= 1 && nativeSerialPtr != 0) {
                    retBuffer = new byte[count];
                    System.arraycopy(recvBuffer, 0, retBuffer, 0, count);
                } else {
                    retBuffer = null;
                }
            }
        }
        catch (Exception e) {
            if (LOG > 0) {
                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: RealDashSerialSync: Exception in read: " + e.toString());
            }
        }

       return retBuffer;
    }

    // Writes data to the serial port; returns true if it was written.
    public boolean write(byte [] data) {
        // Stays false if connect never created the stream, close has cleared it, or the write
        // threw; true means the write call returned.
        boolean ret = false;
        try {
            if ( mSerialOutputStream != null) {
                mSerialOutputStream.write(data);

                if (LOG > 0) {
                    // Logs every write with its length.
                    RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: RealDashSerialSync: write: " + data.length + " bytes");
                }

                ret = true;
            }
        }
        catch (Exception e) {
            if (LOG > 0) {
                RealDashSerialCommon.nutsSerialLog("SERIAL_SYNC: RealDashSerialSync: Exception in write: " + e.toString());
            }
        }

        return ret;
    }

}
