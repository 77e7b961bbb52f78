package com.obtato.brnbs;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by uri. Every method is synchronized, since the service's receivers and
 * the activities' background tasks use the map at the same time. It travels as a Parcelable in
 * the saver's start intent and the loader's broadcast; the listener is not parcelled.
 * Not Serializable, so putExtra(String, AudioCacheMap) resolves to the Parcelable overload.
 */
public class AudioCacheMap implements CachedTrackInfo, Parcelable {

    /**
     * A sentinel compared by identity; AudioCacheService replaces it by a fresh map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Version of the format written by write and read by read.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private static boolean isEmpty(String uri) {
        return uri == null || uri.length() == 0;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = isEmpty(uri) ? null : items.get(uri);
        if (item == null) {
            return CacheItem.empty();
        }
        return new CacheItem(item);
    }

    /**
     * The map is built before the service has a Context, so the directory comes from
     * java.io.tmpdir, which the Android runtime sets to the app's cache directory.
     */
    @Override
    public String getCacheDirPath() {
        return System.getProperty("java.io.tmpdir") + "/audio";
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        if (isEmpty(uri)) {
            return;
        }
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (isEmpty(uri)) {
            return;
        }
        CacheListener notify;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            notify = changeStatus(item, status);
        }
        if (notify != null) {
            notify.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        if (isEmpty(uri)) {
            return;
        }
        CacheListener notify;
        synchronized (this) {
            notify = changeStatus(obtain(uri), status);
        }
        // The listener is called outside the lock, as it may call back from another thread.
        if (notify != null) {
            notify.onStatusChanged(uri, status);
        }
    }

    /**
     * Returns the listener to tell when the status changed, else null.
     */
    private CacheListener changeStatus(CacheItem item, CacheItem.Status status) {
        if (item.status == status) {
            return null;
        }
        item.status = status;
        return listener;
    }

    @Override
    public synchronized void setFilePath(String uri, String filePath) {
        if (isEmpty(uri)) {
            return;
        }
        obtain(uri).filePath = (filePath == null) ? "" : filePath;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        if (isEmpty(uri)) {
            return;
        }
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return !isEmpty(uri) && items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = isEmpty(uri) ? null : items.get(uri);
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = isEmpty(uri) ? null : items.get(uri);
        return (item == null) ? CacheItem.Status.NONE : item.status;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = isEmpty(uri) ? null : items.get(uri);
        return (item == null) ? "" : item.filePath;
    }

    /**
     * The SHA-1 of the uri in hex, plus the URL's extension so a MIME type can still be guessed
     * from the name: stable per uri and free of collisions across hosts.
     */
    @Override
    public String getFileName(String uri) {
        if (isEmpty(uri)) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(Charset.forName("UTF-8")));
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    @Override
    public String generatePath(String uri) {
        if (isEmpty(uri)) {
            return "";
        }
        return getCacheDirPath() + "/" + getFileName(uri);
    }

    /**
     * Writes the entries in the private format of AudioCacheSaver and AudioCacheLoader, the
     * status by name.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
        }
    }

    /**
     * Reads what write wrote. An unknown version or status name throws IllegalArgumentException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IllegalArgumentException("Unknown cache file version " + version);
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.progress = source.readInt();
                item.filePath = source.readString();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
