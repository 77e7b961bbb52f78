/*
 * Drives the "Track info" action of two list screens under Robolectric. A test launches a screen,
 * opens a row's context menu, picks the item, and waits for the info dialog (id 2), which follows
 * the progress dialog (id 3). The live stream row reads its status page /7.html from a local
 * server on the stream's port: either LocalMediaServer or the single-answer HttpServer from
 * serveStatusPage. After a bad answer, lastErrorHtml holds the stream URL so the page is not
 * fetched again. File and asset rows get their tags from ShadowMediaMetadataRetriever, keyed by
 * URL or by the string a file descriptor maps to. stopServers closes whichever server a test
 * started, freeing the shared port.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.LocalMediaServer;

/**
 * "Track info" from the track list's context menu on each kind of track, and the rules of the live
 * stream's /7.html status page. Run alone with: mvn -q test -Dtest=TrackInfoTest
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The live stream row's URL; lastErrorHtml is compared with it, so a remembered failure
     * belongs to this stream.
     */
    private static final String STREAM_URL = "http://localhost:8087/stream";
    /**
     * The dialog joins its lines with the platform line separator, so expected texts use it
     * instead of "\n".
     */
    private static final String LINE = System.getProperty("line.separator");

    private final AppHost host = new AppHost();
    private LocalMediaServer server;
    private HttpServer statusServer;
    /**
     * Counts hits on /7.html, which is how a test shows that a remembered failure is not requested
     * again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServers() {
        // Either server may be null, because each test starts at most one of them, and some start
        // none.
        if (server != null)
            server.stop();
        if (statusServer != null)
            statusServer.stop(0);
    }

    @Test
    public void liveStreamShowsSongTitleAndStatusLines() throws Exception {
        server = new LocalMediaServer();
        server.start();
        // The song title contains a comma and must come through whole, after the row title and a
        // blank line.
        server.setSongTitle("Artist - Song, Live");
        Audio184733 activity = launch(Audio184733.class).get();

        pickTrackInfo(activity, 0);
        // Dialog 3 is the progress dialog, shown while the info task runs.
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());

        // When the task is done, the progress dialog is removed entirely, not just hidden, and the
        // info dialog is showing.
        Dialog info = waitForInfo(activity);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Live Stream" + LINE + LINE + "Artist - Song, Live", text(info, R.id.title_text));
        // Five status lines in this order, with the numbers the local server's status page
        // reports.
        assertEquals(activity.getString(R.string.metadata_status_online) + LINE
                + activity.getString(R.string.metadata_current_listeners, 0, 0) + LINE
                + activity.getString(R.string.metadata_peak_listeners, 0) + LINE
                + activity.getString(R.string.metadata_max_listeners, 32) + LINE
                + activity.getString(R.string.metadata_bitrate, 64), text(info, R.id.shoutcast_text));
        // A good status page leaves nothing remembered.
        assertNull(activity.lastErrorHtml);
    }

    @Test
    public void statusPageNot200IsRememberedAndNotAskedAgain() throws Exception {
        // Every request to /7.html gets a 404.
        serveStatusPage(404, "Not found");
        Audio184733 activity = launch(Audio184733.class).get();

        pickTrackInfo(activity, 0);
        Dialog info = waitForInfo(activity);
        // Without a usable status page, the title is the row title alone, with no blank line, and
        // the status section is hidden.
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(STREAM_URL, activity.lastErrorHtml);

        // Closes the info dialog and drains pending work, so the second pick starts with no dialog
        // open.
        info.cancel();
        host.idle();
        pickTrackInfo(activity, 0);
        host.idle();
        // Shown at once from the remembered failure, without a second request.
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
        assertNull(text(shadowOf(activity).getDialogById(2), R.id.shoutcast_text));
        // Only the first pick reached the server.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void statusPageWithTooFewFieldsIsRemembered() throws Exception {
        // Five fields, where the page in cancelledProgressDialogStopsTheTask has seven; a page
        // this short is remembered just like a non-200 answer.
        serveStatusPage(200, "<html><body>3,1,7,32,2</body></html>");
        Audio184733 activity = launch(Audio184733.class).get();

        pickTrackInfo(activity, 0);
        assertNull(text(waitForInfo(activity), R.id.shoutcast_text));
        assertEquals(STREAM_URL, activity.lastErrorHtml);
    }

    @Test
    public void unreachableStatusPageIsAskedAgainNextTime() {
        // No server is listening, so the status request cannot connect.
        Audio184733 activity = launch(Audio184733.class).get();

        pickTrackInfo(activity, 0);
        assertNull(text(waitForInfo(activity), R.id.shoutcast_text));
        // A connection failure is not remembered, so the next pick asks the server again.
        assertNull(activity.lastErrorHtml);
    }

    @Test
    public void remoteFileShowsItsTagsFromItsUrl() {
        // Row 1 of this screen is a remote file, and the retriever's metadata is keyed by its URL.
        String url = "http://localhost:8087/audio/track.wav";
        // The trailing space is expected to be trimmed in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone ");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        // From this date only the year, 2019, appears in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "20190412T000000.000Z");
        Audio184733 activity = launch(Audio184733.class).get();

        pickTrackInfo(activity, 1);
        Dialog info = waitForInfo(activity);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("The Stand-ins", text(info, R.id.artist_text));
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void assetTrackIsReadFromItsFileDescriptorAndShowsTitleOnly() {
        final AtomicInteger descriptorsRead = new AtomicInteger();
        // Robolectric names a descriptor data source through this transform. Returning "asset"
        // makes every descriptor look up the metadata registered under "asset", and the counter
        // shows the descriptor was read exactly once.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                descriptorsRead.incrementAndGet();
                return "asset";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        Audio130328 activity = launch(Audio130328.class).get();

        pickTrackInfo(activity, 0);
        Dialog info = waitForInfo(activity);
        assertEquals(1, descriptorsRead.get());
        // No title is registered under "asset", so "Track One" and its description come from the
        // track itself.
        assertEquals("Track One", text(info, R.id.title_text));
        assertEquals("A one-second tone at 440 Hz.", text(info, R.id.description_text));
        // This screen shows no artist, album or year.
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancelledProgressDialogStopsTheTask() throws Exception {
        // A valid seven-field page, so the task could succeed if it were not cancelled.
        serveStatusPage(200, "<html><body>3,1,7,32,2,64,Song</body></html>");
        Audio184733 activity = launch(Audio184733.class).get();

        // The task's background part waits until the cancel has been handled.
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now runs only when runAll is called, so the cancel is handled
        // before doInBackground starts.
        ShadowPausedAsyncTask.overrideExecutor(background);
        pickTrackInfo(activity, 0);
        // Held before the cancel so its status can still be checked afterwards.
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        // The first idle handles the cancel on the main looper, runAll then runs the background
        // part, and the second idle delivers the task's ending back to the main thread.
        shadowOf(activity).getDialogById(3).cancel();
        host.idle();
        background.runAll();
        host.idle();
        // The task must be both cancelled and finished, with neither dialog left and the pending
        // item cleared.
        assertTrue(task.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(activity.pendingTrackItem);
    }

    @Test
    public void rotationKeepsTheDialogTextsAndScrollPosition() {
        // The artist gives the dialog a text that can be checked after recreation.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8087/audio/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ActivityController<Audio184733> controller = launch(Audio184733.class);
        pickTrackInfo(controller.get(), 1);
        // A description long enough to scroll.
        controller.get().pendingTrackItem.description = new String(new char[60]).replace("\0", "A long line.\n");
        ScrollView scroll = (ScrollView) waitForInfo(controller.get()).findViewById(R.id.scrollview);
        // The check confirms the content is tall enough to hold a 120-pixel scroll.
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());

        // recreate destroys the activity and builds a new one from its saved state.
        controller.recreate();
        Audio184733 activity = controller.get();
        // Android shows the open dialog again from the saved state, with onCreateDialog and
        // onPrepareDialog; Robolectric's dialog bookkeeping does not, so the test does it.
        activity.showDialog(2);
        host.idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertEquals("The Stand-ins", text(info, R.id.artist_text));
        assertTrue(text(info, R.id.description_text).startsWith("A long line."));
        // The scroll offset must survive the recreation along with the texts.
        assertEquals(120, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void assetThatCannotBeOpenedClosesTheProgressDialogWithToast() {
        Audio184733 activity = launch(Audio184733.class).get();

        // An asset item whose file is not there. showDialog(3) starts the info load directly,
        // without the context menu.
        activity.pendingTrackItem = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
        activity.showDialog(3);
        host.idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        // The toast message uses album_art_not_found, filled with the item's title.
        assertEquals(activity.getString(R.string.album_art_not_found, "Missing"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPendingItemClosesTheProgressDialog() {
        Audio130328 activity = launch(Audio130328.class).get();

        // No item is pending, so the progress dialog closes at once and no info dialog follows.
        activity.showDialog(3);
        host.idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    /** Serves the live stream's status page on the stream's port: one answer for every request. */
    private void serveStatusPage(final int code, String body) throws IOException {
        // ISO-8859-1 gives one byte per character of this body, and the byte array's length is
        // sent as the fixed Content-Length.
        final byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", LocalMediaServer.DEFAULT_PORT), 0);
        statusServer.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted on every request, including ones answered with an error code.
                statusRequests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // A non-200 code is sent with the body as well.
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        statusServer.start();
    }

    /**
     * Registers the audio service the screen binds to, sets the activity up, then waits until the
     * track list shows at least one row. pickTrackInfo needs the rows in place to find the one it
     * opens.
     */
    private <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        host.service(AudioService.class);
        final ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        assertTrue(host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                return AppHost.recycler(controller.get()).getChildCount() > 0;
            }
        }));
        return controller;
    }

    /** Opens a row's context menu and picks "Track info", as the window hands it to the activity. */
    private static void pickTrackInfo(Activity activity, int row) {
        // The row's createContextMenu fills this builder through the context menu listener
        // registered for it, as the window would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        AppHost.recycler(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The item is found by its title string.
            if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no item carries the "Track info" title.
        throw new AssertionError("no Track info item");
    }

    /**
     * The info dialog appears only after the task's result reaches the main looper, so the host
     * must keep running queued work until dialog 2 exists and is showing.
     */
    private Dialog waitForInfo(final Activity activity) {
        assertTrue(host.settle(10000, new AppHost.Condition() {
            @Override
            public boolean holds() {
                Dialog info = shadowOf(activity).getDialogById(2);
                return info != null && info.isShowing();
            }
        }));
        return shadowOf(activity).getDialogById(2);
    }

    /** The text of a dialog section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        // INVISIBLE and GONE both give null, so a test cannot tell the two apart. An id missing
        // from the dialog makes view null and throws.
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
