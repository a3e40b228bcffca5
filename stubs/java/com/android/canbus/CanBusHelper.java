// Stand-in for a device: a head unit's built-in CAN port, reached through its vendor's library.
// This machine has no such port, so the stand-in is a loopback bus: each frame sent between
// initialize and uninitialize is received back by the reader that readCan runs.
package com.android.canbus;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class CanBusHelper {
    public interface CanBusCallback {
        void onReceiveCanbusData(int channel, int frameFormat, int frameType, int frameId, int[] frameData);

        void onSetError();

        void onSendError();
    }

    /** A sent frame: channel, format, type, id, then the data. */
    private final LinkedBlockingQueue<int[]> bus = new LinkedBlockingQueue<>();
    private volatile boolean open = false;

    /** 0 when the port opens. */
    public int initialize(int channel, int baudRate, int canBaudRate) {
        open = true;
        return 0;
    }

    public void uninitialize() {
        open = false;
        bus.offer(new int[0]);
    }

    /** The number of data bytes sent, or -1 when the port is not open. */
    public int sendFrame(int channel, int frameFormat, int frameType, int dataLength, int frameId, int[] frameData) {
        if (!open)
            return -1;
        int[] frame = new int[4 + dataLength];
        frame[0] = channel;
        frame[1] = frameFormat;
        frame[2] = frameType;
        frame[3] = frameId;
        System.arraycopy(frameData, 0, frame, 4, dataLength);
        bus.offer(frame);
        return dataLength;
    }

    /** Hands each frame on the bus to the callback until the port is uninitialized. */
    public void readCan(CanBusCallback callback) {
        while (open) {
            int[] frame;
            try {
                frame = bus.take();
            } catch (InterruptedException e) {
                return;
            }
            if (frame.length >= 4)
                callback.onReceiveCanbusData(frame[0], frame[1], frame[2], frame[3], Arrays.copyOfRange(frame, 4, frame.length));
        }
    }
}
