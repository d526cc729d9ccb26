package com.valmelia.wsfdffghhfff;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the word in the screen's track types array.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track entry, spelled in the track types arrays as the lower-case constant name.
     * A PLAYLIST entry names a remote M3U file; expanding the playlist replaces it by its tracks.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromWord(String word) {
            return valueOf(word.trim().toUpperCase(java.util.Locale.US));
        }

        String word() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public final String title;
    public final String description;
    public final String uri;
    public String artist;
    public String album;
    public String year;
    public final TrackType type;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * A packaged asset, found under the playlist's folder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which the download cache can keep.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * The uri is a web address worth sharing: a remote file or a live stream.
     */
    public boolean isShareable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /**
     * The same track: the same uri. The empty item matches nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /**
     * A shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, uri, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
