/*
 * Watches the default network through a ConnectivityManager callback and calls native code only
 * when the online state changes. One instance at a time is held in the static current, replaced in
 * start and cleared in stop, both synchronized on the class; the callbacks lock the same class and
 * act only while their instance is current and its activity is still the container's current one.
 * The static query methods use that instance's application context and return defaults when there
 * is none.
 */
package com.calvivel.nuts.androidframe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.util.Enumeration;

/**
 * Tracks the default network and publishes its online state to native code
 * as 1 (online) or 0 (offline).
 */
public final class NutsNetworkManager {

    private static final String TAG = "NUTS-NET";
    private static native boolean nutsRegisterProvider();
    private static native void nutsNetworkStateChanged(int state, int reason);

    /**
     * The single live manager; getContext and every callback check against it, so a replaced
     * instance stops acting even if its callback still fires.
     */
    private static NutsNetworkManager current;

    /**
     * Compared by identity in start and stop to tell whether a call concerns the tracked activity.
     */
    private final NutsAndroidActivity owner;
    /**
     * The application context rather than the activity, used by the static queries through
     * getContext.
     */
    private final Context context;
    private final ConnectivityManager manager;
    /**
     * The network whose capability and loss events are acted on; set on availability and in start,
     * nulled on loss.
     */
    private Network network;
    /**
     * Last state sent to native code; it starts false, so a first offline result is never
     * reported.
     */
    private boolean connected;
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Only records the network; publishing waits for its capabilities, which must
                    // include validation.
                    synchronized (NutsNetworkManager.class) {
                        if (isManagerCurrent(NutsNetworkManager.this)) {
                            setNetwork(NutsNetworkManager.this, network);
                        }
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network,
                        NetworkCapabilities caps) {
                    synchronized (NutsNetworkManager.class) {
                        // Events for any network other than the recorded one are ignored, so
                        // another network cannot flip the reported state.
                        if (isManagerCurrent(NutsNetworkManager.this)
                                && network.equals(getNetwork(NutsNetworkManager.this))) {
                            publishState(NutsNetworkManager.this, checkOnline(caps));
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    synchronized (NutsNetworkManager.class) {
                        if (isManagerCurrent(NutsNetworkManager.this)
                                && network.equals(getNetwork(NutsNetworkManager.this))) {
                            setNetwork(NutsNetworkManager.this, null);
                            publishState(NutsNetworkManager.this, false);
                        }
                    }
                }
            };

    private NutsNetworkManager(NutsAndroidActivity owner) {
        this.owner = owner;
        Context application = owner.getApplicationContext();
        this.context = application;
        this.manager = (ConnectivityManager)
                application.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
    }

    public static Network getNetwork(NutsNetworkManager manager) {
        return manager.network;
    }

    public static void setNetwork(NutsNetworkManager manager, Network network) {
        manager.network = network;
    }

    public static boolean isManagerCurrent(NutsNetworkManager manager) {
        return manager.isCurrent();
    }

    public static void publishState(NutsNetworkManager manager, boolean connected) {
        manager.publish(connected);
    }

    public static boolean checkOnline(NetworkCapabilities caps) {
        return isOnline(caps);
    }

    /**
     * Null when no manager is current or its activity is no longer current, which makes each query
     * below return its default.
     */
    private static synchronized Context getContext() {
        return current != null && current.isCurrent() ? current.context : null;
    }

    public static String getDhcpIpAddress() {
        String ipAddressString = "0.0.0.0";
        Context context = getContext();
        if (context == null) {
            return ipAddressString;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            int ipAddress = wifiManager.getDhcpInfo().serverAddress;
            if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            ipAddressString = String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
        } catch (Exception e) {
            Log.d(TAG, "NutsNetworkManager: Exception in getDhcpIpAddress: " + e.toString());
            return "0.0.0.0";
        }

        return ipAddressString;
    }

        public static String getWiFiIpAddress() {
            String ipAddressString = "0.0.0.0";
            Context context = getContext();
            if (context == null) {
                return ipAddressString;
            }

            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                int ipAddress = wifiManager.getDhcpInfo().ipAddress;
                if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
                    ipAddress = Integer.reverseBytes(ipAddress);
                }

                ipAddressString = String.format("%d.%d.%d.%d",
                        (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff),
                        (ipAddress >> 24 & 0xff));

                if(ipAddressString.compareTo("0.0.0.0") == 0) {
                    // Fall back to a site-local address of any interface.
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkinterface = interfaces.nextElement();
                        Enumeration<InetAddress> enumIpAddr = networkinterface.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();

                            if (inetAddress.isSiteLocalAddress()) {
                                ipAddressString = inetAddress.getHostAddress();

                                if(ipAddressString != null && (ipAddressString.compareTo("0.0.0.0") != 0)){
                                    break;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.d(TAG, "NutsNetworkManager: Exception in getWiFiIpAddress: " + e.toString());
            }

            return ipAddressString;
        }

    /**
     * Both conditions matter: a replaced manager and a manager whose activity is no longer current
     * are each treated as stale.
     */
    private boolean isCurrent() {
        return current == this
                && NutsActivityContainer.isCurrentActivity(owner);
    }

    /**
     * True only when the active network is connected and of mobile type; any exception gives
     * false.
     */
    public static boolean isMobileInternetConnected() {
        boolean result = false;
        Context context = getContext();
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result = true;
                }
            }
        } catch(Exception e) {}

