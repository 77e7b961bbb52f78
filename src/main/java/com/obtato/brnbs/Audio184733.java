/*
 * Drives one Android audio playlist screen. It lists the tracks in a RecyclerView with transport
 * controls and hands playback to a bound AudioService, whose state, position, title and error
 * broadcasts come back through AudioServiceReceiver to update the seek bar, buttons and title. The
 * playlist is built either straight from resource arrays or, when those arrays are expandable, by
 * a playlist manager service that loads a saved JSON copy or expands and saves it, and then
 * reports back by broadcast. Binding and receiver registration happen in onStart and are undone in
 * onStop. The service connection and the playlist broadcasts can arrive in either order, so both
 * paths reconcile the activity's playlist with the service's. Shuffle and repeat choices persist
 * in shared preferences, and per-track context menus cover track info dialogs, sharing, ringtone
 * setting behind permission checks, and cache downloads.
 */
package com.obtato.brnbs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to TrackListAdapter as both the row selection listener and the
 * context menu listener, and to each control button as the click listener, so taps and menus from
 * every part of the screen end up in methods of this class.
 */
public class Audio184733 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Builds the share text for one track. For example, title "Song", artist "Band", no album and
	 * year "1999" give "Song (Band, 1999)". An item with a url adds a space and the url. With no title
	 * only the url is used, and with neither the inner text is empty. The result is always wrapped
	 * in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				nowPlaying = title;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (audioItem.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Serves as the analytics activity type and as the base of the analytics event name.
	 */
	private static final String PLAYER_SCREEN = "Audio";
	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
	 * these values, so each must stay distinct.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the maximum age passed when loading a saved
	 * playlist.
	 */
	private static final long TWENTY_FOUR_HOURS = 86400000L;
	/**
	 * Context menu group ids. The menu item id carries the track index and the group id picks the
	 * action, so onContextItemSelected switches on the group and uses the item id as the index.
	 */
	private static final int TRACK_CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int TRACK_CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int TRACK_CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int TRACK_CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int TRACK_LIST_MENU_TRACK_INFO_GROUP = 6;
	private static final int TRACK_CONTEXT_MENU_DOWNLOAD_GROUP = 11;
	private static final int TRACK_CONTEXT_MENU_QUEUE_GROUP = 12;
	private static final int TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int TRACK_LIST_MENU_PLAY_FROM_START_GROUP = 14;
	private static final int TRACK_LIST_MENU_PLAY_FROM_RESUME_GROUP = 15;
	private static final int TRACK_CONTEXT_MENU_TRACK_PAUSE_GROUP = 16;
	private static final int TRACK_CONTEXT_MENU_STOP_GROUP = 17;
	private static final int TRACK_CONTEXT_MENU_RESET_POSITION_GROUP = 18;
	private static final int TRACK_CONTEXT_MENU_DELETE_FILE_GROUP = 19;
	/**
	 * Set in onServiceConnected and nulled in onDestroy. Most methods check it for null because
	 * clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection, which also fills cacheService.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Can be null. Download, queue and delete actions then fall back to starting AudioCacheService
	 * with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop so a background pass never runs on after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * These track info fields are saved in onSaveInstanceState and read back in onCreate, so an
	 * open info dialog shows the same text after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is non-null while the progress dialog is up, is
	 * saved under "GettingTrackInfo", and is cleared when the result arrives or the fetch is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream url by hasHtmlChanged. It is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources.
	 * It decides whether onStop saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or recycler setup starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null when the menu has not been created yet or has no refresh item, in which case
	 * showRefreshAction only records the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Holds a request to show refresh progress made before the menu existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
	 * views only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CachedTrackInfo cacheHelper;
	/**
	 * These views are looked up lazily on first use. onStop clears seekBar and trackTitleView, and
	 * playTrack clears trackTitleView, so they are fetched again afterwards.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Asks the playlist manager to load Audio184733_playlist.json, accepting a copy no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.obtato.brnbs.Audio184733.PlaylistManager.action.LOAD", null, this, Audio184733_PlaylistManager.class);
		loadIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio184733_playlist.json");
		loadIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * One static helper shared by every instance. It answers whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper sMaterialChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sMaterialChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return PLAYER_SCREEN;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio184733_activity_title);
	}

	/**
	 * For example, "Audio" becomes "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return PLAYER_SCREEN.toLowerCase() + "_event";
	}

	/**
	 * Wires the controls and the list, restores saved state, and then either builds the playlist
	 * from resources or leaves it to the manager service. The view setup runs before the state
	 * restore because setTrackTitle writes to the title view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio184733_activity_title);
		// The controls layout is inflated into a stub. With NO_ID the inflated view keeps the id
		// from its own layout instead of taking a new one, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility later. The other buttons only need a listener, so locals are enough.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the app name is not resolved yet.
		if (appNameResId == -1) {
			appNameResId = AppTitles.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		// The keys read here match the ones written in onSaveInstanceState, and a missing key
		// gives null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The track info view counts as being restored when a fetch was pending or the dialog
			// was open. This affects the maximum playlist age chosen below.
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved now-playing text so the title does not go blank after rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so the source is decided here only when it is idle.
		if (!Audio184733_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is judged from the track type and file arrays. Expandable lists go
			// through the manager service, and the rest are built locally right away.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio184733_track_types, R.array.Audio184733_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to a day old. While track info is
				// being restored, the maximum age is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? TWENTY_FOUR_HOURS : 0L);
			} else {
				// Builds the playlist in place from the file, title, description and type arrays.
				// It uses the same playlist id string as expandPlaylist, and its shuffle and
				// repeat modes come from the saved preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio184733/playlist_589650_576382_184733";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio184733_track_files,
						R.array.Audio184733_track_titles,
						R.array.Audio184733_track_descriptions,
						R.array.Audio184733_track_types);
				resourceBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModePref();
				resourceBuilder.repeatMode = getRepeatModePref();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// With a playlist now present, the adapter is created or updated and the saved
				// scroll position is restored.
				setupRecyclerView();
			}
		} else {
			// Only on a fresh start are the flags recomputed here. On recreation the saved flag
			// values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio184733_track_types, R.array.Audio184733_track_files);
			}
			// Keeps the refresh progress showing while an expansion started earlier is still
			// running.
			if (Audio184733_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 tells applyThemeColors to derive the colors from the toolbar theme instead of taking
		// a given color.
		applyThemeColors(-1);
	}

	/**
	 * Called when stream metadata is ready. Pending fetch state is cleared at once, and the view
	 * work is posted to the activity's handler so it runs on the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
		pendingTrackItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							// StreamMetadata.empty() is compared by reference. That instance, like
							// null, means no stream data, leaving only the title and description.
							if (metadata != null && metadata != StreamMetadata.empty()) {
								// Builds the title as the track title, a blank line, then the
								// stream's song title. For example "Radio" and "Song" give
								// "Radio", an empty line, then "Song".
								String newline = System.getProperty("line.separator");
								if (metadata.getSongTitle().length() > 0) {
									trackInfoTitle = trackItem.title + newline + newline + metadata.getSongTitle();
								} else {
									trackInfoTitle = trackItem.title;
								}
								// Five lines: online or offline depending on whether status is
								// nonzero, then current and unique listeners, peak, maximum and
								// bitrate.
								trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
							} else {
								trackInfoTitle = trackItem.title;
								trackInfoShoutcast = "";
							}
							// Streams carry no tag data, so artist, album and year are blanked,
							// and onPrepareDialog hides those sections.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							// The flag must be set before showDialog because onPrepareDialog fills
							// the views only while it is true.
							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					}
			);
		}
	}

	/**
	 * True only for a non-null url that differs from lastErrorHtml. A null or equal url makes
	 * onPrepareDialog skip the network fetch and show empty metadata.
	 */
	private boolean hasHtmlChanged(String url) {
		return url != null && !url.equals(lastErrorHtml);
	}

	/**
	 * Checks the file on disk at the cache service's path for the url. It gives false when there
	 * is no cache service or the url is null or empty.
	 */
	private boolean isFileSaved(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Ignores every broadcast unless this screen's playlist is the one the service plays, so a
	 * service busy with another screen's list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.obtato.brnbs.broadcast.STATE_CHANGED".equals(action)) {
					String playerState = intent.getStringExtra("com.obtato.brnbs.extra.STATE");
					// The STATE extra must hold a PlaybackState name, or valueOf throws.
					switch (AudioService.PlaybackState.valueOf(playerState)) {
						// Preparing shows the service's now-playing text, switches to the pause
						// button, stops any blinking and resets the progress to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped clears the title unless it already shows the no_track text,
						// which is left in place.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused keeps the play button and starts the blinking current time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
					}
					// Each row shows its own play state, so the whole list is redrawn after any
					// state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.obtato.brnbs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position broadcast updates the seek bar and the elapsed time text.
						// It is ignored while the seek bar is not cached.
						int progress = intent.getIntExtra("com.obtato.brnbs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				} else if ("com.obtato.brnbs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.obtato.brnbs.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes no_track. When the service is stopped and
					// the title is not already no_track, the title is blanked instead, so a
					// stopped player shows an empty line.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
					setTrackTitle(trackTitle);
				} else if ("com.obtato.brnbs.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title. A broadcast without a message
					// changes nothing.
					String messageText = intent.getStringExtra("com.obtato.brnbs.extra.ERROR_MESSAGE");
					if (messageText != null) {
						setTrackTitle(messageText);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Gives the manager an empty playlist with this screen's id, modes and class name, then starts
	 * expansion from the four resource arrays with saving afterwards. The outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.obtato.brnbs.Audio184733.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio184733_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.playlistId = "Audio184733/playlist_589650_576382_184733";
		expander.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.activityClassName = getClass().getName();
		// The playlist shell has to be in the manager's shared slot before the service starts,
		// because the service works on the manager's current playlist.
		Audio184733_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio184733_track_files);
		expandIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio184733_track_titles);
		expandIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio184733_track_descriptions);
		expandIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio184733_track_types);
		expandIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio184733_playlist.json");
		expandIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as both listeners, and later calls
	 * only swap the playlist in. The scroll position saved as "listIndex" by savePlaylistPosition
	 * is then restored.
	 */
	private void setupRecyclerView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio184733);
				recyclerView.setAdapter(adapter);
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist playlistOfService = audioService.getPlaylist();
				boolean isServicePlaylist = playlist.matches(playlistOfService);
				// Precedence makes this isStopped() || (isPaused() && not the service's list). For
				// example a paused service on this very playlist keeps its track, while a stopped
				// one always restarts at track 0.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads "REPEAT_MODE" from the shared "com.obtato.brnbs.AudioActivity" preferences, defaulting
	 * to OFF. valueOf throws on a stored name that is not a RepeatMode constant. The fallback
	 * chain below runs only when no preferences object was returned.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as the repeat mode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * player state and current track, in this activity's private preferences. commit writes
	 * synchronously, so the values are on disk before the method returns.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Takes the playlist the manager finished loading or expanding, applies the saved modes,
	 * reconciles it with the service and redraws the list. Refresh progress is hidden once an
	 * expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or plays one matching the old list, and because it needs a non-null
				// service, the setPlaylist call below is safe from a null service.
				boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist loadedPlaylist = Audio184733_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					setupRecyclerView();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					// A freshly loaded playlist is saved right away. The expanded case skips this
					// because its expand request already asked for saving.
					savePlaylist();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist loadedPlaylist = Audio184733_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					setupRecyclerView();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING reacts, by hiding the progress. valueOf throws if the
				// status extra is not a PlaylistStatus name.
				String statusValue = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Both callers first assign the loaded list to the playlist field, so the isIdentical check
	 * compares the service's list with the new one. A matching but different service list carries
	 * its current track over, a non-matching one is left untouched and the method returns, and in
	 * every other case the loaded list goes to the service.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (servicePlaylist.matches(loadedPlaylist)) {
						int currentIndex = servicePlaylist.getCurrentIndex();
						// The service's own index is kept only while it still points at the
						// service's current item. Otherwise that item is searched in the loaded
						// list, first as an item and then by url. For example, if it is found at
						// 5, index 5 becomes current, and an index that stays -1 is never applied.
						if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = loadedPlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
								}
							} else {
								currentIndex = -1;
							}
						}
						if (loadedPlaylist.isValidIndex(currentIndex)) {
							loadedPlaylist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when a service is bound, this screen has a playlist, and that playlist matches the
	 * service's.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obtato.brnbs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obtato.brnbs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	int appNameResId = -1;

	private int toolbarColor;

	/**
	 * With -1 the main color is the contrast of the toolbar theme's background, or the current
	 * activeColor when the theme has no toolbar style. Otherwise the given color is used. The
	 * inactive color is derived from that background and the main color, and the shuffle and
	 * repeat indicators get it while every other control gets the active color.
	 */
	private void applyThemeColors(int color) {
		int mainColor, controlColor;
		if (color == -1) {
			int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				mainColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, styleResId));
			} else {
				mainColor = activeColor;
			}
		} else {
			mainColor = activeColor = color;
		}
		controlColor = activeColor = mainColor;
		int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			controlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, styleResId), mainColor);
		}
		inactiveColor = controlColor;
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Walks the playlist off the main thread and brings each cache entry's flags in line with the
	 * files on disk and the player state. It returns whether any entry changed, and isCancelled is
	 * checked before each item so cancel stops the walk early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		Audio184733 activity;

		@Override
		protected Boolean doInBackground(Object... objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// A downloaded flag survives only when caching is enabled and the file exists. For
				// example, caching on with the file present keeps it, while caching off clears it
				// even if the file is there.
				boolean removeStale = CachePreferences.isCachingEnabled();
				boolean downloadQueued = CachePreferences.shouldDownloadQueued();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this is not the service's playlist, a placeholder item stands in for
					// the now-playing item.
					AudioItem nowPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameAs(nowPlayingItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded && !(removeStale && activity.isFileSaved(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued items are downloaded now only when that preference is
								// set, and only if they are cacheable and not live.
								if (downloadQueued && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING mark stays only on the service's
									// current item. Any other row holding it is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status is taken from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and unchanged
							// otherwise.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound service there is no player state to copy, so only the
					// downloaded flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded && !(removeStale && activity.isFileSaved(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when the pass finished and changed something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the device reports a phone type, and
	 * false only for PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not live and, for ringtones only, that the device has phone
	 * service. Each failure shows its own toast, and success hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void startSetRingtone(final int trackIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.obtato.brnbs.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.obtato.brnbs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.obtato.brnbs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeStr;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeStr;
	}

	/**
	 * These request codes double as the stored request type. -1 in either field below means
	 * nothing is pending.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
	private int permissionRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the type and track first so the permission result and the rationale buttons can
	 * finish the request. Without the storage permission it asks directly or after a rationale
	 * dialog. With the permission it starts at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int permissionRequestType, final int trackIndex) {
		this.permissionRequestType = permissionRequestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Audio184733.this.permissionRequestType = -1;
								pendingTrackIndex = -1;
							}
						};
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored type doubles as the request code, so
										// onRequestPermissionsResult can tell ringtone,
										// notification and alarm requests apart.
										ActivityCompat.requestPermissions(Audio184733.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio184733.this.permissionRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio184733.this.permissionRequestType = -1;
										pendingTrackIndex = -1;
								}
							}
						};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
			}
		} else {
			switch (permissionRequestType) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which value. Cancelling
	 * with back goes to the cancel listener.
	 */
	private void showConfirmDialog(String msgText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msgText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Feature switches read by populateTrackMenu and onContextItemSelected. A menu entry appears,
	 * and its action runs, only while its switch is true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Share becomes an always-visible toolbar action, and the refresh item stays only when
	 * needRefreshAction is set. A progress request recorded before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.refresh:
				// The scroll position is saved before expansion so setupRecyclerView can restore
				// it when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				// Share prefers the service's now-playing text when it is prepared and the text is
				// not no_track, then appends the track url. For example "Song" with url "u" gives
				// the listening_to text for "Song", a space, then "u". Without a prepared service
				// the playlist's current track is used, and an empty result falls back to the app
				// name.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrent());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppTitles.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				result = true;
				break;
			case R.id.goto_current_track:
				// This entry always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			// Repeat entries count as handled only when a playlist exists. Shuffle entries leave
			// result false, so the superclass also receives them.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
		}
		return result || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Updates and shuffles this screen's playlist, then the service's. The service's list is
	 * shuffled separately only when there is no activity playlist or it does not contain all of
	 * the activity's items. The mode is persisted under "PLAYLIST_MODE", and a non-empty message
	 * is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = playlist == null || !servicePlaylist.containsAll(playlist);
				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, and persists it under
	 * "REPEAT_MODE" so getRepeatModePref returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the pending request, then offers the system write-settings screen for this package.
	 * onActivityResult retries the request when permission was granted. Declining or cancelling
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(int permissionRequestType, final int trackIndex) {
		this.permissionRequestType = permissionRequestType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio184733.this.permissionRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obtato.brnbs"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio184733.this.permissionRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Before API 23 no runtime check exists, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * White with partial alpha until applyThemeColors replaces these with theme-derived colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and this
	 * screen's playlist is the service's.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The menu item id is the track index set in populateTrackMenu, and the group chooses the
	 * action. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result;
		int id = menuItem.getItemId();
		if (id != -1) {
			switch (menuItem.getGroupId()) {
				case TRACK_CONTEXT_MENU_RINGTONE_GROUP:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_NOTIFICATION_GROUP:
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_ALARM_GROUP:
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_ALARM, id);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, id);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_SHARE_GROUP:
					if (canShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String nowPlaying = getNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppTitles.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case TRACK_LIST_MENU_TRACK_INFO_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				// With a bound cache service the download runs directly, with true as the last
				// argument here and false in the queue case, in step with the AUTOPLAY extra of
				// the fallback intent.
				case TRACK_CONTEXT_MENU_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							Intent intent;
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								intent = new Intent("com.obtato.brnbs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.obtato.brnbs.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case TRACK_CONTEXT_MENU_QUEUE_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.obtato.brnbs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.obtato.brnbs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Play from start and play from resume both call playTrack with the same index.
				case TRACK_LIST_MENU_PLAY_FROM_START_GROUP:
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case TRACK_LIST_MENU_PLAY_FROM_RESUME_GROUP:
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case TRACK_CONTEXT_MENU_TRACK_PAUSE_GROUP:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing, so other rows do nothing.
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setStartPending(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_STOP_GROUP:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setStartPending(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case TRACK_CONTEXT_MENU_RESET_POSITION_GROUP:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						boolean modified = false;
						// The current track seeks to 0 and also resets its cached progress. Any
						// other track resets only its cached progress, which needs a cache
						// service. Rows are redrawn only when something changed.
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setStartPending(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(id), 0);
							}
							modified = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(id), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case TRACK_CONTEXT_MENU_DELETE_FILE_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.obtato.brnbs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * The info dialog clears showingTrackInfo on OK and on cancel. Cancelling the progress dialog
	 * cancels the running fetch and drops the pending item, but only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										}
								)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										}
								)
								.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							}
						}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Each section's heading, line and text are shown only when its value is non-empty and
			// are hidden otherwise. A missing title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView, lineView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted to run after the new text has been laid out, so
							// the restored scroll offset has content to move over.
							scroll.post(
									new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// The loader is chosen by source: live streams use the stream info task unless
			// hasHtmlChanged is false, assets read tags from an asset file descriptor, and all
			// other tracks use StreamPrepareTask. All paths end in the track info dialog or a
			// toast.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					boolean isNewHtml = hasHtmlChanged(audioItem.url);
					if (isNewHtml) {
						pendingTrackItem = audioItem;
						final TrackInfoLoadTask task = new TrackInfoLoadTask(new Audio184733_StreamInfoCallback(this, audioItem));
						trackInfoTask = task;
						task.execute(audioItem.url);
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoTask.TagsCallback callback = new TrackInfoTask.TagsCallback() {
						@Override
						public void onTagsLoaded(String title, String artist, String album, String year) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							// A tag title wins when it is non-empty. Otherwise the playlist's
							// title is shown.
							trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					};
					if (audioItem.isAsset()) {
						final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String trackUrl = audioItem.url;
							String folder = playlist.folder;
							// For example, folder "music" and url "a.mp3" open asset "music/a.mp3";
							// a null or empty folder opens "a.mp3".
							String assetFolder = (folder != null && !"".equals(folder)) ? folder + "/" + trackUrl : trackUrl;
							task.execute(getAssets().openFd(assetFolder));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GET_TRACK_INFO);
												showToast(getString(R.string.album_art_not_found, audioItem.title));
											}
										}
								);
							}
						}
					} else {
						final StreamPrepareTask task = new StreamPrepareTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.url);
					}
				}
			} else {
				// With no pending track the progress dialog closes and no_track_found is shown.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									showToast(getString(R.string.no_track_found));
								}
							}
					);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat preferences each
		// time the menu opens. An unexpected repeat value checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatModePref();
				int menuItemId;
				switch (mode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private final Handler handler = new Handler();
	/**
	 * On connect the service gets this screen's playlist if it has none or an empty one. If its
	 * playlist matches this one, the screen adopts the service's object so both work on the same
	 * list. A pending refresh then starts track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				} else {
					boolean isServicePlaylist = (playlist != null && playlist.matches(servicePlaylist));
					if (isServicePlaylist) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
							trackAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleModePref());
			updateRepeatIcon(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Once connected, the cache service loads this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Audio184733_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do
	 * not bind twice before the connection arrives. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private Toast toast = null;

	/**
	 * Reuses a single Toast so a new message replaces the one on screen instead of queueing behind
	 * it. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Marks the index current, then needs both an adapter item and a service before it gives the
	 * service the playlist and sends the play action with the index. Clearing trackTitleView makes
	 * the next updateSeekBar refresh the title. An unbound service is bound using the same play
	 * intent.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = trackAdapter != null ? trackAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.obtato.brnbs.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void populateTrackMenu(ContextMenu menu, int index) {
		// Each entry uses the track index as its item id, which onContextItemSelected reads back.
		// The ringtone entry also requires phone service.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(TRACK_LIST_MENU_TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (canSetRingtone && hasPhoneService()) {
					menu.add(TRACK_CONTEXT_MENU_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotificationSound) {
					menu.add(TRACK_CONTEXT_MENU_NOTIFICATION_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
					menu.add(TRACK_CONTEXT_MENU_ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					menu.add(TRACK_CONTEXT_MENU_SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText holds the text shown, so the Stopped handling can compare against it and
	 * onSaveInstanceState can save it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private PlaybackPreference playerType = PlaybackPreference.STREAM;

	/**
	 * Binds to AudioService with the START action and player type 0 unless a bind is already done
	 * or pending. Each receiver field guards against registering twice, and onStop unregisters
	 * them and nulls the fields.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackPreference(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.obtato.brnbs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obtato.brnbs.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obtato.brnbs.broadcast.STATE_CHANGED");
			filter.addAction("com.obtato.brnbs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obtato.brnbs.broadcast.POSITION_CHANGED");
			filter.addAction("com.obtato.brnbs.broadcast.TRACK_CHANGED");
			filter.addAction("com.obtato.brnbs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obtato.brnbs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obtato.brnbs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds and unregisters. It drops cached views so they are looked up fresh, and
	 * hides refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio184733_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * For an expandable playlist, an EXPANDED status expands again and a SAVED status reloads a
	 * copy up to a day old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio184733_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TWENTY_FOUR_HOURS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
	 * plays. It stops once playback stops or seekBar is cleared. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible, producing the paused blink.
	 */
	private Blinker blinkTimer = new Blinker(
			new Runnable() {

				private boolean blinkOn = false;

				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			}
	);

	/**
	 * Stopping leaves the time visible so a blink does not end on the hidden phase. Nothing
	 * happens before the time view is cached.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private String statusText;

	/**
	 * Fetches the seek bar afresh each time. It stays enabled only while the service plays this
	 * screen's playlist, and once the service is prepared, max, position and total time come from
	 * it. The title is set only while trackTitleView is null, which happens after onStop or
	 * playTrack.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					progress = audioService.getDuration();
					if (progress != -1) {
						setTotalTimeText(TimeFormat.format(progress));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek, and only while this screen's playlist is
								// the one playing. Programmatic progress updates do not loop back
								// into seekTo.
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormat.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is put in the manager's shared slot before the SAVE service starts, since that
	 * slot is what gets written to Audio184733_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obtato.brnbs.Audio184733.PlaylistManager.action.SAVE", null, this, Audio184733_PlaylistManager.class);
		intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio184733_playlist.json");
		Audio184733_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 without a playlist.
					playIntent.putExtra("com.obtato.brnbs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.obtato.brnbs.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise the selection moves locally and the rows are redrawn, with no playback
				// started.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleModePref();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast for each step.
				Playlist.RepeatMode mode = getRepeatModePref();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Sequential and unknown modes use the default shuffle icon in the inactive color. Shuffle
	 * keeps the current icon and switches to the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Each mode picks an icon and a color: off uses the plain repeat icon in the inactive color,
	 * one-track uses the repeat-one icon, and all-tracks uses the plain icon with the active
	 * color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets the flag so
	 * onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared in both cases, so a hidden progress is not replayed when the
	 * menu is next created.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged. The theme color goes to
	 * applyThemeColors, where -1 means deriving colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 finish the stored ringtone, notification or alarm request when the
		// first result is a grant. The pending state is cleared afterwards whether the permission
		// was granted or not.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen retries the stored request only when permission
		// now exists and both pending values are set. Otherwise the pending values are cleared.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestType, pendingTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a still-running info fetch so it does not complete after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position on every pause so the next setupRecyclerView scrolls back to it.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here are the ones onCreate reads. The scroll offset is read from the
		// live dialog only while it is showing.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change. onPause sets
		// the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
