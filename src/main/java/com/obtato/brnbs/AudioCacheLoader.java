package com.obtato.brnbs;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file written by AudioCacheSaver, one intent at a time on a worker thread, and
 * broadcasts LOADED with the map, or ERROR, each with the file name. A missing file (first run)
 * or a corrupt one loads as an empty map, so the cache can still be saved afterwards.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcastError(filename);
            return;
        }

        AudioCacheMap cache;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new AtomicFile(getFileStreamPath(filename)).openRead()));
            cache = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (EOFException e) {
            e.printStackTrace();
            cache = new AudioCacheMap();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            cache = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(filename);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent loaded = new Intent();
        loaded.setAction("com.obtato.brnbs.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The map rides in the broadcast, so it is kept to this app.
        loaded.setPackage(getPackageName());
        loaded.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
        loaded.putExtra("com.obtato.brnbs.extra.AUDIO_CACHE", cache);
        sendBroadcast(loaded);
    }

    private void broadcastError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obtato.brnbs.AudioCacheLoader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
