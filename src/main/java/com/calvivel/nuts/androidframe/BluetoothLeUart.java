package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

// Bluetooth LE UART support for Android.
// Abstracts the Bluetooth stack to make usage easy.
class BluetoothLeUart extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    // Internal UART state.
    private Context context;
    /**
     * Keys are held weakly, so a callback referenced nowhere else can vanish without
     * unregisterCallback. Values are unused.
     */
    private WeakHashMap<Callback, Object> callbacks;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private boolean scanning;
    private BluetoothGattCharacteristic modeChange;
        
    // Run single BLE session for now.
    private List<String> rejectedDeviceAddresses = new ArrayList<String>();
    /**
     * Non-null from the moment a scanned device is accepted until the attempt ends in scanFailure,
     * disconnect or a no-match discovery. While it is set, onLeScan ignores every result.
     */
    private BluetoothDevice checkingDevice = null;
    
    // Number of entries in supportedUUIDs.
    private static final int supportedUUIDCount = 5;
    
    // Client characteristic config UUID for enabling notifications.
    private static final UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // UUIDs of the UART service for UART devices we support.
    private static final UUID[] supportedUUIDs = {
    	UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
    	
    	UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),

        UUID.fromString("0000beef-0000-1000-8000-00805f9b34fb"),
        
       UUID.fromString("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2"),
       UUID.fromString("E47C8027-CCA1-4E3B-981F-BDC47ABEB5B5")
       
    };
    
    
    public BluetoothLeUart(Context ctx) {
        // Assign context.
        context = ctx;
        callbacks = new WeakHashMap<Callback, Object>();
        // null when the device has no Bluetooth; startScan and stopScan then do nothing.
        adapter = BluetoothAdapter.getDefaultAdapter();
        gatt = null;
        tx = null;
        rx = null;
        scanning = false;
       
    }

    // Handle a failure to connect to the device scan or discovery.
    private void connectFailure() {
    	rx = null;
    	tx = null;
        notifyOnConnectFailed(this);
    }

    // Notify all callbacks that the UART failed to connect.
    private void notifyOnConnectFailed(BluetoothLeUart uart) {
        // This iterates the live key set, so a callback must not register or unregister during a
        // notification, or ConcurrentModificationException is thrown. The null check skips a null
        // key, which WeakHashMap accepts.
        for (Callback cb : callbacks.keySet()) {
            if (cb != null) {
                cb.onConnectFailed(uart);
            }
        }
    }

    // Notify all callbacks that the UART is connected and ready.
    private void notifyOnConnected(BluetoothLeUart uart) {
        for (Callback cb : callbacks.keySet()) {
            if (cb != null) {
                cb.onConnected(uart);
            }
        }
    }

    // Notify all callbacks that the UART is disconnected.
    private void notifyOnDisconnected(BluetoothLeUart uart) {
        for (Callback cb : callbacks.keySet()) {
            if (cb != null) {
                cb.onDisconnected(uart);
            }
        }
    }

    // Notify all callbacks that data has been received from the UART.
    private void notifyOnReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        for (Callback cb : callbacks.keySet()) {
            if (cb != null) {
                cb.onReceive(uart, rx);
            }
        }
    }
    
    // Handle a failure to connect/discover service of a specific device.
	// try again
	private void scanFailure() {
		// Drops the current attempt, ignoring any error from gatt.disconnect or gatt.close, and
		// always resumes scanning.
		rx = null;
		tx = null;
		if (gatt != null) {
			try {
				gatt.disconnect();
				gatt.close();
			} catch (Exception e) {
				
			}
			gatt = null;
		}

		checkingDevice = null;
		
		startScan();
	}

    public void connect() {
        Log.i("NUTS-BLE2", "connect");
        // disconnect() clears per-session state and stopScan() clears the scanning flag, so
        // startScan() is not skipped by its own guard.
        disconnect();
        stopScan();
        startScan();
    }

    // Disconnect to a device if currently connected.
    public void disconnect() {
        Log.i("NUTS-BLE2", "disconnect");

    	// The client is closed, so the stack reports nothing more through onConnectionStateChange;
    	// no callback is notified from here.
    	if (gatt != null) {
    	    Log.i("NUTS-BLE2", "gatt.disconnect");
    		gatt.disconnect();
    		gatt.close();
    	}
		rejectedDeviceAddresses.clear();
		checkingDevice = null;
    	gatt = null;
    	tx = null;
    	rx = null;
        
    }

    /**
     * null before the first accepted device and after disconnect or scanFailure.
     */
    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    // Return true if connected to UART device, false otherwise.
    public boolean isConnected() {
        // Both are set only by a successful match in onServicesDiscovered and are cleared together
        // on failure or disconnect.
        return (tx != null && rx != null);
    }

    // Handlers for BluetoothGatt and LeScan events.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only notifications from the rx characteristic are forwarded. Other notifying
        // characteristics, such as modeChange, never reach callbacks.
        super.onCharacteristicChanged(gatt, characteristic);
        // Called when a remote characteristic changes (like the RX characteristic).
        if (rx.getUuid().compareTo(characteristic.getUuid()) == 0)
            notifyOnReceive(this, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // Called when a remote characteristic is read.
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Called when a remote characteristic is written.
        if (status==BluetoothGatt.GATT_SUCCESS) {
        	Log.i("NUTS-BLE2",": onCharacteristicWrite: success");
        }
        else {
        	Log.e("NUTS-BLE2",": onCharacteristicWrite: FAILED");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Called when the BLE adapter connects or disconnects from a remote device.
        // Check if an error occured.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Connected to the device, wait for the UART service to be discovered.
                if ((tx == null)  && (rx == null)) {
                    Log.i("NUTS-BLE2", "gatt.discoverServices");
                    // connectFailure only reports to callbacks. Unlike scanFailure, it neither
                    // drops gatt nor restarts scanning.
                    if (!gatt.discoverServices()) {
                        Log.i("NUTS-BLE2","Error starting service discovery");
                        connectFailure();
                    }
                }
            } 
            else {
                Log.i("NUTS-BLE2","Error connecting to device.");

                scanFailure();
            }
        }
        else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // Handle a disconnect event.

            Log.i("NUTS-BLE2","State changed to Disconnected.");

            // A disconnect after tx and rx were found is reported to callbacks and does not
            // rescan. A disconnect before that counts as a failed attempt and restarts the scan.
            // A disconnect that disconnect() requested is not reported, as it closes the client.
            if ( (tx != null) && (rx != null) ) {
            	tx = null;
            	rx = null;
                Log.i( "NUTS-BLE2","Call notifyOnDisconnected");
                notifyOnDisconnected(this);

            } else {
                Log.i("NUTS-BLE2","Call scanFailure");
                scanFailure();
            }
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Called when a device is found.
        if (checkingDevice !=null)
        	return;
        
        if ( (tx!= null) && (rx!=null) )
        	return;
        
        // If we already have a connection, get out.
        if ( gatt != null)
        	return;
        
		if ( rejectedDeviceAddresses.contains(device.getAddress())) {
			Log.i("NUTS-BLE2", "Reject scan");
			return;
		}

        
        	// Only the known module is accepted.
        	String modulemac = "00:11:67:42:03:D6";
        	
 			// Any device other than this one fixed address is ignored, and scanning continues.
 			if (device.getAddress().compareTo(modulemac)!=0) {
 				return;
 			}

        // Stop scanning and start connecting to the device.
        stopScan();

    	// Set before connectGatt so that any further scan result is ignored by the first guard
    	// while this attempt runs.
    	checkingDevice = device;

    	String str = "Found device. Address: " + checkingDevice.getAddress();
    	if (checkingDevice.getName() != null)
    		str+=". Name: "+checkingDevice.getName();
    	Log.i("NUTS-BLE2", str);

        Log.i("NUTS-BLE2","connectGatt");
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
        // devices. All GATT events come back to this object.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt==null){
            Log.i("NUTS-BLE2","connectGatt FAILED");
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    	super.onServicesDiscovered(gatt, status);
    	// Check if there was an error discovering services.
    	if (status != BluetoothGatt.GATT_SUCCESS) {
    		Log.i("NUTS-BLE2","service discovery failed.");
    		scanFailure();

    		return;
    	}

        Log.i("NUTS-BLE2","Services for device: "+gatt.getDevice().getAddress());

        for ( int i=0;i<gatt.getServices().size();i++) {
    		BluetoothGattService gattService = gatt.getServices().get(i);
    		if (gattService!=null) {
                Log.i("NUTS-BLE2","Found service: "+ gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for ( int j=0;j<characteristics.size();j++) {
                	BluetoothGattCharacteristic characteristic = characteristics.get(j);
                	if (characteristic!=null) {
                        Log.i("NUTS-BLE2","Found characteristics: "+ characteristic.getUuid().toString());
                	}
                }
        	}
        }
        
        BluetoothGattService service=null;
        int uuidIndex=0;
        // Services are tried in supportedUUIDs order and the first one present wins; uuidIndex is
        // left at its index for the log below. supportedUUIDCount must match the array length of 5:
        // a larger value throws, a smaller one skips entries.
        for ( uuidIndex=0;uuidIndex<supportedUUIDCount;uuidIndex++ ) {
	        service = gatt.getService(supportedUUIDs[uuidIndex]);
	        if (service!=null)
	        	break;
	    }

        if (service !=null) {
        	Log.i("NUTS-BLE2","Service Match: "+supportedUUIDs[uuidIndex].toString());

	        stopScan();

	        // Save reference to each UART characteristic.
	        List<BluetoothGattCharacteristic> gatCharList = service.getCharacteristics();
	        for (int ctr = 0; ctr < gatCharList.size(); ctr++) {
	        	BluetoothGattCharacteristic gcharacteristic = gatCharList.get(ctr);
	            if (gcharacteristic != null) {
	        		int properties = gcharacteristic.getProperties();
	        		// tx is the first characteristic in service order that can be written either
	        		// way. One with both write properties keeps the acknowledged write type,
	        		// because the check below runs only while tx is still null.
	        		if ((tx == null) && ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 )) {
	        			// Found tx (write) characteristic.
	        			tx = gcharacteristic;
	        			tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	        		}

	        		if ((tx == null) && (((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 )) ) {
	        			// Found tx (write with no response) characteristic.
	        			tx = gcharacteristic;
	        			tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	        		}
	        		
	        		// rx is the first notifying characteristic, and it can be the same object as
	        		// tx, which then keeps tx's write type.
	        		if ( (rx == null) && ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ) {
	        			// Found rx (notify)
	        			rx = gcharacteristic;
	        			if (rx != tx)
	        				rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	        		}
	        		
	        		// modeChange is never reset by disconnect or failure, so enabling it and
	        		// writing the single byte 0x01 happen only on the first connection that
	        		// exposes this UUID.
	        		if ((modeChange == null) && gcharacteristic.getUuid().toString().compareToIgnoreCase("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")==0 ) {
	        			modeChange = gcharacteristic;
	        				gatt.setCharacteristicNotification(modeChange, true);
	        			        byte[] outdata ={ 0x01 };
	        			        modeChange.setValue(outdata);
	        			        gatt.writeCharacteristic(modeChange);
	        		}
	        	}
	        }

	        // Now fire an event to say the UART is ready.
	        if ((tx != null && rx != null)) {
	            // Now make sure we register for notifications on the RX characteristic.
	            if (!gatt.setCharacteristicNotification(rx, true)) {
	            	Log.i("NUTS-BLE2","Failed to set notification for rx");
					scanFailure();
	            } else {
	                // The remote notifies only once its client config descriptor says so.
	                BluetoothGattDescriptor config = rx.getDescriptor(CLIENT_UUID);
	                if (config != null) {
	                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	                    gatt.writeDescriptor(config);
	                }
	                // Fire connected callback to tell the user we're connected.
	                notifyOnConnected(this);
	            }
	            
	        }
	        else {
            Log.i("NUTS-BLE2","no tx or rx found");
	    		// Otherwise our UART connection failed, try again.
				scanFailure();
	        }
        } else {
            Log.i("NUTS-BLE2","No matching service found");

            // Only checkingDevice is cleared. gatt stays set and scanning stays stopped, so no
            // other device is tried until connect() is called.
            checkingDevice = null;
        }
    
    }
    
    
    // End handlers for BluetoothGatt events.
    
    public void registerCallback(Callback cb) {
        // The value is unused; registering the same callback twice keeps one entry.
        callbacks.put(cb, null);
    }

    public void send(String data) {
        // Null and empty strings send nothing; text is encoded as UTF-8.
        if (data != null && !data.isEmpty()) {
            // Send data to connected UART device.
            send(data.getBytes(Charset.forName("UTF-8")));
        }
    }

    public void send(byte[] data) {
    	// Does nothing when not connected or given null or empty data. The whole array goes into
    	// one characteristic write; nothing here splits it.
    	if ((tx!=null) && (data !=null) && (gatt!=null) ) {
    		if (data.length>0) {
    			// Update TX characteristic value.  Note the setValue overload that takes a byte array must be used.
            	tx.setValue(data);

	    		gatt.writeCharacteristic(tx);
    		}
    	}
    }

    public void startScan() {
        // scanning is set even when startLeScan returns false, so later startScan calls do nothing
        // until stopScan runs.
        if ((adapter != null) && (!scanning)) {
            Log.i("NUTS-BLE2","Start LE Scan");
            scanning = true;
            if (!adapter.startLeScan(this)) {
                Log.i("NUTS-BLE2","startLeScan returned false");

            }
        }
    }

    public void stopScan() {
        if ((adapter != null) && (scanning)) {
            Log.i("NUTS-BLE2","Stop LE Scan");
            scanning = false;
            try {
                adapter.stopLeScan(this);
            } catch (NullPointerException ex) {
                // Some devices can throw a NPE here, just ignore it.
            }
        }
    }

    public void unregisterCallback(Callback cb) {
        callbacks.remove(cb);
    }


    // Basic callback structure for the UART, richer than Android's basic gatt callback to present
    // connection, disconnection, and data received events in a simple way.
    public interface Callback {
        public void onConnected(BluetoothLeUart uart);
        public void onConnectFailed(BluetoothLeUart uart);
        public void onDisconnected(BluetoothLeUart uart);
        public void onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx);
    }
}
