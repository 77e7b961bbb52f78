/*
 * Drives AudioService from the real screens: setUp hooks ShadowMediaPlayer and creates the service
 * through AppHost, so it is bindable before any activity starts. Taps and clicks go through views,
 * and deliverStarts then hands the start intents those views sent to the service. Playback time
 * passes only when the main looper's clock is advanced with idleFor. Assertions check both the
 * service's own state and the widgets, which change only after the service's broadcasts are
 * delivered by idling.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.LocalMediaServer;

/**
 * Playback through the screens as the app joins them: a tapped row is played by AudioService (under
 * Robolectric's ShadowMediaPlayer, told the length of each of this test's data sources) and the player
 * controls follow its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * 65000 ms, the length of every data source; shown as "1:05".
     */
    private static final int LENGTH = 65000;
    /**
     * Compared as a DataSource in setUp, so it must match exactly the URL the service hands the
     * player.
     */
    private static final String UNREACHABLE = "http://localhost:8087/audio/track.wav";

    private AppHost host;
    private AudioService service;
    /**
     * Replaced on every MediaPlayer creation, so it is the shadow of whichever player the service
     * created last.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // Every track lasts 65 s and is ready at once, but for the remote file, which never gets ready.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(LENGTH, source.equals(DataSource.toDataSource(UNREACHABLE)) ? -1 : 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = shadow;
            }
        });
        host = new AppHost();
        // Created before any activity so that their bindService calls find its binder.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItsAssetTrackAndTheControlsFollow() {
        Activity activity = launch(Audio130328.class);
        // Row 1 is "Track Two" on this screen.
        tapRow(activity, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Track Two", text(activity, R.id.track_title));
        assertEquals("1:05", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(LENGTH, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // 3500 ms played shows as 0:03; the partial second is dropped.
        idle(3500);
        assertEquals("0:03", text(activity, R.id.time_current));
    }

    @Test
    public void pauseThenPlayResumesAndStopResets() {
        Activity activity = launch(Audio130328.class);
        tapRow(activity, 0);
        idle(2000);
        click(activity, R.id.pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden after 500 ms, shown again after 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Play, and a tap on the row playing, go on from where the track was; neither starts it over.
        int position = service.getPosition();
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
        tapRow(activity, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // At least 2000 ms, since the track played for 2 s before the pause.
        assertTrue(service.getPosition() >= position && position >= 2000);

        // Stop is an options-menu item; its start intent only reaches the service through
        // deliverStarts.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliverStarts();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringEpisodes() throws Exception {
        LocalMediaServer server = new LocalMediaServer();
        server.start();
        try {
            final Activity activity = launch(Audio130341.class);
            // The episodes come from the local feed server and arrive later, so the test waits for
            // both rows.
            host.settle(10000, new AppHost.Condition() {
                @Override
                public boolean holds() {
                    return rowCount(activity) == 2;
                }
            });
            tapRow(activity, 0);
            String first = text(activity, R.id.track_title);
            click(activity, R.id.next);
            // Next moved to index 1, and the player now plays the current item's URL as a stream.
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertEquals(DataSource.toDataSource(service.getCurrentItem().url), player.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertTrue(service.isStreaming());
            assertFalse(first.equals(text(activity, R.id.track_title)));
            click(activity, R.id.prev);
            assertEquals(first, text(activity, R.id.track_title));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTracksEndFollowsTheRepeatMode() {
        Activity activity = launch(Audio130328.class);
        // The first click on the repeat indicator selects ONE_TRACK; each later click moves to the
        // next mode.
        click(activity, R.id.indicator_repeat);
        tapRow(activity, 1);
        // ONE_TRACK plays the last track again.
        idle(LENGTH + 500);
        assertEquals("Track Two", service.getNowPlayingText());
        assertTrue(service.getPosition() < 1000);
        // ALL_TRACKS goes on to the first.
        click(activity, R.id.indicator_repeat);
        // Track Two ends 64500 ms later, and ALL_TRACKS wraps to index 0.
        idle(LENGTH);
        assertEquals("Track One", text(activity, R.id.track_title));
        // OFF plays the last one and stops after it.
        click(activity, R.id.indicator_repeat);
        // After Track One ends under OFF, playback moves on to index 1 and is still Playing.
        idle(LENGTH);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
        idle(LENGTH);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Activity activity = launch(Audio130328.class);
        tapRow(activity, 0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag by the user reports it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();
        // At or just past 30000 ms, allowing for time run while idling.
        assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void aLiveStreamPlaysWithNeitherLengthNorSeeking() {
        Activity activity = launch(Audio184733.class);
        tapRow(activity, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Live Stream", text(activity, R.id.track_title));
        // The stream reports a duration of -1, shown as 0:00, and the seekTo below leaves the
        // position under one second.
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(activity, R.id.time_total));
        service.seekTo(30000);
        host.idle();
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void anUnreachableUrlStopsAndTheTitleShowsTheError() {
        Activity activity = launch(Audio184733.class);
        // Row 1 is the remote file, which setUp made never finish preparing, so the state stays
        // Preparing.
        tapRow(activity, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlayerState());
        // The error is raised by hand with MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO, as a failed
        // connection would report it.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
        // The title shows the track's title followed by ": " and the error text.
        assertTrue(text(activity, R.id.track_title).startsWith("Remote Track: "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aMissingAssetStopsWithAnError() {
        List<String> heard = listen();
        // A one-track list with an asset name that does not exist in this screen's asset folder,
        // set on the service directly rather than through a screen.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio130328/playlist_589650_576382_130328", "")
                .addTracks(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
        service.setPlaylist(playlist);
        play(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
        // Exactly two broadcasts: the state Stopped, then the error for the Missing track.
        assertEquals(2, heard.size());
        assertEquals("Stopped", heard.get(0));
        assertTrue(heard.get(1).startsWith("Missing: "));
    }

    @Test
    public void anInvalidIndexOnlyReportsAnError() {
        Activity activity = launch(Audio130328.class);
        tapRow(activity, 0);
        List<String> heard = listen();
        // Index 2 lies past the end of the two-track list.
        play(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlayerState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The only broadcast is the error; playback goes on at index 0 with no state change.
        assertEquals(1, heard.size());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), heard.get(0));
    }

    @Test
    public void aScreenComingBackAdoptsThePlayingListWhileAnotherStaysIdle() {
        // Kept as a controller so the same screen can be recreated below.
        ActivityController<Audio130328> controller = Robolectric.buildActivity(Audio130328.class).setup();
        host.idle();
        tapRow(controller.get(), 0);

        Activity other = launch(Audio184733.class);
        // The other screen shows idle controls: play visible, seek bar disabled, another title.
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
        assertFalse(other.findViewById(R.id.seekbar).isEnabled());
        assertFalse("Track One".equals(text(other, R.id.track_title)));

        // The recreated screen binds again and shows the track already playing.
        Activity activity = controller.recreate().get();
        host.idle();
        assertEquals("Track One", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        // The rows draw the service's own list, whose state follows playback.
        assertEquals("Playing", rowState(activity, 0));
    }

    private Activity launch(Class<? extends Activity> activityClass) {
        // setup runs the activity through create, start and resume; idling then runs the callbacks
        // posted meanwhile.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        host.idle();
        return activity;
    }

    private void tapRow(Activity activity, int index) {
        row(activity, index).performClick();
        host.deliverStarts();
    }

    private static String rowState(Activity activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.row_state)).getText().toString();
    }

    /** The row as drawn on a 480x800 screen. */
    private static View row(Activity activity, int index) {
        return AppHost.recycler(activity).getChildAt(index);
    }

    private int rowCount(Activity activity) {
        // Reads the adapter's count rather than the drawn children, and gives 0 before an adapter
        // is set, so it can serve as settle's condition while the feed loads.
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private void idle(long millis) {
        // Advances the main looper's clock by the given time, running every task that falls due;
        // deliverStarts then hands over the start intents sent meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliverStarts();
    }

    private void play(int index) {
        // Calls onStartCommand directly rather than going through startService, with start id 1
        // each time.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        host.idle();
    }

    /** Records the STATE_CHANGED states and ERROR messages the service sends from now on. */
    private List<String> listen() {
        // Filled in arrival order: an error broadcast adds its message, a state broadcast adds its
        // state name.
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(AudioService.BROADCAST_ERROR.equals(intent.getAction())
                        ? intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE) : intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        return heard;
    }

    private void click(Activity activity, int id) {
        // The click's start intent is handed to the service before the caller checks the result.
        activity.findViewById(id).performClick();
        host.deliverStarts();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
