/*
 * Binds the shared ConfigSingleton to the application context, starts PlayerService with
 * INTENT_START unless music is already playing, asks for the phone-state permission, and then
 * picks a screen from the intent action: the history fragment, the sleep fragment, or the main
 * layout. On the main screen the Play button sends INTENT_PAUSE or INTENT_PLAY to the service
 * according to the playing flag, and a local receiver sets the button's label from the play, stop
 * and buffering broadcasts. The History and Sleep buttons launch this activity again with the
 * matching action.
 */
package com.calteto.m14a976438;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher. Starts PlayerService and shows the screen that the intent's action asks for: the
 * song history, the sleep timer, or else the main screen with its Play/Pause control.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Only set on the main screen, and the receiver that writes to it is registered only there.
     */
    private Button playBtn;
    private ConfigSingleton config;

    /**
     * Any action other than play or stop is shown as buffering; the filter only lets the buffering
     * action through besides those two.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playBtn.setText("Play");
            } else {
                playBtn.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = ConfigSingleton.getInstance();
        // The application context, because the singleton outlives this activity.
        config.setParentContext(getApplicationContext());
        // The notification's screens start this activity again: while playing, the service keeps
        // its listeners and Pause notification.
        if (!config.getIsMusicPlaying()) {
            startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));
        }
        // Call broadcasts carry their state only with this runtime permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);

        String action = getIntent().getAction();
        if (PlayerService.INTENT_HISTORY.equals(action)) {
            showScreen(new SongHistoryContentFragment(), savedInstanceState);
        } else if (PlayerService.INTENT_ALARM.equals(action)) {
            showScreen(new SleepFragment(), savedInstanceState);
        } else {
            showMainScreen();
        }
    }

    private void showScreen(Fragment screen, Bundle savedInstanceState) {
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // android.R.id.content is the activity's root view, so the fragment fills the screen
            // without a layout of its own.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        }
    }

    private void showMainScreen() {
        setContentView(R.layout.main);
        playBtn = findViewById(R.id.playBtn);
        // The first label comes from the flag, since broadcasts sent before the receiver is
        // registered are not seen.
        playBtn.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chosen at click time: while buffering the flag is still false, so a click sends
                // INTENT_PLAY again.
                String action = config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY;
                startService(new Intent(MainActivity.this, PlayerService.class).setAction(action));
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(openScreen(PlayerService.INTENT_HISTORY));
        findViewById(R.id.sleepBtn).setOnClickListener(openScreen(PlayerService.INTENT_ALARM));

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered only for the main screen; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
    }

    /** Opens a screen as the notification's actions do. */
    private View.OnClickListener openScreen(final String action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts another instance of this activity, so Back returns to the main
                // screen.
                startActivity(new Intent(MainActivity.this, MainActivity.class).setAction(action));
            }
        };
    }

    @Override
    protected void onDestroy() {
        // On the history and sleep screens the receiver was never registered, and
        // LocalBroadcastManager then does nothing here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }
}
