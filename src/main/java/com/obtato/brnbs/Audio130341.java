/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and offers
 * per-track actions from a context menu. The playlist is built in one of two ways. When the
 * resource arrays are not expandable it is built at once from them. Otherwise a playlist manager
 * service loads or expands it and announces the result by broadcast, and PlaylistManagerReceiver
 * adopts it. The activity and the service share one Playlist where possible: whichever side holds
 * a matching non-empty list hands it to the other, and playback commands go out as startService
 * intents built from the service's action strings. Service broadcasts drive the seek bar, title,
 * play/pause buttons and blinking time, while shuffle and repeat modes persist in one preferences
 * file.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport and mode buttons wired in onCreate, and as the
 * select and menu listener that refreshList passes to TrackListAdapter. So onClick,
 * onTrackSelected and populateTrackMenu are all reached from views this class owns.
 */
public class Audio130341 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener

{
    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The three groups CONTEXT_MENU_RINGTONE, NOTIFICATIONS and ALARMS are also the request types
     * passed to ensureStoragePermission and requestWriteSettings, and the permission request codes
     * matched in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_NOTIFICATIONS = 2;
    private static final int CONTEXT_MENU_ALARMS = 3;
    /**
     * The remaining groups pick an action in onContextItemSelected, and the menu item id always
     * carries the track index. populateTrackMenu adds entries for the info, ringtone,
     * notification, alarm and share groups, while groups 11 to 19 cover playback and cache actions
     * in the same handler.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_LATER = 11;
    private static final int CONTEXT_MENU_QUEUE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_START = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * -1 means not chosen yet; onCreate replaces it with AppTitles.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * The trackInfo strings hold what dialog 2 shows. postTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation. postTrackInfo
     * always sets artist, album and year to empty strings, so onPrepareDialog hides those rows for
     * anything it fetched.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Assigned in onCreate and then assumed non-null: onClick, playTrack, the reset menu action
     * and AudioServiceReceiver call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's list. It is replaced by the service's own object in onServiceConnected when
     * the two match, and by the manager's result when a load or expansion broadcast arrives. It
     * stays null while an expandable playlist is still loading.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTitleText. It is saved in instance state, and on a Stopped broadcast
     * it is compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * True from postTrackInfo until dialog 2 is dismissed with OK or cancelled. It gates the
     * filling in onPrepareDialog and the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info ScrollView. It is captured on save, restored in
     * onPrepareDialog, and reset to 0 for every new result.
     */
    int trackInfoScrollY;
    /**
     * Non-null while dialog 3 is fetching info for this item. It is saved as a parcelable so that,
     * after recreation, onCreate treats the fetch as in progress and onPrepareDialog can restart
     * it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task. It is kept so that cancelling dialog 3 or destroying the activity can
     * cancel it, and postTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A url for which live-stream info is not fetched again: isNewHtml rejects it, and
     * onPrepareDialog then posts empty metadata at once. It is declared volatile so a write made
     * on another thread is visible on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than being
     * built directly from resources. It selects the paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears it. onCreate
     * resets it to false.
     */
    private boolean startProgressPending;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the refresh item once it is inflated. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has not been built or the
     * item was removed. The show and hide methods check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A null value therefore means "not registered", which keeps registration to one per
     * start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * sPlayerEnabled is static, so its value is shared by every instance of this activity.
     */
    private static boolean sPlayerEnabled = true;
    /**
     * Static helper used by isParentReachable; one instance serves all activities of this class.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Type and track index of a ringtone, notification or alarm request, carried across the
     * rationale dialog, the system permission prompt and the write-settings screen. -1 in either
     * field means nothing is pending, and every path that ends a request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private CachedTrackInfo cacheListener;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlaybackPreference playerType = PlaybackPreference.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * These views are looked up lazily and cached. onStop nulls titleView and seekBar so the next
     * lookup finds the current views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * These are defaults until applyThemeColors runs. accentColor tints active controls and
     * secondaryColor tints inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBindRequested is set before bindService returns, while serviceBound becomes true only
     * in onServiceConnected. onStart uses both flags to avoid a second bind, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The allowed flags gate both the context-menu entries added in populateTrackMenu and the
     * actions in onContextItemSelected. Only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. onStop does not clear it,
     * so it can still be non-null between an unbind and the next connection.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service reference. When it is null, the delete and download actions fall back to
     * intents to AudioCacheService, while cancel download and the CacheSyncTask checks do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Next visibility the blink runnable applies to the current-time view; it flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. postTrackInfo
     * and the asset error path use it to touch dialogs and toasts from there.
     */
    private final Handler handler = new Handler();

