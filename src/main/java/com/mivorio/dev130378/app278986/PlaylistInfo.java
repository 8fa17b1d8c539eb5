package com.mivorio.dev130378.app278986;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The descriptive texts of a playlist, under the names the playlist managers copy from a playlist to
 * its expander and from there into the expanded playlist. Shared by Playlist and Playlist.PlaylistExpander.
 */
class PlaylistInfo {

    public String description;
    public String copyright;
    public String author;
    public String link;
    public String imageUrl;
    public String website;
    public String type;
    public String artist;
    public String album;
    public String genre;
    public String image;
    public String creator;
    public String annotation;
    public String info;
    public String category;
    public String basePath;
    public String mediaType;
    public String artworkPath;
    public String iconPath;
    public String artwork;
    public String defaultIcon;
    public String year;
    public String url;

    /**
     * Copies every text field, nulls included, so a text unset in from is cleared here too.
     */
    void copyInfo(PlaylistInfo from) {
        try {
            for (Field field : infoFields())
                field.set(this, field.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the texts that are set into json, each under its field name. */
    void writeInfo(JSONObject json) throws JSONException {
        try {
            for (Field field : infoFields())
                json.putOpt(field.getName(), field.get(this));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void readInfo(JSONObject json) {
        try {
            // A key missing from json sets its field to null, so reading replaces every text, not
            // only the ones present.
            for (Field field : infoFields())
                field.set(this, json.optString(field.getName(), null));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every non-static String field declared here counts as an info text, with its field name as
     * the JSON key. Adding a field includes it in copy, write and read. Renaming one changes its
     * key.
     */
    private static List<Field> infoFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : PlaylistInfo.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers()))
                fields.add(field);
        }
        return fields;
    }
}
