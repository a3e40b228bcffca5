/*
 * The activity's content view: the surface that the native engine renders into. It passes pause,
 * resume, focus and screen on/off to the engine, and sets the window and view flags for fullscreen
 * and for waking on power.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class NutsAndroidFrameView extends SurfaceView
{
    private static native void nutsPause();
    private static native void nutsResume();
    private static native void nutsFocusChanged(int focus);
    private static native void nutsScreenStatusChanged(int screenOn);

    public NutsAndroidFrameView(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Fullscreen hides the status bar; a non-zero usePowerReceiver lets the window show over the
     * lock screen and turn the screen on, so connecting power brings the app up.
     */
    public static void setWindowFlags(Activity activity, boolean fullscreen, int usePowerReceiver)
    {
        Window window = activity.getWindow();
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (usePowerReceiver != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public void setViewFlags(Window window, boolean fullscreen)
    {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (fullscreen) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    public void onPause()
    {
        nutsPause();
    }

    public void onResume()
    {
        nutsResume();
    }

    public void onFocusChanged(int focus)
    {
        nutsFocusChanged(focus);
    }

    public void onScreenStatusChanged(int screenOn)
    {
        nutsScreenStatusChanged(screenOn);
    }
}
