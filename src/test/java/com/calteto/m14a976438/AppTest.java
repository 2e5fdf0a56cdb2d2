package com.calteto.m14a976438;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part for the tests: launches MainActivity, hands PlayerService the intents that
 * were started (Robolectric only records them) and runs the clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String STREAM = "http://localhost:8765/stream";

    Application app;
    PlayerService service;
    /** The activity that launch started last. */
    ActivityController<MainActivity> controller;
    /** The local broadcasts sent, by action. */
    final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        ConfigSingleton.resetInstance();
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDownApp() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        ConfigSingleton.getInstance().cancelCountDownTimer();
        ConfigSingleton.resetInstance();
    }

    /** A stream that plays for the given time before it is cut; -1 never gets prepared. */
    static void stream(int millis, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(millis, preparationDelay));
    }

    MainActivity launch(String action) {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup();
        deliver();
        return controller.get();
    }

    /** Hands the service the intents started since the last call, creating it on the first. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 0);
        }
    }

    /** Launches the main screen and plays the stream. */
    MainActivity playing() {
        MainActivity activity = launch(Intent.ACTION_MAIN);
        send(PlayerService.INTENT_PLAY);
        idle(1);
        return activity;
    }

    void send(String action) {
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        deliver();
        idle(0);
    }

    /** Runs the clock a second at a time, with every looper's due work, the app's threads' too. */
    void idle(int seconds) {
        for (int i = 0; i <= seconds; i++) {
            if (i > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // Lets threads that the app just started prepare their loopers before the clock moves on.
            LockSupport.parkNanos(10_000_000);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            deliver();
        }
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1337);
    }

    static String info(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
