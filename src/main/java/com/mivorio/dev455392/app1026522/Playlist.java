package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, shuffle and repeat modes and the player
 * state of the service playing it. Built by a PlaylistExpander from the parallel string arrays
 * files/titles/descriptions/track types, saved and loaded as JSON by a PlaylistLoader.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistTrigger { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC means the track ended by itself; ONE_TRACK repeats a track only then, while a
     * MANUAL skip moves on.
     */
    enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Track type of an entry whose file is the URL of a podcast RSS feed. */
    static final String TRACK_TYPE_RSS = "rss";

    String id;
    String name;
    /** Asset folder in front of asset item paths; null or "" for none. */
    String folder;
    /** Class name of the activity that shows one item of this list. */
    String ownerClass;
    String author, artist, album, genre, category, description, copyright, link, url, imageUrl, artwork;
    PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in SHUFFLE mode: a permutation of the item indexes. */
    private int[] order;
    /**
     * An index into items, never a position in the play order; a stale value out of range makes
     * currentItem() null.
     */
    private volatile int currentIndex = -1;

    /**
     * Whether the track types hold an entry that must be fetched (a feed), so the list has to be
     * expanded by a playlist manager rather than built at once.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Only entries present in both arrays count, and the type is compared without regard to
        // case, so "RSS" also marks a feed.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TRACK_TYPE_RSS.equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before lists are compared; they need no preparation. */
    static void validate() {
    }

    int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isPlayable(int index) {
        AudioItem item = get(index);
        return item != null && !item.isUnstreamable();
    }

    String uriAt(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals is null-safe, so a null uri finds the first item with a null url;
            // when there are duplicates, the first index wins.
            if (TextUtils.equals(uri, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no item is current. */
    int currentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem currentItem() {
        return get(currentIndex);
    }

    /** Same logical list (same id); false for null. */
    boolean matches(Playlist other) {
        // Two lists with null ids also match, since TextUtils.equals treats two nulls as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same list object. */
    boolean isSame(Playlist other) {
        return this == other;
    }

    boolean sharesOrderWith(Playlist other) {
        // Arrays.equals takes two null orders as equal, so two lists that were never shuffled
        // share an order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order for SHUFFLE mode. */
    void shuffle() {
        // Builds the identity list 0..n-1 and shuffles it, so for three items the order may become
        // [2, 0, 1]; currentIndex is left as it is.
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indexes.get(i);
        }
        order = newOrder;
    }

    /**
     * Moves to the next item in play order. A track that ends by itself repeats in ONE_TRACK mode;
     * past the last item the list wraps only in ALL_TRACKS mode.
     * @return whether there is a current item to play
     */
    boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // A track that ended is repeated only when one is current; with no current item this
            // returns false.
            return isValidIndex(currentIndex);
        }
        // Traced: sequential with three items and current 2 gives moveTo(3), which wraps to 0 in
        // ALL_TRACKS and otherwise fails with the index kept. Shuffled with order [2, 0, 1],
        // current 0 sits at position 1, so the next index is order[2] = 1. With no current item,
        // play starts at position 0.
        return moveTo(position(currentIndex) + 1);
    }

    /** Moves to the previous item in play order, wrapping only in ALL_TRACKS mode. */
    boolean previous() {
        int position = position(currentIndex);
        // A missing current item is treated as position 0, so, like the first item, it steps to
        // -1, which only ALL_TRACKS turns into the last position.
        return moveTo((position < 0 ? 0 : position) - 1);
    }

    /**
     * Takes a play position, not an item index; when it returns false, currentIndex is unchanged.
     */
    private boolean moveTo(int position) {
        if (items.isEmpty()) {
            return false;
        }
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // A position below the start wraps to the last one, and a position past the end wraps
            // to the first.
            position = position < 0 ? items.size() - 1 : 0;
        }
        currentIndex = isShuffled() ? order[position] : position;
        return true;
    }

    private boolean isShuffled() {
        // The order is null until shuffle() runs and is ignored whenever its length differs from
        // the item count; play then goes in list order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int position(int index) {
        // Linear search of the order; an index not in it, such as -1, gives -1.
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    /**
     * Only the fields below are saved: the descriptive fields such as author and artist, the
     * shuffle order and the player state are not, so a loaded list has them null or at their
     * defaults and plays in list order until shuffle() runs.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(item.toJson());
        }
        // org.json drops a key whose value is null, and fromJson reads such a key back as null
        // through optString.
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("ownerClass", ownerClass).put("trigger", trigger.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex).put("items", jsonItems);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClass = json.optString("ownerClass", null);
        // getString throws JSONException when a mode key is missing, and valueOf throws
        // IllegalArgumentException for a name that is not a constant.
        playlist.trigger = PlaylistTrigger.valueOf(json.getString("trigger"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // The index is not checked against the item count; an out-of-range value just makes
        // currentItem() null.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        JSONArray jsonItems = json.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            playlist.items.add(AudioItem.fromJson(jsonItems.getJSONObject(i)));
        }
        return playlist;
    }

    /**
     * Builds a Playlist: from its settings alone (a skeleton for a manager to expand), or with the
     * items of the parallel resource arrays. Entries of type {@link #TRACK_TYPE_RSS} are feeds whose
     * items are fetched, so expand() must then run on a worker thread.
     */
    static class PlaylistExpander {
        String id;
        String name;
        String ownerClass;
        PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String author, artist, album, genre, category, description, copyright, link, url, imageUrl, artwork;

        /**
         * Gathered across all entries in file order, with each feed's items in the order the feed
         * lists them.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that cancel() and the getters, called from another thread, see the writes of
         * the expanding thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander setSources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {
            Resources resources = context.getResources();
            // Reads the four arrays and expands them at once, on the calling thread.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds an item per plain entry and the items of each feed entry. A feed that cannot be
         * fetched or parsed makes build() return null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // Checking cancelled before each entry stops the loop between entries; a shorter
                // titles, descriptions or track types array leaves the missing values null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = i < trackTypes.length ? trackTypes[i] : null;
                    if (TRACK_TYPE_RSS.equalsIgnoreCase(type)) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, AudioItem.StreamType.of(type)));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // The first failing feed ends the whole expansion; items gathered before it stay
                // in the list, but failed makes build() return null.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Held in the field that cancel() reads, so another thread can disconnect it
            // mid-download.
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // 15 s to connect and 30 s between reads; a timeout is a SocketTimeoutException,
                // which is an IOException, so the expansion fails.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Only 200 is accepted; any other code, other 2xx codes included, fails the
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the stream.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Android's parser resolves namespaces: "itunes:duration" comes as prefix and name.
                        String tag = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName()
                                : parser.getName();
                        // An item tag starts a new entry; tags outside any item, such as the
                        // channel's own title, are skipped because item is null.
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.StreamType.REMOTE);
                        } else if (item != null && "enclosure".equals(tag)) {
                            // Reads the enclosure's url attribute; with several enclosures the
                            // last one wins, and a missing attribute leaves url null.
                            item.url = parser.getAttributeValue(null, "url");
                        } else if (item != null) {
                            readItemField(parser, tag, item);
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        // Only items that got an enclosure url are kept; an item without one is
                        // dropped.
                        if (item.url != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void readItemField(XmlPullParser parser, String tag, AudioItem item)
                throws IOException, XmlPullParserException {
            if ("title".equals(tag)) {
                // nextText reads the element's text and leaves the parser on its end tag, which
                // the loop's next() then moves past.
                item.title = parser.nextText();
            } else if ("description".equals(tag)) {
                item.description = parser.nextText();
            } else if ("pubDate".equals(tag)) {
                item.year = parser.nextText();
            } else if ("itunes:author".equals(tag)) {
                item.artist = parser.nextText();
            } else if ("itunes:subtitle".equals(tag)) {
                item.subtitle = parser.nextText();
            } else if ("itunes:duration".equals(tag)) {
                item.duration = parseSeconds(parser.nextText());
            }
        }

        /** "ss", "mm:ss" or "hh:mm:ss" to seconds; 0 when unreadable. */
        private static int parseSeconds(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part multiplies the total so far by 60: "1:02:03" gives (1 × 60 + 2) ×
                    // 60 + 3 = 3723, and "45" gives 45.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                // Any part that is not an integer, an empty text included, makes the whole value
                // 0.
                return 0;
            }
            return seconds;
        }

        /** The Playlist with this expander's settings and items, or null when a feed failed. */
        Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClass = ownerClass;
            playlist.trigger = trigger;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.category = category;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.link = link;
            playlist.url = url;
            playlist.imageUrl = imageUrl;
            playlist.artwork = artwork;
            // The items are copied, so a later change to the expander's items leaves the built
            // list alone.
            playlist.items.addAll(items);
            return playlist;
        }

        /** May be called from another thread: stops the expansion and any feed download. */
        void cancel() {
            cancelled = true;
            // Read once into a local so that the null test and disconnect() see the same
            // connection.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a Playlist with its save time as JSON in the app's private files, and opens and
     * reads such a file.
     */
    static class PlaylistLoader {
        enum LoadCancelMode { NONE, CANCELLED }

        /** When the opened file was saved (ms since the epoch). */
        long timestamp;
        /**
         * Set from another thread to stop open() between reads; once it is set, json and timestamp
         * are left as they were.
         */
        volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;

        private Playlist playlist;
        /**
         * Set only by a successful open(), so readPlaylist() needs that call first.
         */
        private JSONObject json;
        private boolean failed;
        private volatile boolean opening;
        private volatile boolean reading;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void open(Context context, String filename) throws IOException {
            opening = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked after each 8 KB read, so a cancel takes effect
                    // within one buffer.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    // UTF-8 matches what save() writes; getLong throws JSONException when
                    // savedTime is absent, and that becomes an IOException below.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("savedTime");
                }
            } catch (JSONException e) {
                // Only unreadable JSON sets failed; a missing file passes through as
                // FileNotFoundException without setting it.
                failed = true;
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                opening = false;
            }
        }

        Playlist readPlaylist(Context context) throws IOException {
            reading = true;
            try {
                // JSONExceptions from fromJson become an IOException here, while an
                // IllegalArgumentException for an unknown mode passes through as it is.
                playlist = fromJson(json.getJSONObject("playlist"));
                return playlist;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Unreadable playlist", e);
            } finally {
                reading = false;
            }
        }

        void save(Context context, String filename) throws IOException {
            try {
                // The save time is the current clock; the playlist must have been passed to the
                // constructor.
                String text = new JSONObject().put("savedTime", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Playlist not saved", e);
            }
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isCancelled() {
            return cancelMode != LoadCancelMode.NONE;
        }

        boolean isOpening() {
            return opening;
        }

        boolean isReading() {
            return reading;
        }
    }
}
