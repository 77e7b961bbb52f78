/*
 * Drives the Audio130341 and Audio130328 screens under Robolectric and checks what they draw and
 * what they store. Each test builds an activity after AudioService has been registered with an
 * AppHost, and may first start the local media server whose feed the Audio130341 screen expands.
 * It then waits through AppHost.settle until either the drawn rows or the status stored by
 * Audio130341_PlaylistManager reach the expected value. Rows are read from the screen's
 * RecyclerView as "title|state" strings, so expectations are plain string lists. The saved list
 * lives in the app's private files under FILE, which the screen writes and later reads back.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubserver.LocalMediaServer;

/**
 * The playlist jobs as a user meets them on the screens: the lists built, loaded, expanded from
 * the feed the stand-in server serves, saved and refreshed; the shuffle and repeat controls;
 * previous and next; share.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    /**
     * Name of the private file the Audio130341 screen saves its expanded list to. The tests check
     * that it exists, delete it, or write it by hand.
     */
    private static final String FILE = "Audio130341_playlist.json";
    /**
     * Rows expected once the feed is expanded, in the rows() format. Only the selected first row
     * carries a state, "Stopped".
     */
    private static final List<String> EPISODES = Arrays.asList("Episode 1: 440 Hz|Stopped", "Episode 2: 660 Hz|");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final because the first test replaces it to start a second activity from a clean host.
     */
    private AppHost host = new AppHost();
    private LocalMediaServer server;

    @Before
    public void bindableAudioService() {
        // Runs before every test so that each activity built afterwards can reach AudioService
        // through the host.
        host.service(AudioService.class);
    }

    @After
    public void stopServer() {
        // Stays null in tests that never start the server. The first test also nulls it after
        // stopping the server itself, so the server is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** Serves the feed on the port Audio130341's arrays name. */
    private void startServer() throws Exception {
        // Uses a fixed port rather than 0, because the feed URL comes from the activity's
        // resources and cannot take a port chosen at run time.
        server = new LocalMediaServer().start(LocalMediaServer.DEFAULT_PORT);
    }

    @Test
    public void audio130341ExpandsTheFeedSavesItAndWithinADayLoadsTheSavedList() throws Exception {
        startServer();
        ActivityController<Audio130341> first = Robolectric.buildActivity(Audio130341.class).setup();
        // Rows can appear before the manager has written the file, so the test waits for SAVED
        // before it checks that the file exists.
        settle(first.get(), EPISODES);
        settleStatus(PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Tears the first activity down completely, so that nothing from it carries over to the
        // second start.
        first.pause().stop().destroy();

        // A later start, with the feed's host gone: only the saved file can give the episodes.
        server.stop();
        server = null;
        // A fresh host needs AudioService registered again, because @Before ran only once for this
        // test.
        host = new AppHost();
        host.service(AudioService.class);
        Activity second = Robolectric.buildActivity(Audio130341.class).setup().get();
        settle(second, EPISODES);
    }

    @Test
    public void aStaleSavedListIsExpandedAgain() throws Exception {
        // Writes a saved list by hand whose timestamp is 90,000,000 ms (25 hours) in the past and
        // which holds one "Old episode". The expected rows below leave no room for that entry, so
        // the feed must have been fetched again.
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write(("{\"timestamp\": " + (System.currentTimeMillis() - 90000000L) + ", \"playlist\": {\"id\": "
                + "\"Audio130341/playlist_589650_576382_130341\", \"items\": [{\"url\": \"http://localhost:8087/old.wav\", "
                + "\"title\": \"Old episode\", \"source\": \"REMOTE\"}]}}").getBytes("UTF-8"));
        out.close();
        startServer();
        Activity activity = Robolectric.buildActivity(Audio130341.class).setup().get();
        settle(activity, EPISODES);
    }

    @Test
    public void refreshExpandsTheListAgainShowingProgressUntilItIsDone() throws Exception {
        startServer();
        Activity activity = Robolectric.buildActivity(Audio130341.class).setup().get();
        settle(activity, EPISODES);
        // The test deletes the file only after the first save has finished. If the file exists
        // again at the end, the refresh must have saved anew.
        settleStatus(PlaylistStatus.SAVED);
        assertTrue(app.deleteFile(FILE));

        // clickRefresh returns the refresh item with its progress view expanded.
        // assertProgressGoes then waits until that view collapses again.
        assertProgressGoes(clickRefresh(activity));
        settleStatus(PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(EPISODES, rows(activity));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpandingAndTheProgressGoes() {
        // No server is started, so fetching the feed fails and the status settles on
        // ERROR_EXPANDING.
        Activity activity = Robolectric.buildActivity(Audio130341.class).setup().get();
        settleStatus(PlaylistStatus.ERROR_EXPANDING);
        // A refresh that fails again must still end its progress, leave the status unchanged and
        // draw no rows.
        assertProgressGoes(clickRefresh(activity));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio130341_PlaylistManager.getStatus(app));
        assertEquals(new ArrayList<String>(), rows(activity));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheSubMenus() {
        Activity activity = Robolectric.buildActivity(Audio130328.class).setup().get();
        // The modes are read from the SharedPreferences file named after AudioActivity, opened
        // with mode 0 (private).
        SharedPreferences modes = app.getSharedPreferences("com.obtato.brnbs.AudioActivity", 0);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Kept as the reference look for "off": later filters are compared against this object.
        ColorFilter repeatOff = repeat.getColorFilter();
        // Each click on the repeat indicator should step OFF to ONE_TRACK to ALL_TRACKS and back
        // to OFF. Each step pairs the stored mode name with the toast the screen should show.
        String[][] cycle = {
            {"ONE_TRACK", activity.getString(R.string.repeating_current_song)},
            {"ALL_TRACKS", activity.getString(R.string.repeating_all_songs)},
            {"OFF", activity.getString(R.string.repeat_is_off)}};
        for (String[] step : cycle) {
            repeat.performClick();
            assertEquals(step[0], modes.getString("REPEAT_MODE", null));
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            // The indicator's filter must equal the off filter exactly when the step is OFF, so
            // ONE_TRACK and ALL_TRACKS must both change how it looks.
            assertEquals(step[0].equals("OFF"), repeatOff.equals(repeat.getColorFilter()));
        }

        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter shuffleOff = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        // Turning shuffle on leaves the drawn rows in their original order, with the first track
        // still selected.
        assertEquals(Arrays.asList("Track One|Stopped", "Track Two|"), rows(activity));

        // The options menu's sub-items set the same stored modes as the indicator buttons:
        // "ALL_TRACKS" for repeat and "SEQUENTIAL" for shuffle off.
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        // Invalidating and then idling lets the menu be prepared again, so the checked items must
        // reflect the modes just chosen.
        activity.invalidateOptionsMenu();
        host.idle();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void previousAndNextMoveTheSelectionWhileAnotherScreensListIsInThePlayer() {
        // Before the screen starts, AudioService is given a one-track list with another screen's
        // id. Previous and next must then still move the selection within Audio130328's own rows.
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistBuilder("Audio184733/playlist_589650_576382_184733", "")
                .addTracks(new String[] {"http://localhost:8087/audio/track.wav"}, null, null, new String[] {"remote"}).build());
        Activity activity = Robolectric.buildActivity(Audio130328.class).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(Arrays.asList("Track One|", "Track Two|Stopped"), rows(activity));
        // A second next while the last row is selected leaves the selection where it is.
        activity.findViewById(R.id.next).performClick();
        assertEquals(Arrays.asList("Track One|", "Track Two|Stopped"), rows(activity));
        activity.findViewById(R.id.prev).performClick();
        assertEquals(Arrays.asList("Track One|Stopped", "Track Two|"), rows(activity));
    }

    @Test
    public void shareSendsWhatIsListenedToFromTheMenuAndFromARow() throws Exception {
        startServer();
        Activity activity = Robolectric.buildActivity(Audio130341.class).setup().get();
        settle(activity, EPISODES);
        // The expected share text ends in the current year, taken here in UTC.
        String year = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR));

        // Sharing from the options menu sends the selected first episode.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.share, 0);
        assertShared(activity, "Episode 1: 440 Hz (Local Media Server, Stand-in Podcast, " + year
                + ") http://localhost:8087/podcast/episode1.wav");

        // A long click on the second drawn row opens a dialog listing that row's actions. The
        // share item is found by its title rather than its position, then clicked.
        AppHost.recycler(activity).getChildAt(1).performLongClick();
        ListView rowMenu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rowMenu.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_share).equals(((MenuItem) rowMenu.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(rowMenu).performItemClick(i);
            }
        }
        assertShared(activity, "Episode 2: 660 Hz (Local Media Server, Stand-in Podcast, " + year
                + ") http://localhost:8087/podcast/episode2.wav");
    }

    /**
     * Each call takes the next intent the activity started, so successive calls check the shares
     * in the order they were sent. The intent must be a text/plain ACTION_SEND whose text is
     * listening_to formatted with the track.
     */
    private void assertShared(Activity activity, String track) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(activity.getString(R.string.listening_to, track), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The manager stores its status before its broadcast reaches the screen and ends the progress. */
    private void assertProgressGoes(final MenuItem refresh) {
        // Polls through host.settle, with a limit of 10000, until the item's action view has
        // collapsed, and fails the test if it never does.
        assertTrue(host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return !refresh.isActionViewExpanded();
            }
        }));
    }

    private MenuItem clickRefresh(Activity activity) {
        // Waits for any progress still running from the screen's own first expand. Otherwise the
        // click could land while that expand is still busy.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertProgressGoes(menu.findItem(R.id.refresh));
        menu.performIdentifierAction(R.id.refresh, 0);
        // The item must expand immediately after the click; that expanded view is the progress
        // being watched.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        return menu.findItem(R.id.refresh);
    }

    private void settle(final Activity activity, final List<String> expectedRows) {
        // The result of the wait is not checked here. The assertEquals that follows reports the
        // rows actually drawn if they never matched.
        host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return expectedRows.equals(rows(activity));
            }
        });
        assertEquals(expectedRows, rows(activity));
    }

    private void settleStatus(final PlaylistStatus status) {
        host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                // Reads the status through the manager's static getStatus, which stores it where
                // the app context can read it.
                return Audio130341_PlaylistManager.getStatus(app) == status;
            }
        });
        assertEquals(status, Audio130341_PlaylistManager.getStatus(app));
    }

    /** Each drawn row as "title|state". */
    private static List<String> rows(Activity activity) {
        // getChildCount counts only the row views currently attached to the RecyclerView, so rows
        // that are not laid out are missing from the list.
        RecyclerView recycler = AppHost.recycler(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_state)).getText());
        }
        return rows;
    }
}
