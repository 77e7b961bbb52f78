/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage by
 * broadcast: DOWNLOADING before connecting, PROGRESS while bytes arrive, then DOWNLOADED, ERROR or
 * CANCELLED. A start intent carries the source URI and target path, plus an optional accept
 * header, rejected MIME types, and overwrite and autoplay flags. Cancel requests are handled on
 * the main thread in onStartCommand. There they set volatile flags that the running download and
 * its ProgressReporter read, so a cancel does not wait behind the queue.
 */
package com.obtato.brnbs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String ACTION_DOWNLOADING = "com.obtato.brnbs.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.obtato.brnbs.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_PROGRESS = "com.obtato.brnbs.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_ERROR = "com.obtato.brnbs.FileDownloader.broadcast.ERROR";
	public static final String ACTION_CANCELLED = "com.obtato.brnbs.FileDownloader.broadcast.CANCELLED";

	public static final String ACTION_CANCEL = "com.obtato.brnbs.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.obtato.brnbs.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.obtato.brnbs.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.obtato.brnbs.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obtato.brnbs.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.obtato.brnbs.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.obtato.brnbs.extra.OVERWRITE";

	public static final String EXTRA_ERROR_MESSAGE = "com.obtato.brnbs.extra.ERROR_MESSAGE";

	public static final String EXTRA_PROGRESS_BYTES = "com.obtato.brnbs.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.obtato.brnbs.extra.TOTAL_BYTES";

	/**
	 * Written on the main thread by a cancel or by onDestroy, and read on the worker thread after
	 * downloadFile returns, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the download most recently taken by onHandleIntent; onStartCommand compares cancel
	 * requests against it.
	 */
	private volatile String fromUri;
	/**
	 * Reporter of the current download, replaced at each download start so that a cancel can flag
	 * it while bytes are still flowing.
	 */
	volatile ProgressReporter progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or the existing file when overwrite is false. Returns
	 * null on missing arguments or on any IOException, having broadcast ERROR in the latter case.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}

		// Skips the network entirely; the caller still broadcasts DOWNLOADED for the existing
		// file.
		if (!overwrite && toFile.exists())
			return toFile;

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			// keep Wi-Fi awake while downloading
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it. A failed
				// acquire is only printed and the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			String toFileAbsolutePath = toFile.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
			intent.putExtra(FileDownloader.EXTRA_TO_PATH, toFileAbsolutePath);
			sendBroadcast(intent);

			// Stored in the field before connecting, so a cancel arriving mid-download reaches
			// this reporter.
			ProgressReporter progressReporter = progressListener = new ProgressReporter(fromUri);
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A rejected type becomes a FileNotFoundException, which is an IOException, so it
				// ends in the same ERROR broadcast carrying that message.
				if (unacceptableMimeTypes != null && HttpDownloads.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloads.download(connection, toFile, progressReporter);
			} else {
				throw new IOException("No connection: " + fromUri);
			}

			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on success and failure alike; isHeld covers the case where acquire threw.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String error) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the reporter, so a download still running when the service is
		// destroyed sees the cancel.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is queued like any start, so that each stopSelf(startId) stays in step, but it is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Kept in the field so onStartCommand can match cancel requests against the active
		// download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// overwrite defaults to true and autoplay, read later, to false; autoplay is only echoed
		// back in the DOWNLOADED broadcast.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// A cancel takes precedence over the result, so a file that finished just before the flag
		// was set is still reported as CANCELLED.
		if (cancelled) {
			broadcastCancelled(fromUri);
		} else {
			if (downloadedFile != null) {
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				String foundFileAbsPath = downloadedFile.getAbsolutePath();
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_DOWNLOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, foundFileAbsPath);
				broadcast.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(broadcast);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUriToCancel = intent.getStringExtra(EXTRA_FROM_URI);
				// A null URI cancels whatever is active and an empty one matches nothing. Any
				// other URI must equal the one last taken by onHandleIntent.
				if (fromUriToCancel == null || ((fromUriToCancel.length() > 0) && fromUriToCancel.equals(fromUri))) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri);
					// Stops the whole service, not just this start id.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sums the byte counts it is given and broadcasts the running total. onProgress returns the
	 * cancel flag, so the download learns of a cancel at each report.
	 */
	private final class ProgressReporter implements HttpDownloads.ProgressCallback {
		private String fromUri;
		private long bytesDownloaded;
		volatile boolean cancelled;

		ProgressReporter(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long totalBytes) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(FileDownloader.ACTION_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytesDownloaded);
				intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
				sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
			bytesDownloaded += bytes;
		}
	}
}
