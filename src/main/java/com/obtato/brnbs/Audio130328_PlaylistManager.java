/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. The loaded or expanded playlist lives in a static
 * field that other code reads and sets through static accessors. EXPAND and SAVE act on whatever
 * that field holds, so a LOAD or setCurrentPlaylist must come first. Every status change is also
 * written to private shared preferences, which lets the static status checks answer without a
 * service instance. A CANCEL intent is acted on in onStartCommand on the main thread: it sets a
 * flag and cancels the active store or builder, which the worker checks.
 */
package com.obtato.brnbs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio130328_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance in the process and outlives a single service run;
	 * LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist			= null;
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
	 * here resets it, so once set it also affects later intents handled by this instance.
	 */
	private volatile boolean cancelled				= false;
	/**
	 * Hold the helpers of the latest operation so onStartCommand and onDestroy can cancel them
	 * from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander		= null;
	private volatile Playlist.PlaylistStore store			= null;

	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences("com.obtato.brnbs.Audio130328.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}

	/**
	 * Instance copy of the last status; broadcastError reports it and onDestroy checks it to spare
	 * a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio130328_PlaylistManager() {
		super("Audio130328_PlaylistManager"); // Used to name the worker thread, important only for debugging.
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns the playlist only when the stored copy is within the age limit, otherwise null. The
	 * reason for null is left in status: STALE, NOT_FOUND or ERROR_LOADING, or the caller's
	 * LOADING unchanged when the store reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long overAgeLimit) {
		Playlist p = null;

		store = new Playlist.PlaylistStore();
		if (store == null)
			return p;

		try {
			long now = System.currentTimeMillis();
			store.load(this, filename);
			if (store.isCancelled() || store.isFailed())
				return p;

			// Check if we're within our age limit;
			// If (now - lastSaved) <= overAgeLimit then include it otherwise indicate that we found one but it's too old.
			long time_over = now - store.timestamp;
			// A limit of 0 or less disables the check. A timestamp later than now gives a negative
			// difference and counts as STALE. Example: with a one-day limit, a copy saved two
			// hours ago is FRESH.
			if (overAgeLimit <= 0 || time_over >= 0 && time_over <= overAgeLimit) {
				p = store.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else
				setStatus(PlaylistStatus.STALE);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any store
	 * is made; only a completed save sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			} else {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Now broadcast a PLAYLIST_SAVED intent to indicate that the playlist was successfully saved...
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so getStatus callers already see the new status before the
	 * next step on this thread, such as the following broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.obtato.brnbs.Audio130328.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current status name, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obtato.brnbs.Audio130328.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME");
				// The default limit is one day.
				final long overAgeLimit = intent.getLongExtra("com.obtato.brnbs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist replaces the store field, so the cancellation check below sees
					// this load's store.
					Playlist playlist = loadPlaylist(filename, overAgeLimit);

					// Was the load cancelled?
					if (cancelled || ((store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Now broadcast a PLAYLIST_LOADED intent to indicate that the playlist was successfully loaded...
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Register the loaded playlist
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND, ERROR_LOADING or still LOADING,
							// which tells receivers why nothing was loaded.
							broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.obtato.brnbs.Audio130328.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// With no current playlist registered, ERROR_EXPANDING is reported without a
				// playlist id.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					Playlist outputPlaylist = null;
					String playlist_id = inputPlaylist.id;

					// Each resource id defaults to 0 when the extra is absent.
					final int files_res_id = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME");
					// A missing filename is null rather than "", so the flag alone can request a
					// save; savePlaylist then reports ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.obtato.brnbs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel seen here is reported here alone; one during the build by the expander.
					final boolean cancelled_before_build = cancelled;
					if (cancelled_before_build) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so a CANCEL arriving during the
							// build can reach it.
							expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);

								// Register the play-list if you want to save it later
								expander.description = inputPlaylist.description;
								expander.category = inputPlaylist.category;
								expander.author = inputPlaylist.author;
								expander.artwork = inputPlaylist.artwork;

								// Metadata from the input playlist is set on the builder first;
								// then the tracks from the four resource arrays are added and the
								// result is built.
								outputPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}

					// Each cancel or failure is reported once. A cancel seen before the build was
					// already broadcast above, so the later branches skip it, and ERROR_EXPANDING
					// is sent only when the build produced nothing without a cancel.
					if (!cancelled_before_build && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Now broadcast a PLAYLIST_EXPANDED intent to indicate that the playlist was successfully expanded...
						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obtato.brnbs.Audio130328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Register the expanded playlist
							currentPlaylist = outputPlaylist; 
							broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save_after_expanding)
							savePlaylist(outputPlaylist, filename);
					} else if (!cancelled_before_build) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.obtato.brnbs.Audio130328.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist then sets SAVING again, or ERROR_SAVING for missing input.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.obtato.brnbs.Audio130328.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Unless we're saving the playlist, cancel any active store; always cancel an active expand...
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			// A save in progress is left to finish; a load in progress is marked cancelled
			// directly through its state field.
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// A running or waiting builder is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for the worker, so a
		// CANCEL takes effect while another intent is still being handled.
		if (intent != null && "com.obtato.brnbs.Audio130328.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This will be read when next checked...
			cancelled = true;
			// If we're in a helper class then tell them too...
			if (store != null) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still handed to the base class and reaches onHandleIntent, which
		// does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
