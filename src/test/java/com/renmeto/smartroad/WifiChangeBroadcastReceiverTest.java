/*
 * Sends Wi-Fi state-change broadcasts to a launched MainActivity and checks the process binding
 * that results. A change whose WifiInfo names SmartRoad binds the process to the Wi-Fi network,
 * while another SSID or a missing WifiInfo leaves it unbound. The launch helper replaces the
 * shadow's networks with one connected Wi-Fi network, so that is the only network the activity can
 * pick.
 */
package com.renmeto.smartroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiChangeBroadcastReceiverTest {

    private MainActivity activity;
    private ConnectivityManager connectivityManager;
    private Network wifi;

    private void launchOnWifiNetwork() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectivityManager = activity.getSystemService(ConnectivityManager.class);
        wifi = ShadowNetwork.newInstance(7);
        // Clearing first removes the shadow's default networks, so the only network with the Wi-Fi
        // transport is the one added here.
        shadowOf(connectivityManager).clearAllNetworks();
        shadowOf(connectivityManager).addNetwork(wifi, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        shadowOf(connectivityManager).setNetworkCapabilities(wifi,
                new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
    }

    private void broadcastWifiChange(String ssid) {
        // The same action as WifiManager.NETWORK_STATE_CHANGED_ACTION; it must match the filter
        // the activity registered, or the broadcast is never delivered.
        Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            intent.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        }
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // test asserts.
        activity.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void smartRoadWifiBindsProcessToWifiNetwork() {
        launchOnWifiNetwork();
        broadcastWifiChange("SmartRoad");
        assertEquals(wifi, connectivityManager.getBoundNetworkForProcess());
    }

    @Test
    public void otherOrUnknownWifiChangesNothing() {
        launchOnWifiNetwork();
        broadcastWifiChange("Office");
        broadcastWifiChange(null);
        assertNull(connectivityManager.getBoundNetworkForProcess());
    }
}
