/*
 * Holds the data for one track. Two items are equal by url alone, and an item has two serial
 * forms: JSON through toJson and fromJson, and a Parcel through writeToParcel and CREATOR, which
 * must write and read fields in the same order. StreamType decides where a track comes from: ASSET
 * and FILE count as local, REMOTE and LIVE as remote.
 */
package com.mivorio.dev455392.app1026522;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a Playlist: an asset, a file, a remote file (e.g. a podcast episode) or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the lower-case names are the track types of the resource arrays. */
    enum StreamType {
        /**
         * toJson and the Parcel both store name(), so renaming a constant breaks reading of saved
         * or parcelled items.
         */
        ASSET, FILE, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }

        /**
         * Matches names without regard to case, and anything else, null included, gives FILE.
         * Example: Remote gives REMOTE, while podcast gives FILE.
         */
        static StreamType of(String trackType) {
            for (StreamType type : values()) {
                if (type.name().equalsIgnoreCase(trackType)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Has no url, title or description; isSameAs excludes it by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.FILE);

    String url;
    String title;
    String description;
    String artist;
    String album;
    /** The publication date (RFC 822 in feeds). */
    String year;
    String subtitle;
    /** Length in seconds, 0 when unknown. */
    int duration;
    StreamType streamType;

    AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** A placeholder that is the same as no other item. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false.
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        // Example: two items with the same url are the same, and EMPTY equals nothing, not even
        // itself. Two other items whose urls are both null also count as the same, since
        // TextUtils.equals treats two nulls as equal.
        return other != null && this != EMPTY && other != EMPTY && TextUtils.equals(url, other.url);
    }

    boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    boolean isRemote() {
        // LIVE counts as remote.
        return streamType == StreamType.REMOTE || streamType == StreamType.LIVE;
    }

    boolean isLocal() {
        return !isRemote();
    }

    /** Remote items can be fetched into the cache; callers leave live streams out. */
    boolean isDownloadable() {
        // Also true for LIVE items.
        return isRemote();
    }

    /** An item without an address cannot be streamed. */
    boolean isUnstreamable() {
        // Both a null and an empty url count.
        return TextUtils.isEmpty(url);
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null fields are left out, and
        // fromJson's optString(key, null) then restores null. type holds the upper-case constant
        // name.
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("subtitle", subtitle)
                .put("duration", duration).put("type", streamType.name());
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null),
                json.optString("description", null), StreamType.of(json.optString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        item.subtitle = json.optString("subtitle", null);
        // A missing or non-numeric duration reads as 0, the unknown value.
        item.duration = json.optInt("duration");
        return item;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(subtitle);
        out.writeInt(duration);
        // The stream type is written by name and read back with valueOf.
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so these three reads match the first
            // three writes; streamType is set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.subtitle = in.readString();
            item.duration = in.readInt();
            // valueOf is case-sensitive, which holds because writeToParcel wrote name().
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
