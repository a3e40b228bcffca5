// Stand-in for outside code: the serial driver library's receiver for bytes read from the device.
package unnamed;

public interface SerialReadCallback {
    void onReceivedData(byte[] data);
}
