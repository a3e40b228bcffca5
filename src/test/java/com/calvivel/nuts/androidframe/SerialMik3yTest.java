/*
 * Robolectric tests for RealDashSerialMIK3Y on a shadowed CP2102-like device, checking outcomes
 * through the engine log. connect returns 4 and reports the open later through
 * nutsSerialOpenImmediate with the caller's userData. After a good open, a write reaches the
 * device's outgoing stream, a 64-byte incoming packet is logged as data, and close makes later
 * writes fail. The tests also check that closing while a connect is still running leaves the port
 * unusable, and that a missing device or a missing permission gives status=0.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
public class SerialMik3yTest {
    private final UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    @Before
    public void startApp() {
        Robolectric.buildActivity(NutsAndroidActivity.class).setup();
    }

    @Test
    public void connectWriteReceiveAndClose() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.cp2102("/dev/bus/usb/001/006", "0002"), true);
        RealDashSerialMIK3Y serial = new RealDashSerialMIK3Y();
        long mark = EngineLog.mark();
        assertEquals(4, serial.connect("CP2102", "4292,60000,0002", 115200, 0, 0, 1, 1, 21));
        // The open status is awaited before mConnection is read, so the field is already set and
        // needs no polling.
        EngineLog.await(mark, "ENGINE RealDashSerialCommon.nutsSerialOpenImmediate userData=21 status=1\n");

        Field field = RealDashSerialMIK3Y.class.getDeclaredField("mConnection");
        field.setAccessible(true);
        UsbDeviceConnection connection = (UsbDeviceConnection) field.get(serial);

        assertTrue(serial.write(new byte[] {'A', 'T', '\r'}));
        byte[] sent = new byte[3];
        new DataInputStream(shadowOf(connection).getOutgoingDataStream()).readFully(sent);
        assertArrayEquals(new byte[] {'A', 'T', '\r'}, sent);

        // one full 64-byte packet from the device, starting "AB"
        byte[] packet = new byte[64];
        // The packet is 64 bytes to match the max packet size of the bulk endpoints in the cp2102
        // fixture; 'A' and 'B' show up in the log as 41 42.
        packet[0] = 'A';
        packet[1] = 'B';
        mark = EngineLog.mark();
        shadowOf(connection).writeIncomingData(packet);
        EngineLog.await(mark, "nutsSerialDataImmediate data=[64 bytes: 41 42 00");
        serial.close();
        assertEquals(false, serial.write(new byte[] {1}));

        // closed while the connect is still running, it opens nothing that stays open
        serial = new RealDashSerialMIK3Y();
        mark = EngineLog.mark();
        // close follows connect at once, so the open may still be in progress; the status is not
        // checked because either result may be logged, but write must return false afterwards.
        serial.connect("CP2102", "4292,60000,0002", 115200, 0, 0, 1, 1, 24);
        serial.close();
        EngineLog.await(mark, "nutsSerialOpenImmediate");
        assertEquals(false, serial.write(new byte[] {1}));
    }

    @Test
    public void missingDeviceAndMissingPermissionReportFailure() throws Exception {
        long mark = EngineLog.mark();
        assertEquals(4, new RealDashSerialMIK3Y().connect("CP2102", "4292,60000,0002", 115200, 0, 0, 0, 0, 22));
        EngineLog.await(mark, "nutsSerialOpenImmediate userData=22 status=0\n");

        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.cp2102("/dev/bus/usb/001/006", "0002"), false);
        mark = EngineLog.mark();
        assertEquals(4, new RealDashSerialMIK3Y().connect("CP2102", "4292,60000,0002", 115200, 0, 0, 0, 0, 23));
        EngineLog.await(mark, "nutsSerialOpenImmediate userData=23 status=0\n");
    }
}
