/*
 * Holds at most one MediaPlayer, replacing it on each ACTION_PLAY and freeing it on failure and in
 * onDestroy. The playlist is kept in a static field, so it stays even while no service instance
 * exists.
 */
package com.bririvia.sherine;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The player's service: plays the local file that a page hands it with ACTION_PLAY.
 * PlaylistManager hands it each playlist that it loads or expands, and it keeps the last one.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.bririvia.sherine.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.bririvia.sherine.extra.PATH";

    /**
     * volatile, so a playlist set on one thread is seen at once by readers on others.
     */
    static volatile Playlist playlist;
    /**
     * Plays the last file handed in; null before the first, or when it could not be played.
     */
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without ACTION_PLAY only start the service.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Stops what plays and plays the file at path from its start.
     */
    private void play(String path) {
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare is synchronous and runs on the main thread, as onStartCommand does.
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("AudioService", "Unable to play " + path, e);
            // On failure the half-set player is freed, and player stays null until the next file.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
