/*
 * Runs on the IntentService's worker thread, one request at a time, and saves the map it finds in
 * AudioCacheService's registry rather than one handed in, so only a map registered under the file
 * name can be written. It goes to the foreground as soon as it is created and reports the outcome
 * by local broadcast.
 */
package com.bririvia.sherine;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to the app's private
 * file of that name. It tells SAVED, CANCELLED when no map is registered under the name, or ERROR,
 * each with the request's FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService, which asks for startForeground at once.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
        // A name with no registered map is not an error: nothing is written and CANCELLED is told.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (cache == null) {
                result = "CANCELLED";
            } else {
                cache.save(this, filename);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so a receiver can match the reply to the
        // file name it asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bririvia.sherine.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent)
        );
    }

    /**
     * The notification that keeps the saver and the updater in the foreground while they write a
     * cache file. Its channel is the one AudioCacheService makes.
     */
    static Notification savingNotification(Context context) {
        // The channel id has to match the channel AudioCacheService creates, since on Android 8
        // and later a notification is posted only to an existing channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
