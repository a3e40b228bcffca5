package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithFrameViewAsContent() {
        ActivityController<NutsAndroidActivity> controller = Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        NutsAndroidActivity activity = controller.get();
        assertSame(activity, NutsActivityContainer.getActivity());
        assertNotNull(NutsAndroidActivity.getView());
        assertTrue(NutsAndroidActivity.getView().getParent() != null);
    }
}
