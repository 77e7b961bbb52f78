/*
 * Checks Playlist's navigation rules directly, and drives Audio130341_PlaylistManager through
 * onHandleIntent and onStartCommand without any screen. list(n) builds n asset tracks named
 * "trackN.wav" and titled "Track N", with no descriptions. The manager tests read results from the
 * status the manager stores and from the last intent the app broadcast. Action and broadcast names
 * are built on MANAGER, and extra keys on EXTRA. The manager's current playlist is a static value
 * shared between calls, which the tests set, clear and compare.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.LocalMediaServer;

/**
 * The playlist's rules: moving along the list at its ends in each repeat mode, shuffled playback,
 * and the playlist manager's age limit, malformed file and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix shared by the manager's action names and broadcast names, for example MANAGER +
     * "action.LOAD".
     */
    private static final String MANAGER = "com.obtato.brnbs.Audio130341.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.obtato.brnbs.PlaylistManager.extra.";
    private static final String FILE = "Audio130341_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist list(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio130341/playlist_589650_576382_130341", "")
                .addTracks(files, titles, null, types).build();
    }

    @Test
    public void repeatModesDecideWhatHappensAtTheEndsOfTheList() {
        Playlist playlist = list(3);
        // With no repeat mode set, previous at index 0 stays at 0 instead of wrapping.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(2);
        // A manual advance from the last index, 2, returns -1 and leaves the current index at 2.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only when it completes (index 2 again). A manual advance at
        // the end still returns -1.
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: completing index 2 goes to 0, and previous from 0 goes back
        // to 2.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheRows() {
        Playlist playlist = list(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        int index;
        // Advances until -1. Every index returned must be new, and together with the starting
        // track all six are played exactly once.
        while ((index = playlist.advance(Playlist.AdvanceReason.MANUAL)) != -1) {
            assertTrue(played.add(index));
        }
        assertEquals(6, played.size());
        int last = playlist.getCurrentIndex();
        for (int i = 0; i < 6; i++) {
            // Shuffling changes only the play order; getItem(i) still returns the tracks in the
            // order they were built.
            assertEquals("Track " + i, playlist.getItem(i).title);
        }

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing past the end of the shuffled order returns 3, the track that
        // was current when shuffle() ran. So the shuffled order starts from that track, and
        // previous from there wraps back to the last one played.
        assertEquals(3, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.previous());
    }

    /** The manager's classes are instrumented here so that their clock is Robolectric's, which stands still. */
    @Test
    @Config(instrumentedPackages = "com.obtato.brnbs")
    public void aSavedListIsFreshUpToItsAgeLimitAndStaleOneMillisecondLater() {
        Audio130341_PlaylistManager manager = Robolectric.buildService(Audio130341_PlaylistManager.class).create().get();
        // SAVE writes the static current playlist. It is cleared afterwards, so a later list of
        // size 2 can only have come from the file.
        Audio130341_PlaylistManager.setCurrentPlaylist(list(2));
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, Audio130341_PlaylistManager.getStatus(app));
        Audio130341_PlaylistManager.setCurrentPlaylist(null);

        // The clock advances 60000 ms and the limit is 60000, so the saved list's age equals the
        // limit exactly and counts as FRESH.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60000));
        manager.onHandleIntent(load(60000));
        assertEquals(PlaylistStatus.FRESH, Audio130341_PlaylistManager.getStatus(app));
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(2, Audio130341_PlaylistManager.getCurrentPlaylist().size());

        // One millisecond more makes the age 60001, which is over the limit. The load is then
        // refused with status "STALE".
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        manager.onHandleIntent(load(60000));
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMalformedFileIsNotLoaded() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, 0);
        // Truncated JSON: the "playlist" array is opened but never closed.
        out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
        out.close();
        Audio130341_PlaylistManager manager = Robolectric.buildService(Audio130341_PlaylistManager.class).create().get();
        // With a maximum age of 0, the test expects a PLAYLIST_NOT_LOADED broadcast whose status
        // extra reads "LOADING".
        manager.onHandleIntent(load(0));
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelWhileTheFeedIsFetchedDiscardsTheExpandedList() throws Exception {
        // The feed's host (the port the arrays name) answers only after the CANCEL.
        ServerSocket host = new ServerSocket(LocalMediaServer.DEFAULT_PORT, 1, InetAddress.getByName("127.0.0.1"));
        try {
            Audio130341_PlaylistManager manager = Robolectric.buildService(Audio130341_PlaylistManager.class).create().get();
            Playlist input = new Playlist.PlaylistBuilder(app).build();
            // This exact object must still be current at the end, which shows the expanded list
            // was never installed.
            Audio130341_PlaylistManager.setCurrentPlaylist(input);
            // Uses onStartCommand, so the expand runs away from the test thread. host.accept()
            // below blocks until that run connects.
            manager.onStartCommand(new Intent(MANAGER + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio130341_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio130341_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio130341_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio130341_track_types), 0, 1);
            Socket fetch = host.accept();
            BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream(), "UTF-8"));
            // Reads the request's header lines up to the blank line that ends them. This confirms
            // the fetch is waiting for its answer before CANCEL is sent.
            while (request.readLine().length() > 0) {
                continue;
            }
            manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 2);
            // After the cancel, the test answers with a valid one-item RSS feed. The expand could
            // therefore finish with "Late" if the cancel were not honoured. Closing the socket
            // ends the HTTP/1.0 body.
            fetch.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel><item>"
                    + "<title>Late</title><enclosure url=\"http://localhost:8087/podcast/late.wav\" type=\"audio/wav\"/>"
                    + "</item></channel></rss>").getBytes("UTF-8"));
            fetch.close();
            // Waits on the real clock, because the expand runs on another thread: up to
            // 10,000,000,000 ns (10 s), checking every 20 ms while the status is still EXPANDING.
            long end = System.nanoTime() + 10000000000L;
            while (Audio130341_PlaylistManager.getStatus(app) == PlaylistStatus.EXPANDING && System.nanoTime() < end) {
                Thread.sleep(20);
            }
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio130341_PlaylistManager.getStatus(app));
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                assertFalse((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(broadcast.getAction()));
            }
            assertSame(input, Audio130341_PlaylistManager.getCurrentPlaylist());
        } finally {
            host.close();
        }
    }

    /**
     * Builds a LOAD intent for FILE with the given maximum age in milliseconds.
     */
    private static Intent load(long maxAge) {
        return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent lastBroadcast() {
        // Robolectric keeps every broadcast the app sent, in order, so the last one is the
        // manager's latest answer. An empty list makes get(-1) throw IndexOutOfBoundsException.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }
}
