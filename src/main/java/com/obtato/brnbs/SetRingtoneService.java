/*
 * Picks the target folder, MediaStore flag column and display name from the requested sound type,
 * then opens the source through openSource and copies it with copy. On Android Q and later the
 * copy goes into a pending MediaStore row under a relative path; on older releases it goes to a
 * file in the public folder, which is then registered by its path. The resulting content Uri
 * becomes the default for that type, and every outcome after the null-intent check ends in one
 * broadcast carrying the type. A failure at any step after the source opens removes whatever file
 * or row was already made.
 */
package com.obtato.brnbs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Copies a track (an asset of the given folder, or a remote file) into the public Ringtones,
 * Notifications or Alarms folder, registers it with MediaStore and makes it the default sound of
 * that type. Answers with RINGTONE_SET or ERROR, in CATEGORY_DEFAULT.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.obtato.brnbs.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.obtato.brnbs.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.obtato.brnbs.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.obtato.brnbs.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.obtato.brnbs.extra.ERROR_MESSAGE";

    public static final String ACTION_RINGTONE_SET = "com.obtato.brnbs.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.obtato.brnbs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no type to report, so no broadcast is sent.
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives 0, which matches no case below and ends in the invalid-parameters
        // error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        String directory;
        String flagColumn;
        int typeNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // The type is checked before the item, so even this error carries the type the
                // caller asked for.
                broadcastError(type, getString(R.string.error_invalid_parameters));
                return;
        }
        if (item == null) {
            broadcastError(type, getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream is refused before any file or row exists, with a message naming the sound
        // type.
        if (item.source.isLive()) {
            broadcastError(type, getString(R.string.unable_to_set_live_stream, getString(typeNameResId)));
            return;
        }

        Uri uri = null;
        File file = null;
        try {
            // The file's display name is the last path segment of the URL, for example "bell.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // An empty or missing title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            // The MIME type comes from the URL's extension; an extension MimeTypeMap does not know
            // gives "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            values.put(flagColumn, true);

            ContentResolver resolver = getContentResolver();
            // Opened outside the inner try: if this throws, uri and file are still null, so the
            // catch has nothing to remove.
            InputStream in = openSource(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The row stays pending, hidden from other apps, until the file is written.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    if (uri == null)
                        throw new IOException("MediaStore refused " + name);
                    // If the copy fails, uri is already set, so the catch deletes the pending row.
                    copy(in, resolver.openOutputStream(uri));
                    // Cleared so the update changes only IS_PENDING and does not write the other
                    // columns again.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    // Assigned before the copy so that a failed copy leaves file set and the catch
                    // deletes the partial file.
                    file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    String path = file.getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    // A row left by an earlier copy of the same file is replaced.
                    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    // Inserted only after the delete above, so one path has one row.
                    uri = resolver.insert(contentUri, values);
                    if (uri == null)
                        throw new IOException("MediaStore refused " + path);
                }
            } finally {
                // The source is closed on success and failure; copy closes the output side itself.
                in.close();
            }
            // Runs after the source is closed; an exception here still removes both the file and
            // the row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            sendBroadcast(result);
        } catch (Exception e) {
            // A half-made file or row is removed again.
            if (file != null) {
                file.delete();
            }
            if (uri != null) {
                try {
                    getContentResolver().delete(uri, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            // An exception without a message reports its class name, for example
            // "NullPointerException".
            broadcastError(type, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * An asset of the folder, or the remote file; an HTML page is refused.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A folder "sounds" and url "bell.mp3" give the asset path "sounds/bell.mp3"; a null
            // or empty folder uses the url alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        HttpURLConnection connection = HttpDownloads.openConnection(item.url, "audio/*", null, 30000, 60000);
        // A text/html answer is refused, and the connection is closed before the exception is
        // thrown.
        if (HttpDownloads.hasUnacceptableContentType(connection, Collections.singletonList("text/html"))) {
            connection.disconnect();
            throw new IOException("Unacceptable content-type.");
        }
        return connection.getInputStream();
    }

    /**
     * Closes only the output stream, even when a read or write fails; the caller owns the input
     * stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The type travels with every error so receivers can tell which sound failed.
     */
    private void broadcastError(int type, String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
