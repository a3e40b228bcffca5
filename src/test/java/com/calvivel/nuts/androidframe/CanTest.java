/*
 * Drives the head unit's CAN port and a GS-USB adapter through connect, write and close, and
 * checks what reaches the engine by polling EngineLog from a mark taken before each action,
 * because opens and received frames are reported asynchronously. GsUsbAdapter replaces
 * Robolectric's USB connection for every test here: frames queued in incoming come back as IN bulk
 * reads, and OUT writes are kept in the connection's outgoing stream for comparison with
 * RealDashGSUSBProtocol.encode. The other tests call encode and decode directly, including the
 * IOException messages for malformed records and frames.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** CAN adapters, the head unit's CAN port and GS-USB adapters, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanTest.GsUsbAdapter.class)
public class CanTest {
    /** A one-channel GS-USB adapter with a 48 MHz clock behind Robolectric's USB connection. */
    @Implements(UsbDeviceConnection.class)
    public static class GsUsbAdapter extends ShadowUsbDeviceConnection {
        /**
         * Connection that handled the latest control transfer, whose outgoing stream the test
         * reads after a write; volatile since it may be set from a thread other than the test's.
         */
        static volatile GsUsbAdapter last;
        /** Frames the adapter sends to the host, read from its IN endpoint. */
        static final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only IN reads are faked; OUT writes go to Robolectric, which keeps them for
            // getOutgoingDataStream.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN)
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            // poll does not wait, so an empty queue returns -1 at once rather than blocking the
            // reader.
            byte[] frame = incoming.poll();
            if (frame == null)
                return -1;
            // Copies the whole frame; a frame longer than the caller's buffer would throw
            // ArrayIndexOutOfBoundsException.
            System.arraycopy(frame, 0, buffer, 0, frame.length);
            return frame.length;
        }

        @Override
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Every control transfer records this connection and reports all requested bytes as
            // transferred.
            last = this;
            // bit timing limits: features, clock, seg1 1..16, seg2 1..8, sjw 4, prescaler 1..1024 step 1
            if (requestType == 0xC1 && request == 4) {
                // Ten values at 4-byte steps fill the first 40 bytes of buffer, so the request
                // must supply at least that much.
                int[] limits = {0, 48000000, 1, 16, 1, 8, 4, 1, 1024, 1};
                for (int i = 0; i < limits.length; i++)
                    RealDashGSUSBProtocol.put32(buffer, i * 4, limits[i]);
            }
            return length;
        }
    }

    @Before
    public void startApp() {
        Robolectric.buildActivity(NutsAndroidActivity.class).setup();
    }

    /** Waits for the worker threads' calls to reach the engine. */
    private static String await(long mark, String expected) throws Exception {
        // Polls up to 200 times at 10 ms, about two seconds, and returns the log whether or not
        // the text appeared, so the caller's contains check fails instead of hanging.
        for (int i = 0; i < 200 && !EngineLog.since(mark).contains(expected); i++)
            Thread.sleep(10);
        return EngineLog.since(mark);
    }

    @Test
    public void headUnitPortSendsAndReceivesFrames() throws Exception {
        long mark = EngineLog.mark();
        RealDash3RTCan can = new RealDash3RTCan();
        // connect returns 4 at once; whether the port opened arrives later as
        // nutsSerialOpenImmediate carrying the userData passed here.
        assertEquals(4, can.connect("3RTCAN", "", 0, 500000, 0, 0, 0, 11L));
        assertTrue(await(mark, "nutsSerialOpenImmediate userData=11 status=1").contains("nutsSerialOpenImmediate userData=11 status=1"));

        // a 17-byte record: frame id 0x1A2B3C4D at offsets 4..7, eight data bytes from 8
        byte[] record = {0, 0, 0, 0, 0x4d, 0x3c, 0x2b, 0x1a, 1, 2, 3, 4, 5, 6, 7, 8, 0};
        // The engine gets 16 bytes: 44 33 22 11, then the id bytes 4d 3c 2b 1a and the eight data
        // bytes; the record's first four bytes and last byte do not appear.
        assertTrue(can.write(record));
        String frame = "nutsSerialDataImmediate data=[16 bytes: 44 33 22 11 4d 3c 2b 1a 01 02 03 04 05 06 07 08] dataLen=16 userData=11";
        assertTrue(await(mark, frame).contains(frame));

        can.close();
        assertFalse(can.write(record));

        // closed before the bus is up, the port stays released
        can = new RealDash3RTCan();
        // Closing right after connect, then sleeping 200 ms so work started on other threads can
        // run, must still leave write refusing the record.
        can.connect("3RTCAN", "", 0, 500000, 0, 0, 0, 12L);
        can.close();
        Thread.sleep(200);
        assertFalse(can.write(record));
    }

    @Test
    public void gsUsbAdapterSendsAndReceivesFrames() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Vendor 0x1D50 and product 0x606F equal 7504 and 24687, the decimal values in the connect
        // string, followed by serial GS1; endpoint 0x81 is the bulk IN endpoint and 0x02 the bulk
        // OUT.
        shadowOf(usb).addOrUpdateUsbDevice(UsbManagerTest.device("/dev/bus/usb/001/005", 0x1D50, 0x606F, "GS-USB", "GS1",
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)), true);
        long mark = EngineLog.mark();
        RealDashSerialGSUSB adapter = new RealDashSerialGSUSB();
        assertEquals(4, adapter.connect("", "7504,24687,GS1", 500000, 0, 0, 0, 0, 13L));
        // Waits on the text without the status value, so a status=0 report ends the wait early and
        // fails the check rather than timing out.
        assertTrue(await(mark, "userData=13 status=").contains("nutsSerialOpenImmediate userData=13 status=1"));

        // Id 0x0123 in bytes 2 and 3, length 2 in byte 4, then data aa bb.
        byte[] record = {0, 0, 1, 0x23, 2, (byte) 0xaa, (byte) 0xbb};
        assertTrue(adapter.write(record));
        byte[] sent = new byte[20];
        // readFully fails unless at least 20 bytes were written to the OUT endpoint.
        new DataInputStream(GsUsbAdapter.last.getOutgoingDataStream()).readFully(sent);
        assertArrayEquals(RealDashGSUSBProtocol.encode(record, 0, 0, 20), sent);

        // Queued as the next IN read; the engine should get back the six-byte record.
        byte[] received = RealDashGSUSBProtocol.encode(new byte[] {0, 0, 3, 0x21, 1, 0x55}, 0, -1, 20);
        GsUsbAdapter.incoming.add(received);
        String frame = "nutsSerialDataImmediate data=[6 bytes: 00 00 03 21 01 55] dataLen=6 userData=13";
        assertTrue(await(mark, frame).contains(frame));
        adapter.close();
        assertFalse(adapter.write(record));
    }

    @Test
    public void gsUsbFramesEncodeAndDecode() throws Exception {
        byte[] record = {0, 0, 1, 0x23, 2, (byte) 0xaa, (byte) 0xbb};
        byte[] frame = RealDashGSUSBProtocol.encode(record, 1, 5, 20);
        // Traced layout: echo id 5 in bytes 0..3, id 0x123 as 23 01 00 00 in bytes 4..7, length 2
        // in byte 8, the second argument 1 in byte 9, zeros in bytes 10 and 11, data from byte 12,
        // zero padding to 20 bytes; id 0x800 exceeds the 11-bit maximum 0x7FF, so its id word gets
        // the top bit, 0x80000800.
        assertArrayEquals(new byte[] {5, 0, 0, 0, 0x23, 1, 0, 0, 2, 1, 0, 0, (byte) 0xaa, (byte) 0xbb, 0, 0, 0, 0, 0, 0}, frame);
        // an extended id is flagged on the wire
        assertEquals(0x80000800, RealDashGSUSBProtocol.get32(RealDashGSUSBProtocol.encode(new byte[] {0, 0, 8, 0, 0}, 0, 0, 20), 4));

        // a received frame carries echo id -1; the flag bits are stripped from the record
        RealDashGSUSBProtocol.put32(frame, 0, -1);
        // Byte 9 of this frame is 1; decoding with 1 returns the original record, with 0 it
        // returns null.
        assertArrayEquals(record, RealDashGSUSBProtocol.decode(frame, 20, 1));
        assertNull(RealDashGSUSBProtocol.decode(frame, 20, 0));
        // With bit 30 set in the id word, decode returns null instead of a record.
        RealDashGSUSBProtocol.put32(frame, 4, 0x40000123);
        assertNull(RealDashGSUSBProtocol.decode(frame, 20, 1));
    }

    @Test
    public void gsUsbRefusesBadInput() throws Exception {
        // A valid received frame with no data bytes, altered below to provoke each decode error.
        byte[] frame = RealDashGSUSBProtocol.encode(new byte[] {0, 0, 1, 0x23, 0}, 0, -1, 20);
        refused("invalid CAN record", () -> RealDashGSUSBProtocol.encode(new byte[] {0, 0, 1}, 0, 0, 20));
        refused("GS-USB supports classic CAN records only", () -> RealDashGSUSBProtocol.encode(new byte[] {0, 0, 1, 0x23, 2, 1}, 0, 0, 20));
        // Nineteen bytes is one short of the 20-byte frame.
        refused("short GS-USB frame", () -> RealDashGSUSBProtocol.decode(frame, 19, 0));
        // The id word becomes 0x800 with no top bit set, too large for an 11-bit id.
        frame[4] = 0;
        frame[5] = 8;
        refused("invalid standard CAN ID", () -> RealDashGSUSBProtocol.decode(frame, 20, 0));
        // The bad id is still present, yet the DLC message is expected, so that check runs first.
        frame[10] = 2;
        refused("unexpected CAN FD or invalid DLC", () -> RealDashGSUSBProtocol.decode(frame, 20, 0));
    }

    private interface Step {
        void run() throws IOException;
    }

    /**
     * Passes only when step throws an IOException with exactly this message; returning normally
     * fails with the message, and other exception types propagate.
     */
    private static void refused(String message, Step step) {
        try {
            step.run();
            fail(message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void gsUsbWithoutAdapterReportsTheOpenFailed() throws Exception {
        long mark = EngineLog.mark();
        // connect still returns 4 with no adapter attached and an empty serial; the failure comes
        // later as status 0, preceded by a log line giving the reason.
        assertEquals(4, new RealDashSerialGSUSB().connect("", "7504,24687,", 500000, 1, 1, 0, 0, 12L));
        String log = await(mark, "userData=12 status=0");
        assertTrue(log.contains("nutsSerialLog logMessage=\"GSUSB: selected GS-USB adapter not attached or unsupported VID/PID\""));
        assertTrue(log.contains("nutsSerialOpenImmediate userData=12 status=0"));
    }
}
