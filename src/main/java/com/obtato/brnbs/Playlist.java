package com.obtato.brnbs;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes. Rows, indexes
 * and TRACK_INDEX extras always use the list's own order; shuffle only changes the order in which
 * advance and previous move through it.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistUpdateMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user's "next" (MANUAL) or the end of a track (COMPLETED, which
     * repeats a ONE_TRACK list).
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static Random random = new Random();

    public String id;
    public String name = "";
    public String description = "";
    public String category = "";
    public String author = "";
    public String artwork = "";
    /** Asset tracks are opened as folder + "/" + url when the folder is not empty. */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    /** Play order while shuffling; made again when the list size no longer fits it. */
    private int[] shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSameAs(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its items. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** True when every track of the other list is in this one. */
    public boolean containsAll(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        for (int i = 0; i < other.size(); i++) {
            if (indexOf(other.getItem(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public synchronized void shuffle() {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
        shuffleOrder = order;
    }

    /** Index of the track at a place in the play order. */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    /** Place of a track in the play order, -1 for none. */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in play order. At the first track it wraps to the last when all
     * tracks repeat, otherwise it stays. Returns the new current index, -1 for an empty list.
     */
    public synchronized int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(size - 1);
        } else if (position == -1) {
            currentIndex = trackAt(0);
        }
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. A finished track (COMPLETED) of a ONE_TRACK list
     * stays. After the last track it wraps to the first when all tracks repeat; otherwise the
     * index stays and -1 says that there is no next track.
     */
    public synchronized int advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /** Starts the shuffle randomness afresh; playlists keep no other shared state. */
    public static void resetState() {
        random = new Random();
    }

    /**
     * True when the resource arrays hold a track that the playlist manager must expand (a
     * podcast feed), so the list is loaded and expanded asynchronously.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = readArray(resources, typesResId);
        String[] files = readArray(resources, filesResId);
        for (int i = 0; i < files.length; i++) {
            String type = i < types.length ? types[i] : null;
            if (files[i] != null && files[i].length() > 0 && AudioItem.Source.parse(type, files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    private static String[] readArray(Resources resources, int resId) {
        try {
            String[] array = resources.getStringArray(resId);
            return array != null ? array : new String[0];
        } catch (Resources.NotFoundException e) {
            return new String[0];
        }
    }

    private static String valueAt(String[] array, int index) {
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    /**
     * Builds a playlist: on the activity's side from the resource arrays without network, on the
     * manager's worker thread by expanding the arrays' podcast feeds (addTracks).
     */
    public static class PlaylistBuilder {

        private enum BuildState {
            WAITING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final Pattern YEAR = Pattern.compile("\\b(?:19|20)\\d\\d\\b");

        public String playlistId;
        public String name = "";
        public String description = "";
        public String category = "";
        public String author = "";
        public String artwork = "";
        /** When null, build() uses the playlist id as the folder. */
        public String folder;
        public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName = "";

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile BuildState state = BuildState.WAITING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name != null ? name : "";
        }

        /** Adds the tracks of the resource arrays that need no network; feeds are left out. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = readArray(resources, filesResId);
            String[] titles = readArray(resources, titlesResId);
            String[] descriptions = readArray(resources, descriptionsResId);
            String[] types = readArray(resources, typesResId);
            for (int i = 0; i < files.length; i++) {
                String file = valueAt(files, i);
                AudioItem.Source source = AudioItem.Source.parse(valueAt(types, i), file);
                if (file.length() > 0 && !source.isExpandable()) {
                    items.add(new AudioItem(file, valueAt(titles, i), valueAt(descriptions, i), source));
                }
            }
            return this;
        }

        /**
         * The EXPAND work: adds every track of the arrays, each podcast feed fetched over HTTP and
         * replaced by its episodes. A feed that cannot be fetched or read is left out; when nothing
         * was added and a feed failed, build() returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(BuildState.RUNNING);
            int count = files != null ? files.length : 0;
            int failedFeeds = 0;
            for (int i = 0; i < count && !isCancelled(); i++) {
                String file = valueAt(files, i);
                String title = valueAt(titles, i);
                AudioItem.Source source = AudioItem.Source.parse(valueAt(types, i), file);
                if (file.length() == 0) {
                    continue;
                }
                if (!source.isExpandable()) {
                    items.add(new AudioItem(file, title, valueAt(descriptions, i), source));
                    continue;
                }
                try {
                    readFeed(download(file), file, title);
                } catch (IOException e) {
                    e.printStackTrace();
                    failedFeeds++;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    failedFeeds++;
                }
            }
            moveTo(items.isEmpty() && failedFeeds > 0 ? BuildState.FAILED : BuildState.DONE);
            return this;
        }

        /** GET of the feed, redirects followed by HttpDownloads. */
        private byte[] download(String address) throws IOException {
            HttpURLConnection http = HttpDownloads.openConnection(address,
                    "application/rss+xml, application/atom+xml, application/xml, text/xml, */*", null, 15000, 30000);
            try {
                InputStream in = http.getInputStream();
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            throw new InterruptedIOException("cancelled");
                        }
                        body.write(buffer, 0, read);
                    }
                    return body.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                http.disconnect();
            }
        }

        /** Adds one REMOTE item per RSS item or Atom entry with an audio enclosure, in feed order. */
        private void readFeed(byte[] feed, String feedUrl, String fallbackTitle) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Prefixed names such as itunes:author are matched as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(feed), null);
            String channelTitle = "";
            String channelDescription = "";
            String channelAuthor = "";
            String channelArtwork = "";
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem episode = null;
            boolean inImage = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName().toLowerCase(Locale.US);
                    if (tag.equals("item") || tag.equals("entry")) {
                        episode = new AudioItem("", "", "", AudioItem.Source.REMOTE);
                    } else if (tag.equals("image")) {
                        inImage = true;
                    } else if (tag.equals("itunes:image") && channelArtwork.length() == 0 && episode == null) {
                        channelArtwork = attribute(parser, "href");
                    } else if (tag.equals("enclosure") || (tag.equals("link") && "enclosure".equals(parser.getAttributeValue(null, "rel")))) {
                        String type = attribute(parser, "type");
                        String href = attribute(parser, tag.equals("enclosure") ? "url" : "href");
                        if (episode != null && episode.url.length() == 0 && href.length() > 0 && (type.length() == 0 || type.startsWith("audio/"))) {
                            episode.url = new URL(new URL(feedUrl), href).toString();
                        }
                    } else if (tag.equals("title") || tag.equals("url") || tag.equals("itunes:author") || tag.equals("pubdate")
                            || tag.equals("published") || tag.equals("description") || tag.equals("itunes:summary")
                            || tag.equals("content:encoded") || tag.equals("content") || tag.equals("summary") || tag.equals("subtitle")) {
                        String text = readText(parser);
                        if (episode != null) {
                            if (tag.equals("title")) {
                                episode.title = text;
                            } else if (tag.equals("itunes:author")) {
                                episode.artist = text;
                            } else if (tag.equals("pubdate") || tag.equals("published")) {
                                Matcher year = YEAR.matcher(text);
                                episode.year = year.find() ? year.group() : "";
                            } else if (episode.description.length() == 0 && !tag.equals("url")) {
                                episode.description = plainText(text);
                            }
                        } else if (inImage) {
                            if (tag.equals("url") && channelArtwork.length() == 0) {
                                channelArtwork = text;
                            }
                        } else if (tag.equals("title")) {
                            if (channelTitle.length() == 0) {
                                channelTitle = text;
                            }
                        } else if (tag.equals("itunes:author")) {
                            channelAuthor = text;
                        } else if (channelDescription.length() == 0 && !tag.equals("url")) {
                            channelDescription = plainText(text);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName().toLowerCase(Locale.US);
                    if ((tag.equals("item") || tag.equals("entry")) && episode != null) {
                        if (episode.url.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if (tag.equals("image")) {
                        inImage = false;
                    }
                }
                if (isCancelled()) {
                    return;
                }
                event = parser.next();
            }
            String album = channelTitle.length() > 0 ? channelTitle : fallbackTitle;
            for (int i = 0; i < episodes.size(); i++) {
                AudioItem item = episodes.get(i);
                if (item.title.length() == 0) {
                    item.title = fallbackTitle;
                }
                if (item.artist.length() == 0) {
                    item.artist = channelAuthor;
                }
                item.album = album;
                items.add(item);
            }
            if (description == null || description.length() == 0) {
                description = channelDescription;
            }
            if (author == null || author.length() == 0) {
                author = channelAuthor;
            }
            if (artwork == null || artwork.length() == 0) {
                artwork = channelArtwork;
            }
        }

        private static String attribute(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            return value != null ? value.trim() : "";
        }

        /** The text of the current element, nested elements included; leaves the parser on its end tag. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            int depth = 1;
            while (depth > 0) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("unexpected end of feed");
                }
            }
            return text.toString().trim();
        }

        private static String plainText(String html) {
            return Html.fromHtml(html).toString().replaceAll("\\s+", " ").trim();
        }

        /**
         * The playlist of the builder's fields and tracks, with the first track current; null
         * when cancelled or when every feed failed.
         */
        public Playlist build() {
            if (state == BuildState.CANCELLED || state == BuildState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.folder = folder != null ? folder : (playlistId != null ? playlistId : "");
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /**
         * Called on another thread while addTracks runs, which stops at the next track or the
         * next block a download reads.
         */
        public void cancel() {
            moveTo(BuildState.CANCELLED);
        }

        private synchronized void moveTo(BuildState next) {
            if (state != BuildState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isWaiting() {
            return state == BuildState.WAITING;
        }
    }

    /**
     * Saves one playlist as JSON in the app's files, or loads it back with the time of the save.
     * Cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistStore {

        public enum StoreState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        private static final Charset UTF_8 = Charset.forName("UTF-8");

        public volatile StoreState state = StoreState.IDLE;
        /** Milliseconds since the epoch of the save; 0 when the file has none. */
        public long timestamp;

        private JSONObject snapshot;
        private Playlist loaded;

        public PlaylistStore() {
        }

        /** Takes a copy of the playlist now, since the activity goes on changing it. */
        public PlaylistStore(Playlist playlist) {
            try {
                snapshot = toJson(playlist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A missing file throws FileNotFoundException, other read errors IOException; a file that
         * is not a saved playlist leaves the store FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(StoreState.LOADING);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    text.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject root = new JSONObject(new String(text.toByteArray(), UTF_8));
                JSONObject json = root.getJSONObject("playlist");
                JSONArray list = json.optJSONArray("items");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = list.getJSONObject(i);
                    String url = track.optString("url", "");
                    AudioItem item = new AudioItem(url, track.optString("title", ""), track.optString("description", ""),
                            enumValue(AudioItem.Source.class, track.optString("source"), AudioItem.Source.parse(null, url)));
                    item.artist = track.optString("artist", "");
                    item.album = track.optString("album", "");
                    item.year = track.optString("year", "");
                    tracks.add(item);
                }
                Playlist playlist = new Playlist(tracks);
                playlist.id = json.has("id") ? json.getString("id") : null;
                playlist.name = json.optString("name", "");
                playlist.description = json.optString("description", "");
                playlist.category = json.optString("category", "");
                playlist.author = json.optString("author", "");
                playlist.artwork = json.optString("artwork", "");
                playlist.folder = json.optString("folder", "");
                playlist.repeatMode = enumValue(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
                playlist.shuffleMode = enumValue(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
                int index = json.optInt("currentIndex", -1);
                playlist.currentIndex = playlist.isValidIndex(index) ? index : (tracks.isEmpty() ? -1 : 0);
                timestamp = root.optLong("timestamp", 0);
                loaded = playlist;
                moveTo(StoreState.LOADED);
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(StoreState.FAILED);
            }
        }

        /**
         * Writes the copy to a temporary file and renames it over the old one, so a cancelled or
         * failed save leaves the old file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(StoreState.SAVING);
            if (snapshot == null) {
                moveTo(StoreState.FAILED);
                throw new IOException("no playlist to save");
            }
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject root = new JSONObject();
                root.put("formatVersion", 1);
                root.put("timestamp", timestamp);
                root.put("playlist", snapshot);
                text = root.toString();
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
                throw new IOException(e.toString());
            }
            String temporaryName = filename + ".tmp";
            OutputStream out = context.openFileOutput(temporaryName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(UTF_8));
            } finally {
                out.close();
            }
            File temporary = context.getFileStreamPath(temporaryName);
            if (isCancelled()) {
                temporary.delete();
                return;
            }
            if (!temporary.renameTo(context.getFileStreamPath(filename))) {
                temporary.delete();
                moveTo(StoreState.FAILED);
                throw new IOException("cannot replace " + filename);
            }
            moveTo(StoreState.SAVED);
        }

        /** The loaded playlist, stopped; null when nothing was loaded. */
        public Playlist toPlaylist(Context context) {
            return loaded;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        private synchronized void moveTo(StoreState next) {
            if (state != StoreState.CANCELLED) {
                state = next;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray list = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source.name());
                list.put(track);
            }
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.getCurrentIndex());
            json.put("items", list);
            return json;
        }

        private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
