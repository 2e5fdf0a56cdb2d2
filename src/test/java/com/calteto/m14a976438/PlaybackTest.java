package com.calteto.m14a976438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;

public class PlaybackTest extends AppTest {

    @Test
    public void launchShowsStoppedNotificationAndPlayStartsStream() {
        stream(600_000, 1000);
        MainActivity activity = launch(Intent.ACTION_MAIN);

        Notification stopped = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stopped", info(stopped));
        assertEquals("Alarm", stopped.actions[0].title);
        assertEquals("Play", stopped.actions[1].title);
        assertEquals("Song History", stopped.actions[2].title);

        Button play = (Button) activity.findViewById(R.id.playBtn);
        play.performClick();
        deliver();
        assertEquals("Buffering...", info(notification()));
        idle(1);
        assertEquals("Now Playing", info(notification()));
        assertEquals("Pause", notification().actions[1].title);
        assertEquals("Pause", play.getText().toString());
    }
}
