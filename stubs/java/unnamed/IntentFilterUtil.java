/*
 * Stand-in for outside code: adds several broadcast actions to an IntentFilter in one call.
 */
package unnamed;

import android.content.IntentFilter;

public class IntentFilterUtil {
    public static void addActions(IntentFilter filter, String... actions) {
        for (String action : actions) {
            filter.addAction(action);
        }
    }
}
