/*
 * Robolectric tests of the Bluetooth side: scanning and enabling through NutsBluetooth, serial
 * links through RealDashBluetooth2 over a classic socket and over GATT, and BluetoothLeUart's GATT
 * setup. Devices, sockets and GATT clients come from Robolectric shadows, and the tests drive
 * their callbacks by hand. Engine calls are checked as EngineLog text after a mark. Connects run
 * on another thread, so awaitEngine and the sleep loops poll for up to about five seconds instead
 * of asserting at once.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The classic test's device advertises this UUID; the BLE test's device advertises none.
     */
    private static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private NutsAndroidActivity activity;

    @Before
    public void startApp() {
        // Each test starts with a new activity and an adapter that reports itself enabled.
        activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Despite the name, the device is bonded only when it is passed to setBondedDevices; the scan
     * result at 902 uses one that is not bonded, with no name.
     */
    private static BluetoothDevice bonded(String address, String name, ParcelUuid... uuids) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(uuids);
        return device;
    }

    /** Waits for a call that the connect thread makes, running the main looper meanwhile. */
    private static String awaitEngine(long mark, String expected) throws Exception {
        // 100 rounds of 50 ms; the looper is idled each round because results from the connect
        // thread may be posted to the main thread.
        for (int i = 0; i < 100 && !EngineLog.since(mark).contains(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String calls = EngineLog.since(mark);
        assertTrue(calls, calls.contains(expected));
        return calls;
    }

    @Test
    public void scanListsBondedAndFoundDevicesThenStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded("00:11:22:33:44:55", "OBD")));
        long mark = EngineLog.mark();
        NutsBluetooth.scanDevices();
        shadowOf(Looper.getMainLooper()).idle();
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // One advertising structure whose length byte, 4, covers the type byte 0x09 (complete
        // local name) and the three bytes of BLE; so the unnamed device is listed as BLE.
        byte[] advertisement = {4, 0x09, 'B', 'L', 'E'};
        callback.onScanResult(0, new ScanResult(bonded("66:77:88:99:AA:BB", null),
                ScanRecord.parseFromBytes(advertisement), -50, 0));
        NutsBluetooth.stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        // The bonded device comes first and the scanned one after, each as name<->address; then
        // comes the stop call, and nothing follows it.
        assertTrue(EngineLog.since(mark).endsWith(
                "ENGINE NutsBluetoothScanner.nutsBluetoothDeviceScanResults data=[ =\"OBD<->00:11:22:33:44:55\""
                        + " =\"BLE<->66:77:88:99:AA:BB\" ]\nENGINE NutsBluetoothScanner.nutsBluetoothDeviceScanStopped\n"));
    }

    @Test
    public void scanWithoutPermissionsAsksForThemAndStopsEmpty() throws Exception {
        long mark = EngineLog.mark();
        NutsBluetooth.scanDevices();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the grants, the scan asks for both permissions in this order.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // 11 s of looper time lets the scan end by itself, which reports the stop with no result
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertEquals("ENGINE NutsBluetoothScanner.nutsBluetoothDeviceScanStopped\n", EngineLog.since(mark));
    }

    @Test
    public void adapterIsEnabledByDialogOnceOrAutomatically() {
        shadowOf(adapter).setEnabled(false);
        // The first call opens the system enable dialog and returns true; a second one returns
        // false while the adapter is still off.
        assertTrue(NutsBluetooth.enableAdapter());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(NutsBluetooth.enableAdapter());
        // The automatic path turns the adapter on at once, and it returns false when the adapter
        // is already on.
        assertTrue(NutsBluetooth.enableAdapterAutomatic());
        assertTrue(NutsBluetooth.isEnabled());
        assertFalse(NutsBluetooth.enableAdapterAutomatic());
    }

    @Test
    public void classicSocketConnectsWritesReadsAndReportsTheRemoteClose() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded("00:11:22:33:44:66", "SPP", SPP)));
        RealDashBluetooth2 serial = new RealDashBluetooth2();
        long mark = EngineLog.mark();
        // The fourth argument, 5, comes back as userData in every engine call of this link.
        assertEquals(4, serial.connect("SPP", "", false, 5, 0));
        awaitEngine(mark, "ENGINE RealDashSerialCommon.nutsSerialOpenImmediate userData=5 status=1\n");

        // Reflection reaches the private socket so the test can use its shadow streams.
        Field field = RealDashBluetooth2.class.getDeclaredField("mSocket");
        field.setAccessible(true);
        BluetoothSocket socket = (BluetoothSocket) field.get(serial);
        assertTrue(serial.write(new byte[] {1, 2, 3}));
        byte[] sent = new byte[3];
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {1, 2, 3}, sent);

        shadowOf(socket).getInputStreamFeeder().write(new byte[] {0x41, 0x42});
        shadowOf(socket).getInputStreamFeeder().flush();
        // The engine gets a 2048-byte buffer whose first two bytes are the data and whose third is
        // zero.
        awaitEngine(mark, "nutsSerialDataImmediate data=[2048 bytes: 41 42 00");
        shadowOf(socket).getInputStreamFeeder().close();
        // Closing the feeder ends the input stream, and the EOF reaches the engine as a serial
        // error.
        awaitEngine(mark, "ENGINE RealDashSerialCommon.nutsSerialError userData=5 errorMessage=\"java.io.EOFException: Remote closed\"");
        serial.close();
        // After close, writes return false.
        assertFalse(serial.write(new byte[] {1}));
    }

    @Test
    public void bleLinkConnectsWritesReadsAndReportsAFailedConnect() throws Exception {
        BluetoothDevice device = bonded("00:11:22:33:44:77", "BLE");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        RealDashBluetooth2 serial = new RealDashBluetooth2();
        long mark = EngineLog.mark();
        // userData is 7, and the fifth argument, 9, is the userData that nutsQueueBleData reports.
        serial.connect("BLE", "", false, 7, 9);
        // Waits for the connect thread to create the GATT client before the test drives it.
        for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(50);
        }
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // One characteristic that both takes writes and notifies, so it serves as both tx and rx.
        BluetoothGattCharacteristic uart = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(uart);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(uart);
        // The simulated connection triggers service discovery, which finds the service added
        // above.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        awaitEngine(mark, "ENGINE RealDashSerialCommon.nutsSerialOpenImmediate userData=7 status=1\n");

        assertTrue(serial.write(new byte[] {5, 6}));
        // Two bytes are under the 20-byte piece size, so they go out in one write.
        assertArrayEquals(new byte[] {5, 6}, shadowGatt.getLatestWrittenBytes());
        uart.setValue(new byte[] {0x10, 0x11});
        // The callback is called directly to play a notification from the device.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, uart);
        awaitEngine(mark, "ENGINE RealDashSerialCommon.nutsQueueBleData data=[2 bytes: 10 11] userData=9\n");
        serial.close();

        // a device that refuses the link
        mark = EngineLog.mark();
        // The second connect creates a second GATT client, which the loop waits for.
        serial.connect("BLE", "", false, 8, 0);
        for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().size() < 2; i++) {
            Thread.sleep(50);
        }
        // A non-success status before the link is up, so the open reports status 0, not an IO
        // error.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        awaitEngine(mark, "nutsSerialOpenImmediate userData=8 status=0\n");
    }

    @Test
    public void bleUartRetriesAFailedDiscoveryEnablesNotificationsAndClosesItsClient()
            throws Exception {
        BluetoothLeUart uart = new BluetoothLeUart(RuntimeEnvironment.getApplication());
        BluetoothDevice device = bonded("00:11:67:42:03:D6", "UART");
        // A scan result makes the UART open a GATT client to the device.
        uart.onLeScan(device, -50, new byte[0]);
        BluetoothGatt failed = uart.getGatt();
        // a discovery that ends with an error status drops the attempt; the next result retries
        uart.onServicesDiscovered(failed, 133);
        assertTrue(shadowOf(failed).isClosed());
        uart.onLeScan(device, -50, new byte[0]);
        // The second scan result opened a second client instead of reusing the closed one.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());

        BluetoothGatt gatt = uart.getGatt();
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // one characteristic both takes writes without response and notifies
        BluetoothGattCharacteristic uartChar = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client configuration descriptor must be present for the notification enable at 1025
        // to be written.
        uartChar.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(uartChar);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(uartChar);
        // By the time this call returns, discovery and setup are done, so the following assertions
        // can run at once.
        uart.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        assertTrue(uart.isConnected());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatt).getLatestWrittenBytes());
        // The characteristic supports only writes without response, and the UART set its write
        // type to match.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                uartChar.getWriteType());
        uart.disconnect();
        // disconnect closes the client, not just the link.
        assertTrue(shadowOf(gatt).isClosed());
    }
}
