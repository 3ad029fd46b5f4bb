/*
 * Holds one playlist track's title, description, path and track type; the player page shows the
 * title and joins the path to the audio host to get the fetch URI.
 */
package com.bririvia.sherine;

/**
 * One track of a playlist. path is the track's file or URL as the playlist gives it.
 */
public class AudioItem {
    public String title;
    public String description;
    public String path;
    public String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
