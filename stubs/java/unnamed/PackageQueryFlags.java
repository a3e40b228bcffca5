/*
 * Stand-in for outside code: the flags object that package queries take from Android 13 on.
 */
package unnamed;

import android.content.pm.PackageManager;

public class PackageQueryFlags {
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }
}
