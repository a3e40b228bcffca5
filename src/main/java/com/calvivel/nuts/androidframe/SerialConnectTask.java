/*
 * Holds the arguments of one serial connect so the connect can run later on another thread; run
 * hands them unchanged to the static forwardConnect of the class that kind selects, casting owner
 * to that class.
 */
package com.calvivel.nuts.androidframe;

// Runs a serial connect on the connect thread; kind selects the owner's class
// (0 RealDashSerialFELHR85, 1 RealDashSerialMIK3Y), whose forwardConnect does the blocking open.
class SerialConnectTask implements Runnable {
    /**
     * Must be an instance of the class that kind selects, or the cast in run throws
     * ClassCastException.
     */
    private final Object owner;
    private final String targetDriverName;
    private final String deviceInfo;
    private final int baudRate;
    private final int vendorId;
    private final int productId;
    private final int dtr;
    private final int rts;
    private final int kind;

    SerialConnectTask(Object owner, String targetDriverName, String deviceInfo, int baudRate, int vendorId, int productId, int dtr, int rts, int kind) {
        this.owner = owner;
        this.targetDriverName = targetDriverName;
        this.deviceInfo = deviceInfo;
        this.baudRate = baudRate;
        this.vendorId = vendorId;
        this.productId = productId;
        this.dtr = dtr;
        this.rts = rts;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 or 1 makes run do nothing.
        if (kind == 0) {
            RealDashSerialFELHR85.forwardConnect((RealDashSerialFELHR85) owner, targetDriverName, deviceInfo, baudRate, vendorId, productId, dtr, rts);
        } else if (kind == 1) {
            RealDashSerialMIK3Y.forwardConnect((RealDashSerialMIK3Y) owner, targetDriverName, deviceInfo, baudRate, vendorId, productId, dtr, rts);
        }
    }
}
