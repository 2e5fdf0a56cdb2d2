/*
 * Tests the sleep timer through SleepFragment, which is opened by launching with INTENT_ALARM as
 * the notification does. startOneMinute plays a stream and starts a one-minute timer, after which
 * the tests check the confirmation dialog, the hidden hour picker, the countdown label on a
 * reopened screen, the stop when the timer ends, and cancelling with a second click.
 */
package com.calteto.m14a976438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SleepTimerTest extends AppTest {

    /** Opens the sleep screen as the notification's Alarm does and starts a one-minute timer. */
    private SleepFragment startOneMinute() {
        stream(600_000, 0);
        playing();
        SleepFragment sleep = (SleepFragment) screen(launch(PlayerService.INTENT_ALARM));
        sleep.minutes.setValue(1);
        sleep.timerBtn.performClick();
        return sleep;
    }

    @Test
    public void timerCountsDownAndStopsPlaybackWhenItEnds() {
        SleepFragment sleep = startOneMinute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(View.INVISIBLE, sleep.hours.getVisibility());
        // The loopers' own work moves the clock a few milliseconds past each second.
        idle(10);
        // Ten of sixty seconds have passed, so 50 seconds are left, or 49 once the clock has
        // drifted a little past them.
        assertTrue(sleep.sleepTimer.getText().toString().matches("00:00:(49|50)"));

        // A new fragment instance must show the same running timer, which lives in
        // ConfigSingleton.
        SleepFragment reopened = (SleepFragment) screen(launch(PlayerService.INTENT_ALARM));
        assertEquals(View.INVISIBLE, reopened.hours.getVisibility());
        idle(10);
        assertTrue(reopened.sleepTimer.getText().toString().matches("00:00:(39|40)"));
        assertTrue(ConfigSingleton.getInstance().isPlaying);

        // Ten, ten and then 41 seconds add up to 61, just past the timer's sixty-second end.
        idle(41);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", info(notification()));
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void stopCancelsTimer() {
        SleepFragment sleep = startOneMinute();
        // A second click on the same button cancels the timer and shows the hour picker again.
        sleep.timerBtn.performClick();
        assertEquals(View.VISIBLE, sleep.hours.getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());

        // Runs past where the cancelled timer would have ended, to show that playback goes on.
        idle(61);
        assertTrue(ConfigSingleton.getInstance().isPlaying);
    }
}
