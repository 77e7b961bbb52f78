package com.obtato.brnbs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that fetches the details shown in the track info dialog. Results reach the
 * callbacks only from onPostExecute, so a cancelled task never touches its activity again.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a file's tags on the UI thread. All four are null when they could not be read.
     */
    public interface TagsCallback {
        void onTagsLoaded(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Values are
     * trimmed; an empty one counts as absent.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata tags = new TrackMetadata();
        tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (tags.artist == null)
            tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (tags.year == null) {
            // A date such as "20190412T000000.000Z" gives the year "2019".
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.matches("\\d{4}.*"))
                tags.year = date.substring(0, 4);
        }
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a tag result to whichever callback the task was given. A TrackInfoListener gets the
     * empty stream data: its activities show no tags.
     */
    static void deliverTags(TrackInfoListener listener, TagsCallback tagsCallback, TrackMetadata tags) {
        if (listener != null) {
            listener.onTrackInfoCompleted(StreamMetadata.empty());
        } else if (tagsCallback != null) {
            if (tags != null)
                tagsCallback.onTagsLoaded(tags.title, tags.artist, tags.album, tags.year);
            else
                tagsCallback.onTagsLoaded(null, null, null, null);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        if (value == null)
            return null;
        value = value.trim();
        return value.length() > 0 ? value : null;
    }
}
