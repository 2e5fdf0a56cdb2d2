/*
 * Runs a local HTTP station from StationServer with a playlist file written to a temporary folder,
 * and checks what the app shows from the station's API: the title and artist in the notification
 * while playing, the history list with its artwork, and screens left as they were when no server
 * runs. The expected values read each playlist line as a length in seconds followed by "artist -
 * title", and station() moves the server's start time back so that a chosen track is on air.
 * waitFor polls because API requests and image downloads run on the app's own threads, outside
 * Robolectric's loopers.
 */
package com.calteto.m14a976438;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import station.StationServer;

public class StationTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Null in tests that start no server; stopStation checks for that.
     */
    private HttpServer station;

    /** Starts the station stand-in as if it had started the playlist that long ago. */
    private void station(String playlist, int secondsAgo) throws IOException {
        Path file = folder.newFile().toPath();
        Files.write(file, playlist.getBytes(StandardCharsets.UTF_8));
        // Multiplied as long, so a large number of seconds can't overflow int arithmetic.
        station = StationServer.start(file, System.currentTimeMillis() - secondsAgo * 1000L);
    }

    @After
    public void stopStation() {
        if (station != null) {
            station.stop(0);
        }
    }

    private static String extra(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        // A missing extra becomes "", so a blank title and a missing one compare the same.
        return text == null ? "" : text.toString();
    }

    /** Waits for the app's own threads and runs what they post to the UI thread. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds; a timeout doesn't fail here, the
        // assertion that follows does.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    @Test
    public void updaterShowsTrackOnAirWhilePlayingAndBlanksWhenStopped() throws IOException {
        // 310 seconds in, the first 300-second track is over and the second is on air.
        station("300 Mira Vale - Paper Moons\n300 Quiet Engines - Static Bloom\n", 310);
        stream(600_000, 0);
        playing();
        // Nine seconds let the updater fetch from the API and post its result.
        idle(9);
        assertEquals("Static Bloom", extra(notification(), Notification.EXTRA_TITLE));
        assertEquals("Quiet Engines", extra(notification(), Notification.EXTRA_TEXT));
        // The large icon shows that the artwork was loaded as well.
        assertNotNull(notification().getLargeIcon());
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_UPDATE));

        send(PlayerService.INTENT_PAUSE);
        // After a pause, the title and text are expected to be blanked.
        idle(5);
        assertEquals("", extra(notification(), Notification.EXTRA_TITLE));
        assertEquals("", extra(notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void titleWithoutSeparatorIsWholeTitle() throws IOException {
        // Without " - " the whole text is the title and the artist is empty.
        station("300 Station Interlude\n", 10);
        stream(600_000, 0);
        playing();
        idle(9);
        assertEquals("Station Interlude", extra(notification(), Notification.EXTRA_TITLE));
        assertEquals("", extra(notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void titleEndingInSeparatorHasEmptyTitle() throws Exception {
        // Each line ends with the separator, so the title is empty and the artist is kept.
        station("300 Mira Vale - \n300 Quiet Engines - \n", 310);
        stream(600_000, 0);
        playing();
        idle(9);
        assertEquals("", extra(notification(), Notification.EXTRA_TITLE));
        assertEquals("Quiet Engines", extra(notification(), Notification.EXTRA_TEXT));

        MainActivity activity = launch(PlayerService.INTENT_HISTORY);
        final ListView list = screen(activity).getView().findViewById(R.id.lvMain);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The history's entry is the track played before, and its artist survives the empty title.
        assertEquals("Mira Vale", ((Song) list.getAdapter().getItem(0)).artist);
    }

    @Test
    public void historyScreenListsTracksPlayedBefore() throws Exception {
        // 610 seconds in, the third track is on air, so the history holds the two before it,
        // newest first.
        station("300 Mira Vale - Paper Moons\n300 Station Interlude\n300 Quiet Engines - Static Bloom\n", 610);
        MainActivity activity = launch(PlayerService.INTENT_HISTORY);
        final ListView list = screen(activity).getView().findViewById(R.id.lvMain);
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Station Interlude", ((TextView) newest.findViewById(R.id.songTitle)).getText().toString());
        // The interlude has no separator, so its artist is empty.
        assertEquals("", ((TextView) newest.findViewById(R.id.songArtist)).getText().toString());
        // The rows on screen may have loaded their artwork already: an adapter of its own starts from the placeholder.
        View older = new SongHistoryListAdapter(activity, ((SongHistoryContentFragment) screen(activity)).songs).getView(1, null, list);
        assertEquals("Paper Moons", ((TextView) older.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Mira Vale", ((TextView) older.findViewById(R.id.songArtist)).getText().toString());

        final ImageView image = older.findViewById(R.id.songImage);
        // A new row starts from the avatar placeholder until its download has been posted.
        assertEquals(R.drawable.avatar, shadowOf(image.getDrawable()).getCreatedFromResId());
        waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
        assertNotEquals(R.drawable.avatar, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Resuming reloads the list; the loader leaves it to the UI thread, which tells the adapter.
        station.stop(0);
        station("300 Mira Vale - Paper Moons\n300 Station Interlude\n", 610);
        // The new playlist is expected to yield one history entry once reloaded.
        controller.pause().resume();
        // Right after resuming, the old list of two is still shown, since the reload reaches the
        // adapter only through the UI thread.
        Thread.sleep(500);
        assertEquals(2, list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() != 2);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void serverDownLeavesScreensAsTheyWere() throws Exception {
        stream(600_000, 0);
        playing();
        // No server runs in this test, so the request fails and returns null.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        idle(9);
        // A failed update keeps the Now Playing state and leaves the title blank.
        assertEquals("Now Playing", info(notification()));
        assertEquals("", extra(notification(), Notification.EXTRA_TITLE));

        MainActivity activity = launch(PlayerService.INTENT_HISTORY);
        ListView list = screen(activity).getView().findViewById(R.id.lvMain);
        Thread.sleep(500);
        idle(0);
        // The history list stays empty when its request fails.
        assertEquals(0, list.getAdapter().getCount());
    }
}
