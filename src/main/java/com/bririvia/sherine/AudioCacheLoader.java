/*
 * Runs each request on the IntentService's worker thread: it reads the named file into a map,
 * registers that map with AudioCacheService, and broadcasts the outcome locally.
 */
package com.bririvia.sherine;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map and registers it under that name
 * (AudioCacheService.getCache finds it). It tells LOADED, FILE_NOT_FOUND or ERROR, each with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerCache is reached only when open succeeds, so a failed load leaves whatever
            // was registered under that name as it was.
            AudioCacheService.registerCache(filename, AudioCacheMap.open(this, filename));
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file is told
            // apart from a broken one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bririvia.sherine.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent)
        );
    }
}
