/*
 * Runs SetRingtoneService.onHandleIntent directly on intents carrying an AudioItem, its asset
 * folder and a RingtoneManager type. It then drains the main looper so the service's broadcasts
 * reach a receiver that collects them in answers. A success must give exactly one
 * ACTION_RINGTONE_SET answer whose uri names a MediaStand row. That uri must agree with
 * RingtoneManager's actual default for the type, and the row's columns and stored bytes must be
 * right. A failure must give ACTION_ERROR answers carrying a message, and leave no rows.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.LocalMediaServer;

/**
 * SetRingtoneService run on its intents, with a small MediaStore stand-in registered for the "media"
 * authority (rows in memory, files in the app's cache folder).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder holding track1.wav, passed as the folder for ASSET items. The remote and live
     * items pass "" instead.
     */
    private static final String FOLDER = "Audio130328/playlist_589650_576382_130328";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they arrived. A new list is made for each test, since JUnit creates
     * a new instance per test.
     */
    private final List<Intent> answers = new ArrayList<Intent>();
    private MediaStand mediaStore;
    private SetRingtoneService service;

    @Before
    public void setUp() {
        // Registers MediaStand under "media", MediaStore's authority, so that media rows and files
        // for this app resolve to it.
        mediaStore = Robolectric.setupContentProvider(MediaStand.class, "media");
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches a filter only if all of its categories appear in the filter. Listing
        // DEFAULT lets answers that carry that category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        Uri uri = setAndExpectSuccess(new AudioItem("track1.wav", "Track One", "", AudioItem.Source.ASSET), FOLDER,
                RingtoneManager.TYPE_RINGTONE);
        // The uri's last segment is the id MediaStand's insert handed out, which is also its key
        // in rows.
        ContentValues row = mediaStore.rows.get(uri.getLastPathSegment());
        assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Track One", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The row must end with IS_PENDING at 0 once the file has been written.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(read(app.getAssets().open(FOLDER + "/track1.wav")), mediaStore.bytes(uri));
    }

    @Test
    public void aRemoteFileBecomesTheDefaultAlarm() throws Exception {
        // Port 0 lets the system choose a free port, read back through getPort, because this
        // item's URL is built here.
        LocalMediaServer server = new LocalMediaServer().start(0);
        try {
            String url = "http://localhost:" + server.getPort() + "/audio/track.wav";
            Uri uri = setAndExpectSuccess(new AudioItem(url, "Remote Track", "", AudioItem.Source.REMOTE), "",
                    RingtoneManager.TYPE_ALARM);
            ContentValues row = mediaStore.rows.get(uri.getLastPathSegment());
            assertEquals("Alarms", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            // The expected bytes are fetched again from the same URL and compared with what was
            // written to the provider's file.
            assertArrayEquals(read(new URL(url).openStream()), mediaStore.bytes(uri));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLiveStreamAMissingAssetOrAnUnknownTypeGiveAnError() {
        set(new AudioItem("http://localhost:8087/stream", "Live Stream", "", AudioItem.Source.LIVE_STREAM), "",
                RingtoneManager.TYPE_NOTIFICATION);
        set(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), FOLDER, RingtoneManager.TYPE_NOTIFICATION);
        set(new AudioItem("track1.wav", "Track One", "", AudioItem.Source.ASSET), FOLDER, 3);
        // The three calls above must each give one ACTION_ERROR answer: a live stream, an asset
        // missing from FOLDER, and type 3. Type 3 is none of TYPE_RINGTONE (1), TYPE_NOTIFICATION
        // (2) or TYPE_ALARM (4).
        assertEquals(3, answers.size());
        for (Intent answer : answers) {
            assertEquals(SetRingtoneService.ACTION_ERROR, answer.getAction());
            assertTrue(answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).length() > 0);
        }
        assertTrue(mediaStore.rows.isEmpty());
    }

    /** Sets the sound and checks the answer and the default; returns the new MediaStore uri. */
    private Uri setAndExpectSuccess(AudioItem item, String folder, int type) {
        set(item, folder, type);
        // Exactly one answer is allowed, so a success that also reported an error would fail here.
        assertEquals(1, answers.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, answers.get(0).getAction());
        Uri uri = Uri.parse(answers.get(0).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        // Compared by last path segment (the row id), so only the id has to agree with the default
        // the settings hold.
        assertEquals(uri.getLastPathSegment(), RingtoneManager.getActualDefaultRingtoneUri(app, type).getLastPathSegment());
        return uri;
    }

    private void set(AudioItem item, String folder, int type) {
        service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        // Broadcasts sent during the service call are delivered on the main looper. Idling it runs
        // the receiver before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Copies the whole stream in 4096-byte chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /** MediaStore stand-in: rows by id, each row's file in the cache folder. */
    public static class MediaStand extends ContentProvider {
        /**
         * Row values keyed by the id string. The map is package-visible so that tests can read the
         * rows directly.
         */
        final Map<String, ContentValues> rows = new HashMap<String, ContentValues>();
        private File folder;

        @Override
        public boolean onCreate() {
            // Each row's file lives in cache/media and is named by the row's id.
            folder = new File(getContext().getCacheDir(), "media");
            return folder.mkdirs();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from the row count, so the first insert returns the given uri with "/1"
            // appended. The values are copied into a new ContentValues.
            String id = String.valueOf(rows.size() + 1);
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, Long.parseLong(id));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Merges the new values into the row named by the uri's last segment, and always
            // reports one row changed.
            rows.get(uri.getLastPathSegment()).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return rows.remove(uri.getLastPathSegment()) != null ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same WAV type.
            return "audio/x-wav";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns mode strings such as "w" or "rw" into open flags. Opening for
            // writing creates the id-named file.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Nothing here is answered by query; it returns null.
            return null;
        }

        /**
         * Reads back the file that was written through openFile for the uri's row id.
         */
        byte[] bytes(Uri uri) throws IOException {
            return read(new FileInputStream(new File(folder, uri.getLastPathSegment())));
        }
    }
}
