/*
 * Drives a GS-USB style CAN adapter through the Android USB host API on a background worker
 * thread. connect stores the native callback pointer and starts run, which finds and claims the
 * adapter and configures the selected channels. run then loops: it sends frames queued by write,
 * reads one bulk packet per pass, and runs a health check every two seconds. Results go back to
 * native code through opened, received and failed, each guarded by callbackLock so that close can
 * cut them off. close only raises flags; the worker sees canceled, stops the channels and releases
 * the device in its finally block.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import unnamed.IoFailures;
import unnamed.NumberMessage;

@SuppressWarnings("unused")
class RealDashSerialGSUSB {
    /**
     * TX_SLOTS is both the number of unechoed frames a channel may have in flight and the most
     * frames sent per loop pass; USB_TIMEOUT_MS bounds every bulk and control transfer.
     */
    private static final int TX_SLOTS = 8, USB_TIMEOUT_MS = 200;
    // vendor control request types
    private static final int VendorOut = 0x41, VendorIn = 0xC1;
    // vendor control requests
    private static final int HostFormat = 0, SetBittiming = 1, SetMode = 2, BittimingConst = 4, DeviceConfig = 5, GetState = 14;
    // feature bits, also used as mode flags
    private static final int ListenOnly = 1, PadPacketsToMax = 0x80;
    // size of a classic CAN frame on the bulk endpoints
    private static final int FrameSize = 20;
    /**
     * Device names claimed by any instance in the process, so a second worker for the same adapter
     * fails with "already in use" instead of sharing the interface; run's finally removes its
     * entry.
     */
    private static final Set<String> OPEN_DEVICES = new HashSet<>();
    /**
     * Guards nativePtr so that no callback reaches native code after close has cleared the
     * pointer.
     */
    private final Object callbackLock = new Object();
    /**
     * Filled by write on the caller's thread and drained by the worker; both sides lock the deque
     * itself.
     */
    private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    private volatile boolean canceled, connected;
    /**
     * Set in connect before the worker thread starts, so the worker sees the value through
     * Thread.start.
     */
    private boolean listenOnly;
    private long nativePtr;
    public RealDashSerialGSUSB() {}
    /**
     * Sets canceled before clearing the pointer, so a callback that takes the lock next sees
     * canceled and skips native code; the worker stops at its next canceled check.
     */
    public void close() {
        canceled = true;
        connected = false;
        synchronized (callbackLock) {
            nativePtr = 0;
        }
        synchronized (writes) {
            writes.clear();
        }
    }
    /**
     * A nonzero listenOnly disables every transmit path. The returned async status only means the
     * worker was started; the real outcome reaches native code through opened.
     */
    public int connect(String name, String serial, int bitrate, int receive, int transmit, int listenOnly, int canFd, long nativePtr) {
        this.listenOnly = listenOnly != 0;
        synchronized (callbackLock) {
            this.nativePtr = nativePtr;
        }
        new Thread(() -> run(name, serial, bitrate, receive, transmit), "RealDash GS-USB").start();
        return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
    }
    /**
     * Accepts a frame whose byte 4 is a data length of 0 to 8 and whose total length is 5 plus
     * that length, e.g. length 8 gives 13 bytes and length 3 gives 8. Returns false when not
     * connected, canceled, listen-only, or when 128 frames are already queued. The copy lets the
     * caller reuse its buffer.
     */
    public boolean write(byte[] data) {
        if (!connected || canceled || listenOnly || data == null || data.length < 5 || data.length > 13 ||
                (data[4] & 255) > 8 || data.length != 5 + (data[4] & 255)) {
            return false;
        }
        synchronized (writes) {
            if (canceled || writes.size() >= 128) return false;
            writes.addLast(data.clone());
            return true;
        }
    }
    private void run(String name, String serial, int bitrate, int receive, int transmit) {
        UsbDeviceConnection connection = null;
        UsbDevice device = null;
        UsbInterface usbInterface = null;
        UsbEndpoint in = null, out = null;
        String busy = null;
        Channel[] channels = new Channel[0];
        try {
            Context context = NutsActivityContainer.getActivity();
            if (context == null) throw new IOException("no activity");
            UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
            device = findDevice(manager, name, serial);
            // Without permission this attempt only requests it and reports a failed open; a later
            // connect is needed once permission is granted.
            if (!manager.hasPermission(device)) {
                log("requesting USB permission");
                NutsUsbManager.requestPermission(manager, device);
                opened(RealDashSerialCommon.CONNECT_STATUS_FAILED);
                return;
            }
            synchronized (OPEN_DEVICES) {
                if (!OPEN_DEVICES.add(device.getDeviceName())) throw new IOException("adapter already in use");
                busy = device.getDeviceName();
            }
            if (canceled) return;
            // Uses the first vendor-specific interface that has both a bulk IN and a bulk OUT
            // endpoint; if an interface has several bulk endpoints in one direction, the last one
            // seen wins.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC) continue;
                UsbEndpoint foundIn = null, foundOut = null;
                for (int j = 0; j < candidate.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) foundIn = endpoint;
                    else foundOut = endpoint;
                }
                if (foundIn != null && foundOut != null) {
                    usbInterface = candidate; in = foundIn; out = foundOut; break;
                }
            }
            if (usbInterface == null) throw new IOException("GS-USB bulk interface not found");
            connection = manager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, false)) throw new IOException("cannot claim GS-USB interface");
            // The host format request is sent before every other request.
            control(connection, false, HostFormat, 1, usbInterface.getId(), RealDashGSUSBProtocol.words(0xBEEF));
            byte[] deviceInfo = control(connection, true, DeviceConfig, 1, usbInterface.getId(), new byte[12]);
            // Byte 3 of the device config holds the highest channel index, so a value of 1 means
            // two channels.
            int adapterChannels = (deviceInfo[3] & 255) + 1;
            if (receive < -1 || receive > 1 || transmit < -1 || transmit > 1) throw new IOException("invalid CAN channel selection");
            // Selections are -1 for both channels or 0/1 for one. Example: receive=-1, transmit=0
            // gives rxMask 3, txMask 1, selected 3, so channel 0 receives and transmits and
            // channel 1 only receives. receive=1 with listen-only gives selected 2, a single
            // Channel(1), which needs a two-channel adapter.
            int rxMask = receive == -1 ? 3 : 1 << receive;
            int txMask = listenOnly ? 0 : transmit == -1 ? 3 : 1 << transmit;
            int selected = rxMask | txMask;
            if ((selected & 2) != 0 && adapterChannels < 2) throw new IOException("selected CAN channel(s) unavailable; adapter has " + adapterChannels);
            channels = selected == 3 ? new Channel[]{new Channel(0), new Channel(1)} : new Channel[]{new Channel(selected == 1 ? 0 : 1)};
            int largest = FrameSize;
            for (Channel channel : channels) {
                channel.receive = (rxMask & 1 << channel.id) != 0;
                channel.transmit = (txMask & 1 << channel.id) != 0;
                // The feature word sits at offset 0 of the 40-byte timing constants, and the same
                // buffer feeds the bit timing calculation.
                byte[] btc = control(connection, true, BittimingConst, channel.id, 0, new byte[40]);
                channel.features = RealDashGSUSBProtocol.get32(btc, 0);
                if (listenOnly && (channel.features & ListenOnly) == 0) throw new IOException("listen-only mode not supported");
                channel.modeFlags = channel.features & PadPacketsToMax;
                if (listenOnly) channel.modeFlags |= ListenOnly;
                if ((channel.features & 0x1000) != 0) channel.modeFlags |= 0x1000;
                // With padding, packets use the endpoint's max packet size, e.g. 64, or 65 with
                // feature 0x200; without it they are 20 or 21 bytes. Sizes outside 20..512 are
                // rejected.
                channel.txSize = (channel.modeFlags & PadPacketsToMax) != 0 ? out.getMaxPacketSize() : FrameSize;
                // adapter expects one extra byte per transmitted packet
                if ((channel.features & 0x200) != 0) channel.txSize++;
                channel.rxSize = (channel.modeFlags & PadPacketsToMax) != 0 ? in.getMaxPacketSize() : FrameSize;
                if (channel.txSize < FrameSize || channel.txSize > 512 || channel.rxSize < FrameSize || channel.rxSize > 512) {
                    throw new IOException("unsupported GS-USB packet size");
                }
                channel.timing = RealDashGSUSBProtocol.bitTiming(btc, bitrate);
                // The receive buffers are sized to the largest rxSize of all channels.
                largest = Math.max(largest, channel.rxSize);
            }
            // reset the channels, then drain frames still queued in the adapter
            for (Channel channel : channels) {
                // Channels are put in reset mode before draining, so frames left from an earlier
                // session are discarded rather than decoded.
                control(connection, false, SetMode, channel.id, 0, RealDashGSUSBProtocol.words(0, 0));
            }
            byte[] drain = new byte[largest];
            // Drains at most 16 packets, stopping at the first read that yields nothing within 5
            // ms.
            for (int i = 0; i < 16 && !canceled && connection.bulkTransfer(in, drain, drain.length, 5) > 0; i++) { }
            for (Channel channel : channels) {
                control(connection, false, SetBittiming, channel.id, 0, channel.timing);
                // Marked started before the start request, so the finally block sends a stop even
                // when that request fails.
                channel.started = true;
                control(connection, false, SetMode, channel.id, 0, RealDashGSUSBProtocol.words(1, channel.modeFlags));
                log("started " + device.getDeviceName() + " channel=" + (channel.id + 1) + "/" + adapterChannels +
                        " bitrate=" + bitrate + " features=0x" + Integer.toHexString(channel.features));
            }
            log("receive=" + (receive == -1 ? "BOTH" : Integer.toString(receive + 1)) + " transmit=" +
                    (listenOnly ? "disabled" : transmit == -1 ? "BOTH" : Integer.toString(transmit + 1)));
            // connected turns true only after every channel has started; write rejects frames
            // before that.
            connected = true;
            opened(RealDashSerialCommon.CONNECT_STATUS_OK);
            byte[] reply = new byte[largest];
            long lastHealth = SystemClock.elapsedRealtime();
            while (!canceled) {
                long now = SystemClock.elapsedRealtime();
                // An echo not returned within 2000 ms ends the session with an error.
                for (Channel channel : channels) for (long echo : channel.echoes) {
                    if (echo != 0 && now - echo > 2000) throw new IOException("transmit echo timeout on channel " + (channel.id + 1));
                }
                int sentThisPass = 0;
                // A frame is sent only if every transmitting channel has a free slot; otherwise it
                // stays queued and this pass moves on to reading.
                while (sentThisPass < TX_SLOTS && !canceled) {
                    int[] slots = new int[channels.length];
                    boolean slotAvailable = true;
                    for (int i = 0; i < channels.length; i++) {
                        Channel channel = channels[i];
                        if (!channel.transmit) continue;
                        int slot = 0;
                        while (slot < TX_SLOTS && channel.echoes[slot] != 0) slot++;
                        if (slot == TX_SLOTS) { slotAvailable = false; break; }
                        slots[i] = slot;
                    }
                    if (!slotAvailable) break;
                    byte[] data;
                    synchronized (writes) { data = writes.pollFirst(); }
                    if (data == null) break;
                    for (int i = 0; i < channels.length && !canceled; i++) {
                        Channel channel = channels[i];
                        if (!channel.transmit) continue;
                        int slot = slots[i];
                        // The same frame goes to each transmitting channel, tagged with that
                        // channel's slot as its echo id.
                        byte[] encoded = RealDashGSUSBProtocol.encode(data, channel.id, slot, channel.txSize);
                        if (connection.bulkTransfer(out, encoded, encoded.length, USB_TIMEOUT_MS) != encoded.length) {
                            throw new IOException("USB transmit failed on channel " + (channel.id + 1));
                        }
                        // A nonzero timestamp marks the slot busy until the adapter echoes it.
                        channel.echoes[slot] = SystemClock.elapsedRealtime();
                    }
                    sentThisPass++;
                }
                if (canceled) break;
                // Only one packet is read per pass, so receiving is interleaved with sending.
                int read = connection.bulkTransfer(in, reply, reply.length, USB_TIMEOUT_MS);
                if (canceled) break;
                if (read > 0) {
                    if (read < FrameSize) throw new IOException("short USB CAN frame: " + read);
                    // Byte 9 is the channel index; packets for channels not selected are dropped.
                    int frameChannel = reply[9] & 255;
                    Channel target = null;
                    for (Channel channel : channels) if (channel.id == frameChannel) target = channel;
                    if (target != null) {
                        // Echo ids 0 to 7 free a transmit slot, -1 marks a frame from the bus, and
                        // any other value is ignored.
                        int echoId = RealDashGSUSBProtocol.get32(reply, 0);
                        if (echoId >= 0 && echoId < TX_SLOTS && target.transmit) target.echoes[echoId] = 0;
                        else if (echoId == -1) {
                            // frame received from the bus; error frames may report bus-off
                            int canError = RealDashGSUSBProtocol.get32(reply, 4);
                            if ((canError & RealDashGSUSBProtocol.ERR) != 0 && (canError & 0x40) != 0) {
                                throw new IOException("CAN bus-off on channel " + (frameChannel + 1));
                            }
                            if (target.receive) {
                                byte[] frame = RealDashGSUSBProtocol.decode(reply, read, frameChannel);
                                if (frame != null) received(frame);
                            }
                        }
                    }
                } else Thread.sleep(5);
                // Uses the timestamp taken at the start of this pass, so checks run about every
                // 2000 ms while the loop is active.
                if (now - lastHealth >= 2000) {
                    // The adapter counts as detached when its device name drops out of the
                    // manager's device list.
                    if (!manager.getDeviceList().containsKey(device.getDeviceName())) throw new IOException("USB detached");
                    for (Channel channel : channels) {
                        // adapters that report their state are asked for it, others are just polled
                        if ((channel.features & 0x2000) != 0) {
                            byte[] state = control(connection, true, GetState, channel.id, 0, new byte[12]);
                            if (RealDashGSUSBProtocol.get32(state, 0) == 3) {
                                throw new IOException("CAN bus-off on channel " + (channel.id + 1));
                            }
                        } else control(connection, true, BittimingConst, channel.id, 0, new byte[40]);
                    }
                    lastHealth = now;
                }
            }
        } catch (Exception error) {
            // Any other exception, including an interrupted sleep, is wrapped so failed gets one
            // type.
            failed(error instanceof IOException ? (IOException) error : new IOException(error));
        } finally {
            // Pending frames are discarded, so writes from an earlier session are never sent on a
            // later one.
            connected = false;
            synchronized (writes) { writes.clear(); }
            if (connection != null) {
                // Stop requests and releases ignore their own errors so the remaining cleanup and
                // the OPEN_DEVICES removal still happen.
                for (Channel channel : channels) if (channel.started) {
                    try { connection.controlTransfer(VendorOut, SetMode, channel.id, 0, RealDashGSUSBProtocol.words(0, 0), 8, USB_TIMEOUT_MS); }
                    catch (Exception ignored) {}
                }
                try { if (usbInterface != null) connection.releaseInterface(usbInterface); }
                catch (Exception ignored) {}
                try { connection.close(); }
                catch (Exception ignored) {}
            }
            if (busy != null) synchronized (OPEN_DEVICES) { OPEN_DEVICES.remove(busy); }
            log("worker stopped");
        }
    }
    /**
     * info holds product name, serial, vendor id and product id, the ids as decimal strings. An
     * empty name or serial matches any device. The serial is compared only on devices the app has
     * permission for, so without permission a device with another serial can still match. A second
     * match is reported as ambiguous.
     */
    private UsbDevice findDevice(UsbManager manager, String name, String serial) throws IOException {
        String[] info = RealDashSerialCommon.parseDeviceInfo(name, serial, 0, 0);
        int vendor = Integer.parseInt(info[2]), product = Integer.parseInt(info[3]);
        UsbDevice match = null;
        for (UsbDevice candidate : manager.getDeviceList().values()) {
            if (!supported(candidate) || candidate.getVendorId() != vendor || candidate.getProductId() != product) continue;
            if (!info[0].isEmpty() && !NutsUsbManager.getDeviceProductName(candidate).equals(info[0])) continue;
            if (!info[1].isEmpty() && manager.hasPermission(candidate) &&
                    !info[1].equals(NutsUsbManager.getDeviceSerialNumber(candidate))) continue;
            if (match != null) { IoFailures.fail("ambiguous USB adapter; select by serial number"); return null; }
            match = candidate;
        }
        if (match == null) IoFailures.fail("selected GS-USB adapter not attached or unsupported VID/PID");
        return match;
    }
    /**
     * Fixed allow list of vendor/product id pairs; a device must also match the ids parsed from
     * the selection.
     */
    private static boolean supported(UsbDevice device) {
        int v = device.getVendorId(), p = device.getProductId();
        return v == 0x1D50 && p == 0x606F || v == 0x1209 && p == 0x2323 || v == 0x1CD2 && p == 0x606F ||
                v == 0x16D0 && (p == 0x10B8 || p == 0x0F30) || v == 0x1209 && p == 0xCA01;
    }
    /**
     * value carries a channel index or 1, and index the interface id or 0. A transfer shorter than
     * the buffer counts as failure. For IN requests the filled buffer is returned.
     */
    private byte[] control(UsbDeviceConnection c, boolean in, int request, int value, int index, byte[] data) throws IOException {
        if (canceled) { IoFailures.fail("canceled"); return null; }
        int result = c.controlTransfer(in ? VendorIn : VendorOut, request, value, index, data, data.length, USB_TIMEOUT_MS);
        if (result != data.length) { IoFailures.fail(NumberMessage.of("control request ", " returned ", request, result)); return null; }
        return data;
    }
    /**
     * Frames are delivered synchronously on the worker thread while holding callbackLock.
     */
    private void received(byte[] frame) {
        synchronized (callbackLock) {
            if (!canceled && nativePtr != 0) RealDashSerialCommon.nutsSerialDataImmediate(frame, frame.length, nativePtr);
        }
    }
    private void opened(int status) {
        synchronized (callbackLock) { if (!canceled && nativePtr != 0) RealDashSerialCommon.nutsSerialOpenImmediate(nativePtr, status); }
    }
    /**
     * While connected the error is reported as a runtime error, before that as a failed open;
     * connected is then cleared so the message is sent once.
     */
    private void failed(IOException error) {
        log(error.getMessage());
        synchronized (callbackLock) {
            if (!canceled && nativePtr != 0) {
                if (connected) RealDashSerialCommon.nutsSerialError(nativePtr, error.toString());
                else RealDashSerialCommon.nutsSerialOpenImmediate(nativePtr, RealDashSerialCommon.CONNECT_STATUS_FAILED);
            }
            connected = false;
        }
    }
    /**
     * Every message carries the GSUSB prefix.
     */
    private static void log(String message) { RealDashSerialCommon.nutsSerialLog("GSUSB: " + message); }

    /**
     * State for one adapter channel, built and used only by the worker thread.
     */
    public static final class Channel {
        /**
         * features comes from the adapter; modeFlags is what run sends with the start request.
         */
        int features;
        int modeFlags;
        boolean receive;
        int rxSize;
        boolean started;
        byte[] timing;
        boolean transmit;
        int txSize;
        // send time per transmit slot, zero once the adapter echoed the frame
        final long[] echoes = new long[TX_SLOTS];
        /**
         * The adapter's channel index, 0 or 1; it is sent as the request value and compared with
         * byte 9 of received packets.
         */
        final int id;

        public Channel(int id) {
            this.id = id;
        }
    }
}
