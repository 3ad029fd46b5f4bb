/*
 * Setters reach items through item(), which creates a new CacheItem when one is missing, while
 * getters go through getItem(), which returns CacheItem.empty() and adds nothing. Reads and writes
 * both count as uses, since the backing map keeps access order. save writes the items eldest first
 * and open reads them back in that order, so a reopened map evicts in the same order. State
 * changes reach listener while the map's lock is held.
 */
package com.bririvia.sherine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by URI, the least recently used first. Past its capacity the eldest item
 * is dropped and its file deleted. An item's file lies in the cache directory under a name made
 * from its URI. The map is saved to and opened from the app's private files as JSON. Its methods
 * are synchronized, since the saver and the updater use a map on their own threads.
 */
public class AudioCacheMap {
    /**
     * Told of an item dropped for lack of room; successful is false when its file could not be
     * deleted.
     */
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean successful);
    }

    /**
     * A map with no room, which the service takes for no map at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Added to an item's file path to give the path its download is written to before it is
     * moved into place.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Told by drop() of each item evicted for room; open() leaves it null, and drop checks for
     * that.
     */
    public RemovalListener removalListener;
    /**
     * Called inside setItemState while the map's lock is held; null means no one is told.
     */
    public AudioCacheController.StatusListener listener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, RemovalListener removalListener) {
        this.removalListener = removalListener;
        // In access order, the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after every put; with capacity 2, putting a third new
                // key makes the size 3 and drops the least recently used of the three.
                if (size() <= capacity) {
                    return false;
                }
                // drop runs before the entry leaves the map and finds the file from the key alone,
                // so it needs nothing else from the entry.
                drop(eldest.getKey());
                return true;
            }
        };
    }

    /**
     * Deletes the file of a dropped item, if there is one, and tells the removal listener.
     */
    private void drop(String key) {
        String path = getFilePath(key);
        File file = new File(path);
        // A file that does not exist counts as removed; only a failed delete of an existing file
        // reports false.
        boolean successful = !file.exists() || file.delete();
        if (removalListener != null) {
            removalListener.onRemoved(key, path, successful);
        }
    }

    /**
     * The item of the key, made READY if the map has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // With capacity 0, as in EMPTY, this put evicts the new item at once, so changes made
            // through the returned item are not kept.
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public final synchronized boolean isDownloaded(String key) {
        // Reading through getItem counts as a use and moves a present item to the newest end.
        return getItem(key).available;
    }

    public final synchronized boolean hasItem(String key) {
        // containsKey does not change the access order, so checking for an item never delays its
        // eviction.
        return items.containsKey(key);
    }

    /**
     * The URI's file in the cache directory, named by the URI's name-based UUID, so that different
     * URIs get different files.
     */
    public final String getFilePath(String key) {
        // Not synchronized because the name depends only on the key; nameUUIDFromBytes hashes the
        // UTF-8 bytes into a type 3 UUID, so the same URI maps to the same file name on every run.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), name).getPath();
    }

    public final synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public final String createTempPath(String key) {
        return getFilePath(key) + TEMP_SUFFIX;
    }

    public final synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    /**
     * An empty item when the map has none for the key.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never adds to the map, so looking up an unknown URI neither grows it nor evicts
        // anything.
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * Every state set is told to listener.
     */
    public final synchronized void setItemState(String key, CacheItem.State state) {
        // The state is stored before the listener is told, so a listener that reads the map back
        // sees the new state.
        item(key).state = state;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public final synchronized void setItemAvailable(String key, boolean isAvailable) {
        item(key).available = isAvailable;
    }

    public final synchronized void setItemValue(String key, int value) {
        item(key).value = value;
    }

    public final synchronized void setItemValueState(String key, int value, CacheItem.State state) {
        setItemValue(key, value);
        setItemState(key, state);
    }

    /**
     * The folder "audio" in the app's cache directory. The platform points java.io.tmpdir at the
     * app's cache directory when the app starts, so no Context is needed: the service builds its
     * first map in a field initializer, before it has one.
     */
    public final String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Takes in every item of the other map; where both have a URI, the other map's item wins.
     */
    public final synchronized void merge(AudioCacheMap other) {
        // putAll goes through put, so each item taken becomes newest in the other map's order, and
        // once the total passes this map's capacity the eldest are dropped and their files
        // deleted.
        items.putAll(other.items);
    }

    /**
     * Writes the items, the eldest first, to the app's private file as a JSON array.
     */
    public final synchronized void save(Context context, String filename) throws IOException {
        JSONArray json = new JSONArray();
        try {
            // open reads entries back in this order, so the reopened map evicts in the same order
            // as this one.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("available", item.available).put("value", item.value)
                        .put("tempPath", item.tempPath));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single IOException for bad data and failed writes alike.
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save, with the service's cache size and no listeners. Throws
     * FileNotFoundException when the file is missing and IOException when it holds no such map.
     */
    public static AudioCacheMap open(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which the loader reports
        // apart from other IOExceptions.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Built with the current cache size, so a file holding more items than that evicts the
        // eldest as they are read, and drop deletes their files even without a listener.
        AudioCacheMap result = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            JSONArray json = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                // item() creates each entry in file order, so the last entry read ends up newest.
                CacheItem item = result.item(entry.getString("key"));
                item.state = CacheItem.State.valueOf(entry.getString("state"));
                item.available = entry.getBoolean("available");
                item.value = entry.getInt("value");
                item.tempPath = entry.getString("tempPath");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return result;
    }
}
