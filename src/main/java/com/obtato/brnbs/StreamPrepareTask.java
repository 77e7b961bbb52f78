/*
 * Reads a track's tags on a background thread and hands them to whichever single callback the
 * constructor stored. doInBackground picks the data source by URL scheme, reads the tags through
 * readTags and releases the retriever in every case. onPostExecute passes the result to
 * deliverTags, which sends a TrackInfoListener the empty stream data and a TagsCallback the tags.
 */
package com.obtato.brnbs;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream, from its URL or path.
 */
class StreamPrepareTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackInfoListener listener;
    private final TagsCallback tagsCallback;

    /**
     * Each constructor sets exactly one of the two callbacks and leaves the other null.
     */
    StreamPrepareTask(TrackInfoListener listener) {
        this.listener = listener;
        this.tagsCallback = null;
    }

    StreamPrepareTask(TagsCallback tagsCallback) {
        this.listener = null;
        this.tagsCallback = tagsCallback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        // A null or empty URL gives null, which a TagsCallback receives as four nulls.
        if (url == null || url.length() == 0)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file://") ? Uri.parse(url).getPath() : url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A source the retriever cannot read gives null, like an empty URL.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        deliverTags(listener, tagsCallback, tags);
    }
}
