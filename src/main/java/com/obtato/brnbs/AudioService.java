package com.obtato.brnbs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with one MediaPlayer. The playlist activities bind it, hand it
 * their playlist and start it with the play, pause, stop, previous and next actions; they follow it
 * through the getters and the broadcasts below, all sent in CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public static final String ACTION_PLAY = "com.obtato.brnbs.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.obtato.brnbs.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.obtato.brnbs.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.obtato.brnbs.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.obtato.brnbs.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.obtato.brnbs.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.obtato.brnbs.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.obtato.brnbs.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.obtato.brnbs.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.obtato.brnbs.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.obtato.brnbs.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.obtato.brnbs.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.obtato.brnbs.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.obtato.brnbs.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obtato.brnbs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.obtato.brnbs.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.obtato.brnbs.broadcast.ERROR";

    /**
     * The receivers read these names back with valueOf, so they must not change.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Index of the playlist at which a pending start begins (see setStartPending).
     */
    public int startIndex;

    private MediaPlayer mediaPlayer;

    // Volatile: the activities' background tasks read these through the getters.
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;

    private boolean startPending;
    // Whether the track being prepared starts once prepared; pause clears it. Kept apart from
    // startPending, which callers clear on every bind.
    private boolean startWhenPrepared;
    private int pendingSeek = -1;
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * Any intent binds, the play intent too; its action was already delivered by startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            Playlist list = playlist;
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, list != null ? list.getCurrentIndex() : 0));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (list != null) {
                    loadIndex(list.previous());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (list != null) {
                    loadIndex(list.advance(Playlist.AdvanceReason.MANUAL));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        state = PlaybackState.Stopped;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    public PlaybackState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the list; playback goes on. A list the service no longer plays is marked Stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist oldPlaylist = playlist;
        if (oldPlaylist != null && oldPlaylist != newPlaylist) {
            oldPlaylist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
            if (startPending) {
                int index = startIndex;
                startPending = false;
                startIndex = 0;
                play(index);
            }
        }
    }

    /**
     * A pending start plays startIndex of the next playlist handed over.
     */
    public void setStartPending(boolean pending) {
        startPending = pending;
    }

    /**
     * Position in ms, -1 when no track is prepared.
     */
    public int getPosition() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Length in ms, -1 when no track is prepared or it is a live stream.
     */
    public int getDuration() {
        AudioItem item = currentItem;
        if (prepared && item != null && !item.source.isLive()) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * A track still preparing seeks once prepared; a live stream does not seek.
     */
    public void seekTo(int position) {
        AudioItem item = currentItem;
        if (item == null || item.source.isLive()) {
            return;
        }
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else if (state != PlaybackState.Stopped) {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while a track is loaded in the player, playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the track comes from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The current track's title (its url when untitled), or the no-track text when none is
     * loaded.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.url;
    }

    /**
     * The track loaded last; kept after a stop.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        if (list != null) {
            return list.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        if (list != null) {
            return list.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index. The track already loaded resumes (or keeps playing) instead of
     * starting over.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!list.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            startWhenPrepared = true;
            if (prepared) {
                if (state == PlaybackState.Paused) {
                    mediaPlayer.start();
                }
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        } else {
            load(item);
        }
    }

    /**
     * Loads the track at index of the playlist, or stops when there is none (-1).
     */
    private void loadIndex(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item != null) {
            load(item);
        } else {
            stop();
        }
    }

    /**
     * Opens the track (an asset under the playlist folder, else its url) and prepares it; it starts
     * once prepared.
     */
    private void load(AudioItem item) {
        currentItem = item;
        prepared = false;
        streaming = !item.isAsset();
        startWhenPrepared = true;
        pendingSeek = -1;
        try {
            mediaPlayer.reset();
            if (item.isAsset()) {
                Playlist list = playlist;
                String folder = list != null ? list.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.url);
            }
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            broadcastTrackChanged();
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(item, e);
        } catch (RuntimeException e) {
            // setDataSource refuses a malformed source with IllegalArgumentException.
            fail(item, e);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        resetPlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    private void resetPlayer() {
        prepared = false;
        streaming = false;
        startWhenPrepared = false;
        pendingSeek = -1;
        mediaPlayer.reset();
    }

    /**
     * Stopped first, then the error, so the error message is what the title area shows last.
     */
    private void fail(AudioItem item, Exception e) {
        String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        fail(item.title + ": " + reason);
    }

    private void fail(String message) {
        resetPlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (pendingSeek >= 0) {
            player.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (startWhenPrepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist picks what follows by its repeat mode: the same track (ONE_TRACK), the next one
     * wrapping at the end (ALL_TRACKS), or none at the end (OFF), which stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Playlist list = playlist;
        if (list != null) {
            loadIndex(list.advance(Playlist.AdvanceReason.COMPLETED));
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        AudioItem item = currentItem;
        fail((item != null ? item.title + ": " : "") + "MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        if (prepared) {
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
            sendBroadcast(intent);
        }
    }

    /**
     * Sets the state, also on the playlist (its rows show it), and broadcasts it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        Playlist list = playlist;
        intent.putExtra(EXTRA_TRACK_INDEX, list != null ? list.getCurrentIndex() : -1);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
