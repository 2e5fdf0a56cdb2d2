/*
 * Retries a dropped stream on its own looper thread. Every 5 seconds it calls reconnectMedia until
 * the player reports playing. After five failed tries it stops and force-stops the media, then
 * ends.
 */
package com.calteto.m14a976438;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    public void run() {
        Looper.prepare();

        // A one-element array, so the anonymous Runnable can change the count.
        final int[] timesTried = {0};
        final Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    // Setting the interrupt flag stops further reposts; quitting the looper ends
                    // the thread.
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }

                // Tries at 5, 10, 15, 20 and 25 seconds raise the count to 5, so the check at 30
                // seconds gives up.
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }

                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                }
            }
        };

        handler.postDelayed(runnable, 5000);
        Looper.loop();
    }
}
