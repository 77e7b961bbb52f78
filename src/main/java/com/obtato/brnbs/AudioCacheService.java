/*
 * Keeps a map of audio tracks to cached files and coordinates three helper services through
 * broadcasts. FileDownloader fetches tracks, AudioCacheSaver writes the map to a file, and
 * AudioCacheLoader reads it back. Requests arrive through onStartCommand intents, or as direct
 * calls through the binder returned by onBind. Results come back to the inner receivers, which
 * update the map and rebroadcast them under this service's own action names. The saving, loading
 * and pending file-name fields chain a save of the current map before the load of another one, so
 * a switch never discards unsaved state.
 */
package com.obtato.brnbs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obtato.brnbs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements the cache interface itself by forwarding to the current map, so bound clients
 * can query and update tracks without holding the map.
 */
public class AudioCacheService extends Service implements CachedTrackInfo {
	private CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Name of the file whose save reply is awaited; an empty string means no save is in flight.
	 * Replies naming any other file are ignored.
	 */
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
		
	/**
	 * Name of the file whose load reply is awaited; it works the same way as savingFileName.
	 */
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	
	/**
	 * Name of the last file successfully loaded into cache. switchCache saves under this name
	 * before loading another file, and onDestroy saves under it as well.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the save started by switchCache reports back; an empty string means
	 * nothing is waiting.
	 */
	private String pendingFileName = "";
	/**
	 * Replaced wholesale when a load completes, and set to null in onDestroy, which is why every
	 * delegate below checks for null.
	 */
	private CachedTrackInfo cache = new AudioCacheMap();

	private final Handler handler = new Handler();
	
	// Section: implementation of the CachedTrackInfo interface, delegating to the cache
	@Override
	public final CacheItem getItem(String track) {
		// Once onDestroy has cleared the map, each delegate returns a neutral value (empty item,
		// empty string, false, Status.NONE) or does nothing, instead of throwing.
		if (cache != null) {
    		return cache.getItem(track);
    	} else {
    		return CacheItem.empty();
    	}
	}

	@Override
	public final String getCacheDirPath() {
		if (cache != null) {
    		return cache.getCacheDirPath();
    	} else {
    		return "";
    	}
	}

	@Override
	public final void setListener(CacheListener newListener) {
		// Stored on the service, not passed to the map: the listener installed on the map calls it
		// after broadcasting each status change, so it survives the map being replaced by a load.
		this.listener = newListener;
	}
	
	@Override
	public final void setProgress(String track, int progress) {
		if (cache != null) {
    		cache.setProgress(track, progress);
    	}
	}
	
	@Override
	public final void setProgressStatus(String track, int progress, Status status) {
		if (cache != null) {
    		cache.setProgressStatus(track, progress, status);
    	}
	}
	
	@Override
	public final void setStatus(String track, Status status) {
		if (cache != null) {
    		cache.setStatus(track, status);
    	}
	}
	
	@Override
	public final void setFilePath(String track, String filePath) {
		if (cache != null) {
    		cache.setFilePath(track, filePath);
    	}
	}
	
	@Override
	public final void setDownloaded(String track, boolean downloaded) {
		if (cache != null) {
    		cache.setDownloaded(track, downloaded);
    	}
	}

	@Override
	public final boolean hasItem(String uri) {
		if (cache != null) {
    		return cache.hasItem(uri);
    	} else {
    		return false;
    	}
	}
	
	@Override
	public final boolean isCached(String uri) {
		if (cache != null) {
    		return cache.isCached(uri);
    	} else {
    		return false;
    	}
	}
	
	@Override
	public final CacheItem.Status getStatus(String uri) {
		if (cache != null) {
    		return cache.getStatus(uri);
    	} else {
    		return CacheItem.Status.NONE;
    	}
	}

	@Override
	public final String getFilePath(String uri) {
		if (cache != null) {
    		return cache.getFilePath(uri);
    	} else {
    		return "";
    	}
	}
	
	@Override
	public final String getFileName(String uri) {
		if (cache != null) {
    		return cache.getFileName(uri);
    	} else {
    		return "";
    	}
	}
	
