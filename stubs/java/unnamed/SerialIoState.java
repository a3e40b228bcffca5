// Stand-in for outside code: the serial IO manager's run states.
package unnamed;

public enum SerialIoState {
    STOPPED, STARTING, RUNNING, STOPPING
}
