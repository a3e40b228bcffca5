package com.calvivel.nuts.androidframe;

import unnamed.SerialReadCallback;

// Hands bytes read by the driver to the owning serial connection.
class FelhrDataCallback implements SerialReadCallback {
    private final RealDashSerialFELHR85 owner;

    FelhrDataCallback(RealDashSerialFELHR85 owner) {
        this.owner = owner;
    }

    @Override
    public void onReceivedData(byte[] data) {
        RealDashSerialFELHR85.forwardData(owner, data);
    }
}
