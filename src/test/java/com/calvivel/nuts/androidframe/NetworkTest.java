/*
 * Checks NutsNetworkManager across the NutsAndroidActivity lifecycle. At setup it registers a
 * provider with the engine and publishes state 1 when the active network is online. At destroy it
 * publishes state 0 and removes its callbacks. Its network callback publishes only validated
 * changes of the network it tracks. Its WiFi and DHCP getters read DhcpInfo only while the
 * activity lives. The tests set up the application's ConnectivityManager and WifiManager shadows
 * before building the activity, so the code reads the prepared state at startup.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final ConnectivityManager cm = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Builds capabilities holding only the given ones; with no arguments they are empty.
     */
    private static NetworkCapabilities caps(int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        return caps;
    }

    /**
     * An instance field, so each test method gets its own ONLINE object, because JUnit builds a
     * new instance per test.
     */
    private final NetworkCapabilities ONLINE = caps(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);

    @Test
    public void startRegistersProviderAndPublishesOnlineState() throws Exception {
        // The active network is marked online before setup so that the first published state is 1.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ONLINE);
        long mark = EngineLog.mark();
        ActivityController<NutsAndroidActivity> controller = Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        String calls = EngineLog.since(mark);
        // The provider registration must come directly before the first state call, with reason 0.
        assertTrue(calls, calls.contains("ENGINE NutsNetworkManager.nutsRegisterProvider\n"
                + "ENGINE NutsNetworkManager.nutsNetworkStateChanged state=1 reason=0\n"));
        mark = EngineLog.mark();
        controller.pause().stop().destroy();
        assertTrue(EngineLog.since(mark).contains("nutsNetworkStateChanged state=0 reason=0"));
        // No network callback stays registered after destroy.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void withoutNetworkOnlyValidatedChangesOfTheTrackedNetworkArePublished() throws Exception {
        // The default network is made inactive, so setup publishes no online state and the
        // callback decides alone.
        shadowOf(cm).setDefaultNetworkActive(false);
        long mark = EngineLog.mark();
        Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        assertFalse(EngineLog.since(mark).contains("state=1"));
        // Takes the first registered callback; the checks below assume it is the manager's.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(1);
        Network other = ShadowNetwork.newInstance(2);

        mark = EngineLog.mark();
        // Becoming available, gaining only INTERNET, and any change or loss of a network other
        // than the tracked one publish nothing.
        callback.onAvailable(wifi);
        callback.onCapabilitiesChanged(wifi, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        callback.onCapabilitiesChanged(other, ONLINE);
        callback.onLost(other);
        assertEquals("", EngineLog.since(mark));

        callback.onCapabilitiesChanged(wifi, ONLINE);
        // The repeated validated change publishes nothing again. The exact string below proves one
        // state 1 call, then one state 0 call when wifi is lost.
        callback.onCapabilitiesChanged(wifi, ONLINE);
        callback.onLost(wifi);
        assertEquals("ENGINE NutsNetworkManager.nutsNetworkStateChanged state=1 reason=0\n"
                + "ENGINE NutsNetworkManager.nutsNetworkStateChanged state=0 reason=0\n", EngineLog.since(mark));
    }

    @Test
    public void bindNetworkToWiFiBindsTheWiFiNetworkAndUnbinds() {
        NutsAndroidActivity activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        // Default networks are cleared so that only the mobile and WiFi networks below exist.
        shadowOf(cm).clearAllNetworks();
        Network mobile = ShadowNetwork.newInstance(7);
        Network wifi = ShadowNetwork.newInstance(8);
        shadowOf(cm).addNetwork(mobile, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The WiFi network is picked by its type, not the mobile one; false clears the process
        // binding back to null.
        activity.bindNetworkToWiFi(true);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        activity.bindNetworkToWiFi(false);
        assertNull(cm.getBoundNetworkForProcess());
    }

    private static int toInt(InetAddress address) {
        return ByteBuffer.wrap(address.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void wiFiAndDhcpAddressesComeFromDhcpInfoOnlyWhileTracking() throws Exception {
        WifiManager wifiManager = (WifiManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        InetAddress server = InetAddress.getLoopbackAddress();
        byte[] own = server.getAddress();
        own[3]++;
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = toInt(server);
        dhcp.ipAddress = toInt(InetAddress.getByAddress(own));
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        wifiManager.setWifiEnabled(true);

        ActivityController<NutsAndroidActivity> controller = Robolectric.buildActivity(NutsAndroidActivity.class).setup();
        assertEquals(server.getHostAddress(), NutsNetworkManager.getDhcpIpAddress());
        assertEquals(InetAddress.getByAddress(own).getHostAddress(), NutsNetworkManager.getWiFiIpAddress());
        assertTrue(NutsNetworkManager.isWiFiEnabled());
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).setActiveNetworkInfo(info);
            boolean wifi = type == ConnectivityManager.TYPE_WIFI;
            // Switching the active network's type flips the mobile and WiFi getters against each
            // other.
            assertEquals(!wifi, NutsNetworkManager.isMobileInternetConnected());
            assertEquals(wifi, NutsNetworkManager.isWiFiInternetConnected());
        }

        controller.pause().stop().destroy();
        assertEquals("0.0.0.0", NutsNetworkManager.getDhcpIpAddress());
        assertFalse(NutsNetworkManager.isWiFiEnabled());
    }
}
