/*
 * Marks one URI as downloaded in a cache file and saves the file. It works on the registered map
 * when the service has one, so that map's listener sees the change, and otherwise on a copy read
 * from the file, which is saved back and not kept. Requests run one at a time on the
 * IntentService's worker thread, after the service has gone to the foreground.
 */
package com.bririvia.sherine;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records that KEY was downloaded in the map of the cache file AUDIO_CACHE_FILENAME
 * (the registered one, or else the one in the file) and saves that map to its file. It tells SAVED,
 * CANCELLED when the file has no map (neither registered nor saved), or ERROR, each with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and the rest).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService, which asks for startForeground at once.
        startForeground(
                R.id.audio_cache_updater_notification,
                AudioCacheSaver.savingNotification(this)
        );
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored and no broadcast is sent.
        if ("com.bririvia.sherine.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
            String filename = intent.getStringExtra(
                    "com.bririvia.sherine.extra.AUDIO_CACHE_FILENAME"
            );
            String key = intent.getStringExtra("com.bririvia.sherine.extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // Checking for the file first turns a missing file into CANCELLED; without the
                // check open would throw FileNotFoundException and the request would end as ERROR.
                if (cache == null && getFileStreamPath(filename).exists()) {
                    cache = AudioCacheMap.open(this, filename);
                }
                if (cache == null) {
                    result = "CANCELLED";
                } else {
                    // Availability is set before the state, so a listener told DOWNLOADED already
                    // finds isDownloaded true; a map read from the file has no listener, so only a
                    // registered map tells anyone.
                    cache.setItemAvailable(key, true);
                    cache.setItemState(key, CacheItem.State.DOWNLOADED);
                    cache.save(this, filename);
                }
            } catch (IOException e) {
                result = "ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.bririvia.sherine.AudioCacheUpdater.broadcast." + result)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtras(intent)
            );
        }
    }
}
