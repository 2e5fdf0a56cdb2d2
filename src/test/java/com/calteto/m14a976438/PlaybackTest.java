/*
 * Drives playback through PlayerService intents and Robolectric's shadow MediaPlayer, then checks
 * the notification's text and actions, the Play button and the recorded local broadcasts. Each
 * test first registers the stream with its length and preparation delay, and idle moves the clock
 * so that preparation, completion and reconnect attempts take place. The tests cover launch, play,
 * pause, quit, task removal, a cut stream that comes back and one that does not, a player error,
 * calls and a lost network.
 */
package com.calteto.m14a976438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppTest {

    @Test
    public void launchShowsStoppedNotificationAndPlayStartsStream() {
        // A ten-minute stream that is ready one second after preparation starts, so the
        // notification reads Buffering first and Now Playing after idle(1).
        stream(600_000, 1000);
        MainActivity activity = launch(Intent.ACTION_MAIN);

        // With nothing playing at launch, the service gets INTENT_START and is expected to go
        // foreground with a stopped notification.
        Notification stopped = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stopped", info(stopped));
        assertEquals("Alarm", stopped.actions[0].title);
        assertEquals("Play", stopped.actions[1].title);
        assertEquals("Song History", stopped.actions[2].title);

        Button play = activity.findViewById(R.id.playBtn);
        play.performClick();
        // The click only records the started service; deliver hands the intent to the service.
        deliver();
        assertEquals("Buffering...", info(notification()));
        idle(1);
        assertEquals("Now Playing", info(notification()));
        assertEquals("Pause", notification().actions[1].title);
        assertEquals("Pause", play.getText().toString());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_PLAY));
    }

    @Test
    public void pauseStopsPlaybackAndLeavesForeground() {
        stream(600_000, 0);
        playing();
        send(PlayerService.INTENT_PAUSE);

        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Stopped", info(notification()));
        assertEquals("Play", notification().actions[1].title);
        // Pause leaves the foreground but keeps a notification showing Stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
    }

    @Test
    public void quitStopsServiceAndTaskRemovalTearsDown() {
        stream(600_000, 0);
        playing();
        send(PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notification());
        // Ten seconds later there is still no notification, so nothing brings it back after a
        // quit.
        idle(10);
        assertNull(notification());

        ConfigSingleton config = ConfigSingleton.getInstance();
        // Task removal is expected to reset the singleton, so getInstance returns a new object
        // afterwards.
        service.onTaskRemoved(null);
        assertNull(notification());
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    @Test
    public void cutStreamReconnects() throws InterruptedException {
        // Cut after ten seconds; the stream is then registered again as ten minutes long with no
        // delay, so the next player gets the long one.
        stream(10_000, 0);
        playing();
        stream(600_000, 0);
        broadcasts.clear();
        idle(10);
        // The first broadcast after the cut must be buffering, before any reconnect succeeds.
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(0));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        idle(10);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Now Playing", info(notification()));
        assertReconnectThreadsEnded();
    }

    @Test
    public void streamThatStaysCutGivesUpAfterFiveTries() throws InterruptedException {
        stream(10_000, 0);
        playing();
        // -1 means no player ever gets prepared, so every reconnect hangs, and sixty seconds are
        // enough for all tries and the final stop.
        stream(600_000, -1);
        final List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created from here on, counting the reconnect tries.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        idle(60);

        assertEquals(5, players.size());
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", info(notification()));
        assertReconnectThreadsEnded();
    }

    /** A reconnect thread ends once playback is back or its tries are over. */
    private static void assertReconnectThreadsEnded() throws InterruptedException {
        // Each reconnect thread gets up to one second to end before it is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReconnectThread) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void streamErrorShowsPlayAgain() {
        // Never prepared, so the error can be injected while the player is still buffering.
        stream(600_000, -1);
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch(Intent.ACTION_MAIN);
        send(PlayerService.INTENT_PLAY);
        assertEquals("Buffering...", info(notification()));

        // Runs the error listener set in startMedia, which goes through connectionError to the
        // service.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals("Stopped", info(notification()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void ringingCallStopsPlayback() {
        stream(600_000, 0);
        playing();
        // An idle state is sent first to show that only ringing or off-hook stops playback.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle(0);
        assertTrue(ConfigSingleton.getInstance().isPlaying);

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle(0);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", info(notification()));
    }

    @Test
    public void lostNetworkStopsPlayback() {
        stream(600_000, 0);
        playing();
        // The extra set to true is what NetworkStateReceiver checks.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle(0);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", info(notification()));
    }
}