	@Override
	public final String generatePath(String uri) {
		if (cache != null) {
    		return cache.generatePath(uri);
    	} else {
    		return "";
    	}
	}

	// Section: Saving and Loading of cache data (the AudioCacheMap)
	private void saveCache(String filename) {
    	// A null or empty name is silently ignored, as is a save already in flight for the same
    	// name. A save under a different name overwrites savingFileName, so replies for the
    	// earlier name then no longer match.
    	if( filename != null && filename.length() > 0 ) {
    		if( cache != null ) {
    			if( !filename.equals(savingFileName) ) {
		    		Intent saver = new Intent(this, AudioCacheSaver.class);
		    		// The cast holds because every assignment to cache in this class stores an
		    		// AudioCacheMap.
		    		saver.putExtra("com.obtato.brnbs.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		    		saver.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
		    		saving = true;
		    		savingFileName = filename;
		    		startService(saver);
    			}
    		}
    	}
    }
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		// All three outcomes end the save the same way and then start any load that
    		// switchCache deferred; only SAVED is rebroadcast as ACTION_SAVED.
    		if( "com.obtato.brnbs.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
    			String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    			if( filename != null && filename.equals(savingFileName) ) {
    				Intent saved = new Intent();
    				saved.setAction(ACTION_SAVED);
    				saved.addCategory(Intent.CATEGORY_DEFAULT);
    				saved.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
    				sendBroadcast(saved);
	        		saving = false;
	        		savingFileName = "";
	        		
	        		// This is where a switch continues. With "a.dat" loaded, switchCache("b.dat")
	        		// sets the pending name and saves "a.dat"; the reply for "a.dat" then calls
	        		// loadCache("b.dat").
	        		if( pendingFileName != null && pendingFileName.length() > 0 ) {
	        			loadCache(pendingFileName);
	        			pendingFileName = "";
	        		}
    			}
    		} else if( "com.obtato.brnbs.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
    			String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    			if( filename != null && filename.equals(savingFileName) )  {
	        		// A cancelled save still releases the pending load, so a switch proceeds even
	        		// though the old map was not written.
	        		broadcastCancelled(filename);
	        		saving = false;
	        		savingFileName = "";
	        		
	        		if( pendingFileName != null && pendingFileName.length() > 0 ) {
	        			loadCache(pendingFileName);
	        			pendingFileName = "";
	        		}
    			}
    		} else if( "com.obtato.brnbs.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
    			String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    			if( filename != null && filename.equals(savingFileName) ) {
	        		broadcastError();
	        		saving = false;
	        		savingFileName = "";
	        		
	        		if( pendingFileName != null && pendingFileName.length() > 0 ) {
	        			loadCache(pendingFileName);
	        			pendingFileName = "";
	        		}
    			}
    		}
		}
		
	}
    
    final void loadCache(String filename) {
    	if( filename != null && filename.length() > 0) {
    		if( cache != null ) {
    			// A repeated request for the file already loading is dropped, so one load yields
    			// one reply.
    			if( !filename.equals(loadingFileName) ) {
		    		Intent loader = new Intent(this, AudioCacheLoader.class);
		    		loader.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
		    		loading = true;
		    		loadingFileName = filename;
		    		startService(loader);
		    		// Clears a matching pending name here as well, so the saver receiver's own
		    		// clearing afterwards is harmless.
		    		if( filename.equals(pendingFileName) ) {
		    			pendingFileName = "";
		    		}
    			}
    		}
    	}
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		if( "com.obtato.brnbs.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
    			String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    			if( filename != null && filename.equals(loadingFileName) ) {
	    			// Only a successful load updates loadedFileName; cancelled or failed loads
	    			// leave the previous map and name in place.
	    			loadedFileName = filename;
	    			cache = (AudioCacheMap) intent.getParcelableExtra("com.obtato.brnbs.extra.AUDIO_CACHE");
        			if( filename.equals(pendingFileName) ) {
		    			pendingFileName = "";
		    		}
        			// The freshly received map gets the same forwarding listener as in onCreate,
        			// so status changes keep being broadcast and passed to the outer listener.
        			cache.setListener(
        				new CacheListener() {						
							@Override
							public final void onStatusChanged(String uri, Status newStatus) {
								broadcastStatus(uri, newStatus);
								
								if( listener != null ) {
									listener.onStatusChanged(uri, newStatus);
								}
							}
	        			}
	        		);
        			Intent loaded = new Intent();
        			loaded.setAction(ACTION_LOADED);
        			loaded.addCategory(Intent.CATEGORY_DEFAULT);
        			loaded.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
        			sendBroadcast(loaded);
	        		loading = false;
	        		loadingFileName = "";
    			}
    		} else if( "com.obtato.brnbs.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
    			String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    			if( filename != null && filename.equals(loadingFileName) ) {
    				// Reuses the generic cancelled broadcast; receivers tell loader from saver
    				// cancellations only by the file name.
    				broadcastCancelled(filename);
    				loading = false;
    				loadingFileName = "";
    			}
    		} else if( "com.obtato.brnbs.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
    			String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    			if( filename != null && filename.equals(loadingFileName) ) {
	        		broadcastError();
	        		loading = false;
	        		loadingFileName = "";
    			}
    		}
		}
		
	}

    /**
     * The filename must not be null. With nothing loaded yet, it loads at once. With another file
     * loaded, it saves that file first and defers the load. Asking for the file already loaded
     * just clears any pending switch.
     */
    public final void switchCache(final String filename) {
    	if( filename.length() > 0 ) {
    		if( loadedFileName == null || loadedFileName.length() == 0 ) {
    			loadCache(filename);
    		} else {
	    		if( !filename.equals(loadedFileName) ) {
	    			pendingFileName = filename;
	    			// savingFileName is set inside saveCache, and the saver receiver later starts
	    			// the load from pendingFileName.
	    			saveCache(loadedFileName); // Inside saveCache, currently saved file name will also be set
	    		} else {
	    			pendingFileName = "";
	    		}
    		}
    	}
    }

	/**
	 * Returns true when the track is already available or a download was started. It returns false
	 * for a missing map, an empty uri, or caching disabled.
	 */
	public final boolean download(String uri, boolean forceReload, boolean doPlay) {
    	if( cache == null || uri == null || uri.length() <= 0 ) {
    		return false;
    	}
    	
    	// A cached entry whose file has vanished from disk falls through to a new download instead
    	// of being reported as present.
    	if( !forceReload && cache.isCached(uri) ) {
    		String filePath = cache.getFilePath(uri);
    		if( (new File(filePath)).exists() ) {
    			// Setting READY before broadcasting lets status listeners see the track as usable
    			// when ALREADY_IN_CACHE arrives.
    			cache.setStatus(uri, Status.READY);
    			Intent completed = new Intent();
    			completed.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
    			completed.addCategory(Intent.CATEGORY_DEFAULT);
    			completed.putExtra(EXTRA_FROM_URI, uri);
    			completed.putExtra("com.obtato.brnbs.extra.TO_PATH", filePath);
    			completed.putExtra("com.obtato.brnbs.extra.AUTOPLAY", doPlay);
    			sendBroadcast(completed);
    			return true;
    		}
    	}
    	
    	// Checked after the cache lookup, so tracks already on disk are still served while caching
    	// is turned off.
    	if( !CachePreferences.isCachingEnabled() ) {
    		return false;
    	}
    	
    	// Marked QUEUED before the downloader starts; FileDownloaderReceiver moves it to
    	// DOWNLOADING when the downloader reports progress.
    	cache.setStatus(uri, Status.QUEUED);

    	File cacheDir = new File(cache.getCacheDirPath());
    	// The cache directory is created before the path is generated, so the downloader can write
    	// into it; the result of mkdirs is not checked.
    	cacheDir.mkdirs();
    	String savedPath = cache.generatePath(uri);
    	cache.setFilePath(uri, savedPath);

    	Intent downloader = new Intent(this, FileDownloader.class);
    	downloader.putExtra(EXTRA_FROM_URI, uri);
    	// Reads the path back from the map rather than using savedPath, so the downloader targets
    	// whatever the map stored.
    	downloader.putExtra(FileDownloader.EXTRA_TO_PATH, cache.getFilePath(uri));
    	downloader.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
    	downloader.putExtra(FileDownloader.EXTRA_AUTOPLAY, doPlay);
    	downloader.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
    	
    	// A server that answers with an HTML page instead of audio is rejected by the downloader
    	// through this list.
    	ArrayList<String> incorrectMimeTypes = new ArrayList<String>();
    	incorrectMimeTypes.add("text/html");
    	downloader.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, incorrectMimeTypes);
    	
    	startService(downloader);
    	return true;
    }
	
    public final void cancelDownload(String fromUri) {
    	if( cache == null || fromUri == null || fromUri.length() <= 0 ) {
    		return;
    	}
    	
    	Status canceledStatus = cache.getStatus(fromUri);
    	// Only a download in progress is forwarded to FileDownloader as a cancel; QUEUED and every
    	// other status leave the request untouched.
    	if( canceledStatus == Status.QUEUED ) {
    		// queued items are left untouched
    	} else if( canceledStatus == Status.DOWNLOADING ) {
	    	Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL);
	    	cancelIntent.setClass(getApplicationContext(), FileDownloader.class);
	    	cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
	    	startService(cancelIntent);
    	}
    }
    
    public final boolean deleteItem(final String uri) {
    	// Returns true once the item is cached and caching is enabled, even if the path is empty
    	// or the later asynchronous delete fails. That failure is reported only through an
    	// ACTION_ERROR broadcast.
    	if( cache == null || uri == null || uri.length() <= 0 ) {
    		return false;
    	}
    	// Items are only deleted while caching is enabled
    	if( !CachePreferences.isCachingEnabled() ) {
    		return false;
    	}
    	if( !cache.isCached(uri) ) {
    		return false;
    	}
    	final String filePath = cache.getFilePath(uri);
    	if( filePath != null && filePath.length() > 0 ) {
    		if( (new File(filePath)).exists() ) {
	    		// The delete runs through DeleteFileTask with a callback, so the map is updated
	    		// and the broadcast sent only after the outcome is known.
	    		DeleteFileTask df = new DeleteFileTask(
	    			new DeleteCallback() {
						@Override
						public final void onResult(boolean deleted) {
							if( deleted ) {
								// The entry is kept but marked not downloaded and READY, so a
								// later download call fetches the file again.
								cache.setDownloaded(uri, false);
								cache.setStatus(uri, Status.READY);
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_DELETED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(EXTRA_FROM_URI, uri);
								broadcast.putExtra("com.obtato.brnbs.extra.TO_PATH", filePath);
								sendBroadcast(broadcast);
							} else {
								String errorMessage = getString(R.string.unable_to_delete_file, filePath);
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_ERROR);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.obtato.brnbs.extra.ERROR_MESSAGE", errorMessage);
								broadcast.putExtra("com.obtato.brnbs.extra.FILE", uri);
								sendBroadcast(broadcast);
							}
						}	        			
	    			}
	    		);
	    		df.execute(filePath);
    		} else {
    			// When the file is already gone, only the map is reset, and no ACTION_DELETED
    			// broadcast is sent.
    			cache.setDownloaded(uri, false);
				cache.setStatus(uri, Status.READY);
    		}
    	}
    	return true;
    }
    
	/**
	 * Translates FileDownloader broadcasts into map status updates and this service's own
	 * broadcasts. It ignores URIs without an entry in the map, such as downloads started for a map
	 * that has since been replaced.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if( FileDownloader.ACTION_DOWNLOADING.equals(action) ) {				
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if( fromUri != null && fromUri.length() > 0 ) {
	    			if( cache.hasItem(fromUri) ) {
	    				String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
	    				cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
	    				
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(ACTION_DOWNLOADING);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
	    				broadcast.putExtra("com.obtato.brnbs.extra.TO_PATH", toPath);
	    				sendBroadcast(broadcast);
	    			}
				}
			}
			
			// Marks the entry downloaded before setting the status, so listeners reacting to
			// DOWNLOADED see a consistent entry; the autoplay flag is passed through unchanged.
			if( FileDownloader.ACTION_DOWNLOADED.equals(action) ) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if( fromUri != null && fromUri.length() > 0 ) {
					if( cache.hasItem(fromUri) ) {
				    		String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
				    		cache.setDownloaded(fromUri, true);
				    		cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
				    		boolean play = intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false);
				    		
				    		Intent broadcast = new Intent();
				    		broadcast.setAction(ACTION_DOWNLOADED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				    		broadcast.putExtra("com.obtato.brnbs.extra.TO_PATH", toPath);
				    		broadcast.putExtra("com.obtato.brnbs.extra.AUTOPLAY", play);
				    		sendBroadcast(broadcast);
					}
				}
			} else if( FileDownloader.ACTION_CANCELLED.equals(action) ) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if( fromUri != null && fromUri.length() > 0 ) {
					if( cache.hasItem(fromUri) ) {
						// A cancelled download gets no dedicated broadcast here; clients learn of
						// it only through the map's status listener.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);				   
					}
				}
			} else if( FileDownloader.ACTION_ERROR.equals(action) ) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if( fromUri != null && fromUri.length() > 0 ) {
					if( cache.hasItem(fromUri) ) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);	
						// A downloader message is forwarded with the uri; without one, the generic
						// error with an empty FILE extra is sent.
						String errorMessage = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
						if( errorMessage != null && errorMessage.length() > 0 ) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.obtato.brnbs.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("com.obtato.brnbs.extra.FILE", fromUri);
							sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
					}
				}
			} 
		}
	}  
    
    /**
     * The action constants are intents accepted by onStartCommand; the broadcast constants are
     * what this service sends to its clients.
     */
    public static final String ACTION_START = "com.obtato.brnbs.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.obtato.brnbs.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.obtato.brnbs.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOADING = "com.obtato.brnbs.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_ALREADY_IN_CACHE = "com.obtato.brnbs.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DOWNLOADED = "com.obtato.brnbs.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.obtato.brnbs.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.obtato.brnbs.AudioCache.broadcast.ERROR";
	public static final String ACTION_STATUS_CHANGED = "com.obtato.brnbs.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_DELETED = "com.obtato.brnbs.AudioCache.broadcast.DELETED";
	public static final String ACTION_SAVED = "com.obtato.brnbs.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.obtato.brnbs.AudioCache.broadcast.LOADED";
	public static final String ACTION_SET_ITEM = "com.obtato.brnbs.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.obtato.brnbs.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.obtato.brnbs.AudioCache.action.DELETE";

	public static final String EXTRA_FROM_URI = "com.obtato.brnbs.extra.FROM_URI";

	final void broadcastStatus(String uri, Status status) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_STATUS_CHANGED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name, so receivers must turn it back with
		// Status.valueOf.
		broadcast.putExtra("com.obtato.brnbs.extra.STATUS", status.name());
		broadcast.putExtra("com.obtato.brnbs.extra.FILE", uri);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Used for saver and loader cancellations alike; the name goes in the FILENAME extra.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error not tied to one track, unlike the uri-carrying error
		// broadcasts.
		broadcast.putExtra("com.obtato.brnbs.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive the service through LocalBinder and call download, switchCache and
		// the cache delegates directly.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On Android 13 and later, dynamic receivers are registered as not exported, so broadcasts
		// from other apps do not reach them.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
    public void onCreate() {
    	// Replaces a missing map or the shared EMPTY instance with a fresh one before a listener
    	// is attached to it.
    	if( cache == null || cache == AudioCacheMap.EMPTY ) { 
    		cache = new AudioCacheMap();
    	}
    	
    	// Each status change in the map is broadcast as ACTION_STATUS_CHANGED and then passed to
    	// the listener set through setListener.
    	cache.setListener(
    		new CacheListener() {
				@Override
				public final void onStatusChanged(String uri, Status newStatus) {
					broadcastStatus(uri, newStatus);
					if( listener != null ) {
						listener.onStatusChanged(uri, newStatus);
					}
				} 			
    		}
    	);
    	    	   	
    	// Each receiver is created and registered only once per service instance; onDestroy sets
    	// the fields back to null after unregistering.
    	if( downloaderReceiver == null ) {
			IntentFilter downloaderFilter = new IntentFilter(FileDownloader.ACTION_DOWNLOADED);
			downloaderFilter.addAction(FileDownloader.ACTION_DOWNLOADING);
			downloaderFilter.addAction(FileDownloader.ACTION_CANCELLED);
			downloaderFilter.addAction(FileDownloader.ACTION_ERROR);
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null ) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
    	
    	// Cache saver
    	if( saverReceiver == null ) {
    		IntentFilter saverFilter = new IntentFilter("com.obtato.brnbs.AudioCacheSaver.broadcast.SAVED");
    		saverFilter.addAction("com.obtato.brnbs.AudioCacheSaver.broadcast.CANCELLED");
    		saverFilter.addAction("com.obtato.brnbs.AudioCacheSaver.broadcast.ERROR");
    		saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		saverReceiver = new AudioCacheSaverReceiver();
    		if( saverReceiver != null ) {
    			registerAppReceiver(saverReceiver, saverFilter);
    			
    			// Save and load state start clear, so the first saveCache or loadCache is never
    			// mistaken for a duplicate.
    			saving = false;
    			savingFileName = "";
    		}
    	}

    	// Cache loader
    	if( loaderReceiver == null ) {
    		IntentFilter loaderFilter = new IntentFilter("com.obtato.brnbs.AudioCacheLoader.broadcast.LOADED");
    		loaderFilter.addAction("com.obtato.brnbs.AudioCacheLoader.broadcast.CANCELLED");
    		loaderFilter.addAction("com.obtato.brnbs.AudioCacheLoader.broadcast.ERROR");
    		loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if( loaderReceiver != null ) {
    			registerAppReceiver(loaderReceiver, loaderFilter);
    			
    			loading = false;
    			loadingFileName = "";
    		}
    	}
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action; START and SET_ITEM are accepted but do nothing.
		String action = intent.getAction();
		if( action.equals(ACTION_START) ) {
			
		} else if( action.equals(ACTION_SAVE_CACHE) ) {
    		String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    		if( filename == null || filename.length() == 0 ) {
    			// When no file name is given, save and load share the same default file, so a
    			// default save is found by a default load.
    			filename = "com.obtato.brnbs_cache.dat";
    		}
    		saveCache(filename);
		} else if( action.equals(ACTION_LOAD_CACHE) ) {
			String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
    		if( filename == null || filename.length() == 0 ) {
    			filename = "com.obtato.brnbs_cache.dat";
    		}
    		loadCache(filename);
		} else if( action.equals(ACTION_SET_ITEM) ) {
    		
		} else if( action.equals(ACTION_DOWNLOAD) ) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
    		// The OVERWRITE extra becomes forceReload, skipping the already-cached check.
    		boolean overwrite = intent.getBooleanExtra("com.obtato.brnbs.extra.OVERWRITE", false);
    		boolean doPlay = intent.getBooleanExtra("com.obtato.brnbs.extra.AUTOPLAY", false);
    		download(uri, overwrite, doPlay);
		} else if( action.equals(ACTION_DELETE) ) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(uri);
		}
		
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    	// Receivers are unregistered before the final save, so that save's reply is never handled
    	// by this instance.
    	if( downloaderReceiver != null ) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if( saverReceiver != null ) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;		
			saving = false;
			savingFileName = "";
    	}
		
		if( loaderReceiver != null ) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;		
			loading = false;
			loadingFileName = "";
    	}
    	
    	// savingFileName was cleared just above, so this final save of the loaded map is never
    	// skipped as a duplicate. It must run before cache is set to null, because saveCache does
    	// nothing without a map.
    	saveCache(loadedFileName);
    	    	
    	if( cache != null ) {
    		// The listener is detached so the map cannot call back into a destroyed service.
    		cache.setListener(null);
    	}
    	cache = null;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true makes the system call onRebind, not onBind, when clients bind again while
    	// the service still runs.
    	return true;
    }
    
}