        return result;
    }

    /**
     * Requires both INTERNET and VALIDATED, so a network that is up but not yet validated counts
     * as offline; null capabilities are offline too.
     */
    private static boolean isOnline(NetworkCapabilities caps) {
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static boolean isWiFiEnabled() {
        boolean result = false;
        Context context = getContext();
        if (context == null) {
            return false;
        }

        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            result = wifi.isWifiEnabled();
        } catch(Exception e) {

        }

        return result;
    }

    /**
     * True only when the active network is connected and of Wi-Fi type; any exception gives
     * false.
     */
    public static boolean isWiFiInternetConnected() {
        boolean result = false;
        Context context = getContext();
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                    result = true;
                }
            }
        } catch(Exception e) {}

        return result;
    }

    /**
     * Sends 1 or 0 with reason 0 only on a change, then records it, so repeated identical events
     * reach native code once.
     */
    private void publish(boolean connected) {
        if (this.connected != connected) {
            nutsNetworkStateChanged(connected ? 1 : 0, 0);
            this.connected = connected;
        }
    }

    /**
     * Register the provider (does nothing while this activity is already tracked)
     * and publish the current state of the active network.
     */
    public static synchronized void start(NutsAndroidActivity owner) {
        // Only the container's current activity may start tracking, and a second start for the
        // tracked activity does nothing.
        if (owner == null || !NutsActivityContainer.isCurrentActivity(owner)) {
            return;
        }
        if (current != null && current.owner == owner) {
            return;
        }
        // A manager for another activity is stopped first, which also sends offline.
        if (current != null) {
            stop(current.owner);
        }
        NutsNetworkManager manager = new NutsNetworkManager(owner);
        // Nothing is registered if the service is missing or native registration refuses, and
        // current stays as stop left it.
        if (manager.manager == null || !nutsRegisterProvider()) {
            return;
        }
        try {
            // API 24 and later follow the system default network; earlier versions register for
            // any network with the internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.manager.registerDefaultNetworkCallback(manager.callback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                manager.manager.registerNetworkCallback(request, manager.callback);
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to register connectivity callback", exception);
            return;
        }
        // Callbacks wait on the class lock until start returns and pass isCurrent only from here
        // on.
        current = manager;
        try {
            Network activeNetwork = manager.manager.getActiveNetwork();
            manager.network = activeNetwork;
            // The initial state is sent only when online, because connected starts false.
            manager.publish(activeNetwork != null
                    && isOnline(manager.manager.getNetworkCapabilities(activeNetwork)));
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to read initial network state", exception);
        }
    }

    /** Unregister a previously started provider and publish the offline state. */
    public static synchronized void stop(NutsAndroidActivity owner) {
        // Only a call for the current manager's owner stops it; any other call does nothing.
        NutsNetworkManager manager = current;
        if (manager == null || manager.owner != owner) {
            return;
        }
        // current is cleared first so any callback running afterwards fails isCurrent.
        current = null;
        try {
            manager.manager.unregisterNetworkCallback(manager.callback);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to unregister connectivity callback", exception);
        }
        // Offline is sent even if the last published state was already offline.
        nutsNetworkStateChanged(0, 0);
    }
}
