// Stand-in for outside code: the serial driver library's read thread, waiting on a queued UsbRequest.
package unnamed;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The owner queues usbRequest on the read buffer after setting callback; each completed request
 * hands the bytes received to callback and queues the request again, until stop.
 */
public class SerialReadWorker extends Thread {
    public volatile SerialReadCallback callback;
    public final UsbRequest usbRequest;
    private final UsbDeviceConnection connection;
    private final SerialDevice.SerialBuffer buffer;
    private volatile boolean working = true;

    SerialReadWorker(UsbDeviceConnection connection, UsbRequest usbRequest, SerialDevice.SerialBuffer buffer) {
        super("SerialReadWorker");
        setDaemon(true);
        this.connection = connection;
        this.usbRequest = usbRequest;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        while (working) {
            UsbRequest done = callback == null ? null : connection.requestWait();
            ByteBuffer data = buffer.getReadBuffer();
            if (!working || done != usbRequest || data.position() == 0) {
                // Nothing completed yet (no callback, or the first request is still pending).
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            byte[] received = Arrays.copyOf(data.array(), data.position());
            data.clear();
            SerialReadCallback receiver = callback;
            if (receiver != null) {
                receiver.onReceivedData(received);
            }
            if (working && !usbRequest.queue(data, data.capacity())) {
                break;
            }
        }
    }

    void stopWorking() {
        working = false;
        interrupt();
    }
}
