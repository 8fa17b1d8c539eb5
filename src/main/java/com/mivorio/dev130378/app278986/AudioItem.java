package com.mivorio.dev130378.app278986;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist; immutable. The alias fields hold the same value as the field they stand for
 * (uri = url = path, year = details = detail, type = kind = trackType).
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, named in the resource arrays R.array.*_track_types by its code. */
    public enum Type {
        /** A file inside the playlist's folder in the app's assets. */
        ASSET("asset"),
        /** A remote file that can be downloaded. */
        FILE("file"),
        /** A live stream. */
        STREAM("stream"),
        /** A remote .pls or .m3u station playlist, expanded into its streams by the playlist manager. */
        PLAYLIST("playlist");

        /**
         * The code, not the constant's name, is what a Parcel carries. Renaming a constant keeps
         * old parcels readable; changing a code does not.
         */
        final String code;

        Type(String code) {
            this.code = code;
        }

        /** The type of a track-type code (case does not matter). */
        static Type of(String code) {
            for (Type type : values()) {
                // A null code throws NullPointerException; createFromParcel checks for null first.
                if (type.code.equalsIgnoreCase(code.trim()))
                    return type;
            }
            // Also raised out of createFromParcel when a parcel holds an unknown code.
            throw new IllegalArgumentException("unknown track type: " + code);
        }

        /**
         * Only STREAM counts as live; PLAYLIST does not.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        public boolean isLiveStream() {
            return isLive();
        }

        public boolean isStream() {
            return isLive();
        }
    }

    /**
     * All fields are null, including type, so the empty item is neither an asset nor remote.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

    public final String uri;
    public final String url;
    public final String path;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final String details;
    public final String detail;
    public final Type type;
    public final Type kind;
    public final Type trackType;

    /** An asset's uri is its file name inside the playlist's folder. */
    AudioItem(String uri, String title, String description, String album, String artist, String year,
            Type type) {
        // The aliases are set here and are never parcelled, so they always equal their source
        // field.
        this.uri = this.url = this.path = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = this.details = this.detail = year;
        this.type = this.kind = this.trackType = type;
    }

    /** The one empty item; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static AudioItem none() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A web address, not an asset: it can be downloaded (unless live) and is worth sharing. */
    public boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        return isRemote();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean shouldShareUri() {
        return isRemote();
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    public boolean showsUrl() {
        return isRemote();
    }

    public boolean isShareable() {
        return isRemote();
    }

    public boolean isWebLink() {
        return isRemote();
    }

    /** Same track: the same uri. The empty item and null match nothing. */
    public boolean isSameAs(AudioItem other) {
        // Compared by identity with EMPTY. An item with a null uri matches nothing, not even
        // itself.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public boolean isSameItem(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameAs(other);
    }

    public boolean matches(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isSame(AudioItem other) {
        return isSameAs(other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false; a null second item also gives false, through isSameAs.
        return a != null && a.isSameAs(b);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type goes as its code; a null type goes as null.
        out.writeString(type != null ? type.code : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String album = in.readString(), artist = in.readString(), year = in.readString();
            String code = in.readString();
            // A parcelled empty item comes back as a new all-null item, not EMPTY. It still
            // matches nothing because its uri is null.
            return new AudioItem(uri, title, description, album, artist, year, code != null ? Type.of(code) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
