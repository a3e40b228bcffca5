// Stand-in for outside code: the serial IO manager's worker loops, kind 0 reads and kind 1 writes.
package unnamed;

/**
 * The read worker hands each chunk from the port to the listener and reports a read failure while
 * the manager is active. Writes go straight to the port, so the write worker only signals that it
 * has started.
 */
public class SerialIoWorker implements Runnable {
    private final SerialIoManager manager;
    private final int kind;

    public SerialIoWorker(SerialIoManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        manager.startLatch.countDown();
        if (kind != 0) {
            return;
        }
        try {
            while (manager.isActive()) {
                byte[] data = manager.port.read();
                if (data == null) {
                    break;
                }
                SerialIoListener listener = manager.currentListener();
                if (listener != null && data.length > 0) {
                    listener.onNewData(data);
                }
            }
        } catch (Exception e) {
            SerialIoListener listener = manager.currentListener();
            if (manager.isActive() && listener != null) {
                listener.onRunError(e);
            }
        } finally {
            manager.state.set(SerialIoState.STOPPED);
        }
    }
}
