/*
 * Starts NutsAndroidActivity and checks that it registers itself with NutsActivityContainer and
 * places the frame view from getView as the first child of the content view. Screen off and on
 * broadcasts, window focus and the pause and stop lifecycle steps are then checked to reach the
 * engine as logged calls.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithFrameViewAsContentAndLifecycleReachesEngine() throws Exception {
        long mark = EngineLog.mark();
        ActivityController<NutsAndroidActivity> controller = Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        NutsAndroidActivity activity = controller.get();
        assertSame(activity, NutsActivityContainer.getActivity());
        assertSame(NutsAndroidActivity.getView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Broadcast receivers run on the main looper, so these intents take effect only at the
        // idle call below.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // pause and then stop produce nutsPause and a focus loss (focus=0).
        controller.pause().stop();
        String calls = EngineLog.since(mark);
        assertTrue(calls, calls.contains("ENGINE NutsNetworkManager.nutsRegisterProvider"));
        assertTrue(calls, calls.contains("ENGINE NutsAndroidFrameView.nutsFocusChanged focus=1"));
        assertTrue(calls, calls.contains("ENGINE NutsAndroidFrameView.nutsResume"));
        // The screenOn=0 line directly followed by the screenOn=1 line shows the two broadcasts
        // reached the engine in the order they were sent.
        assertTrue(calls, calls.contains("nutsScreenStatusChanged screenOn=0\nENGINE NutsAndroidFrameView.nutsScreenStatusChanged screenOn=1"));
        assertTrue(calls, calls.contains("ENGINE NutsAndroidFrameView.nutsPause"));
        assertTrue(calls, calls.contains("ENGINE NutsAndroidFrameView.nutsFocusChanged focus=0"));
    }
}
