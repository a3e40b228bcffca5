/*
 * Stand-in for outside code: reads the USB device extra of an intent in the typed form of
 * Android 13 and later.
 */
package unnamed;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class i0 {
    public static Object d(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }
}
