package com.obtato.brnbs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an asset track the url is a file name relative to the playlist's
 * folder; otherwise it is an http(s) address. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. A PODCAST entry is a feed that the playlist manager expands into
     * REMOTE items, so it is never left in a built list.
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        PODCAST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * Reads a track type token of the resource arrays. An empty or unknown token is taken
         * from the file: an http(s) address is REMOTE, anything else an ASSET.
         */
        public static Source parse(String type, String file) {
            String token = type != null ? type.trim().toLowerCase(Locale.US) : "";
            if ("asset".equals(token) || "file".equals(token)) {
                return ASSET;
            }
            if ("remote".equals(token) || "url".equals(token) || "audio".equals(token) || "mp3".equals(token)) {
                return REMOTE;
            }
            if ("live_stream".equals(token) || "live".equals(token) || "stream".equals(token) || "radio".equals(token)
                    || "shoutcast".equals(token) || "icecast".equals(token)) {
                return LIVE_STREAM;
            }
            if ("podcast".equals(token) || "rss".equals(token) || "feed".equals(token) || "atom".equals(token)) {
                return PODCAST;
            }
            return isHttp(file) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String url;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source != null ? source : Source.parse(null, this.url);
    }

    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    static boolean isHttp(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** True when the item has a network address worth sharing. */
    public boolean hasUrl() {
        return url != null && url.length() > 0 && !isAsset();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when the item is a file on a web server that can be downloaded into the cache. */
    public boolean isCacheable() {
        return !isAsset() && !source.isLive() && isHttp(url);
    }

    /** Same track: the same url and the same title. An item without url matches nothing. */
    public boolean isSameAs(AudioItem other) {
        if (other == null || url == null || url.length() == 0) {
            return false;
        }
        String thisTitle = title != null ? title : "";
        String otherTitle = other.title != null ? other.title : "";
        return url.equals(other.url) && thisTitle.equals(otherTitle);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameAs(b);
    }

    /** The shared item that stands for "no track"; it is the same track as nothing. */
    public static AudioItem emptyItem() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
