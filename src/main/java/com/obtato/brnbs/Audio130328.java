/*
 * Shows one playlist of audio tracks in a RecyclerView, with a footer of transport controls, and
 * drives playback by sending start intents to a bound AudioService. At creation the playlist is
 * either built at once from resource arrays or, when it is expandable, requested from
 * Audio130328_PlaylistManager. That manager's answers arrive as broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist and copies into the service.
 * AudioServiceReceiver turns playback broadcasts into footer updates: title, seek bar, play or
 * pause button, and a blinking time while paused. Shuffle and repeat settings are stored in a
 * shared preferences file and applied to both the activity's playlist and the service's playlist.
 * The service binding and the three receivers are set up in onStart and torn down in onStop, so
 * they exist only while the activity is started.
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
import android.text.format.DateUtils;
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
 * Description of audio playlist audio130328
 */
public class Audio130328 extends AndromoActivity implements TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackMenuListener, View.OnClickListener {

    /**
     * Resource id of the app name, with -1 meaning not looked up yet. onCreate fills it once from
     * AppTitles. The share actions pass it to AppTitles.getAppName when they need fallback text.
     */
    int appNameResId = -1;

    /**
     * Holds the track rows. refreshList installs a TrackListAdapter on first use and later only
     * swaps its playlist, so playTrack and onServiceConnected can cast the adapter to
     * TrackListAdapter.
     */
    protected RecyclerView recyclerView;

    /**
     * Vertical layout manager. saveListState reads the first fully visible row from it, and
     * refreshList scrolls back to that stored row, so the list position survives the activity
     * being stopped.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item to show when refreshing.
     */
    private MenuItem refreshMenuItem;

    /**
     * True if we need to show the 'refresh' action.
     * True by default if the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Flag that indicates that we should start the progress indicator after the
     * refresh menu item has been created. This is saved by onSaveInstanceState
     * and restored in onCreate.
     */
    private boolean progressWhenReady;

    /**
     * True if the playlist can be expanded and saved by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * True if the first track should be started once the playlist is shown.
     */
    private boolean pendingTrackStart;

    /**
     * Is the current activity instance being retained? This is true if onRetainCustomNonConfigurationInstance
     * has been called and no other lifecycle event callbacks have been called after that.
     */
    private boolean retainingInstance;

    /**
     * Track permission request info. The request code and type are stored because it is not
     * possible to pass extra data with the permission request.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track index passed to requestStorageForSound and requestWriteSettingsPermission.
     * onRequestPermissionsResult and onActivityResult pass it back to setAudioAsSound. -1 means
     * no request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * True if the sound can be set as the ringtone.
     */
    private boolean ringtoneAllowed = false;

    /**
     * True if the sound can be set as the notification sound.
     */
    private boolean notificationAllowed = false;

    /**
     * True if the sound can be set as the alarm sound.
     */
    private boolean alarmAllowed = false;

    /**
     * True if the sound can be shared.
     */
    private boolean shareAllowed = true;

    /**
     * True if the Share action can be shown in the App Bar.
     */
    private boolean showShareAction = true;

    /**
     * Replaced on every onStart from PodcastPreferences; it holds STREAM only until the first
     * onStart runs.
     */
    private PlaybackPreference playbackPreference = PlaybackPreference.STREAM;

    /**
     * The playlist object for this activity.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects, so it never outlives the cacheService it belongs
     * to.
     */
    private CachedTrackInfo cacheObserver;

    /**
     * Flag that indicates whether we're showing the current track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * Stream URL compared by isNewBadHtml: a live track whose URL equals it gets empty metadata
     * instead of a network fetch. It is saved and restored across recreation, and volatile makes a
     * write on any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    // Saved track info to display on stream info request.
    String trackInfoTitle;
    /**
     * The trackInfo strings are filled by setTrackInfo and read by onPrepareDialog(2). They are
     * also saved in onSaveInstanceState, so a recreated activity can redraw an open info dialog
     * without fetching again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * only while the dialog is showing, onPrepareDialog restores it after layout, and
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Root of the info dialog layout, inflated by onCreateDialog(2). onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position; it stays null until that dialog
     * has been created once.
     */
    private View trackInfoView;

    // Used when getting track info.
    AudioItem pendingTrackItem;
    /**
     * Background fetch started by onPrepareDialog(3). It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created lazily and reused, so each new message replaces the text of the visible toast
     * instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls, as an ARGB colour. This starting value is kept only until
     * applyThemeColor runs at the end of onCreate.
     */
    private int activeTint = 0xdfffffff;
    /**
     * Tint for indicators that are off. applyThemeColor derives it from the toolbar theme
     * background and the active tint; without that theme attribute it simply equals activeTint.
     */
    private int inactiveTint = 0xdfffffff;

