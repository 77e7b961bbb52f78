package com.obtato.brnbs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The task owns the descriptor it is given and closes it.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackInfoListener listener;
    private final TagsCallback tagsCallback;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
        this.tagsCallback = null;
    }

    AssetTrackInfoTask(TagsCallback tagsCallback) {
        this.listener = null;
        this.tagsCallback = tagsCallback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor points into the APK, so the asset's offset and length are needed.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        deliverTags(listener, tagsCallback, tags);
    }
}
