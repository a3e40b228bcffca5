/*
 * Opens a USB serial adapter through the usbserial library and buffers incoming bytes so callers
 * can poll for them. connect finds the device through RealDashSerialCommon, checks permission,
 * opens the connection and port, sets 8N1 with no flow control and registers mCallback. The
 * callback appends each received chunk to mReceiveBuffer under the instance lock, and read() takes
 * the whole buffer and clears it, so bytes are handed out once and in arrival order. write sends
 * bytes straight to the port, and close releases it.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.Arrays;

class RealDashSerial {
    private static final int LOG = 1;
    private static final String TAG = "NUTS-SERIAL";
    private UsbDevice mDevice = null;
    private UsbDeviceConnection mConnection = null;
    private UsbSerialDevice mSerialDevice = null;
    /**
     * Set from connect's argument and reset to zero by close.
     */
    private long nativeSerialPtr = 0;
    /**
     * Bytes received but not yet taken by read(); null when nothing is pending. It is shared by
     * the read callback and read(), so both touch it only under the instance lock.
     */
    private byte[] mReceiveBuffer = null;
	
	public RealDashSerial() {}

	public static String[] getSerialDevices() {
		return 	RealDashSerialCommon.getSerialDevices();
	}


	/**
	 * nativeSerialPtr is cleared before the port is closed. If mSerialDevice.close throws, the
	 * exception is logged and the field keeps its reference because the assignment is skipped.
	 */
	public void close() {
		nativeSerialPtr = 0;
		
		RealDashSerialCommon.nutsSerialLog("SERIAL: close, entering");
		
		try {
			if (mSerialDevice!=null) {
				mSerialDevice.close();
				mSerialDevice = null;
			}
	
		} catch (Exception ex) {
			RealDashSerialCommon.nutsSerialLog("SERIAL: RealDashSerial: Exception in close: "+ex.toString());
		}

		RealDashSerialCommon.nutsSerialLog("SERIAL: close, leaving");

	}
	
	// Connect data callback
	private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] data) {
			
			try {
				// Copy data to our byte buffer
				synchronized (RealDashSerial.this) {
		            if (mReceiveBuffer==null)
		                mReceiveBuffer = Arrays.copyOf(data, data.length);
		            else {
		            	byte[] combined = new byte[mReceiveBuffer.length + data.length];
		            	
		            	System.arraycopy(mReceiveBuffer,0,combined,0,mReceiveBuffer.length);
		            	System.arraycopy(data,0,combined,mReceiveBuffer.length,data.length);
		            	
		            	mReceiveBuffer = combined;
		            }
				}
			} catch (Exception ex) {
				RealDashSerialCommon.nutsSerialLog("SERIAL: onReceivedData: Exception: "+ex.toString());
			}

		}
	};
    /**
     * A deviceName of "USB-SERIAL" becomes empty before the lookup. The do-while(false) block lets
     * a missing device break straight to the final status check.
     */
    public int connect(String deviceName, String serialNumber, int baud, int parametervid, int parameterpid, int dtr, long nativeserialptr) {
        // Return the following error codes
        // 1 OK
        // 5 Unsupported hardware
        // 0 Any other failure
    	int result = RealDashSerialCommon.CONNECT_STATUS_FAILED;
    	
    	RealDashSerialCommon.nutsSerialLog("SERIAL: connect: "+deviceName+", serialNumber: "+serialNumber+", baud: "+baud+", vid: "+parametervid+", pid: "+parameterpid);

    	nativeSerialPtr = nativeserialptr;
    	int vid = parametervid;
    	int pid = parameterpid;
    	
    	try {
	    	RealDashSerialCommon.staticInit();

	    	if (deviceName.compareTo("USB-SERIAL")==0) {
	    		deviceName = "";
	    	}
	
	    	do {
	    		// serialNumber may carry "vid,pid[,sn]"
	    		if ((serialNumber!=null) && (serialNumber.length()>2))
	    		{
	    			try {
	    				String []parts = serialNumber.split(",");
	    				int parsedVid = Integer.parseInt(parts[0]);
	    				int parsedPid = Integer.parseInt(parts[1]);
	    				
	    				if ((parts.length>2) && (parts[2].length()>0)) 
	    					serialNumber = parts[2];
	    				else
	    					serialNumber = "";
	    				
	    				vid = parsedVid;
	    				pid = parsedPid;
	    	    		RealDashSerialCommon.nutsSerialLog("SERIAL: Parsed vid: "+vid+", pid: "+pid+", sn: "+serialNumber);

	    			} catch (Exception ex2) {
	    	    		RealDashSerialCommon.nutsSerialLog("SERIAL: Failed to parse vid-pid-sn: "+ex2.toString());
	    			}
	    		}
	
	    		UsbManager usbManager = (UsbManager) NutsActivityContainer.getActivity().getSystemService(Context.USB_SERVICE);
		    	mDevice = RealDashSerialCommon.findSerialDevice(deviceName,serialNumber,vid,pid,usbManager);
		    	
				if (mDevice==null) {
					break;
				}
				
				RealDashSerialCommon.nutsSerialLog("SERIAL: findSerialDevice complete. Device "+NutsUsbManager.getUsbDeviceInfo(mDevice));
	
				// Without permission the method asks for it and returns failed at once. The caller
				// has to call connect again after permission is granted.
				if (!usbManager.hasPermission(mDevice)) {
					RealDashSerialCommon.nutsSerialLog("SERIAL: no permission to use device: "+NutsUsbManager.getUsbDeviceInfo(mDevice));
					NutsUsbManager.requestPermission(usbManager,mDevice);
					return RealDashSerialCommon.CONNECT_STATUS_FAILED;
				}
				mConnection = usbManager.openDevice(mDevice);
				RealDashSerialCommon.nutsSerialLog("SERIAL: connection created");
				
				
				// directly register for the CP2102 
				if ((vid==4792) && (pid==60512))
					mSerialDevice = new CP2102SerialDevice(mDevice, mConnection);
				else
					mSerialDevice = UsbSerialDevice.createUsbSerialDevice(mDevice, mConnection);
				// This path returns the unsupported-hardware status rather than plain failure, so
				// callers can tell the two apart.
				if (mSerialDevice == null) {
					RealDashSerialCommon.nutsSerialLog("SERIAL: createUsbSerialDevice returned null. Propably unsupported hardware.");
					if (mConnection != null) {
						mConnection.close();
						mConnection = null;
					}
					return RealDashSerialCommon.CONNECT_STATUS_UNSUPPORTED_DEVICE;
				}
				RealDashSerialCommon.nutsSerialLog("SERIAL: port created");
				
				
				if (!mSerialDevice.open())
    	    	{
					RealDashSerialCommon.nutsSerialLog("SERIAL: serialDevice.open failed");
					mSerialDevice = null;
					mConnection.close();
					mConnection = null;
    	    		return RealDashSerialCommon.CONNECT_STATUS_FAILED;
    	    	}
				RealDashSerialCommon.nutsSerialLog("SERIAL: serialDevice opened");
    	    	
				
				// Line settings are applied only after open succeeds.
				mSerialDevice.setBaudRate(baud);
				
				mSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
				mSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
				mSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
				mSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
				
				// From this point each received chunk collects in mReceiveBuffer until read()
				// takes it.
				mSerialDevice.read(mCallback);
				
				// A dtr of 1 raises DTR, 2 lowers it, and any other value leaves it untouched.
				if (dtr == 1)
					mSerialDevice.setDTR(true);
				else
					if (dtr == 2)
						mSerialDevice.setDTR(false);
	    	} while (false);
    	} catch(Exception ex) {
    		RealDashSerialCommon.nutsSerialLog("SERIAL: RealDashSerial: Exception in connect: "+ex.toString());
    	}
    	// Both a break and a caught exception end up here. Success depends only on all three
    	// fields being set, and each missing one is logged.
    	if ((mDevice!=null) && (mSerialDevice!=null) && (mConnection!=null)) {
    		RealDashSerialCommon.nutsSerialLog("SERIAL: connect: OK");
    		result = RealDashSerialCommon.CONNECT_STATUS_OK;
    	}
    	else {
    		RealDashSerialCommon.nutsSerialLog("SERIAL: connection failed");
    		if (mDevice==null) {
        		RealDashSerialCommon.nutsSerialLog("SERIAL: serial device is null");
    		}
    		if (mSerialDevice==null) {
        		RealDashSerialCommon.nutsSerialLog("SERIAL: serial port is null");    			
    		}
    		if (mConnection==null) {
        		RealDashSerialCommon.nutsSerialLog("SERIAL: connection is null");    			
    		}
    	}
    	
    	return result;
    }

	
    /**
     * Returns null when nothing is pending. Otherwise it returns every buffered byte and empties
     * the buffer, so a second call right after returns null.
     */
    public byte[] read() {
    	byte[] copy = null;
        // get data from buffer
        try {
        	synchronized (this) {
	        	if ((mReceiveBuffer!=null) && (mReceiveBuffer.length>0)) {
	        		copy = Arrays.copyOf(mReceiveBuffer, mReceiveBuffer.length);
	        		mReceiveBuffer = null;
	        	}
        	}
        } catch (Exception ex) {
        	RealDashSerialCommon.nutsSerialLog("SERIAL: RealDashSerial: Exception in read: "+ex.toString());
        }

        
        return copy;
    }

 
    /**
     * True only means a port existed and its write call did not throw.
     */
    public boolean write(byte [] buf) {
    	boolean result = false;
    	try {
			if (mSerialDevice!=null) {
				mSerialDevice.write(buf);
				result = true;
			}
    	} catch (Exception ex) {
    		RealDashSerialCommon.nutsSerialLog("SERIAL: RealDashSerial: Exception in writeSerialData: "+ex.toString());
    	}
		return result;
    }
    
    
}