    /**
     * Records the request, then either asks for storage permission or, if already granted, sets
     * the sound at once. The recorded fields are what the dialog listener,
     * onRequestPermissionsResult and onActivityResult read later.
     */
    private void ensureStoragePermission(int type, final int selectedItem)
    {
        // Stored before any dialog appears because the answer arrives later in a callback that has
        // no other way to know which track and sound type were meant.
        pendingRequestType = type;
        pendingRequestTrack = selectedItem;

        // Without permission there are two routes: a rationale dialog first when the platform says
        // one should be shown, otherwise a direct system prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // The request code is the pending type (1, 2 or 3), which is how
                                // onRequestPermissionsResult maps the grant back to a sound type.
                                ActivityCompat.requestPermissions(Audio130341.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                // Refusing the rationale drops the request, so a later grant
                                // elsewhere cannot act on this stale track.
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            }

            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }

        else
        {
            // Permission is already held, so the action runs right away. Any type other than the
            // three sound groups does nothing, and both fields are cleared afterwards in every
            // case.
            switch (pendingRequestType)
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    setRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_NOTIFICATIONS:
                {
                    setRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_ALARMS:
                {
                    setRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers a full expansion. onCreate passes 0 while track info is involved,
     * and one day (86,400,000 ms) otherwise.
     */
    private void loadPlaylistService(long maxAge)
    {
        final Intent intent = new Intent("com.obtato.brnbs.Audio130341.PlaylistManager.action.LOAD", null, this, Audio130341_PlaylistManager.class);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio130341_playlist.json");
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched metadata for item and turns it into dialog 2. The task references are
     * cleared straight away, while the dialog work is posted to handler so it runs on the
     * handler's thread whatever thread calls this.
     */
    void postTrackInfo(final AudioItem item, final StreamMetadata mediaData)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog 3 before opening the info dialog 2, so the two
                    // never stack.
                    removeDialog(3);
                    final String sep = System.getProperty("line.separator");

                    // Compared by reference with the shared empty instance; any other non-null
                    // result is treated as real stream data.
                    if (mediaData != null && mediaData != StreamMetadata.empty())
                    {
                        // The title gets the current song appended after a blank line when one is
                        // reported. For example, item title "Morning Show" with song "Song A"
                        // becomes "Morning Show", an empty line, then "Song A".
                        if (mediaData.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + mediaData.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline from
                        // a non-zero status, current and unique listeners, peak listeners, max
                        // listeners and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = (mediaData.status != 0 ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline)) + sep +
                                getString(R.string.metadata_current_listeners, mediaData.currentListeners, mediaData.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, mediaData.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, mediaData.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, mediaData.bitrate);
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a restored dialog reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode in order: the activity's playlist, the service's playlist, the
     * indicator, the stored preference, then an optional toast. A null or empty toastText shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only switching to SHUFFLE reorders; SEQUENTIAL just records the mode on the
                // list.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled when the activity has no playlist, or when
            // containsAll reports that the service's list lacks some of the activity's items. When
            // it holds them all, as when both fields refer to the same object after
            // onServiceConnected, the shuffle above is not repeated on it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.containsAll(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // This preferences file is the one getShuffleMode and getRepeatMode read. commit writes
        // synchronously, so the mode is stored by the time the menu or indicator reads it again.
        final SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the accent colour. Every other mode resets
     * the shuffle drawable and tints it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the accent colour, and ALL_TRACKS the plain icon in the accent colour. Any other value falls
     * back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same order as setShuffleMode: service first, then the activity's playlist, indicator, stored
     * preference and optional toast. Each step is skipped when its target is missing, so the
     * preference is written even with no playlist or service.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Returns false for a null url, so a live item without a url skips the network fetch in
     * onPrepareDialog and gets empty metadata.
     */
    private boolean isNewHtml(final String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service maps it to. CacheSyncTask uses this to keep or clear downloaded flags.
     */
    private boolean isCachedFilePresent(final String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument. Dismissing by
     * back or touching outside goes to cancelListener instead; both refusal routes clear the
     * pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used when the app may not write system settings. After the request is recorded, OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues the flow from there.
     */
    private void requestWriteSettings(int type, final int selectedItem)
    {
        pendingRequestType = type;
        pendingRequestTrack = selectedItem;

        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // The package URI makes the settings screen open directly on this app's
                        // entry instead of the full app list.
                        Uri packageUri = Uri.parse("package:com.obtato.brnbs");
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(packageUri);
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Writing system settings needs this runtime check only from API 23 (M); earlier versions
     * always report true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (Settings.System.canWrite(this)) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen started by requestWriteSettings. If access is now
        // granted and a request is still pending, the flow moves on to the storage check.
        // Otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    ensureStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            }

            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        // Called for every request code, including 50, so the superclass still sees all results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Null or empty text shows nothing. The single Toast is created once with empty text and then
     * updated with setText, so rapid messages replace one another.
     */
    private void showToast(final String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Chooses the accent and secondary colours and tints the player controls with them. The value
     * -1 means "derive": the accent becomes the contrast colour of the toolbar theme background,
     * and stays unchanged if the theme attribute is missing. Because -1 is also the int value of
     * opaque white (0xFFFFFFFF), an opaque white primary takes the derived path as well.
     */
    private void applyThemeColors(int primary)
    {
        if (primary == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, resId));
            }
        }

        else
        {
            accentColor = primary;
        }

        // The secondary colour starts as the accent and is replaced by an inactive shade computed
        // from the toolbar background and accent when the theme attribute exists. Shuffle and
        // repeat indicators get it; buttons and times get the accent.
        secondaryColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, resId), accentColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null)
        {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null)
        {
            titleTextView.setTextColor(accentColor);
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(accentColor);
        }

        final ImageView prevImageView = (ImageView) findViewById(R.id.prev);

        if (prevImageView != null)
        {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView = (ImageView) findViewById(R.id.next);

        if (nextImageView != null)
        {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorImageView != null)
        {
            shuffleIndicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorImageView != null)
        {
            repeatIndicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Dispatches the music-control buttons by view id. Play, pause and stop need the bound
     * service. Prev and next fall back to moving the activity's own playlist when the service is
     * playing something else.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands the activity's playlist to the service first. The track
                    // index sent is the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obtato.brnbs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obtato.brnbs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (viewId == R.id.prev)
            {
                // With the service on this playlist, the service moves the track. Otherwise only
                // the local current index moves and the list redraws to show the new highlight,
                // without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
                // SEQUENTIAL.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
                // toasts the new mode.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index and a non-live item,
     * then hands the work to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast instead.
     */
    private void setRingtoneOfType(int selectedItem, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(selectedItem)
                            ? playlist.getItem(selectedItem) : null;

                if (item != null)
                {
                    // Live streams cannot become sounds. A phone ringtone is also refused when
                    // hasCellularRadio reports no phone radio, while notification and alarm sounds
                    // are still allowed there.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }

                    else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obtato.brnbs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obtato.brnbs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obtato.brnbs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localised name used in the refusal toasts. Only the three RingtoneManager types
     * are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Each track context-menu item uses its group id for the action and its item id for the track
     * index; populateTrackMenu sets both. An item id of -1 carries no track and goes to the
     * superclass. Any group handled below returns true, even when an allowed flag or a null check
     * makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index put there by populateTrackMenu.
        final int selectedItem = menuItem.getItemId();

        if (selectedItem != -1)
        {
            switch (menuItem.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        // Write-settings access is checked first and the storage permission after
                        // it, so a track may pass through two consent steps. The pending fields
                        // carry it between them.
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CONTEXT_MENU_RINGTONE, selectedItem);
                        }

                        else
                        {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, selectedItem);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATIONS:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CONTEXT_MENU_NOTIFICATIONS, selectedItem);
                        }

                        else
                        {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATIONS, selectedItem);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ALARMS:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CONTEXT_MENU_ALARMS, selectedItem);
                        }

                        else
                        {
                            requestWriteSettings(CONTEXT_MENU_ALARMS, selectedItem);
                        }
                    }
                    break;
                }

                // Play and start take the same path: playTrack sets the playlist's current index
                // and asks the service to play it.
                case CONTEXT_MENU_PLAY:
                {
                    playTrack(selectedItem);
                    buildEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case CONTEXT_MENU_START:
                {
                    playTrack(selectedItem);
                    buildEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case CONTEXT_MENU_PAUSE:
                {
                    // Pause and stop act only when the service holds this playlist and
                    // isCurrentIndex accepts the selected index.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);

                        if (isCurrentlyPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_STOP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);

                        if (isCurrentlyPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // For the track the service is on, playback seeks to 0 and its cached progress is
                // zeroed. For any other track only the cached progress is zeroed, which needs a
                // bound cache service. The list redraws only when one of these happened.
                case CONTEXT_MENU_RESET:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        boolean cacheItemChanged = false;

                        if (isCurrentlyPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            cacheItemChanged = true;

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUrl(selectedItem), 0);
                            }
                        }

                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(selectedItem), 0);
                            cacheItemChanged = true;
                        }

                        if (cacheItemChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DELETE:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                        {
                            // A bound cache service is called directly; otherwise a DELETE intent
                            // carries the url, so deletion also works before the cache service
                            // connects.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.url);
                            }

                            else
                            {
                                final Intent intent = new Intent("com.obtato.brnbs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_QUEUE:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                        {
                            // Only cacheable, non-live items are downloaded. The third argument
                            // matches the AUTOPLAY extra of the intent fallback: false here, true
                            // for play later.
                            if (audioItem.isCacheable() && !audioItem.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.url, false, false);
                                }

                                else
                                {
                                    final Intent intent = new Intent("com.obtato.brnbs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.obtato.brnbs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY_LATER:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                        {
                            if (audioItem.isCacheable() && !audioItem.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.url, false, true);
                                }

                                else
                                {
                                    final Intent intent = new Intent("com.obtato.brnbs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obtato.brnbs.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.obtato.brnbs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; unlike delete and download there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_SHARE:
                {
                    if (shareAllowed)
                    {
                        final Intent intent;

                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(selectedItem);

                            if (audioItem != null)
                            {
                                // The share text comes from formatTrackLabel, for example "Song
                                // (Ann, 1999)" inside the listening_to string. The app name is
                                // used instead when the label is empty.
                                String label = formatTrackLabel(audioItem);

                                if (label.length() == 0)
                                {
                                    label = getString(R.string.listening_to,
                                            AppTitles.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                default:
                {
                    // Groups this method does not handle go to the superclass; every handled group
                    // returns true below.
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds share text: the title, then the non-empty artist, album and year in brackets
     * separated by commas, then a space and the url when the item has one, all placed into the
     * listening_to string. For example, title "Song", artist "Ann", empty album and year "1999"
     * give "Song (Ann, 1999)".
     */
    private String formatTrackLabel(final AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            trackText = item.title;

            if (trackText != null && trackText.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackText += " (";

                    if (hasArtist)
                    {
                        trackText += artist;

                        if (hasAlbum)
                        {
                            trackText += ", " + album;
                        }

                        if (hasYear)
                        {
                            trackText += ", " + year;
                        }
                    }

                    else if (hasAlbum)
                    {
                        trackText += album;

                        if (hasYear)
                        {
                            trackText += ", " + year;
                        }
                    }

                    else if (hasYear)
                    {
                        trackText += year;
                    }

                    trackText += ")";
                }

                if (item.hasUrl())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }

                    trackText += item.url;
                }
            }

            else
            {
                // With no title, the url alone is used, or an empty string when there is none; a
                // null item also ends up as an empty string inside listening_to.
                final String url = item.url;

                if (url != null && url.length() > 0)
                {
                    trackText = item.url;
                }

                else
                {
                    trackText = "";
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Lower-cases "Audio" and appends "_event", always giving "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio130341_activity_title);
        // The music-controls stub is inflated with the music_controls layout. NO_ID lets the
        // inflated root keep whatever id its layout gives it, and the stub is hidden if inflation
        // yields nothing.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();

            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up and given this activity as listener, so onClick sees them by
        // id. Missing views are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);

        if (prevImageButton != null)
        {
            prevImageButton.setOnClickListener(this);
        }

        final ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);

        if (nextImageButton != null)
        {
            nextImageButton.setOnClickListener(this);
        }

        final ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImageButton != null)
        {
            shuffleImageButton.setOnClickListener(this);
        }

        final ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatImageButton != null)
        {
            repeatImageButton.setOnClickListener(this);
        }

        // Set up unconditionally: the layout must contain the recycler, since later code
        // dereferences recyclerView without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppTitles.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys. A non-null pending item,
        // or a dialog that was showing, marks track info as active, which changes the load age
        // below. Managed dialogs are recreated by the framework on restore, and onPrepareDialog
        // for dialog 3 restarts the fetch from this item.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            else
            {
                gettingTrackInfo = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // These three flags matter only for expandable playlists: refresh progress, the
            // refresh menu item, and which loading path was taken before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startProgressPending = false;

        // If the manager is already loading or expanding, no new request is sent; the running
        // one's broadcast will deliver the playlist.
        final boolean isLoadingPlaylist = Audio130341_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingPlaylist)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio130341_track_types,
                    R.array.Audio130341_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A maxAge of 0 is passed while track info is shown or being fetched; otherwise it
                // is one day.
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                // The playlist stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
                // reaches the receiver that onStart registers.
                loadPlaylistService(maxAgeMillis);
            }

            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio130341/playlist_589650_576382_130341";

                final Playlist.PlaylistBuilder resourceBuilder = builder
                    .fromResources(this,
                            R.array.Audio130341_track_files,
                            R.array.Audio130341_track_titles,
                            R.array.Audio130341_track_descriptions,
                            R.array.Audio130341_track_types);
                resourceBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        else
        {
            // On a fresh start while the manager is busy, the flags are recomputed from resources;
            // after recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio130341_track_types, R.array.Audio130341_track_files);
                needRefreshAction = playlistExpandable;
            }

            // During an expansion the refresh progress is shown. If the menu is not built yet this
            // only sets startProgressWhenReady.
            if (Audio130341_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, adLayout);
        // Records the display rotation in lastRotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Derives colours from the toolbar theme now; onToolbarSwatchReady may apply them again
        // later.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
     * while fetching. onPrepareDialog fills 2 and starts the fetch for 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
                break;
            }

            case 3:
            {
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog stops the running fetch and drops the pending
                // item. Removing the dialog makes the next showDialog(3) build a fresh one.
                // Nothing happens when no task is stored.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned as an action or removed, and refresh is kept only
     * when needRefreshAction is set. A refresh requested before the menu existed is started here
     * through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            final MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track-info fetch and drops the pending item and service reference. Unbinding and
     * receivers were already handled in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for the items it handles and otherwise defers to the superclass. The shuffle
     * items leave handled false, and the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before expansion replaces the playlist, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String msg = "";

                // The share text prefers the prepared service's now-playing text, skipping the
                // no_track placeholder, plus the current item's url. Without a prepared service it
                // formats the activity's current track, and with neither it falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared())
                {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += audioItem.url;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = formatTrackLabel(playlist.getCurrent());
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppTitles.getAppName(this, appNameResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position each time the screen leaves the foreground and clears
     * retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that ends in
     * postTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            // Filled only while showingTrackInfo is set. Each of artist, album, year, stream
            // status and description has a heading, a divider line and a text view, shown when the
            // value is non-empty and set to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }

                    else
                    {
                        // An empty or null title shows the no-title placeholder instead of a blank
                        // line.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out; a
                            // ScrollView clamps scrollTo to its content size, which is zero before
                            // layout.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (dialogId == 3)
        {
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null)
            {
                final boolean isLive = audioItem.source.isLive();

                // For a live item, the url is fetched over the network through
                // Audio130341_StreamInfoCallback unless it equals lastBadHtml. In that case empty
                // metadata is posted at once, showing just the title and description.
                if (isLive)
                {
                    if (isNewHtml(audioItem.url))
                    {
                        pendingTrackInfoItem = audioItem;

                        final TrackInfoLoadTask task = new TrackInfoLoadTask(new Audio130341_StreamInfoCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }

                    else
                    {
                        postTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }

                else
                {
                    // For a non-live item, a listener forwards the result to postTrackInfo, read
                    // either from an asset descriptor or by preparing the url as a stream.
                    pendingTrackInfoItem = audioItem;

                    final TrackInfoListener fileInfoTaskCallback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfoCompleted(final StreamMetadata mediaData)
                        {
                            postTrackInfo(audioItem, mediaData);
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(fileInfoTaskCallback);
                        trackInfoTask = task;

                        try
                        {
                            // The asset path gets the playlist folder in front when the folder is
                            // non-empty; for example, folder "tracks" with url "a.mp3" opens
                            // "tracks/a.mp3".
                            final String basePath = audioItem.url;
                            String path = basePath;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + basePath;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }

                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared, and the
                            // dialog is removed with a toast naming the url through handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        showToast(getString(R.string
                                                    .getting_info_for_file_failed,
                                                audioItem.url));
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        final StreamPrepareTask task = new StreamPrepareTask(fileInfoTaskCallback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                }
            }

            else if (handler != null)
            {
                // With no pending item, for example after the state that held it was lost, the
                // dialog is closed with a failure toast.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        showToast(getString(R.string.getting_track_info_failed));
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens. Any repeat mode not listed is shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                final MenuItem modeItem = shuffleSubMenu.findItem(shuffleItemId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        repeatItemId = R.id.repeat_mode_off;
                    }
                }

                final MenuItem modeItem = repeatSubMenu.findItem(repeatItemId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type. A denial or an empty result array skips the
     * action. The pending fields are cleared afterwards for every request code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the three sound types are handled here; any other code goes to the superclass. The
        // track comes from pendingRequestTrack, because the system result carries only the request
        // code.
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_MENU_NOTIFICATIONS:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_ALARMS:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * When returning to an expandable playlist, ads are refreshed and the manager status decides
     * the next step: EXPANDED re-runs the expansion, SAVED reloads with a one-day limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            final PlaylistStatus status = Audio130341_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is written only while dialog 2 is
     * showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // The offset is read from the live ScrollView, not the field, since the user may
                // have scrolled since the dialog was filled.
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

    /**
     * Binds the audio service once per start and registers the three receivers, then refreshes the
     * seek bar. The seek bar stays disabled until onServiceConnected calls updateSeekBar again
     * with the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackPreference(this);

        // Both flags are checked because the bind is asynchronous; serviceBound becomes true only
        // in onServiceConnected.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            final Intent intent = new Intent("com.obtato.brnbs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obtato.brnbs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The service broadcasts handled here are state, now-playing text, position, track
            // change and error. AudioServiceReceiver ignores them unless the service is on this
            // playlist.
            final IntentFilter filter = new IntentFilter("com.obtato.brnbs.broadcast.STATE_CHANGED");
            filter.addAction("com.obtato.brnbs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obtato.brnbs.broadcast.POSITION_CHANGED");
            filter.addAction("com.obtato.brnbs.broadcast.TRACK_CHANGED");
            filter.addAction("com.obtato.brnbs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.obtato.brnbs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obtato.brnbs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio130341_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested too, matching the request made in onStart or
        // playTrack, and resets both flags.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTitleText and updateSeekBar look them up again
        // after a restart. Nulling seekBar also stops the progressUpdater loop.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Enables the seek bar only when the bound service is on this playlist. It sets the maximum to
     * the track duration and shows position and total time, with a position or duration of -1
     * shown as "0:00". It starts the one-second progress loop when playing and updates the
     * play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is refreshed from the service only when titleView is null, which
                    // happens after onStop or playTrack.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    final int currPos = audioService.getPosition();

                    if (currPos != -1)
                    {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormat.format(currPos));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }

                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the loop that refreshes position every 1000 ms while the service
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A user drag always updates the time text, but seeks the service only
                        // when it is playing this playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Overridden with an empty body, so no superclass handling runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio130341_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The reachability check is delegated to the shared static helper with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A dominantColor of -1 means no swatch colour, so the controls background is left unchanged.
     * The text colour is always passed on, with -1 again meaning derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int primaryTextColor)
    {
        if (dominantColor != -1)
        {
            toolbarColor = dominantColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryTextColor);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the position saved by saveListPosition. If a start is pending and the service is bound,
     * track 0 starts when the service is preparing or paused on another playlist; otherwise the
     * pending flag waits for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio130341));
            }

            else
            {
                final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (startProgressPending && playlist != null)
            {
                if (audioService != null)
                {
                    boolean isCurrentlyPlaying = playlist.matches(audioService.getPlaylist());

                    if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentlyPlaying))
                    {
                        playTrack(0);
                    }

                    startProgressPending = false;
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's player state and current index, in this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * compared later.
     */
    private void setTitleText(final String statusText)
    {
        this.statusText = statusText;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    /**
     * Reads the stored mode, with OFF as the default when none is stored. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist and service
     * fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            final String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }

            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }

            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            final String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }

            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True only when the service is bound, the activity has a playlist, and matches reports the
     * service's playlist as the same list. Much of the UI uses this to decide whether the
     * service's state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only a phone type of NONE, as on a
     * device without telephony, blocks setting a phone ringtone.
     */
    private boolean hasCellularRadio()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the service position each time it runs and reposts itself after 1000 ms while the
     * service plays. The loop ends once playback stops, the service is gone or seekBar is nulled
     * in onStop.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currPos = audioService.getPosition();

                    if (currPos != -1)
                    {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormat.format(currPos));
                    }

                    else
                    {
                        // A position of -1 is passed on as is; a ProgressBar clamps negative
                        // progress to 0.
                        seekBar.setProgress(currPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed to the manager through its static holder before the SAVE intent goes
     * out, so it is in place when the service handles the intent.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.obtato.brnbs.Audio130341.PlaylistManager.action.SAVE", null, this, Audio130341_PlaylistManager.class);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio130341_playlist.json");
        Audio130341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service is on
     * this playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the current index, then needs both an adapter item at that index and a bound service.
     * Without the service nothing is played, though the index has moved.
     */
    private void playTrack(final int trackNumber)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNumber);
        }

        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackNumber) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets the activity's playlist before the play intent so TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setStartPending(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obtato.brnbs.extra.TRACK_INDEX", trackNumber);
                startService(intent);
                // Clearing titleView makes updateSeekBar take the new now-playing text.
                titleView = null;

                // If the service is not bound yet, the same play intent is used to bind;
                // onServiceConnected then refreshes the UI. Otherwise the seek bar is refreshed
                // now.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }

                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. It clears
     * stale downloaded flags, restarts queued downloads, and corrects playing, streaming and
     * paused statuses against the service. It returns whether any record changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground dereferences it straight away.
         */
        Audio130341 owner;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean cacheUpdated = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                final boolean cachingEnabled = CachePreferences.isCachingEnabled();
                final boolean queueDownloads = CachePreferences.shouldDownloadQueued();

                if (owner.audioService != null)
                {
                    // Only when the service is playing this playlist is its current item compared
                    // with each row. Otherwise AudioItem.emptyItem() stands in, so no row counts as
                    // the current track.
                    final boolean sameService = owner.playlist.matches(owner.audioService.getPlaylist());
                    final AudioItem serviceItem = sameService ? owner.audioService.getCurrentItem() : AudioItem.emptyItem();
                    final int size = owner.playlist.size();

                    // isCancelled is checked on each item so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        final AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            final String url = item.url;
                            final boolean same = item.isSameAs(serviceItem);

                            if (owner.cacheService.hasItem(url))
                            {
                                final CacheItem cacheItem = owner.cacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    // A downloaded flag is kept only when caching is enabled
                                    // and the cached file still exists; in every other case it is
                                    // cleared.
                                    final boolean keepDownloaded = cachingEnabled && owner.isCachedFilePresent(url);

                                    if (!keepDownloaded)
                                    {
                                        owner.cacheService.setDownloaded(url, false);
                                        cacheUpdated = true;
                                    }
                                }

                                CacheItem.Status state = cacheItem.status;

                                // With queued downloads enabled, a QUEUED record restarts its
                                // download when the item is cacheable and not live, without
                                // autoplay.
                                if (queueDownloads && state == CacheItem.Status.QUEUED)
                                {
                                    boolean downloadable = item.isCacheable() && !item.source.isLive();

                                    if (downloadable)
                                    {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                }

                                else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                {
                                    // A PLAYING or STREAMING record is reset to STOPPED unless it
                                    // is the service's current item on this playlist.
                                    if (!sameService || !same)
                                    {
                                        owner.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused. In any other
                            // state its record is left as it is.
                            if (sameService && same)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        cacheUpdated = true;
                                    }

                                    else
                                    {
                                        owner.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        cacheUpdated = true;
                                    }
                                }

                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without a bound audio service only the downloaded flags are reconciled;
                    // statuses are left alone.
                    final int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        final AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            final String url = item.url;

                            if (owner.cacheService.hasItem(url))
                            {
                                final CacheItem cacheItem = owner.cacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    final boolean keepDownloaded = cachingEnabled && owner.isCachedFilePresent(url);

                                    if (!keepDownloaded)
                                    {
                                        owner.cacheService.setDownloaded(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected final void onPostExecute(Boolean cacheUpdatedResult)
        {
            // The list redraws only for a completed run that changed at least one record.
            if (!isCancelled() && cacheUpdatedResult)
            {
                if (owner.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Builds an empty playlist shell with the stored modes and passes it to the manager through
     * its static holder. It then sends the four resource array ids with an EXPAND request asking
     * for a save afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR with
     * ERROR_EXPANDING, and either one hides the refresh progress.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.obtato.brnbs.Audio130341.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio130341_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio130341/playlist_589650_576382_130341";
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio130341_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio130341_track_files);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio130341_track_titles);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio130341_track_descriptions);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio130341_track_types);
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", "Audio130341_playlist.json");
        intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item to show progress if it exists; otherwise it records the wish in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, even without a menu item, so a finished expansion does not
     * show progress later.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Negative indices, such as a row with no position, are ignored.
     */
    @Override
    public void onTrackSelected(final int selectedItem)
    {
        if (selectedItem >= 0)
        {
            playTrack(selectedItem);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id picks the action and its item id carries the track index. An invalid
     * index adds nothing. A null item gets the generic header and no info entry. The ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void populateTrackMenu(final ContextMenu menu, final int selectedItem)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(selectedItem))
            {
                final AudioItem audioItem = playlist.getItem(selectedItem);

                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, selectedItem, 0, R.string.audio_context_menu_track_info);
                }

                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasCellularRadio())
                {
                    menu.add(CONTEXT_MENU_RINGTONE, selectedItem, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed)
                {
                    menu.add(CONTEXT_MENU_NOTIFICATIONS, selectedItem, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed)
                {
                    menu.add(CONTEXT_MENU_ALARMS, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    menu.add(CONTEXT_MENU_SHARE, selectedItem, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Both service outcomes are matched, but neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.obtato.brnbs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.obtato.brnbs.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the manager's results. A loaded or expanded playlist replaces the activity's
     * playlist and is synced with the service; a failed load falls back to expansion; an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service adopts the new list only if it
                // has none or its list matches the old activity list. A service playing a
                // different playlist keeps it.
                boolean usePlaylistFromService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    usePlaylistFromService = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio130341_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The stored modes override whatever the loaded file held, so the toggles stay
                    // consistent across loads.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the synced list, including the index set by
                    // syncServicePlaylist, back to the file.
                    savePlaylist();

                    if (usePlaylistFromService && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    // If the service is paused on this list, the current time
                                    // starts blinking.
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the full expansion from resources runs instead.
                expandPlaylist();
            } else if ("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean usePlaylistFromService = false;

                if (audioService != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    usePlaylistFromService = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio130341_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usePlaylistFromService && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }

            else if ("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.obtato.brnbs.Audio130341.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The status name must match a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING changes the UI.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the track the service is on. Both callers
     * assign playlist = newPlaylist first, so the isIdentical check compares the service's old
     * list with the new one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.resetState();

                if (!oldPlaylist.isIdentical(this.playlist))
                {
                    // A service list that does not match the new one is left untouched, and the
                    // method returns without handing the new list over.
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The old current index is trusted only if its track equals the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by url. For example, old index 4 pointing elsewhere while the
                    // service plays an item found at 7 in the new list gives index 7.
                    int index = oldPlaylist.getCurrentIndex();
                    final boolean trackNotFound;

                    if (index != -1)
                    {
                        final AudioItem oldTrack = oldPlaylist.getItem(index);
                        final AudioItem serviceTrack = audioService.getCurrentItem();

                        trackNotFound = !AudioItem.isSameTrack(oldTrack, serviceTrack);
                    }

                    else
                    {
                        trackNotFound = true;
                    }

                    if (trackNotFound)
                    {
                        final AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        }

                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state so list rows reflect actual
                // playback.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player UI from service broadcasts, but only while the service is on this
     * playlist. The STATE_CHANGED extra must name a PlaybackState constant, since Enum.valueOf
     * throws on null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.obtato.brnbs.broadcast.STATE_CHANGED".equals(action))
                {
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.obtato.brnbs.extra.STATE"));

                    switch (state)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            // Pause is shown during preparation so the user can stop a slow start.
                            updatePlayPauseButtons(true);

                            if (blinkTask != null)
                            {
                                if (currentTimeView != null)
                                {
                                    // Blinking is stopped and the time forced visible, since the
                                    // last toggle may have left it invisible.
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing:
                        {
                            // updateSeekBar picks up the new duration and starts the progress
                            // loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }

                            break;
                        }

                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    // On stop the title is blanked unless it already shows the
                                    // no_track placeholder.
                                    setTitleText("");
                                }
                            }
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // Every state change redraws the list so row indicators follow playback.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.obtato.brnbs.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0.
                        final int position = intent.getIntExtra("com.obtato.brnbs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }

                else if ("com.obtato.brnbs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String statusString;
                    final String playingText = intent.getStringExtra("com.obtato.brnbs.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. While stopped, real text is replaced with an
                    // empty string unless the title currently shows no_track. For example, "Song
                    // A" arriving after a stop leaves the title blank.
                    if (playingText == null || playingText.length() == 0)
                    {
                        statusString = getString(R.string.no_track);
                    }

                    else
                    {
                        statusString = playingText;

                        if (audioService != null)
                        {
                            if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null)
                                {
                                    if (!statusText.equals(getString(R.string.no_track)))
                                    {
                                        statusString = "";
                                    }
                                }
                            }
                        }
                    }

                    setTitleText(statusString);
                }

                else if ("com.obtato.brnbs.broadcast.TRACK_CHANGED".equals(action))
                {
                }

                else if ("com.obtato.brnbs.broadcast.ERROR".equals(action))
                {
                    final String error = intent.getStringExtra("com.obtato.brnbs.extra.ERROR_MESSAGE");

                    if (error != null)
                    {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Completes the bind made in onStart or playTrack. It takes the service from the binder,
     * updates the seek bar and blinking, and settles which playlist both sides use before
     * refreshing the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // When the service holds a matching non-empty list, the activity adopts that same
                // object so index and modes are shared. With none or an empty one, the activity's
                // list is handed over. A different non-empty list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }

                // A start that refreshList could not make while unbound is made here.
                if (startProgressPending)
                {
                    playTrack(0);
                    startProgressPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once connected, the cache service is pointed at this screen's cache file.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio130341_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. Blinker starts it while
     * paused, and callers force the view visible after stopping it.
     */
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

}
