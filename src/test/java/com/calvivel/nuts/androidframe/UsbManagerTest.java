/*
 * Builds Robolectric USB devices and tests how NutsUsbManager reports them to the engine. device
 * assembles a single-interface, single-configuration device with a chosen class, subclass and
 * endpoints, and cp2102 uses it for the bulk serial bridge that the serial tests share. The tests
 * check that constructing NutsUsbManager publishes devices already attached, that detach and
 * repeated attach broadcasts keep one entry, that a device without permission is published only
 * after the grant broadcast, and that opening a camera needs the CAMERA permission and an exact
 * product match.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** A device whose only interface has the given class and subclass, and the given endpoints. */
    /** A CP2102-like bridge: vendor-specific interface with a 64-byte bulk IN and bulk OUT endpoint. */
    static UsbDevice cp2102(String path, String serial) {
        // 0x10C4 and 0xEA60 are 4292 and 60000 in decimal, as the serial tests' info strings spell
        // them; endpoint 0x81 has the IN direction bit set and 0x01 is OUT, each a bulk endpoint
        // with 64-byte packets.
        return device(path, 0x10C4, 0xEA60, "CP2102", serial, UsbConstants.USB_CLASS_VENDOR_SPEC, 0,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    static UsbDevice device(String path, int vid, int pid, String product, String serial,
                            int interfaceClass, int subclass, UsbEndpoint... endpoints) {
        // A single interface (id 0, alternate setting 0, no name, protocol 0) carries the class
        // and subclass that NutsUsbManager looks at.
        UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, subclass, 0);
        intf.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 100);
        config.setInterfaces(new UsbInterface[] {intf});
        // The serial number is handed out by an IUsbSerialReader stub that returns the given
        // string for any package, so an empty string gives serialNumber="".
        return new UsbDevice.Builder(path, vid, pid, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /**
     * Idles after sending so the receivers have run before the caller checks the log.
     */
    private void broadcast(String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startApp() {
        Robolectric.buildActivity(NutsAndroidActivity.class).setup();
    }

    @Test
    public void attachedDevicesReachTheEngineAndDetachRemovesThem() throws Exception {
        UsbDevice serial = device("/dev/bus/usb/001/002", 1027, 24577, "FT232R", "A1", UsbConstants.USB_CLASS_VENDOR_SPEC, 0);
        UsbDevice keyboard = device("/dev/bus/usb/001/003", 1133, 49948, "Keyboard", "", UsbConstants.USB_CLASS_HID, 0);
        shadowOf(usb).addOrUpdateUsbDevice(serial, true);
        shadowOf(usb).addOrUpdateUsbDevice(keyboard, true);
        long mark = EngineLog.mark();
        // Construction publishes the devices already attached: the vendor-specific device is
        // logged with deviceType=1 and fd=-1, while the HID keyboard is not logged at all.
        new NutsUsbManager();
        assertEquals("ENGINE NutsUsbManager.nutsAddUsbDevice name=\"/dev/bus/usb/001/002\" productName=\"FT232R\""
                + " serialNumber=\"A1\" vid=1027 pid=24577 deviceType=1 hasPermission=true fd=-1\n", EngineLog.since(mark));

        mark = EngineLog.mark();
        // The device is removed from the shadow before the detach broadcast, as happens when it is
        // unplugged.
        shadowOf(usb).removeUsbDevice(serial);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, serial);
        assertEquals("ENGINE NutsUsbManager.nutsRemoveUsbDevice name=\"/dev/bus/usb/001/002\" productName=\"FT232R\""
                + " serialNumber=\"A1\" vid=1027 pid=24577 deviceType=1\n", EngineLog.since(mark));

        // re-attached, it is published again
        mark = EngineLog.mark();
        shadowOf(usb).addOrUpdateUsbDevice(serial, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, serial);
        // Two attach broadcasts for the same device must give one nutsAddUsbDevice; splitting with
        // limit -1 keeps trailing empty parts, so length - 1 counts the occurrences.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, serial);
        assertEquals(1, EngineLog.since(mark).split("nutsAddUsbDevice", -1).length - 1);
    }

    @Test
    public void deviceWithoutPermissionIsPublishedOnceTheGrantArrives() throws Exception {
        new NutsUsbManager();
        UsbDevice serial = device("/dev/bus/usb/001/004", 4292, 60000, "CP2102", "B2", UsbConstants.USB_CLASS_VENDOR_SPEC, 0);
        shadowOf(usb).addOrUpdateUsbDevice(serial, false);
        long mark = EngineLog.mark();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, serial);
        // Without permission, the attach broadcast publishes nothing.
        assertEquals("", EngineLog.since(mark));

        // the answer comes without the device extra: the queued device is the one answered
        shadowOf(usb).addOrUpdateUsbDevice(serial, true);
        // The answer is sent only to this app's package and carries just the granted flag.
        context.sendBroadcast(new Intent("com.calvivel.nuts.USB_PERMISSION").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineLog.since(mark).contains("name=\"/dev/bus/usb/001/004\" productName=\"CP2102\""
                + " serialNumber=\"B2\" vid=4292 pid=60000 deviceType=1 hasPermission=true"));
    }

    @Test
    public void cameraOpensOnlyWithCameraPermissionAndClosesItsConnection() throws Exception {
        UsbDevice camera = device("/dev/bus/usb/002/002", 1133, 2085, "Webcam", "", UsbConstants.USB_CLASS_VIDEO, 2);
        shadowOf(usb).addOrUpdateUsbDevice(camera, true);
        long mark = EngineLog.mark();
        NutsUsbManager manager = new NutsUsbManager();
        assertTrue(EngineLog.since(mark).contains("productName=\"Webcam\" serialNumber=\"\" vid=1133 pid=2085 deviceType=2"));
        // The webcam is published as deviceType=2, but opening it returns -1 while CAMERA is not
        // granted.
        assertEquals(-1, manager.openCameraDevice("Webcam", 1133, 2085));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The manager is rebuilt after granting the permissions; a product name that does not
        // match returns -1 even when vid and pid match.
        manager = new NutsUsbManager();
        assertEquals(-1, manager.openCameraDevice("Other", 1133, 2085));
        int fd = manager.openCameraDevice("Webcam", 1133, 2085);
        assertFalse(fd == -1);
        // Closes the descriptor returned by the successful open.
        manager.closeCameraDevice(fd);
    }
}
