/*
 * Shows a web UI served by the SmartRoad Wi-Fi access point. Each onResume registers a Wi-Fi state
 * receiver, shows a blocking dialog if Wi-Fi is off, asks the system to join the access point and
 * shows a bundled "connecting" page. On Android 10 and later the join uses a network request plus
 * a suggestion; earlier versions use the configured-networks API. When the requested network comes
 * up, the process is bound to it and loadUrl swaps in the default address or an http(s) URI from
 * an NFC tag. onStop releases what onResume registered, so the two must stay paired.
 */
package com.renmeto.smartroad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import com.renmeto.smartroad.databinding.ActivityMainBinding;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements WifiChangeBroadcastReceiver.WifiChangeBroadcastListener {

    /**
     * Used unquoted by the Android 10+ builders; buildWifiConfig wraps it in double quotes, the
     * form getSSID reports, so the SSID comparisons below use the quoted form.
     */
    private static final String SSID = "SmartRoad";
    /**
     * Default page address, also used as the key for the cookie lookup in onResume.
     */
    private static final String URL = "http://192.168.4.1";

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private WifiChangeBroadcastReceiver wifiStateChangeReceiver;
    /**
     * The callback currently registered with requestNetwork, or null when none is. It is set in
     * connectToAccessPointNewApi and cleared in onStop.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Placeholder page shown until the network callback posts loadUrl.
     */
    private final String CONNECTING_URL = "file:///android_asset/connecting.html";

    private ActivityMainBinding binding;

    @Override
    protected void onResume() {
        Log.i("APP", "onResume");
        super.onResume();

        // Flushes the cookie store and reads the cookies for URL only to log them; nothing else
        // uses the value.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.flush();
        String cookie = cookieManager.getCookie(URL);
        Log.i("COOKIE", "Cookie: " + cookie);
        // A fresh receiver is registered on every resume and unregistered in onStop, so each
        // onResume needs a matching onStop.
        wifiStateChangeReceiver = new WifiChangeBroadcastReceiver(this);
        this.registerReceiver(wifiStateChangeReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));

        // The dialog does not stop the rest of this method; the connection attempt below still
        // runs. wifiManager is set in onCreate, which runs before the first onResume.
        if (!wifiManager.isWifiEnabled()) {
            createNetErrorDialog();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToAccessPointNewApi();
        } else {
            connectToAccessPointOldApi();
        }

        Log.i("WEBVIEW", "Loading connecting URL");
        // Loaded after the connection request is made; the loadUrl later posted from
        // onNetworkAvailible replaces this page.
        binding.webview.loadUrl(CONNECTING_URL);
    }

    public void loadUrl() {
        String address = URL; // Default if no NFC intent is present

        // Check if the activity was started by an NFC tag intent
        Intent intent = this.getIntent();
        if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            // Extract the URI from the NFC tag data
            Uri data = intent.getData();
            if (isSmartRoadUri(data)) {
                address = data.toString();
                Log.i("NFC", "NFC tag discovered: " + address);

                // Display a Toast to confirm the tag was read
                Toast.makeText(this, "NFC tag discovered!", Toast.LENGTH_LONG).show();
            }
        }

        // Load the appropriate URL
        Log.i("WEBVIEW", "Loading URL: " + address);
        binding.webview.loadUrl(address);
    }

    private static boolean isSmartRoadUri(Uri data) {
        if (data == null) {
            return false;
        }
        String scheme = data.getScheme();
        String host = data.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        return "smartroad.local".equalsIgnoreCase(host)
                || host.toLowerCase(java.util.Locale.ROOT).endsWith(".smartroad.local");
    }

    // Handle subsequent NFC scans while the app is running
    @Override
    public void onNewIntent(Intent intent) {
        // loadUrl reads getIntent(), so without setIntent a later load would still use the intent
        // the activity was first launched with.
        super.onNewIntent(intent);
        // Important: Update the current intent so getIntent() returns the new one
        setIntent(intent);
    }

    @Override
    protected void onStop() {
        Log.i("APP", "onStop");
        super.onStop();
        this.unregisterReceiver(wifiStateChangeReceiver);
        // Releasing the callback also drops its network request. Nulling it stops
        // connectToAccessPointNewApi from unregistering the same callback a second time.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("APP", "onPause");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WEBVIEW", "onCreate call");

        // Both system services are taken from the application context, so the managers hold no
        // reference to the activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        // Maps /assets/ and /res/ request paths to the app's assets and resources; the loader is
        // handed to LocalContentWebViewClient.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                .build();
        binding.webview.setWebViewClient(new LocalContentWebViewClient(assetLoader));

        WebSettings webSettings = binding.webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The content view is set only after the WebView is configured, and the toolbar becomes
        // the action bar after that.
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
    }

    /**
     * The dialog is not cancelable, so Back cannot dismiss it. Settings opens Wi-Fi settings and
     * leaves this activity running; Cancel finishes the activity.
     */
    protected void createNetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need a WIFI connection to use this application. Please turn on Wi-Fi and connect to SmartRoad network.")
                .setTitle("Unable to connect")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                MainActivity.this.startActivity(i);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.this.finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the legacy WPA-PSK config. SSID and key are wrapped in double quotes, as the legacy
     * API expects for text values, so SSID becomes "\"SmartRoad\"". The high priority ranks it
     * above other saved networks.
     */
    public static WifiConfiguration buildWifiConfig() {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + SSID + "\"";
        configuration.preSharedKey = "\"<wifi-passphrase>\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        configuration.priority = 999999;

        return configuration;
    }

    /**
     * Legacy path: if the current SSID already equals the quoted config SSID, nothing is done.
     * Otherwise it reuses a saved network id or adds the config, then enables that network and
     * reconnects.
     */
    public void connectToAccessPointOldApi() {
        Log.i("NET", "Trying to connect using old API");
        WifiConfiguration conf = buildWifiConfig();

        String networkSSID = conf.SSID;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo.getSSID().equals(networkSSID)) {
            Log.i("NET", "Already connected to AP");
        } else {
            // Configured networks store the SSID in quotes
            int netId = getIdForConfiguredNetwork(networkSSID);
            if (netId == -1) {
                Log.i("NET", "Adding network");
                netId = wifiManager.addNetwork(conf);
            }
            wifiManager.setWifiEnabled(true);
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        }
    }

    /**
     * Android 10+ path. The request clears default capabilities such as INTERNET and TRUSTED, so
     * an access point without internet access can still match it.
     */
    public void connectToAccessPointNewApi() {
        Log.i("NET", "Trying to connect using new API");

        // The builders below do not exist below Q, so the method returns early there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        // @formatter:off
        WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(SSID)
                .setWpa2Passphrase("<wifi-passphrase>")
                .build();
        // @formatter:on

        // @formatter:off
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                .build();
        // @formatter:on

        if (networkCallback != null) {
            // Drops any earlier request before making a new one, so repeated resumes leave only
            // one request registered.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // On S and later, FLAG_INCLUDE_LOCATION_INFO lets the callback receive location-sensitive
        // details such as the SSID. Both branches send onAvailable to onNetworkAvailible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectivityManager.requestNetwork(networkRequest,
                    networkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                        @Override
                        public void onAvailable(@NonNull Network network) {
                            super.onAvailable(network);
                            MainActivity.this.onNetworkAvailible(network);
                        }
                    });
        } else {
            connectivityManager.requestNetwork(networkRequest,
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(@NonNull Network network) {
                            super.onAvailable(network);
                            MainActivity.this.onNetworkAvailible(network);
                        }
                    });
        }

        // Also suggests the same access point to the system alongside the one-off request; the
        // returned status is not checked.
        WifiNetworkSuggestion suggestion1 =
                new WifiNetworkSuggestion.Builder()
                        .setSsid(SSID)
                        .setWpa2Passphrase("<wifi-passphrase>")
                        .build();
        wifiManager.addNetworkSuggestions(Collections.singletonList(suggestion1));
    }

    /**
     * Called from the network callback. It binds the whole process to the network so sockets,
     * WebView traffic included, go through the access point, then posts loadUrl to the WebView's
     * thread.
     */
    private void onNetworkAvailible(Network network) {
        Log.i("NET", "Connected to network: " + wifiManager.getConnectionInfo().getSSID());
        connectivityManager.bindProcessToNetwork(network);
        binding.webview.post(this::loadUrl);
    }

    @Override
    public void onWifiChangeBroadcastReceived(Context context, Intent intent) {
        Log.i("NET", "WIFI change event received");
        WifiConfiguration conf = buildWifiConfig();

        WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        if (info == null || info.getSSID() == null) {
            Log.i("NET", "WIFI change event - unknown SSID");
            return;
        }

        String ssid = info.getSSID();
        // Both sides are quoted: an SSID reported as "\"SmartRoad\"" equals conf.SSID and triggers
        // the bind.
        if (ssid.equals(conf.SSID)) {
            Log.i("NET", "WIFI change event - binding to network");
            bindProcessToNetwork();
        }
    }

    /**
     * Linear search of saved networks by exact SSID, so callers must pass the quoted form. It
     * returns -1 when the list is null or nothing matches.
     */
    public int getIdForConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return -1;
        }
        for (WifiConfiguration configNetwork: configuredNetworks) {
            if (configNetwork.SSID.equals(ssid)) {
                return configNetwork.networkId;
            }
        }
        return -1;
    }

    /**
     * If no Wi-Fi network is found, n is null, and binding to null clears any existing process
     * binding.
     */
    public void bindProcessToNetwork() {
        Network n = getNetworkObjectForCurrentWifiConnection();
        Log.i("NET", "Binding process to network");
        connectivityManager.bindProcessToNetwork(n);
    }

    /**
     * Returns the first network with Wi-Fi transport in getAllNetworks order, which need not be
     * the SmartRoad network, or null if there is none.
     */
    public Network getNetworkObjectForCurrentWifiConnection() {
        Network[] networks = connectivityManager.getAllNetworks();
        List<Network> networkList = Arrays.asList(networks);
        for (Network n: networkList) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return n;
            }
        }
        return null;
    }
}
