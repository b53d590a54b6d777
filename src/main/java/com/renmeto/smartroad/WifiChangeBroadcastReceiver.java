/*
 * Passes every broadcast this receiver gets, unchanged, to the one listener given at construction;
 * which intents arrive depends on the filter used when registering it.
 */
package com.renmeto.smartroad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiChangeBroadcastReceiver extends BroadcastReceiver {

    public interface WifiChangeBroadcastListener {
        void onWifiChangeBroadcastReceived(Context context, Intent intent);
    }

    private final WifiChangeBroadcastListener listener;

    public WifiChangeBroadcastReceiver(WifiChangeBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onWifiChangeBroadcastReceived(context, intent);
    }
}
