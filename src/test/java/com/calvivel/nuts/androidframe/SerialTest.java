/*
 * Robolectric tests for RealDashSerial, whose connect is synchronous and returns 1 on success and
 * 0 on failure, with the reason written to the engine log. Incoming data is not pushed to the
 * engine; the test polls read() until a packet arrives. Other tests cover a port whose open fails
 * because it has no endpoints, and the round trip from getSerialDevices to
 * RealDashSerialCommon.parseDeviceInfo. The info string "4292,60000,0001" is the fixture's vendor
 * id 0x10C4 and product id 0xEA60 in decimal, followed by its serial number.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    private final UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    @Before
    public void startApp() {
        Robolectric.buildActivity(NutsAndroidActivity.class).setup();
    }

    @Test
    public void connectWriteReadAndClose() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.cp2102("/dev/bus/usb/001/005", "0001"), true);
        RealDashSerial serial = new RealDashSerial();
        long mark = EngineLog.mark();
        // Returns 1 right away and logs "SERIAL: connect: OK"; unlike the other serial classes,
        // this connect takes no userData argument.
        assertEquals(1, serial.connect("CP2102", "4292,60000,0001", 115200, 0, 0, 1, 5));
        assertTrue(EngineLog.since(mark).contains("SERIAL: connect: OK"));

        // Because connect is synchronous, mConnection can be read at once by reflection.
        Field field = RealDashSerial.class.getDeclaredField("mConnection");
        field.setAccessible(true);
        UsbDeviceConnection connection = (UsbDeviceConnection) field.get(serial);

        assertTrue(serial.write(new byte[] {'A', 'T', '\r'}));
        byte[] sent = new byte[3];
        new DataInputStream(shadowOf(connection).getOutgoingDataStream()).readFully(sent);
        assertArrayEquals(new byte[] {'A', 'T', '\r'}, sent);

        // one full 64-byte packet from the device
        byte[] packet = new byte[64];
        // Bytes 0..63 differ from one another, so the comparison catches reordering or truncation.
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) i;
        }
        shadowOf(connection).writeIncomingData(packet);
        byte[] received = null;
        // read returns null until data has arrived; it is polled up to 100 times at 20 ms.
        for (int i = 0; i < 100 && received == null; i++) {
            Thread.sleep(20);
            received = serial.read();
        }
        assertArrayEquals(packet, received);
        serial.close();
    }

    @Test
    public void missingDeviceAndMissingPermissionFailTheConnect() throws Exception {
        long mark = EngineLog.mark();
        // Without a device, connect returns 0 and logs that the serial device is null.
        assertEquals(0, new RealDashSerial().connect("CP2102", "4292,60000,0001", 115200, 0, 0, 0, 5));
        assertTrue(EngineLog.since(mark).contains("SERIAL: serial device is null"));

        UsbDevice device = UsbManagerTest.cp2102("/dev/bus/usb/001/005", "0001");
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        mark = EngineLog.mark();
        assertEquals(0, new RealDashSerial().connect("CP2102", "4292,60000,0001", 115200, 0, 0, 0, 5));
        // The permission message lists product, serial, vid and pid, an order different from the
        // connect info string.
        assertTrue(EngineLog.since(mark).contains("SERIAL: no permission to use device: CP2102, 0001, 4292, 60000"));
    }

    @Test
    public void portThatFailsToOpenTakesNoWrites() {
        // a CP210x whose interface has no bulk endpoints
        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.device("/dev/bus/usb/001/007", 0x10C4,
                0xEA60, "CP2102", "0003", UsbConstants.USB_CLASS_VENDOR_SPEC, 0), true);
        // The fixture device has no endpoints, so the port fails to open: connect returns 0 and
        // write returns false.
        RealDashSerial serial = new RealDashSerial();
        assertEquals(0, serial.connect("CP2102", "4292,60000,0003", 115200, 0, 0, 0, 5));
        assertFalse(serial.write(new byte[] {'A', 'T', '\r'}));
    }

    @Test
    public void listedDevicesParseBackToTheDevice() {
        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.cp2102("/dev/bus/usb/001/005", "0001"), true);
        // getSerialDevices returns a flat array of name and info pairs; parsing the pair back
        // yields product, serial, vid and pid.
        String[] devices = RealDashSerial.getSerialDevices();
        assertArrayEquals(new String[] {"CP2102", "4292,60000,0001"}, devices);
        assertArrayEquals(new String[] {"CP2102", "0001", "4292", "60000"},
                RealDashSerialCommon.parseDeviceInfo(devices[0], devices[1], 0, 0));
    }
}
