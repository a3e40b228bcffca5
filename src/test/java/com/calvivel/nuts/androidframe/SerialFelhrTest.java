/*
 * Robolectric tests that connect RealDashSerialFELHR85 to a shadowed CP2102-like USB device and
 * follow the results through the engine log. connect returns at once and opens the port in the
 * background, so the tests poll for the private connection, retry feeding incoming data until a
 * read is queued, and then wait for the data and open callbacks. A passing connect is followed by
 * a write that reaches the device's outgoing stream and a close that makes later writes fail. The
 * failure test checks that a missing device and a device without permission are both reported as
 * status=0.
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
public class SerialFelhrTest {
    private final UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    /**
     * Reads the private mConnection field by reflection, polling up to 100 times at 20 ms (about 2
     * s), because connect returns before the background open sets it; if it never appears the
     * result is null.
     */
    private static UsbDeviceConnection connectionOf(RealDashSerialFELHR85 serial) throws Exception {
        Field field = RealDashSerialFELHR85.class.getDeclaredField("mConnection");
        field.setAccessible(true);
        for (int i = 0; i < 100 && field.get(serial) == null; i++) {
            Thread.sleep(20);
        }
        return (UsbDeviceConnection) field.get(serial);
    }

    @Before
    public void startApp() {
        Robolectric.buildActivity(NutsAndroidActivity.class).setup();
    }

    @Test
    public void connectReceiveWriteAndClose() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.cp2102("/dev/bus/usb/001/007", "0003"), true);
        RealDashSerialFELHR85 serial = new RealDashSerialFELHR85();
        long mark = EngineLog.mark();
        // connect returns 4 here whether the open later succeeds or fails, so the outcome is
        // judged only by the nutsSerialOpenImmediate line, which echoes the last argument (31) as
        // userData.
        assertEquals(4, serial.connect("USB-SERIAL", "4292,60000,0003", 115200, 0, 0, 1, 1, 31));
        UsbDeviceConnection connection = connectionOf(serial);

        // the first read request asks for 16384 bytes; it is queued before the open is reported
        byte[] block = new byte[16384];
        block[0] = 'O';
        block[1] = 'K';
        // writeIncomingData throws IllegalStateException while the shadow connection has no read
        // request waiting; the loop retries every 20 ms and fails the test after 100 tries.
        for (int i = 0; ; i++) {
            try {
                shadowOf(connection).writeIncomingData(block);
                break;
            } catch (IllegalStateException notQueuedYet) {
                assertTrue(i < 100);
                Thread.sleep(20);
            }
        }
        // The data callback logs the byte count and then the bytes in hex: 'O' and 'K' are 4f 4b,
        // followed by the zeroed rest of the block.
        EngineLog.await(mark, "nutsSerialDataImmediate data=[16384 bytes: 4f 4b 00");
        EngineLog.await(mark, "nutsSerialOpenImmediate userData=31 status=1\n");

        // While open, write returns true and the three bytes arrive unchanged on the shadow's
        // outgoing stream.
        assertTrue(serial.write(new byte[] {'A', 'T', '\r'}));
        byte[] sent = new byte[3];
        new DataInputStream(shadowOf(connection).getOutgoingDataStream()).readFully(sent);
        assertArrayEquals(new byte[] {'A', 'T', '\r'}, sent);

        // After close, write returns false instead of sending.
        serial.close();
        assertEquals(false, serial.write(new byte[] {1}));
    }

    @Test
    public void missingDeviceAndMissingPermissionReportFailure() throws Exception {
        long mark = EngineLog.mark();
        // No device has been added yet, so the open is reported with status=0.
        assertEquals(4, new RealDashSerialFELHR85().connect("USB-SERIAL", "4292,60000,0003", 115200, 0, 0, 0, 0, 32));
        EngineLog.await(mark, "nutsSerialOpenImmediate userData=32 status=0\n");

        // The device now exists but permission is withheld (false), which must also end in
        // status=0.
        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.cp2102("/dev/bus/usb/001/007", "0003"), false);
        mark = EngineLog.mark();
        assertEquals(4, new RealDashSerialFELHR85().connect("USB-SERIAL", "4292,60000,0003", 115200, 0, 0, 0, 0, 33));
        EngineLog.await(mark, "nutsSerialOpenImmediate userData=33 status=0\n");
    }
}
