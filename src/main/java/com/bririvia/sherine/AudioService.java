package com.bririvia.sherine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's service. PlaylistManager hands it each playlist that it loads or expands, and it
 * keeps the last one.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
