// Stand-in for outside code: the serial IO manager that reads a port on its own thread for a listener.
package unnamed;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the port, the listener and the state the workers share. The caller moves the state from
 * STOPPED to RUNNING and starts the workers; stop ends them. The listener is read under this
 * object's lock, so clearing it under the same lock stops callbacks.
 */
public class SerialIoManager {
    public final UsbSerialPort port;
    public SerialIoListener listener;
    public final ByteBuffer readBuffer;
    public int readQueueBufferCount = 0;
    public final AtomicReference<SerialIoState> state = new AtomicReference<>(SerialIoState.STOPPED);
    public CountDownLatch startLatch;

    public SerialIoManager(UsbSerialPort port, SerialIoListener listener) {
        this.port = port;
        this.listener = listener;
        this.readBuffer = ByteBuffer.allocate(port.getReadEndpoint().getMaxPacketSize());
    }

    public void stop() {
        state.compareAndSet(SerialIoState.RUNNING, SerialIoState.STOPPING);
    }

    boolean isActive() {
        SerialIoState current = state.get();
        return current == SerialIoState.STARTING || current == SerialIoState.RUNNING;
    }

    synchronized SerialIoListener currentListener() {
        return listener;
    }
}