    // Variables that refer to the controlled audio service.
    private AudioService audioService;
    /**
     * Set by cacheConnection when a binding to AudioCacheService connects. The context-menu cache
     * actions call it directly when it is set, and otherwise fall back to start intents.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound is true only between onServiceConnected and onStop or onServiceDisconnected.
     * serviceStartRequested covers the gap between bindService and the callback, so onStart does
     * not bind twice, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    private boolean serviceStartRequested = false;

    // Text describing current state of player. Restored when the activity is recreated.
    private String statusText;

    // Music playback controls
    private TextView titleView;
    /**
     * Footer views are found lazily by their setters. onStop clears titleView and seekBar, so they
     * are looked up again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last toolbar swatch colour from onToolbarSwatchReady, also used as the footer background.
     */
    private int toolbarColor;
    /**
     * Blink phase. Each run of the blinker runnable flips it, so consecutive runs alternately hide
     * and show the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed and used to post dialog work, such as removeDialog
     * and showDialog, from task callbacks and from inside onPrepareDialog, so that work runs later
     * on this handler's thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Cache reconciliation task. onStop cancels it and drops the reference.
     */
    private Audio130328.CacheStateTask cacheSyncTask;

    /**
     * Each receiver is null while unregistered. onStart registers only when the field is null and
     * onStop unregisters and clears it, so each receiver is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Display rotation recorded in onCreate, or -1 if no display was available.
     */
    private int lastRotation = -1;

    private static boolean sFirstRun = true;

    /**
     * Connection for the AudioService binding requested in onStart and playTrack. When connected
     * it reconciles the service's playlist with the activity's own playlist and refreshes the
     * footer.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // LocalBinder exposes the service through serviceRef, which is read once here and
            // cast. From now on audioService is non-null until onDestroy.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar could not be set up before the service was known, so it is refreshed
            // now; this also starts the one-second position poller if the service is playing.
            updateSeekBar();
            // Resumes the blinking time label when the service was already paused before this
            // activity bound to it, for example after a rotation.
            if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a matching, non-empty playlist, the activity adopts the
            // service's object so the list shows its current index and state. If the service holds
            // no playlist, or an empty one, it is given this activity's playlist. If the service
            // holds a different, non-matching playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the service's start index and clears its start-pending flag. Only
                        // the explicit play call below, or a user action, then starts a track.
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                // pendingTrackStart asks for the first track once a service exists; it is cleared
                // so the track starts only once.
                if (pendingTrackStart) {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
            // Indicators read the stored settings, which may differ from what was drawn before the
            // service was known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. When connected, the service loads this activity's own
     * cache file, named after the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio130328_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Runnable given to the Blinker. It toggles the current-time label between visible and
     * invisible, and does nothing until that label has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports isPlaying, so pausing or stopping ends the polling. A position of -1 shows as
     * "0:00". Example: position 65000 becomes TimeFormat.format(65000) on the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Get the name for this activity for analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed analytics type. getEventName derives its lower-case event name from the same word.
        return "Audio";
    }

    /**
     * Get the title of this activity for analytics purposes.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio130328_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared helper under the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Does this activity have a detail layout if launched on a large screen?
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Should the app handle the window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set the main content view resource for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Get the repeat mode setting.
     * Repeat controls whether the playlist repeats forever, one track at a time,
     * or not at all.
     *
     * @return Repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;

        // Reads from the same private preferences file that setRepeatMode writes, so a mode chosen
        // earlier in any session applies here.
        prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // With no stored value the default name OFF is parsed. A stored string that is not a
            // RepeatMode constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Set the repeat mode in the current playlist.
     *
     * @param repeatMode Repeat mode.
     * @param message    Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;

        // Save the repeat mode in the Audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Save the repeat mode in the playlist stored in this activity
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode in the preferences storage
        prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
        // Saved last, after the service, the playlist and the indicator have been updated, so a
        // preferences failure cannot leave the visible state half-changed.
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        // Show an informative toast
        if (message != null && message.length() > 0) {
            // Menu selections pass null, so only the footer button gives a toast.
            showToast(message);
        }
    }

    /**
     * Update the repeat mode indicator in the player controls area.
     *
     * @param repeatMode Repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView;

        // If the layout has no repeat indicator, nothing is drawn and only the stored state
        // changes.
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF draws the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with
            // the active tint, and ALL_TRACKS the plain icon with the active tint. A null mode
            // would make the switch throw NullPointerException.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Get the playlist mode setting.
     * The mode setting controls whether the playlist is played sequentially or
     * in random order.
     *
     * @return Playlist mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs;

        // Same preferences file as the repeat mode, under its own key; with nothing stored it
        // defaults to SEQUENTIAL.
        prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores a shuffle mode in the activity's playlist, the service's playlist, the indicator and
     * the preferences. Turning shuffle on reorders the playlists at once; turning it off only sets
     * the field, and nothing in this method restores the previous order. A non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        SharedPreferences prefs;

        // Save the shuffle mode in the playlist stored in this activity
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // If shuffle is turned on, shuffle the playlist now
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reorders the activity's playlist at once, so the list shows the new order as
                // soon as the adapter redraws.
                playlist.shuffle();
            }
        }

        // Save the shuffle mode in the playlist stored in the Audio service
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's playlist is updated even when it is a different object from the activity's
        // playlist, so the next track the service picks follows the new mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Only shuffle the service's playlist if it was not already
            // shuffled above as this activity's playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // containsAll is true when both references hold the same list, which was just
                // shuffled above. Shuffling it again would reorder it twice.
                if (playlist == null || !servicePlaylist.containsAll(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode in the preferences storage
        prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Synchronous commit, so getShuffleMode and onPrepareOptionsMenu read the new
                // value immediately.
                editor.commit();
            }
        }

        // Show an informative toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the shuffle mode indicator in the player controls area.
     *
     * @param shuffleMode Shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the drawable already shown and only switches to the active tint.
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update both the shuffle and the repeat indicators from the current settings.
     */
    private void updateModeIndicators() {
        // Both getters prefer the stored preferences, so the indicators match what the next
        // session restores.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent;

        // Explicit SAVE intent to the playlist manager. It writes the same JSON file name that
        // loadPlaylist reads and expandPlaylist saves to.
        intent = new Intent("com.obtato.brnbs.Audio130328.PlaylistManager.action.SAVE", null, this, Audio130328_PlaylistManager.class);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio130328_playlist.json");
        // Hand the playlist to the manager before it saves it
        Audio130328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show a Toast notification.
     *
     * @param text Text to show.
     */
    private void showToast(final String text) {
        // Null or empty text is ignored, so callers can pass optional messages directly.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Apply a theme color to the UI.
     * Called from onCreate and by the onToolbarSwatchReady callback.
     *
     * @param themeColor The theme color to use, or -1 to use the
     * toolbar color.
     */
    private void applyThemeColor(int themeColor) {
        int resIdTheme;

        // -1 means no explicit colour: the active tint becomes the contrast colour of the toolbar
        // theme's background. If the theme has no such attribute, the active tint keeps its
        // previous value.
        if (themeColor == -1) {
            resIdTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resIdTheme != 0) {
                activeTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, resIdTheme));
            }
        } else {
            activeTint = themeColor;
        }

