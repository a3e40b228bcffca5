// Stand-in for outside code: the serial IO manager's callback for received data and read errors.
package unnamed;

public interface SerialIoListener {
    void onNewData(byte[] data);

    void onRunError(Exception e);
}
