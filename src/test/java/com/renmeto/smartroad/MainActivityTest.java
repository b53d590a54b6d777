/*
 * Drives MainActivity under Robolectric to pin down its startup and connection flow: a bundled
 * connecting page first, then the controller address once a network callback reports the SmartRoad
 * network, with the process bound to that network. NFC intents, at launch or delivered to a
 * running single-top activity, decide which URL loads. The Wi-Fi-off dialog, the options menu and
 * the pre-Q connect path are checked against shadowed system services. The fields fetch the
 * application's ConnectivityManager and WifiManager, whose shadows the activity also uses, and the
 * helpers must run after setup so the activity's callbacks are already registered.
 */
package com.renmeto.smartroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page expected when no accepted NFC address is given; it is compared exactly, so it has
     * no trailing slash.
     */
    private static final String CONTROLLER = "http://192.168.4.1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
    private final WifiManager wifiManager = context.getSystemService(WifiManager.class);

    private static Intent tag(String address) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(address));
    }

    /**
     * Simulates the network appearing by calling onAvailable on every callback the activity
     * registered, then runs the main looper so any work queued to the main thread finishes before
     * the assertions. It must follow setup, or no callbacks are registered yet.
     */
    private Network bringSmartRoadUp() {
        Network network = ShadowNetwork.newInstance(42);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        ShadowLooper.idleMainLooper();
        return network;
    }

    private static String loadedUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchShowsConnectingPageThenControllerOnSmartRoadNetwork() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The title set on the support action bar shows on the toolbar, which proves the toolbar
        // was installed as the action bar.
        activity.getSupportActionBar().setTitle("SmartRoad test");
        assertEquals("SmartRoad test", toolbar.getTitle());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("file:///android_asset/connecting.html", loadedUrl(activity));

        Network network = bringSmartRoadUp();
        assertEquals(network, connectivityManager.getBoundNetworkForProcess());
        assertEquals(CONTROLLER, loadedUrl(activity));
    }

    /**
     * Launches with an NDEF intent carrying the address, brings the network up and returns
     * whatever URL the WebView loaded last.
     */
    private String loadedAfterTag(String address) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tag(address)).setup().get();
        bringSmartRoadUp();
        return loadedUrl(activity);
    }

    @Test
    public void nfcTagOnSmartRoadHostLoadsItsAddress() {
        // Host matching ignores case and accepts subdomains of smartroad.local over http and
        // https; the tag URL is loaded verbatim, path included.
        for (String address : new String[] {"https://smartroad.local/", "http://lamp.SmartRoad.local/status"}) {
            assertEquals(address, loadedAfterTag(address));
            assertEquals("NFC tag discovered!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void nfcTagOnOtherHostOrSchemeLoadsController() {
        // A host that only begins with smartroad.local, or a non-http scheme, falls back to the
        // controller, and no toast appears.
        for (String address : new String[] {"http://smartroad.local.example.com/", "ftp://smartroad.local/"}) {
            assertEquals(CONTROLLER, loadedAfterTag(address));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterNfcScanReachesRunningActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The tag arrives at the already running instance; the address from this later intent is
        // what loads once the network comes up, instead of the controller.
        controller.newIntent(tag("http://gate.smartroad.local/"));
        bringSmartRoadUp();
        assertEquals("http://gate.smartroad.local/", loadedUrl(controller.get()));
    }

    @Test
    public void manifestRoutesSmartRoadTagsToMainActivity() {
        for (String address : new String[] {"http://smartroad.local/", "https://gate.smartroad.local/x"}) {
            // Resolution goes through the manifest's intent filters; a single match, MainActivity
            // with singleTop, is what lets later scans reach the running instance as in the
            // previous test.
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(tag(address), 0);
            assertEquals(1, found.size());
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, found.get(0).activityInfo.launchMode);
        }
        // An address outside smartroad.local resolves to no activity at all.
        assertTrue(context.getPackageManager().queryIntentActivities(tag("http://example.com/"), 0).isEmpty());
    }

    /**
     * Wi-Fi must be off before setup so the activity shows its "Unable to connect" dialog during
     * setup.
     */
    private ActivityController<MainActivity> launchWithWifiOff() {
        wifiManager.setWifiEnabled(false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to connect", shadowOf(dialog).getTitle().toString());
        // Clicks the real button and idles the looper so the dialog's click handler has run before
        // the caller asserts.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiOffDialogOpensWifiSettingsOrCloses() {
        ActivityController<MainActivity> controller = launchWithWifiOff();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Coming back from settings cycles the lifecycle; the activity must stay alive and still
        // respond when the network appears.
        controller.pause().stop().restart().start().resume();
        assertFalse(controller.get().isFinishing());
        bringSmartRoadUp();
        assertEquals(CONTROLLER, loadedUrl(controller.get()));

        MainActivity activity = launchWithWifiOff().get();
        // The negative button finishes the activity instead.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuHasSettingsItemAndHandlesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu inflation onto the toolbar may be queued on the main looper, so the looper is idled
        // before the item is looked up.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem settings = toolbar.getMenu().findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    // Before Q the configured list is null while Wi-Fi is off
    @Implements(WifiManager.class)
    public static class ShadowWifiManagerBeforeQ extends ShadowWifiManager {
        /**
         * Returns the stock shadow's list once Wi-Fi is enabled, so a network added after enabling
         * is visible to later reads.
         */
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    @Test
    @Config(shadows = ShadowWifiManagerBeforeQ.class)
    public void oldApiConnectAddsSmartRoadOnceAndEnablesIt() {
        MainActivity activity = launchWithWifiOff().get();
        // The first call runs against the null list with Wi-Fi off; the second must find the entry
        // it added and not add another.
        activity.connectToAccessPointOldApi();
        activity.connectToAccessPointOldApi();

        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // The SSID is stored inside double quotes, as WifiConfiguration requires for ASCII names.
        assertEquals("\"SmartRoad\"", networks.get(0).SSID);
        assertEquals("\"<wifi-passphrase>\"", networks.get(0).preSharedKey);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The network enabled is the one just added, matched by the id that WifiManager assigned.
        assertEquals(networks.get(0).networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void oldApiConnectDoesNothingWhenAlreadyOnSmartRoad() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("SmartRoad");
        // With the current connection already reporting SmartRoad, the method must neither add nor
        // enable a network.
        shadowOf(wifiManager).setConnectionInfo(info);

        activity.connectToAccessPointOldApi();
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }
}
