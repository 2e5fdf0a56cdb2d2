/*
 * Calls stopMedia, which also tells the stop listener, when a connectivity broadcast says no
 * connectivity is left while the playing flag is set; any other broadcast changes nothing.
 */
package com.calteto.m14a976438;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when the network is lost while playing.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
