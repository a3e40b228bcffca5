/*
 * Static Bluetooth helpers. Adapter lookups and enabled checks go through getDefaultAdapterSafe
 * and isAdapterEnabledSafe, which turn any Throwable into null or false and report it to
 * NutsBluetoothRecoveryController under the calling operation's name. Scanning goes to one
 * NutsBluetoothScanner kept in a static field and created on the first scan. Permission requests
 * and the enable dialog use the activity held by NutsActivityContainer. Once enableAdapter has
 * launched the dialog, a static flag makes later enable requests refuse.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

class NutsBluetooth 
{
    private static final String TAG = "NUTS-BT";
    private static final int LOG = 0;

    private final static int BLUETOOTH_ACTIVATE_CODE = 245344;
    /**
     * Set to 1 once the enable dialog has been launched; while it is non-zero, enableAdapter
     * returns false without asking again, and nothing in this class resets it.
     */
    public static int mBluetoothActivationRequested = 0;
    /**
     * Shared by all static calls and created by the first scanDevices; until then stopScan and
     * clearScanResults do nothing.
     */
    private static NutsBluetoothScanner mScanner = null;

    public NutsBluetooth() {}

    public static void scanDevices() {
        // Permissions are requested first, but the scan starts right away without waiting for the
        // user's answer.
        requestPermissions();
        if (mScanner == null) {
            mScanner = new NutsBluetoothScanner();
        }
        mScanner.startScan();
    }

    public static void stopScan(){
        if (mScanner != null) {
            mScanner.stopScan();
        }
    }

    public static void clearScanResults() {
        if (mScanner != null) {
            mScanner.stopScan();
            mScanner.clearResults();
        }
    }

    public static boolean enableAdapterAutomatic() {
        final BluetoothAdapter bluetoothAdapter = getDefaultAdapterSafe("enableAdapterAutomatic");
        // Enables only when an adapter exists, it is off and the recovery controller allows an
        // automatic attempt. True means enable() returned without throwing, not that the adapter
        // is already on.
        if ((bluetoothAdapter != null)
            && !isAdapterEnabledSafe(bluetoothAdapter, "enableAdapterAutomatic")
            && NutsBluetoothRecoveryController.canAttemptAutomaticEnable()) {
            try {
                bluetoothAdapter.enable();
                return true;
            } catch(Throwable e) {
                NutsBluetoothRecoveryController.reportAdapterException("enableAdapterAutomatic", e);
                return false;
            }
        }
        return false;
    }

    public static boolean enableAdapter() {
        if (mBluetoothActivationRequested != 0) {
            return false;
        }
        final Activity activity = NutsActivityContainer.getActivity();
        if (activity == null) {
            return false;
        }
        final BluetoothAdapter bluetoothAdapter = getDefaultAdapterSafe("enableAdapter");
        if (bluetoothAdapter == null) {
            return false;
        }

        // An adapter that is already on skips the dialog. Otherwise the system enable request
        // starts with BLUETOOTH_ACTIVATE_CODE, and the flag is set only after that call succeeds,
        // so a failed launch can be retried.
        if (!isAdapterEnabledSafe(bluetoothAdapter, "enableAdapter")) {
            try {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, BLUETOOTH_ACTIVATE_CODE);
                mBluetoothActivationRequested = 1;
            } catch(Exception e) {
                Log.e(TAG, "Exception in enableAdapter: " + e.toString());
            }
        }
        // The adapter is non-null here, so the result is true whether the dialog was shown,
        // skipped or failed to launch.
        return (bluetoothAdapter != null);
    }

    public static void disableAdapter() {
        final BluetoothAdapter bluetoothAdapter = getDefaultAdapterSafe("disableAdapter");
        if (bluetoothAdapter != null)
        {
            try {
                bluetoothAdapter.disable();
            } catch(Throwable e) {
                NutsBluetoothRecoveryController.reportAdapterException("disableAdapter", e);
            }
        }
    }

    public static BluetoothAdapter getDefaultAdapterSafe(String operation) {
        try {
            // Any Throwable, not just Exception, becomes null, and the operation name labels the
            // report.
            return BluetoothAdapter.getDefaultAdapter();
        } catch(Throwable e) {
            NutsBluetoothRecoveryController.reportAdapterException(operation, e);
            return null;
        }
    }

    public static boolean isAdapterEnabledSafe(BluetoothAdapter adapter, String operation) {
        // A null adapter reads as disabled and produces no report.
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled();
        } catch(Throwable e) {
            NutsBluetoothRecoveryController.reportAdapterException(operation, e);
            return false;
        }
    }

    public static boolean isEnabled()
    {
        final BluetoothAdapter bluetoothAdapter = getDefaultAdapterSafe("isEnabled");
        if (bluetoothAdapter != null) {
            return isAdapterEnabledSafe(bluetoothAdapter, "isEnabled");
        }
        return false;
    }

    public static void cancelDiscovery() {
        try {
            final BluetoothAdapter bluetoothAdapter = getDefaultAdapterSafe("cancelDiscovery");
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch(Exception e) {
            Log.e(TAG, "Exception in cancelDiscovery: " + e.toString());
        }
    }

    public static String BluetoothDeviceToString(final BluetoothDevice device, String defaultName) {
        // The name is defaultName if it is non-empty, else the device's own name, else its
        // address, and it is joined to the address as name<->address. With no names at all, the
        // address appears on both sides; a null device throws.
        String deviceAddress = device.getAddress();
        String deviceName = defaultName;
        if((deviceName == null || deviceName.isEmpty()))
        {
            deviceName = device.getName();
        }
        if(deviceName == null || deviceName.isEmpty())
        {
            deviceName = deviceAddress;
        }
        return deviceName + "<->" + deviceAddress;
    }

    public static String BluetoothDeviceToString(final BluetoothDevice device) {
        return BluetoothDeviceToString(device, null);
    }

    public static void requestAppPermissions(String permissions[]) {
        NutsActivityContainer.requestAppPermissions(true, permissions);
    }

    public static void requestPermissions() {
        String[] appPermissions;
        // From API 31 the two runtime Bluetooth permissions are requested; older releases ask for
        // BLUETOOTH, BLUETOOTH_ADMIN and fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            appPermissions = new String[] {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            };
        } else {
			appPermissions = new String[] {
				Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.ACCESS_FINE_LOCATION
			};
        }
        // Posted to the UI thread as a KillAppTask built with 1 and the list; with no activity,
        // nothing is requested.
        Activity activity = NutsActivityContainer.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new KillAppTask(1, appPermissions));
        }
    }

    public static void openBluetoothSettings(){
        Context activity = NutsActivityContainer.getActivity();
        if(activity != null){
            try{
                Intent i = new Intent();
                i.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                activity.startActivity(i);
            }catch(Exception e){
                Log.e(TAG, "Exception in openBluetoothSettings: " + e.toString());
            }
        }
    }
}
