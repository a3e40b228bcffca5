/*
 * Runs a view backed by a native library inside an Android activity. The static initializer loads
 * that library, and onCreate registers the activity with NutsActivityContainer, starts
 * NutsNetworkManager, requests permissions, starts a notification service and installs a
 * NutsAndroidFrameView as its content. Lifecycle callbacks pass focus, pause and resume to that
 * view. The headset and charger receivers are active from onResume to onStop. Key, intent,
 * activity-result and permission callbacks go to the matching Nuts helper classes. The other
 * public methods cover messages, notifications, sharing, navigation, update install, preferences,
 * Wi-Fi binding and battery level.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import unnamed.FileProviderRoots;
import unnamed.PlatformCompat;
import unnamed.ProviderErrors;
import unnamed.WakeCompat;

public class NutsAndroidActivity extends Activity
{
    private final static String TAG = "NUTS";
    private final static int LOG = 0;

    static
    {
        // Runs once when the class is initialized, so the native methods declared below are linked
        // before any instance can call them; if the library named by Global.app_name cannot be
        // loaded, class initialization fails.
        System.loadLibrary(Global.app_name);
    }

    private final static int BLUETOOTH_ACTIVATE_CODE  = 245344;

    private RealDashHeadsetReceiver mHeadsetReceiver;
    private RealDashChargerReceiver mChargerReceiver;
    private Intent mNotificationService;
    /**
     * Static, so getView returns the view made by the most recent onCreate; onDestroy does not
     * clear it.
     */
    private static NutsAndroidFrameView mView;

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // The keyboard helper sees every press first, but the return value still comes from the
        // platform default, so this method does not consume the key.
        NutsKeyboard.handleKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        NutsKeyboard.handleKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration comes first so that NutsNetworkManager and the later steps that ask the
        // container for the activity find this one.
        NutsActivityContainer.setActivity(this);
        NutsNetworkManager.start(this);

        // If the container still reports no activity, none of the permission, service, receiver or
        // view setup runs.
        if (NutsActivityContainer.getActivity() == null)
        {
            return;
        }

        String[] appPermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
  		    Manifest.permission.WAKE_LOCK,
            Manifest.permission.VIBRATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
        };

        // API 37 and newer also request local network access
        if (Build.VERSION.SDK_INT >= 37) {
            // Grows the array by one slot for a permission referenced only by its string name, so
            // ten entries become eleven.
            appPermissions = Arrays.copyOf(appPermissions, appPermissions.length + 1);
            appPermissions[appPermissions.length - 1] = "android.permission.ACCESS_LOCAL_NETWORK";
        }

        // All permissions are requested in one batch; the onRequestPermissionsResult shown here
        // forwards the answers only to NutsUsbManager.
        NutsActivityContainer.requestAppPermissions(true, appPermissions);

        startNotificationService();
        NutsFilePicker.initialize("RealDash");

        // Created once here; onResume and onStop call into it on every visible period, so it has
        // to exist before the first onResume.
        mChargerReceiver = new RealDashChargerReceiver();

        // Must come before setContentView, because the platform rejects window features requested
        // after content is set. The window flags are also set before the view exists, using the
        // fullscreen preference and the UsePowerReceiver int (default 0).
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NutsAndroidFrameView.setWindowFlags(this, isFullscreen(), getSharedPreferencesValue("UsePowerReceiver", 0));

        mView = new NutsAndroidFrameView(getApplication());

        setContentView(mView);
        // View flags are applied after setContentView so they reach the installed view;
        // onWindowFocusChanged applies them again when focus returns.
        mView.setViewFlags(getWindow(), isFullscreen());
    }

    private boolean isFullscreen() {
        // Fullscreen unless ShowTitleBar holds a non-zero int; a missing or unreadable value reads
        // as 0, so fullscreen is the default.
        int mShowTitleBar = getSharedPreferencesValue("ShowTitleBar", 0);
        return mShowTitleBar == 0;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Only the view is paused here; the receivers stay registered until onStop.
        if (mView != null) {
            mView.onPause();
        }
    }

    @Override
    public void onDestroy()
    {
        // The notification service is stopped before super.onDestroy; then the network manager is
        // stopped and the container is handed null, the reverse of onCreate's order.
        stopNotificationService();

        super.onDestroy();
        NutsNetworkManager.stop(this);
        NutsActivityContainer.setActivity(null);
    }

    @Override
    public void onStart()
    {
        // Focus 1 is sent before super.onStart and focus 0 in onStop, so each visible period is
        // bracketed; the null check covers a start after onCreate returned early.
        if (mView != null) {
            mView.onFocusChanged(1);
        }

        super.onStart();
    }

    @Override
    public void onStop()
    {
        // Clearing the field after unregistering lets the next onResume register a fresh receiver;
        // if the field were left set, onResume would skip registration.
        if (mHeadsetReceiver != null) {
            unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }

        mChargerReceiver.onStop(this);

        if (mView != null)
        {
            mView.onFocusChanged(0);
        }

        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // From API 27 the wake handling goes through WakeCompat; older releases set
        // FLAG_TOUCHABLE_WHEN_WAKING on the window directly.
        if (Build.VERSION.SDK_INT >= 27)
        {
            WakeCompat.applyWakeFlags(this);
        }
        else
        {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
        }

        // Registers only when no receiver is held, so repeated onResume calls without an onStop do
        // not register twice. From API 33 registration goes through
        // PlatformCompat.registerReceiverCompat.
        if (mHeadsetReceiver == null) {
            mHeadsetReceiver = new RealDashHeadsetReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            if (Build.VERSION.SDK_INT >= 33) PlatformCompat.registerReceiverCompat(this, mHeadsetReceiver, intentFilter);
            else registerReceiver(mHeadsetReceiver, intentFilter);
        }

        mChargerReceiver.onResume(this);

        if (mView != null)
        {
            mView.onResume();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the launch intent,
        // before the container and the USB manager are told.
        setIntent(intent);
        NutsActivityContainer.onNewIntent(intent);
        NutsUsbManager.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // The container gets the first chance; when it returns true, the result is consumed and
        // the screen-capture handler never sees it.
        if (NutsActivityContainer.onActivityResult(requestCode, resultCode, intent))
        {
            return;
        }

        RealDashScreenCapture.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NutsUsbManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back button is ignored
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied only when focus is gained and a view exists; losing focus changes nothing.
        if (hasFocus && mView != null) {
            mView.setViewFlags(getWindow(), isFullscreen());
        }
    }

    /**
     * Static entry for callers that hold an activity reference; it shows a Toast directly, so it
     * must run on the UI thread, as showMessage2 arranges.
     */
    public static void showToast(final NutsAndroidActivity nutsActivity, final String message) {
        nutsActivity.showMsg(message);
    }

    private void showMsg(final String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void startNotificationService(){
        try{
            // A non-null intent marks the service as started, so repeat calls do nothing. Any
            // exception from startService is swallowed so onCreate continues.
            if(mNotificationService == null){
                mNotificationService = new Intent(this, RDNotificationService.class);
                startService(mNotificationService);
            }
        }catch(Exception e){
        }
    }

     private void stopNotificationService(){
        try{
            // Stops only a service this instance started, then clears the field so a second stop
            // does nothing.
            if(mNotificationService != null){
                stopService(mNotificationService);
                mNotificationService = null;
            }
        }catch(Exception e){
        }
     }

    public static void showNativeMessage(String msg)
    {
        nutsShowMessage(msg);
    }

    private static native void nutsShowMessage(String msg);
    private static native void nutsNotification(String subject, String text, String titleIn);
    private static native void realdashHeadsetChanged(int event);
    private static native void realdashChargingChanged(int event);

    /**
     * Also prefixes the .Settings preference file used by the get and set preference methods.
     */
    public static String getBundleId(){
        return RDBundleID.bundleId;
    }

    public static NutsAndroidFrameView getView(){
        return mView;
    }

    /**
     * Pass the event value unchanged to the matching native handler.
     */
    public void headsetChanged(int event) {
        realdashHeadsetChanged(event);
    }

    public void chargingChanged(int event) {
        realdashChargingChanged(event);
    }

    public void launchNavigation(String target, int type) {
        Intent intent = null;
        // Types 1, 2 and 3 each pick a fixed map app package and its URI form; any other type
        // leaves the intent null and ends in the Not Installed message. Uri.encode escapes the
        // target, e.g. "Main St 5" becomes "Main%20St%205".
        switch(type){
            case 1: {
                String url = "geo:0,0?q=" + Uri.encode(target);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.google.android.apps.maps");
                break;
            }
            case 2: {
                String packageName = "com.waze";
                String url = "https://waze.com/ul?q=" + Uri.encode(target) + "&navigate=yes";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage(packageName);
                break;
            }
            case 3: {
                String packageName = "com.here.app.maps";
                String url = "here.navigation:drive?daddr=" + Uri.encode(target);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage(packageName);
                break;
            }
        }

        // resolveActivity returns null when the chosen package is absent, so the message takes the
        // place of a launch that would throw ActivityNotFoundException.
        if( intent != null && intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showMessage("Not Installed");
        }
    }

    public void shareText(final String title,
        final String defaultMessage, final String text, final String imageFilePath) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Paths longer than three characters are shared as an image copied into the media store;
        // shorter ones, including an empty path, share plain text. If the insert throws or returns
        // null, the intent carries no type or extras, but the chooser still opens.
        if (imageFilePath.length() > 3) {
            String imagePath = null;
            try {
                imagePath = MediaStore.Images.Media.insertImage(this.getContentResolver(), imageFilePath, title, null);
            } catch (Exception e) {}

            if (imagePath != null) {
                Uri uri = Uri.parse(imagePath);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, defaultMessage);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
        } else {
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,defaultMessage);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(Intent.createChooser(shareIntent, title));
    }

    public void showNotificationHaxxor(final String subject, final String text, final String titleIn) {
        nutsNotification(subject, text, titleIn);
    }

    public void watchYoutubeVideo(String id) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
            startActivity(intent);
        }catch(Exception e){
        }
    }

    public void installUpdate(final String apkFilePath) {
        // Posted to the UI thread, so callers on other threads can use it. Each failure path
        // returns from the runnable without launching anything.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(apkFilePath);
                final Context appContext = getApplicationContext();

                if (Build.VERSION.SDK_INT >= 24) {
                    // Looked up under the package name plus ".provider". Its roots map and
                    // authority field supply what is needed to build the content URI by hand
                    // below.
                    FileProviderRoots fileProvider = FileProvider.getRoots(appContext, appContext.getPackageName() + ".provider");
                    String cp;

                    try{
                        // The canonical form resolves links and dot segments, so the prefix test
                        // compares real paths; on failure the error is reported and no install
                        // starts.
                        cp = file.getCanonicalPath();
                    } catch(IOException e) {
                        ProviderErrors.report(file, "Failed to resolve canonical path for ");
                        return;
                    }

                    // Pick the configured root with the longest path that contains the file
                    Map.Entry<String, File> bestRoot = null;
                    // Both paths pass through FileProvider.removeTrailingSlash before the test, and
                    // the appended slash means a root must match up to a separator. If roots /data
                    // and /data/files both contain the file, the longer /data/files wins.
                    for(Map.Entry<String, File> root : fileProvider.roots.entrySet()){
                        String rootPath = root.getValue().getPath();
                        if ((FileProvider.removeTrailingSlash(cp).startsWith(FileProvider.removeTrailingSlash(rootPath).concat("/")))
                            && (bestRoot == null
                                || rootPath.length() > bestRoot.getValue().getPath().length())){
                            bestRoot = root;
                        }
                    }

                    if (bestRoot == null) {
                        ProviderErrors.report(cp, "Failed to find configured root that contains ");
                        return;
                    }

                    String bestRootPath = bestRoot.getValue().getPath();
                    // relativeStart is the index just past the root and its separator. Example:
                    // root /data/files (11 chars) gives 12, so /data/files/up/a.apk becomes
                    // up/a.apk; a root that ends in a slash uses its length as is.
                    int relativeStart = bestRootPath.endsWith("/") ? bestRootPath.length() : bestRootPath.length() + 1;
                    cp = cp.substring(relativeStart);
                    // The root key and the relative path are encoded separately, and the path
                    // keeps its slashes, so key files yields path files/up/a.apk under the
                    // provider authority with the content scheme.
                    String encodedKey = Uri.encode(bestRoot.getKey());
                    String path = encodedKey + '/' + Uri.encode(cp, "/");
                    Uri content = new Uri.Builder().scheme("content").authority(fileProvider.authority).encodedPath(path).build();

                    intent.setDataAndType(content, "application/vnd.android.package-archive");
                    // Gives the installer temporary read access to the content URI; without it the
                    // installer cannot open the package.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // Before API 24 a plain file URI is used and no grant flag is added.
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                }

                // Needed because the install is started from the application context, which has no
                // task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        });
    }

    public void openNavigator(String location) {
        try{
            String tmp = "google.navigation";
            // The location is appended without encoding and only when it is non-empty, so null or
            // empty gives the bare navigation URI. Any launch failure, such as a missing app, is
            // ignored.
            if(location != null && location.length() > 0){
                tmp += ":q=" + location;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }catch(Exception e){
        }
    }

    public void showMessage(final String text) {
        // Posted to the UI thread before it reaches the native message routine; showMessage2 does
        // the same but shows a short toast instead.
        runOnUiThread(new Runnable() {
            @Override
		    public void run() {
                showNativeMessage(text);
            }
        });
    }

    public void showMessage2(final String text) {
        runOnUiThread(new Runnable() {
            @Override
		    public void run() {
                showToast(NutsAndroidActivity.this, text);
            }
        });
    }

    public void showNotification(int id, final String subject){
        try {
            // The id serves as both channel id and name, e.g. 42 gives channel "42". Only a
            // channel is created; no notification is posted here, and below API 26 nothing
            // happens.
            String channelID = String.valueOf(id);
            String name = channelID;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlatformCompat.ensureChannelSupport();
                NotificationChannel mChannel = PlatformCompat.newChannel(channelID, name);

                // Channel 887799 is made silent, with no sound, vibration, lights or badge; every
                // channel then goes through applyChannelDefaults before it is registered.
                if (id == 887799) {
                    PlatformCompat.disableSound(mChannel);
                    PlatformCompat.disableVibration(mChannel);
                    PlatformCompat.disableLights(mChannel);
                    PlatformCompat.hideBadge(mChannel);
                }

                PlatformCompat.applyChannelDefaults(mChannel);

                NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        } catch(Exception e) {
        }
    }

    public void cancelNotification(int id){
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(id);
        } catch(Exception e) {
        }
    }

    public int getSharedPreferencesValue(String key, int defaultValue)
	{
        try{
            // Reads from the file named by the bundle id plus ".Settings", e.g. bundle x gives
            // x.Settings. A value stored under another type makes getInt throw, which is caught
            // and gives the default.
            String settingsName = getBundleId() + ".Settings";
            SharedPreferences prefs = getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            if(prefs != null){
                return prefs.getInt(key, defaultValue);
            }
        }catch(Exception e){}
        return defaultValue;
	}

    public String getSharedPreferencesValue(String key, String defaultValue) {
        try {
            // Same file and same fallback to the default as the int overload.
            String settingsName = getBundleId() + ".Settings";
            SharedPreferences prefs = getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getString(key, defaultValue);
            }
        } catch(Exception e) {}
        return defaultValue;
    }

    public void setSharedPreferencesValue(String key, int value){
        try{
            String settingsName = getBundleId() + ".Settings";
            SharedPreferences prefs = getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            if(prefs != null){
                // apply updates the in-memory values at once and writes to disk asynchronously, so
                // a read right after sees the new value; errors are dropped.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, value);
                editor.apply();
            }
        }catch(Exception e){}
    }

    public void setSharedPreferencesValue(String key, String value){
        try{
            String settingsName = getBundleId() + ".Settings";
            SharedPreferences prefs = getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                editor.apply();
            }
        }catch(Exception e){}
    }

    public void showApps(){
        RealDashAppLauncher.showApps(this);
    }

    public void commitStringToSharedPrefs(String strKey, String data)
    {
        // Uses a separate file literally named R.string.preference_file_key, not the .Settings
        // file, so keys stored here are kept apart from the ones in getSharedPreferencesValue.
        SharedPreferences sharedPref = this.getSharedPreferences("R.string.preference_file_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(strKey, data);
        editor.apply();
    }

    public String getStringFromSharedPrefs(String strKey)
    {
        SharedPreferences sharedPref = this.getSharedPreferences("R.string.preference_file_key", Context.MODE_PRIVATE);
        String defaultValue = "";
        // A key that is not present yields an empty string.
        return sharedPref.getString(strKey, defaultValue);
    }

    public boolean isNotificationListenerAllowed(){
        try{
            String pkgName = getApplicationContext().getPackageName();
            // The secure setting lists the enabled listener components, and a substring match on
            // the package name counts as allowed. No setting, as when no listener is enabled, is
            // not allowed. If reading throws, the method reports true.
            String notificationListenerProviders = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
            return notificationListenerProviders != null
                && notificationListenerProviders.contains(pkgName);
        }catch(Exception e){
        }
        return true;
    }

    public void showNotificationListenerSettings(){
        try{
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        }catch(Exception e){
        }
    }

    public void openAppRating(){
        runOnUiThread(new Runnable() {
            @Override
		    public void run() {
                String pkgName = getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
            }
        });
    }

    public void bindNetworkToWiFi(boolean on){
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // When on is true, the first network the system reports as Wi-Fi becomes the process
            // default; if there is none, nothing changes. Passing false binds to null, which
            // restores default routing. Failures are swallowed.
            if(on){
                Network[] nets = connectivityManager.getAllNetworks();
                for(Network network : nets){
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if(networkInfo != null){
                        if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            connectivityManager.bindProcessToNetwork(network);
                            break;
                        }
                    }
                }
            }else{
                connectivityManager.bindProcessToNetwork(null);
            }
        } catch (Exception e) {
        }
    }

    public String getAPKExpansionFilename(){
        return "";
    }

    public int getBatteryLevel(){
        // Starts at 1.0, so a failure anywhere below returns 100.
        float level = 1.0f;
        try{
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver just returns the sticky battery broadcast.
            Intent batteryStatus = registerReceiver(null, ifilter);

            int rawLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int charging = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // Example: level 50 of scale 100 gives 0.5; if the device is plugged in, 1.0 is added,
            // so 150 is returned, and unplugged it returns 50.
            level = rawLevel/(float)scale;
            // Values above 100 mark a plugged-in device
            if(charging > 0)
                level+=1.0f;
        }catch(Exception e){}
        return (int)(level * 100.0f); 
    }
}
