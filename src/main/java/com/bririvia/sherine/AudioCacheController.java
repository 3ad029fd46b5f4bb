/*
 * Lists what a page can do with the audio cache once the service is bound: look up items by key,
 * start or cancel downloads (with optional autoplay), set an item's state, value and availability,
 * and pick or load the cache file. The player page passes the track's URI both as a key and as
 * from_path.
 */
package com.bririvia.sherine;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheController {
    /**
     * Told of each change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    String getTempPath(String key);

    boolean isDownloaded(String key);

    boolean hasItem(String key);

    String getFilePath(String key);

    CacheItem getItem(String key);

    boolean deleteItem(String key);

    /**
     * The player page takes false as a fetch that did not start and ends it at once.
     */
    boolean download(String from_path);

    boolean startDownload(String from_path, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void setItemAvailable(String from_path, boolean isAvailable);

    void setItemState(String from_path, CacheItem.State state);

    void setItemValueState(String from_path, int value, CacheItem.State state);

    void setItemValue(String from_path, int value);

    void cancelDownload(String from_path);

    void setCurrentFile(String filename);

    void loadIfNotFound(String filename);

    String getCacheDirectory();
}
