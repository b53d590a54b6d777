package com.renmeto.smartroad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The host's part in starting SmartRoad on Robolectric: launches MainActivity as the launcher does,
 * or as an NFC tag does when -Dnfc=URI is given, then brings the SmartRoad network up.
 * mvn test -Dtest=Start -Drobolectric.logging=stdout [-Dnfc=http://smartroad.local/]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String nfc = System.getProperty("nfc");
        Intent intent = nfc == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(nfc));
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        ShadowLooper.idleMainLooper();
    }
}
