/*
 * Runs a two-phase Bluetooth device scan and reports the results to native code. Public startScan,
 * stopScan and clearResults post their work to a main-looper handler, and BLE callbacks and timers
 * post there too. A scan waits up to 10 seconds for permissions, lists bonded devices, runs a BLE
 * scan for BLE_SCAN_MS, then switches to classic discovery until it finishes or times out; if BLE
 * is unavailable or fails it moves to discovery at once. Each change resends the whole non-empty
 * device list, and ending a running scan calls nutsBluetoothDeviceScanStopped. The generation
 * counter makes delayed tasks from an ended scan do nothing.
 */
package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NutsBluetoothScanner
{
    private static final String TAG = "NUTS-BTSCAN";
    /**
     * Length of the BLE phase before classic discovery takes over.
     */
    private static final long BLE_SCAN_MS = 6000;
    /**
     * Cap on classic discovery in case the adapter never reports it finished.
     */
    private static final long CLASSIC_SCAN_TIMEOUT_MS = 15000;

    public enum ScanState
    {
        NONE,
        LE_SCAN,
        DISCOVERY
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Found devices in order of discovery, without duplicates; kept across scans until
     * clearResults.
     */
    private final ArrayList<BluetoothDevice> listItems = new ArrayList<>();
    /**
     * Names from BLE scan records keyed by device address, passed with the device when formatting
     * results.
     */
    private final Map<String, String> advertisedNames = new HashMap<>();
    private ScanState scanState = ScanState.NONE;
    /**
     * Raised when a scan starts and again when it ends; delayed tasks carry the value they were
     * made with and quit if it no longer matches.
     */
    private int generation;
    /**
     * Tells finishScan whether the discovery receiver must be unregistered.
     */
    private boolean receiverRegistered;
    private BluetoothLeScanner leScanner;
    private ScanCallback leCallback;

    /**
     * Broadcasts outside the discovery phase are ignored, so a late ACTION_FOUND during BLE or
     * after stop adds nothing.
     */
    private final BroadcastReceiver discoveryBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (scanState != ScanState.DISCOVERY)
                return;
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null)
                    deviceFound(device, null);
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
                finishScan();
        }
    };

    /**
     * Each call carries the whole current list, not just newly found devices.
     */
    public native static void nutsBluetoothDeviceScanResults(String[] data);
    public native static void nutsBluetoothDeviceScanStopped();

    private void startScanAction()
    {
        // Resends the current list first, so a repeated start while a scan runs still reports what
        // is known.
        sendToNuts();
        if (scanState != ScanState.NONE)
            return;

        scanState = ScanState.LE_SCAN;
        // Example: generation 4 becomes 5; the permission poll, BLE timer and callbacks all carry
        // 5, and finishScan moves it to 6 so they stop.
        final int attempt = ++generation;
        final long deadline = SystemClock.elapsedRealtime() + 10000;
        awaitPermissions(attempt, deadline);
    }

    /**
     * Polls every 250 ms until permissions are granted or the deadline passes; a missing activity,
     * permissions still missing at the deadline, or a disabled adapter each end the scan.
     */
    private void awaitPermissions(final int attempt, final long deadline)
    {
        if (attempt != generation || scanState == ScanState.NONE)
            return;

        NutsAndroidActivity activity = NutsActivityContainer.getActivity();
        if (activity == null)
        {
            finishScan();
            return;
        }
        if (hasPermissions(activity) == false)
        {
            if (SystemClock.elapsedRealtime() < deadline)
            {
                handler.postDelayed(() -> awaitPermissions(attempt, deadline), 250);
                return;
            }

            Log.w(TAG, "Bluetooth scan permissions not granted");
            finishScan();
            return;
        }

        BluetoothAdapter adapter = NutsBluetooth.getDefaultAdapterSafe("scan");
        if (NutsBluetooth.isAdapterEnabledSafe(adapter, "scan") == false)
        {
            finishScan();
            return;
        }

        try
        {
            // Bonded devices are listed before scanning, so they appear even if nothing
            // advertises.
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null)
            {
                for (BluetoothDevice device : bondedDevices)
                {
                    if (listItems.contains(device) == false)
                        listItems.add(device);
                }
            }
            sendToNuts();

            // Stops any discovery already running before the BLE scan starts.
            if (adapter.isDiscovering())
                adapter.cancelDiscovery();

            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner != null)
            {
                leCallback = new ScanCallback()
                {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result)
                    {
                        // Hands each result to the handler thread, where the generation and phase
                        // are checked.
                        handler.post(() -> handleScanResult(attempt, result));
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results)
                    {
                        // Batched results go through the same path one at a time.
                        for (ScanResult result : results)
                            onScanResult(0, result);
                    }

                    @Override
                    public void onScanFailed(int errorCode)
                    {
                        handler.post(() ->
                        {
                            // A failure after the scan moved on or ended is ignored; otherwise
                            // discovery takes over before the BLE window runs out.
                            if (attempt != generation || scanState != ScanState.LE_SCAN)
                                return;
                            Log.w(TAG, "BLE scan failed: " + errorCode);
                            startClassicScan(attempt);
                        });
                    }

                    private void handleScanResult(int attempt, ScanResult result)
                    {
                        if (attempt != generation || scanState != ScanState.LE_SCAN)
                            return;
                        String advertisedName = null;
                        if (result.getScanRecord() != null)
                            advertisedName = result.getScanRecord().getDeviceName();
                        deviceFound(result.getDevice(), advertisedName);
                    }
                };
                leScanner.startScan(leCallback);
                // After the BLE window, fall back to classic discovery.
                handler.postDelayed(() -> startClassicScan(attempt), BLE_SCAN_MS);
                // Returning here skips the immediate classic fallback below.
                return;
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "BLE scan unavailable", e);
        }

        // Reached when there is no LE scanner or setting up BLE threw.
        startClassicScan(attempt);
    }

    private void startClassicScan(final int attempt)
    {
        // Only moves on from the BLE phase of the same scan, so the BLE timer and onScanFailed
        // cannot both start discovery.
        if (attempt != generation || scanState != ScanState.LE_SCAN)
            return;

        stopLeScan();
        // Set before registering so the receiver accepts discovery broadcasts straight away.
        scanState = ScanState.DISCOVERY;
        BluetoothAdapter adapter = NutsBluetooth.getDefaultAdapterSafe("classic scan");
        try
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered before startDiscovery so broadcasts from the new discovery are received;
            // receiverRegistered lets finishScan undo it.
            NutsActivityContainer.registerReceiver(discoveryBroadcastReceiver, filter, true);
            receiverRegistered = true;

            // A missing adapter or a refused start ends the scan at once, which also unregisters
            // the receiver.
            if (adapter == null || adapter.startDiscovery() == false)
            {
                finishScan();
                return;
            }
            // The timeout ends discovery only if the same scan is still in that phase.
            handler.postDelayed(() -> classicScanTimeoutAction(attempt), CLASSIC_SCAN_TIMEOUT_MS);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Classic discovery unavailable", e);
            finishScan();
        }
    }

    /**
     * contains relies on BluetoothDevice equality, which compares addresses.
     */
    private void deviceFound(BluetoothDevice device, String advertisedName)
    {
        if (listItems.contains(device) == false)
            listItems.add(device);
        // A missing or empty name leaves any earlier name for that address in place.
        if (advertisedName != null && advertisedName.isEmpty() == false)
            advertisedNames.put(device.getAddress(), advertisedName);
        sendToNuts();
    }

    /**
     * Does nothing when no scan is running, so stop requests, timeouts and the finished broadcast
     * can overlap.
     */
    private void finishScan()
    {
        if (scanState == ScanState.NONE)
            return;

        ScanState stoppedScanState = scanState;
        scanState = ScanState.NONE;
        // Invalidates every pending task of the ended scan.
        generation++;
        stopLeScan();
        // Discovery is cancelled only if the scan reached that phase; stopLeScan above covers the
        // BLE phase.
        if (stoppedScanState == ScanState.DISCOVERY)
        {
            BluetoothAdapter adapter = NutsBluetooth.getDefaultAdapterSafe("stop scan");
            try
            {
                if (adapter != null)
                    adapter.cancelDiscovery();
            }
            catch (Exception e)
            {
                Log.w(TAG, "Cannot stop discovery", e);
            }
        }
        if (receiverRegistered)
        {
            NutsActivityContainer.unregisterReceiver(discoveryBroadcastReceiver);
            receiverRegistered = false;
        }
        // The final list goes out before the stop notice.
        sendToNuts();
        nutsBluetoothDeviceScanStopped();
    }

    private boolean hasPermissions(Context context)
    {
        if (Build.VERSION.SDK_INT >= 31)
        {
            // API 31 and later need both scan and connect permissions; older versions need fine
            // location.
            return context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The fields are cleared whether or not stopping succeeded, so a later call does nothing.
     */
    private void stopLeScan()
    {
        if (leScanner != null && leCallback != null)
        {
            try
            {
                leScanner.stopScan(leCallback);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Cannot stop BLE scan", e);
            }
        }
        leScanner = null;
        leCallback = null;
    }

    /**
     * Does not stop a running scan; devices found afterwards start a new list.
     */
    private void clearResultsAction()
    {
        listItems.clear();
        advertisedNames.clear();
    }

    /**
     * An empty list sends nothing, so native code never receives an empty array.
     */
    private void sendToNuts()
    {
        if (listItems.isEmpty())
            return;

        try
        {
            String[] stringData = new String[listItems.size()];
            for (int i = 0; i < listItems.size(); i++)
            {
                BluetoothDevice device = listItems.get(i);
                // Pairs each device with its advertised name, or null when none was seen.
                stringData[i] = NutsBluetooth.BluetoothDeviceToString(device, advertisedNames.get(device.getAddress()));
            }
            nutsBluetoothDeviceScanResults(stringData);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Cannot read scan results", e);
        }
    }

    private void classicScanTimeoutAction(int attempt)
    {
        if (attempt == generation && scanState == ScanState.DISCOVERY)
            finishScan();
    }

    /**
     * Posted like the other public calls, so it runs in order with the scan steps.
     */
    public void clearResults()
    {
        handler.post(() -> clearResultsAction());
    }

    public void startScan()
    {
        handler.post(() -> startScanAction());
    }

    public void stopScan()
    {
        handler.post(() -> finishScan());
    }
}
