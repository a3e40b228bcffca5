/*
 * A task posted to the UI thread by kind. Kind 1 asks for the given app permissions.
 */
package com.calvivel.nuts.androidframe;

class KillAppTask implements Runnable {
    private final int mKind;
    private final String[] mPermissions;

    public KillAppTask(int kind, String[] permissions) {
        mKind = kind;
        mPermissions = permissions;
    }

    @Override
    public void run() {
        if (mKind == 1) {
            NutsBluetooth.requestAppPermissions(mPermissions);
        }
    }
}
