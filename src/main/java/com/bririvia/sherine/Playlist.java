/*
 * Playlist is a plain album record with a mutable track list, and its two nested helpers produce
 * one. PlaylistLoader reads a JSON file from the app's private files with open and turns it into a
 * Playlist with parse, or writes one with save. PlaylistExpander collects tracks from parallel
 * arrays and builds a Playlist. Both keep a volatile state that another thread may set to
 * CANCELLED to stop the work between chunks or tracks.
 */
package com.bririvia.sherine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its properties and its tracks. It is kept as JSON in the app's private
 * files by PlaylistLoader and grown from resource arrays by PlaylistExpander.
 */
public class Playlist {
    /**
     * id and name are fixed at construction; the other properties and the track list may change.
     */
    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file (open, then parse) or writes one (save). The state moves from PENDING
     * to RUNNING to DONE or FAILED; another thread may set it to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the reading loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Modification time of the opened file, in milliseconds since the epoch.
         */
        public long lastModified;
        private final Playlist playlist;
        /**
         * Raw file text kept between open and parse, so parse needs open to have run first.
         */
        private String text;

        public PlaylistLoader() {
            // save needs a playlist, so a loader made here serves only open and parse.
            this(null);
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's private files. Throws FileNotFoundException when it is
         * missing.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The read happens before the cancel check, so after a cancel at most one more
                // chunk is read and dropped, and text keeps only what came before.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded once at the end, so a multi-byte character split across buffers stays
                // whole.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * Builds the playlist from the opened file. A file that is not a playlist fails with an
         * IOException.
         */
        public Playlist parse(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                // id, tracks and each track's path are required and throw JSONException when
                // absent. The other keys fall back to "" through optString.
                Playlist result = new Playlist(json.getString("id"), json.optString("name"));
                result.title = json.optString("title");
                result.author = json.optString("author");
                result.description = json.optString("description");
                result.artwork = json.optString("artwork");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title"),
                            track.optString("description"), track.getString("path"),
                            track.optString("trackType")));
                }
                // finish leaves a cancelled state as it is, so a cancelled load still returns the
                // playlist but is not marked DONE.
                finish();
                return result;
            } catch (JSONException e) {
                // A malformed file becomes FAILED and reaches the caller as an IOException with
                // the JSON error as its cause.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist this loader was made with to the app's private files.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // The keys mirror those parse reads. A null value is left out by put, and
                    // parse then reads it back as "".
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("path", item.path)
                            .put("trackType", item.trackType));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                // Only JSON errors set FAILED; an I/O error from writing passes through and leaves
                // the state RUNNING.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        private void finish() {
            // Keeps a cancel that arrives during the work. open and save set RUNNING at their
            // start, which replaces a cancel set before they began.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }

    /**
     * Builds a playlist with the given id and name, the properties set on it and the tracks given
     * to addTracks. Once cancelled it adds no more tracks and builds nothing.
     */
    public static class PlaylistExpander {
        /**
         * Copied into the playlist by build, so they must be set before it.
         */
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Reuses PlaylistLoader's LoadState and is volatile, so a cancel from another thread stops
         * addTracks between tracks.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and track type at the same
         * index; a shorter array gives "" for the rest.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A cancelled expander stays cancelled; otherwise each call marks it RUNNING.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Example: three files with a one-element titles array give the titles titles[0],
                // "" and "".
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        at(trackTypes, i)));
            }
            // Returns itself so that calls chain, as in addTracks(...).addTracks(...).build().
            return this;
        }

        private static String at(String[] values, int index) {
            // Entries past files.length are ignored, and a null array throws NullPointerException.
            return index < values.length ? values[index] : "";
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            // The collected tracks are copied, so a later addTracks does not change a playlist
            // already built.
            playlist.tracks.addAll(tracks);
            state = PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        public void cancel() {
            // Unconditional, so it also marks a finished expander cancelled, and any later build
            // returns null.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }
}
