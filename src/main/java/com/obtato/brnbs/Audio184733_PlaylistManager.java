/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a broadcast, and the latest PlaylistStatus is written to private shared
 * preferences, so the static helpers can read it from any context. LOAD reads a stored file,
 * rejects it when it is older than the requested age, and makes it the shared static current
 * playlist. EXPAND builds a new playlist from the current one plus tracks from four string-array
 * resources, and can then save it. SAVE writes the current playlist to a file. A CANCEL intent is
 * caught in onStartCommand on the calling thread, which raises a flag and cancels the active store
 * or builder before the worker reports CANCELLED_LOADING or CANCELLED_EXPANDING.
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

public class Audio184733_PlaylistManager extends IntentService {
	
	/**
	 * The store and builder of the operation in progress are volatile because onStartCommand and
	 * onDestroy read them on the main thread while the worker thread creates and uses them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Last status set, kept in memory because broadcastError and the NOT_LOADED broadcast put its
	 * name in their extras and onDestroy tests it; setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance and other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist; EXPAND reads it, LOAD and EXPAND replace it, and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	public Audio184733_PlaylistManager() {
        super("Audio184733_PlaylistManager");
    }
    
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, stale, or the
	 * store reports cancelled or failed. Missing, unreadable, stale and fresh each set their own
	 * status; on cancel or failure the status stays as the caller left it, which is LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
	
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// now is sampled before the load, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
	
				// skip if the load was cancelled or failed
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// check playlist age in milliseconds; a non-positive maximum disables the check
					long playlistAge = now - playlistStore.timestamp;
					// Worked case: with the default maximum of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now is STALE and null is returned. A timestamp later
					// than now gives a negative age and is also STALE. A maximum of 0 accepts any
					// age.
					if ((maxPlaylistAge > 0) && ((playlistAge < 0) || (playlistAge > maxPlaylistAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
			
	}

	/**
	 * Reads the persisted status so that callers without a handle to the service can check
	 * progress; returns UNKNOWN until a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences("com.obtato.brnbs.Audio184733.PlaylistManager", Context.MODE_PRIVATE);
		if ((playlistManagerPreferences != null) && playlistManagerPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;

	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
	
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);

				// Returning here skips the error reporting below, which every other path reaches.
				return;
	
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}
	
	/**
	 * The field is updated first so that a broadcast built right after sees the new status; the
	 * name is then stored under STATUS for getStatus.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		
		SharedPreferences playlistManagerPreferences = getSharedPreferences("com.obtato.brnbs.Audio184733.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPreferences == null) {
			return;
		}
		
		SharedPreferences.Editor editor = playlistManagerPreferences.edit();
		if (editor == null) {
			return;
		}
		
		editor.putString("STATUS", status.name());
		// commit updates the stored value before returning, so a getStatus call made afterwards
		// sees the new status.
		editor.commit();

	}

	/**
	 * Sends the ERROR broadcast carrying the current status name, which tells receivers which
	 * operation failed or was cancelled. setStatus must therefore run first. Filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.obtato.brnbs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
		
	}
	
	/**
	 * These three checks read only the persisted status, so they reflect the last setStatus call
	 * even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread while the worker may still be inside load, save or build, so it only
	 * flags the store and builder as cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel store unless status SAVING
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isLoading() || playlistStore.isSaving()) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		// cancel builder
		if ((playlistExpander != null) && (playlistExpander.isWaiting() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	}
	
	/**
	 * Called on the worker thread for each queued intent in turn, so LOAD, EXPAND and SAVE never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			final String action = intent.getAction();
			if ((action != null) && (action.equals("com.obtato.brnbs.Audio184733.PlaylistManager.action.LOAD"))) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day (86,400,000 ms) when the extra is absent.
				long maxAgeMilliseconds = intent.getLongExtra("com.obtato.brnbs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {
				
					// load playlist (null if stale or not loaded)
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
		
					// don't post-process or broadcast while cancelling
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// Any sign of a cancel (the flag, a cancelled store or a cancelled
						// builder) overrides the load result, so neither PLAYLIST_LOADED nor
						// PLAYLIST_NOT_LOADED is sent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
		
						if (playlist != null) {
		
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes the shared current playlist before the
								// broadcast goes out, so a receiver that calls getCurrentPlaylist
								// gets it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
							
						}
						else {
		
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the store reported failure.
							broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);

						}
		
					}
				}
				else {
					// A missing or empty filename fails before any store is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if ((action != null) && (action.equals("com.obtato.brnbs.Audio184733.PlaylistManager.action.EXPAND"))) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist LOAD, an earlier EXPAND or
				// setCurrentPlaylist left. With none, it ends in ERROR_EXPANDING with no playlist
				// id.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (sourcePlaylist != null) {
				
					String currentPlaylistId = sourcePlaylist.id;

					// Each resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id with no string-array resource, so
					// callers must supply all four.
					int filesResId = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.obtato.brnbs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!("".equals(filename)) && intent.getBooleanExtra("com.obtato.brnbs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// a cancel seen here is reported here alone; one during the build by the expander
					boolean cancelledBeforeBuild = cancelled;
					// An early cancel sends its own CANCELLED_EXPANDING here. It leaves
					// expandedPlaylist null, so the error branch below is skipped.
					if (cancelledBeforeBuild) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else {

						if (sourcePlaylist != null) {
				
							Resources rsrc = getResources();
				
							if (rsrc != null) {
								
								// The builder is seeded with the source's id and name, and the
								// lines below copy its description, category, author and artwork.
								playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
								if (playlistExpander != null) {
									
									String[] filesArray = rsrc.getStringArray(filesResId);
									String[] titlesArray = rsrc.getStringArray(titlesResId);
									String[] descriptionsArray = rsrc.getStringArray(descriptionsResId);
									String[] trackTypesArray = rsrc.getStringArray(trackTypesResId);
				
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.category = sourcePlaylist.category;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.artwork = sourcePlaylist.artwork;
									
									// A CANCEL handled by onStartCommand during this call reaches
									// the builder through cancel(), and the isCancelled check
									// below then reports it.
									expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								
								}
				
							}
				
						}
					}
					
					// don't post-process or broadcast while cancelling
					if (!cancelledBeforeBuild && (playlistExpander != null) && playlistExpander.isCancelled()) {
			
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
			
					}
					else {
		
						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);
			
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.obtato.brnbs.Audio184733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast. Saving follows afterwards, so SAVED or ERROR_SAVING
								// always comes after EXPANDED.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.obtato.brnbs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}

						}
						else if (!cancelledBeforeBuild) {
		
							// Reached only when the build produced nothing without being
							// cancelled; an early cancel was already reported above.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
		
						}
		
					}

				}
				else {
	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			
			}
			else if ((action != null) && (action.equals("com.obtato.brnbs.Audio184733.PlaylistManager.action.SAVE"))) {

				// SAVE always writes the shared current playlist; when that is null, savePlaylist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.obtato.brnbs.PlaylistManager.extra.FILENAME"));

			}
			
		}

	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// cancellation is handled here, on the calling thread, because onHandleIntent
		// only runs queued intents one after another on the worker thread
		if (intent != null) {
			
			final String action = intent.getAction();
			if ((action != null) && (action.equals("com.obtato.brnbs.Audio184733.PlaylistManager.action.CANCEL"))) {

				// cancel; the flag will ensure no further broadcast is made, except ERROR_<operation>
				cancelled = true;

				// cancel store
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				// cancel builder
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf asks the system to stop the service, which leads to onDestroy
				// cancelling whatever is still running.
				stopSelf();
				
			}
			
		}
    	
        // The CANCEL intent is still queued through super and later reaches onHandleIntent, where
        // no action branch matches it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);

    }

}
