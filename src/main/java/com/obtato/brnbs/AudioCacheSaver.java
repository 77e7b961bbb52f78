package com.obtato.brnbs;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of each start intent to the app's private file of the given name, one
 * intent at a time on a worker thread, and broadcasts SAVED or ERROR with that name. The file is
 * replaced whole, so a crash never leaves a torn file.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.obtato.brnbs.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.obtato.brnbs.extra.FILENAME");

        if (cache != null && filename != null && filename.length() > 0) {
            AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                cache.write(out);
                out.flush();
                file.finishWrite(stream);
                broadcast("com.obtato.brnbs.AudioCacheSaver.broadcast.SAVED", filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                if (stream != null) {
                    file.failWrite(stream);
                }
            }
        }

        broadcast("com.obtato.brnbs.AudioCacheSaver.broadcast.ERROR", filename);
    }

    /**
     * Every outcome echoes the file name, since AudioCacheService acts only on the save it
     * started.
     */
    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