        // The inactive tint starts equal to the active tint and is replaced only when the toolbar
        // theme attribute resolves, since it is derived from that theme's background.
        inactiveTint = activeTint;
        resIdTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resIdTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, resIdTheme), activeTint);
        }

        // Play, pause, previous and next, and the title and time texts, get the active tint. The
        // shuffle and repeat indicators get the inactive tint here; their mode-based tint is drawn
        // by the update*Indicator methods.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * Set the track at the given index as a ringtone, alarm sound,
     * or notification sound.
     */
    private void setAudioAsSound(int trackIndex, int targetType) {
        // Tries a series of checks in order: external storage mounted, a playlist present, a valid
        // index, a track that is not a live stream, and, for ringtones only, a telephony radio.
        // The first check that fails shows a long toast and stops. When all pass,
        // SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
        // type.
        AudioItem audioItem;
        Intent intent;

        // Checked first, because the toast for this case names the sound type and the request can
        // stop before any playlist lookup.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(targetType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index, including the -1 that marks no pending request, gives a null item
            // and the "could not get selected item" toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                // Live streams cannot be saved as a sound; the toast names the requested sound
                // type.
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(targetType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && targetType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Hands the work to SetRingtoneService; its outcome comes back as the
                    // broadcasts that SetRingtoneReceiver listens for.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obtato.brnbs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.obtato.brnbs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obtato.brnbs.SetRingtoneService.RINGTONE_TYPE", targetType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the display name of a ringtone type.
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name. Any other value throws
        // IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Build the text to share for a track.
     */
    private String describeTrack(AudioItem audioItem) {
        // Builds the share text as the title, then any non-empty artist, album and year in
        // brackets, joined by commas, then a space and the URL if the item has one. The result is
        // passed to the listening_to string. Example: title "Song", artist "Ann", album "Live", no
        // year and no URL gives "Song (Ann, Live)".
        String description;

        if (audioItem != null) {
            description = audioItem.title;
            // With no title the description is just the URL, or empty; the bracketed details are
            // used only alongside a title.
            if (description != null && description.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches emit the fields in a fixed order, artist then album then
                // year, and put a comma only between fields that are present. Example: album
                // "Live" with year "Y" and no artist gives "(Live, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = description + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    description = text + ")";
                }
                // The URL is appended after the bracketed details, so the shared text carries both
                // what is playing and where to find it.
                if (audioItem.hasUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.url;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        ViewStub stub;
        Display display;

        // The base class sets the content view in onCreate, so the controls and list below can be
        // found only after this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio130328_activity_title);

        // The footer controls are inflated from a ViewStub. With an inflated id of NO_ID the
        // inflated root keeps whatever id its own layout gives it.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached in fields because updateTransportControls toggles them
        // often. The other footer buttons only need the click listener.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is found without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTitles.getAppNameResId(this);
        }
        // A saved state restores the info dialog data, the footer status text and the refresh
        // flags. restoringTrackInfo is true when a fetch was in progress or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is updated directly from the restored text, without waiting for a
            // service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Cleared on every creation; only onServiceConnected and refreshList read it, to start the
        // first track once both a playlist and a service exist.
        pendingTrackStart = false;

        // Check playlist manager status and act accordingly
        if (!Audio130328_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the flag decides the path: expandable playlists are loaded
            // from the saved file, which arrives later by broadcast. DAY_IN_MILLIS is 86,400,000
            // ms, and 0 is passed instead while track info is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio130328_track_types, R.array.Audio130328_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Use the saved playlist only if it is fresh, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio130328/playlist_589650_576382_130328";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio130328_track_files,
                        R.array.Audio130328_track_titles, R.array.Audio130328_track_descriptions,
                        R.array.Audio130328_track_types);
                resourceBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its result will arrive as a broadcast. A fresh start
            // computes the refresh flags; a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio130328_track_types, R.array.Audio130328_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh progress, or defers it until the menu item exists, while an
            // expansion is running.
            if (Audio130328_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are loaded into the content ad container, if the layout has one.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, layout);

        // Remember the current rotation
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may give null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial tint from the toolbar theme. onToolbarSwatchReady may apply a swatch colour
        // later.
        applyThemeColor(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. When the user returns
        // with the permission, the flow goes on to the storage permission with the saved code and
        // track; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returning from write settings permission screen
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageForSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the context-menu groups for ringtone, notification and alarm.
        // Example: picking the alarm entry for track 4 leads to requestStorageForSound(3, 4); a
        // grant here then calls setAudioAsSound(4, TYPE_ALARM). A denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to super, so a
        // later callback cannot reuse a stale track index.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Turns AudioService broadcasts into footer updates. Every broadcast is ignored unless the
     * service holds a playlist that matches this activity's playlist, so another playlist's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String stateName;
            String message;
            String trackName;
            int position;
            RecyclerView.Adapter adapter;

            action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.obtato.brnbs.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.obtato.brnbs.extra.STATE");
                    // valueOf throws if the state extra is missing or is not a PlaybackState name.
                    // Preparing shows the service's now-playing text and resets the bar. Stopped
                    // resets the bar and clears the title unless it shows no_track. Playing starts
                    // the poller. Paused starts blinking.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateTransportControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updateTransportControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updateTransportControls(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updateTransportControls(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so the adapter can show the new
                    // state on the affected track.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obtato.brnbs.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position comes in milliseconds, with 0 when the extra is missing,
                    // and moves both the bar and the label.
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.obtato.brnbs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.obtato.brnbs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. When the service is stopped and the title shows
                    // something other than no_track, the title is blanked instead. Example:
                    // stopped while showing "Song", a broadcast of "Song" sets the title to "".
                    trackName = intent.getStringExtra("com.obtato.brnbs.extra.NOW_PLAYING_TEXT");
                    if (trackName == null || trackName.length() == 0) {
                        trackName = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }
                    setTrackTitle(trackName);
                } else if ("com.obtato.brnbs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obtato.brnbs.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title, and a later state change overwrites
                    // them.
                    message = intent.getStringExtra("com.obtato.brnbs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.obtato.brnbs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obtato.brnbs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String statusName;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist expandedPlaylist;
            PlaylistStatus status;
            boolean isPlaylistPlaying;

            action = intent.getAction();
            if ("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service exists and either holds no playlist or holds one matching
                // the current playlist. It is computed before the playlist is replaced, so it
                // compares against the old one.
                isPlaylistPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // Modes are read before the swap so the loaded playlist keeps the user's current
                // shuffle and repeat settings instead of the ones stored with it.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio130328_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Use the loaded playlist; keep the current repeat and shuffle settings
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the new playlist into the service while keeping its current track; it
                    // is called after the playlist field has been replaced.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is written back at once, now carrying the current modes.
                    savePlaylist();
                    // A service that was playing this playlist, or had none, is given the new
                    // object again and its start index is reset.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Footer and blinking are refreshed, because the playlist object behind
                    // isCurrentPlaylistPlaying has changed.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh progress.
                expandPlaylist();
            } else if ("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, except that no save is requested here,
                // because expandPlaylist asked the manager to save after expanding.
                isPlaylistPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio130328_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Use the expanded playlist; keep the current repeat and shuffle settings
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist, so the refresh
                // action never stays busy after an expansion ends.
                hideRefreshAction();
            } else if ("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a new playlist to the audio service, keeping the selection of the
     * track that the service is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the audio service a new playlist while keeping the service's current track
        // selected in it. If the service's playlist differs and does not match the new one, the
        // service is left untouched.
        Playlist servicePlaylist;
        AudioItem currentItem;
        int index;

        if (audioService != null && newPlaylist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                // Both callers assign the new playlist to the playlist field before calling, so
                // this check compares the service's playlist with the new playlist itself.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A non-matching playlist means the service is on someone else's list, so this
                    // method returns without changing the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is trusted only when the item at that index
                    // is the track the service is actually on. Otherwise the track is looked up in
                    // the new playlist, first as an item and then by URL. Example: reordered items
                    // still match by URL.
                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied, so rows show the track as playing or
                // paused straight away.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached as well when the service had no playlist, so a service without one always
            // receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a LOAD request for the saved playlist file. maxAgeMillis is passed through as the age
     * limit; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.obtato.brnbs.Audio130328.PlaylistManager.action.LOAD", null, this, Audio130328_PlaylistManager.class);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio130328_playlist.json");
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Get the event name for this activity for analytics purposes.
     */
    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set the total time text in the player controls footer.
     *
     * @param time Formatted time to display.
     */
    private void setTotalTime(String time) {
        // Lazy lookup, so the method works after onStop has cleared the cached views and is a
        // no-op when the layout lacks the view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set the current time text in the player controls footer.
     *
     * @param time Formatted time to display.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the current track title in the player controls footer.
     *
     * @param title Track title to display.
     */
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so onSaveInstanceState still
        // keeps the latest status.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent;

        // Uses the application context for the intent, and seeds the manager with an empty
        // playlist that carries the id, the current modes and this activity's class name. The
        // manager then fills it from the four resource array ids.
        intent = new Intent("com.obtato.brnbs.Audio130328.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio130328_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio130328/playlist_589650_576382_130328";
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio130328_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio130328_track_files);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio130328_track_titles);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio130328_track_descriptions);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio130328_track_types);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio130328_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Show the current playlist in the list.
     */
    private void refreshList() {
        boolean servicePlaylistMatches;
        SharedPreferences prefs;
        int lastItem;
        TrackListAdapter adapter;

        if (recyclerView != null) {
            // The first call creates the adapter, with this activity as both selection and menu
            // listener. Later calls reuse the adapter and only replace its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio130328));
            } else {
                adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(MODE_PRIVATE) is this activity's private preferences file, the same
            // one saveListState writes "listIndex" to.
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by saveListState, or to the top when nothing was
                // saved.
                lastItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastItem);
                }
            }

            if (pendingTrackStart && playlist != null && audioService != null) {
                servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                // The first track is started only when the service is stopped, or paused on a
                // different playlist, so a paused session of this same playlist is not restarted.
                // The flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * Save the current position of the scrollable list that displays the playlist.
     */
    private void saveListState() {
        SharedPreferences.Editor editor;
        SharedPreferences prefs;
        int lastItem;

        if (layoutManager != null) {
            // NO_POSITION (-1) means no row is fully visible, for example an empty list, and is
            // stored as 0.
            lastItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastItem == RecyclerView.NO_POSITION) {
                lastItem = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastItem);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // position in the same activity preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Is the audio service playing this activity's playlist?
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist matching this one, whatever its playback
        // state, including paused or stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Inflate and display the track info dialog or the progress dialog.
     *
     * @param id Dialog ID.
     * @return Dialog that was created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        // Other ids go to super.
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog either way clears the flag, so a
                                        // recreated activity does not reopen it.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                // An indeterminate progress dialog. Cancelling it stops the fetch and removes the
                // dialog, so the next showDialog(3) creates a new one and runs onPrepareDialog
                // again.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removed rather than dismissed, so the next showDialog(3) creates a
                            // fresh dialog and runs onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Prepare the track info dialog or start getting the track info.
     *
     * @param id     Dialog ID.
     * @param dialog Dialog that was created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View view;
        View lineView;
        TextView textView;

        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every show, so the info dialog always shows the latest trackInfo
        // fields. Each empty section hides its heading, divider line and text. A missing title
        // shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is shown, since
                        // the scroll view's content only needs scrolling then.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view is laid out
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts a fetch for pendingTrackItem. Live streams use a stream-info task unless
            // their URL matches lastBadHtml. Asset tracks read the file from the app assets, and
            // other tracks use a stream prepare task. Each path ends in showTrackInfo.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A URL equal to lastBadHtml, or a null URL, skips the fetch and shows the
                    // dialog with empty metadata.
                    if (isNewBadHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        // The callback object receives this activity and the item, and reports
                        // back through showTrackInfo, which is package-visible for that reason.
                        TrackInfoLoadTask streamTask = new TrackInfoLoadTask(new Audio130328_StreamInfoCallback(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoCompleted(StreamMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty.
                    // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask fileTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        try {
                            String audioPath = audioItem.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                audioPath = folder + "/" + audioPath;
                            }
                            fileTask.execute(getAssets().openFd(audioPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removal is posted, so it runs after onPrepareDialog
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Tracks that are not assets are handed to a prepare task by URL, with the
                        // same listener as assets.
                        StreamPrepareTask prepareTask = new StreamPrepareTask(listener);
                        trackInfoTask = prepareTask;
                        prepareTask.execute(audioItem.url);
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the progress dialog removes itself in a posted runnable
                // instead of waiting forever.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // Null URLs count as not new, so they never start a fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Fill the track info fields from a track and its stream metadata.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // With metadata, the title gets a blank line and the song title appended when there is
        // one. Example: "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". The
        // stream section lists status, listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            // A non-zero status shows the online text and zero the offline text.
            String statusStr = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast =
                    statusStr + lineSep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections stay hidden for any track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Show the track info dialog for a track on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // May be called from task callbacks. The fetch state is cleared at once, and all dialog
        // work is posted to uiHandler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            setTrackInfo(audioItem, metadata);
                            trackInfoScrollY = 0;
                            // The flag is set before showDialog(2) because onPrepareDialog fills
                            // the fields only while it is true.
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    }
            );
        }
    }

    private void startBlinking() {
        // The Blinker is created with the activity, so this null check only guards against a field
        // that was never set.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The label is made visible after stopping, so it never stays hidden in mid-blink. Nothing
        // happens before the label has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateTransportControls(boolean playing) {
        int visibility;
        boolean current;

        // Pause is shown only when playing and the service holds this playlist; in every other
        // case play is shown. Exactly one of the two buttons is visible.
        current = isCurrentPlaylistPlaying();
        if (playing && current) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibility == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibility == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reset the seek bar and the current time to the start.
     */
    private void resetSeekBar() {
        // Used on Stopped: the bar and the label go back to the start.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Update the display when the seekbar is restored.
     */
    private void updateSeekBar() {
        // Always looked up again, because onStop clears seekBar. The bar is enabled only while the
        // service holds this playlist, so dragging cannot seek someone else's track.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Before preparation no duration is known, so the bar only resets to 0. After
                // preparation its maximum is the duration, and -1 for position or duration shows
                // "0:00".
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, so a fresh lookup also
                    // refreshes the title from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos;

                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormat.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The poller is posted only while playing; it stops itself once isPlaying is
                    // false.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    // A user drag seeks the service only while it still holds this
                                    // playlist, but the label always follows the drag.
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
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

                // Play and pause visibility is derived from the service's actual state each time
                // the bar is refreshed.
                updateTransportControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Show a dialog asking the user to confirm a permission request.
     * @param message Message to show.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener receives both buttons and tells them apart by the which argument.
        // Dismissing with back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request permission to write external storage.
     * @param requestCode Request code which selects what will happen when the permission is granted.
     * @param trackIndex Index of track for which permission is being requested.
     */
    private void requestStorageForSound(final int requestCode, final int trackIndex) {
        // The code and track are stored first, because the permission callback cannot carry them.
        // The rationale dialog's OK button uses the stored code.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the storage permission, a rationale dialog comes first when the system
        // recommends one; otherwise the system request is made directly. The result arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio130328.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once. Codes other than 1 to 3 do
            // nothing.
            switch (requestCode) {
                case 1:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared because nothing asynchronous is pending on this path.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult then goes on to requestStorageForSound. Cancel or back drops the
        // pending request.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obtato.brnbs"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so its callback cannot post dialogs to a destroyed activity.
        // The service binding itself is released in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is in progress, so the restored value is null otherwise and
        // onCreate treats that as nothing to restore.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is open; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view;
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and written back to the title before any service broadcast arrives.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ask the playlist manager to expand the playlist or reload it if needed
        if (playlistExpandable) {
            AdHelper.refresh();
            // Only expandable playlists refresh on restart. EXPANDED status expands again from
            // resources, SAVED reloads the file if it is at most a day old, and any other status
            // leaves things as they are.
            PlaylistStatus status = Audio130328_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();

        // Get the current playback preference.
        playbackPreference = PodcastPreferences.getPlaybackPreference(this);

        // Bind to audio player service.
        if (!serviceBound && !serviceStartRequested) {
            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it is not running, and onServiceConnected finishes the setup.
            serviceStartRequested = true;
            Intent intent = new Intent("com.obtato.brnbs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obtato.brnbs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver to monitor the play state of the AudioService.
        if (audioServiceReceiver == null) {
            // Playback broadcasts the receiver understands: state, now-playing text, position,
            // track change and error.
            filter = new IntentFilter("com.obtato.brnbs.broadcast.STATE_CHANGED");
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

        // Register a broadcast receiver to monitor ringtone events.
        if (setRingtoneReceiver == null) {
            // Results of the SetRingtoneService started by setAudioAsSound.
            filter = new IntentFilter("com.obtato.brnbs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obtato.brnbs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver to monitor playlist manager events.
        if (playlistManagerReceiver == null) {
            // Every manager result, including SAVED, is registered, so the receiver sees all
            // outcomes of the requests this activity sends.
            filter = new IntentFilter("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes from the service reference already held; onServiceConnected refreshes again
        // once the new binding connects.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshList can restore it after the
        // activity is recreated.
        super.onPause();

        // Save information about the current position of the track list.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Make sure no other 'save' process is running
            if (!Audio130328_PlaylistManager.isSavingOrExpanding(this)) {
                // The playlist is saved only when the manager is not already saving or expanding,
                // so two writes of the same file never overlap.
                savePlaylist();
            }
        }

        // Stop the cache sync task if it's running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the connection callback has not arrived yet, since a bindService call
        // was made in either case.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // Forget about various controls - they'll be looked up again when needed.
        titleView = null;
        // Views are forgotten so the lazy lookups find them again in the current layout.
        seekBar = null;
        // Any refresh progress is collapsed; a running expansion shows it again through
        // isExpanding on the next onCreate.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        // A colour of -1 leaves the footer background as it is. The tint is passed on, where -1
        // again means derive it from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(tintColor);
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v != null) {
            switch (v.getId()) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.play:
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 when there is no playlist. The action name comes from
                    // the service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.obtato.brnbs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.obtato.brnbs.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop are sent as start intents whose action names come from the
                // service instance.
                case R.id.pause:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, previous and next go to the service.
                    // Otherwise only the selection inside the playlist moves and the rows are
                    // redrawn, without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            // Nothing of this playlist is playing: just select the previous track.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            // Nothing of this playlist is playing: just select the next track.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the app bar with its own icon, or removed from the menu entirely.
        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If progress was requested before
        // the item existed, it starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Show the progress indicator on the refresh action, or remember to do so
     * once the menu item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is expanded while a refresh runs. With no item yet,
            // the request is recorded in progressWhenReady, which onCreateOptionsMenu acts on and
            // onSaveInstanceState keeps.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Remove the progress indicator from the refresh action.
     */
    private void hideRefreshAction() {
        // progressWhenReady is cleared even without a menu item, so a deferred start is also
        // cancelled.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Set checked flag on the correct menu item for the current shuffle mode
                shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item; an unknown repeat mode
                // checks "off".
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Set checked flag on the correct menu item for the current repeat mode
                switch (getRepeatMode()) {
                    case OFF:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String currentTrack;
        AudioItem audioItem;
        String shareMessage;
        Intent serviceIntent;
        Intent shareIntent;

        // Handle item selection
        handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so super.onOptionsItemSelected still runs
                // after the mode is set. The repeat items are handled only when a playlist exists.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.refresh:
                // Saves the scroll position before the manager replaces the playlist, so the list
                // returns there afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Build the message to share; an empty message is not allowed.
                shareMessage = "";
                // A prepared service supplies the share text: the now-playing text unless it is
                // empty or no_track, then a space and the item URL. Example: now playing "Song"
                // with URL "U" gives listening_to("Song") followed by " U".
                if (audioService != null && audioService.isPrepared()) {
                    // Get the name of the current track
                    currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, currentTrack);
                    }

                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described
                    // instead, if one is selected.
                    shareMessage = describeTrack(playlist.getCurrent());
                }
                // As a last resort the app name is shared, so the share intent never carries empty
                // text.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppTitles.getAppName(this, appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent serviceIntent;
        AudioItem audioItem;
        boolean handled;
        String itemValue;

        // The item id carries the track index, set when populateTrackMenu adds entries, and the
        // group id picks the action. An id of -1 goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Groups 1 to 3 first need write-settings access on API 23 and later, then
                        // storage permission. The group number doubles as the request code that
                        // onRequestPermissionsResult maps back to a sound type.
                        if (canWriteSettings()) {
                            requestStorageForSound(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForSound(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForSound(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares the described track; a null item or a missing playlist shows a toast
                // instead.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                itemValue = describeTrack(audioItem);
                                if (itemValue.length() == 0) {
                                    itemValue = getString(R.string.listening_to, AppTitles.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemValue);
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
                // Info opens the progress dialog; onPrepareDialog(3) starts the fetch for
                // pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Downloads only cacheable tracks that are not live. A bound cache service
                        // is called directly; otherwise an intent to AudioCacheService is used.
                        // Group 11 asks for autoplay and group 12 does not.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                intent = new Intent("com.obtato.brnbs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obtato.brnbs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                intent = new Intent("com.obtato.brnbs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obtato.brnbs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through a bound cache service; otherwise the item is
                    // ignored.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 behave the same: both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service holds this playlist and the
                        // chosen track is its current one. Other tracks are ignored.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track of a matching service, rewind seeks to 0 and
                        // resets the cached progress. For any other track only the cached progress
                        // is reset, and only with a bound cache service. Rows are redrawn if
                        // anything changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or an intent when unbound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                intent = new Intent("com.obtato.brnbs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void populateTrackMenu(ContextMenu menu, int id) {
        // Entries are added only for a valid index. The item id is that index, which
        // onContextItemSelected reads back. The info entry needs a real item, and the ringtone
        // entry also needs a telephony radio.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem;

            audioItem = playlist.getItem(id);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes, meaning no row, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrack(int index) {
        // The selection moves even without a service, so the list highlights the track. Playback
        // starts only when both the adapter item and the service exist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        Intent serviceIntent;
        AudioItem audioItem;

        // Get the item that was selected
        audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            // Start AudioService with the 'PLAY' action for this track
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service is told which index to play in the playlist it has just been given.
            serviceIntent.putExtra("com.obtato.brnbs.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Forget about the title view - it will be looked up again when needed.
            titleView = null;

            // When unbound, the same play intent is used to bind, and onServiceConnected refreshes
            // the footer; when bound, the footer is refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Is the cached file of the given track present?
     */
    private boolean isCached(String url) {
        // A track counts as cached only when a bound cache service reports a path and a file
        // exists there.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service. The
     * activity field must be set before execute, because doInBackground reads the playlist and
     * services through it. The result says whether rows need redrawing.
     */
    final class CacheStateTask extends AsyncTask {

        Audio130328 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateAdapter;
            int count;
            int n;
            AudioItem audioItem;
            AudioItem currentItem;
            String url;
            CacheItem cacheItem;
            CacheItem.Status state;
            boolean cacheEnabled;
            boolean autoDownload;
            boolean playing;
            boolean current;

            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, every entry's downloaded flag is cleared, as isCached
                // is then not consulted.
                cacheEnabled = CachePreferences.isCachingEnabled();
                autoDownload = CachePreferences.shouldDownloadQueued();
                if (activity.audioService != null) {
                    playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // An empty item stands in when another playlist is playing, so no track of
                    // this playlist counts as current.
                    currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    count = activity.playlist.size();
                    updateAdapter = false;
                    for (n = 0; n < count && !isCancelled(); n++) {
                        audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            url = audioItem.url;
                            current = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // A track marked downloaded whose file is gone, or whose caching
                                // is disabled, is unmarked.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    updateAdapter = true;
                                }
                                state = cacheItem.status;
                                // Queued entries start downloading when auto-download is on, but
                                // only for cacheable tracks that are not live.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playing || !current)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current track is reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // status as it was.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        updateAdapter = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        updateAdapter = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    count = activity.playlist.size();
                    updateAdapter = false;
                    for (n = 0; n < count && !isCancelled(); n++) {
                        audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            url = audioItem.url;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCached(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                updateAdapter = true;
                            }
                        }
                    }
                }
            } else {
                updateAdapter = false;
            }

            // Cancellation ends the loop early; onPostExecute then skips the redraw.
            return updateAdapter;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateAdapter;
            RecyclerView.Adapter adapter;

            updateAdapter = (Boolean)result;
            // Rows are redrawn only for a completed pass that changed something, and only while
            // the list still exists.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when there is no TelephonyManager or the device has a phone radio. A device without a
     * radio, which reports PHONE_TYPE_NONE, cannot take a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Can the app write system content, like ringtones and system sounds?
     * @return True if the app can write system content, false if it cannot.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so this is always true
        // there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }
}
