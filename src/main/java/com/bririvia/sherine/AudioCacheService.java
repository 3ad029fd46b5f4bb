/*
 * Runs an Android service that owns the in-memory AudioCacheMap for one current cache file,
 * answers item queries against it, and drives the helper services FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater through intents. Their results come back as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update the map, the
 * in-flight markers (pendingLoadFile, pendingSaveFile, queuedFile, downloadingUris) and the
 * activeDownloads count, then re-announce the outcome as AudioCache.broadcast events. A static
 * registry maps cache file names to maps, so a map stays reachable by name while it is saved or
 * loaded. The service stays in the foreground while downloads run; when the count returns to zero
 * it saves the cache if it changed since the last completed save and leaves the foreground.
 */
package com.bririvia.sherine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController by forwarding item queries and setters to the map held in cache,
 * and turns start intents from onStartCommand into the same calls. Queries return "", false or
 * CacheItem.empty() and setters do nothing when cache is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Handles outcomes of AudioCacheSaver. Each branch acts only when the reported name equals
     * pendingSaveFile, so a late result for an earlier save is ignored. After success, cancel or
     * error it clears the marker and starts the load waiting in queuedFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.sherine.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Only a completed save moves lastSaveTime; after a cancelled or failed save
                    // it keeps its old value, so pending changes still count as unsaved and the
                    // next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // startSave refuses a name equal to pendingSaveFile, so this reset is what
                    // allows the same file to be saved again later.
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile also clears queuedFile when it starts that name; the explicit
                        // reset covers the case where loadFile skipped it because the same load
                        // was already pending.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.bririvia.sherine.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.bririvia.sherine.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheLoader in two modes chosen by the MERGE_AND_DELETE extra. A
     * normal load of the current file is started by loadFile and tracked by pendingLoadFile. A
     * merge-and-delete load is started by loadIfNotFound, is not tracked by pendingLoadFile, and
     * its failures send no client broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.sherine.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean deleteMerged = intent.getBooleanExtra(
                            "com.bririvia.sherine.extra.MERGE_AND_DELETE",
                            false
                    );
                    boolean update = false;
                    if (deleteMerged) {
                        // Merge the current cache into the loaded one, adopt it and delete its file.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)
                        ) {
                            // Reads the map registered under the loaded name; if nothing is
                            // registered there, the event changes nothing and no LOADED broadcast
                            // is sent.
                            final AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.removalListener = removalListener;
                                    loadedCache.listener = cacheListener;
                                    // The in-use map's entries go into the loaded map, not the
                                    // other way round; the identity check keeps a map from being
                                    // merged into itself.
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.merge(cache);
                                    }
                                    cache = loadedCache;
                                    // The adopted map is registered under currentFile, not under
                                    // the loaded name, so the loaded file's entries now belong to
                                    // the current file; the loaded name's registry entry is
                                    // removed below.
                                    registerCache(currentFile, cache);
                                }
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is ignored, and the loaded name is
                                    // marked not found whether or not a file existed.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Records the name in preferences, so later loadIfNotFound calls
                                // skip this file instead of loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                update = true;
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                            }
                        }
                    } else {
                        // A normal load is applied only while its file is still current; a result
                        // for a file that is no longer current is left unapplied and sends no
                        // broadcast.
                        if (filename.equals(currentFile)) {
                            // With allowLoadMerge true, switchCurrentFile adopts the map
                            // registered under this name and merges the in-memory map into it. If
                            // no map is registered, it creates an empty one and calls loadFile,
                            // which does nothing while pendingLoadFile still names this file.
                            switchCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            update = true;
                        }
                    }
                    if (update) {
                        // Counts the load or merge as a change, so the next saveIfChanged writes
                        // the merged state back to the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Merge loads never set pendingLoadFile, so a normal load that may be in
                        // flight keeps its marker.
                        if (!deleteMerged) {
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if ("com.bririvia.sherine.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
                // Only the load named in pendingLoadFile is reported; cancels for superseded loads
                // are dropped.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            } else if ("com.bririvia.sherine.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
                boolean deleteMerged = intent.getBooleanExtra(
                        "com.bririvia.sherine.extra.MERGE_AND_DELETE",
                        false
                );
                // A missing file for a merge load is only recorded, so loadIfNotFound will not
                // request it again; clients get no error broadcast for it.
                if (deleteMerged) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.bririvia.sherine.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
                boolean deleteMerged = intent.getBooleanExtra(
                        "com.bririvia.sherine.extra.MERGE_AND_DELETE",
                        false
                );
                // Errors of merge loads are dropped without a broadcast; only the tracked normal
                // load reports one.
                if (!deleteMerged && filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finished for a cache file other than the current one. KEY carries the downloaded URI and
     * PATH the file it was written to.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.sherine.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.sherine.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bririvia.sherine.extra.PATH");
                    // The autoplay intent is sent once the updater reports success, before any
                    // bookkeeping; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.bririvia.sherine.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.bririvia.sherine.extra.AUTOPLAY_INTENT"
                        );
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A key still in downloadingUris was counted in activeDownloads, so it is
                    // removed and the count released; for any other key only the DOWNLOADED event
                    // is passed on.
                    if (isPending(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                // downloadingUris is kept null rather than empty; markDownloading
                                // and isPending both accept null.
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The count is clamped at zero, so an unmatched release cannot push it
                        // negative. When the last download ends, the cache is saved if it changed,
                        // and stopForeground(true) leaves the foreground and removes the download
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bririvia.sherine.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error from the updater only release the bookkeeping for a pending
                // key; unlike success they send no client broadcast.
                String key = intent.getStringExtra("com.bririvia.sherine.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bririvia.sherine.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bririvia.sherine.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. isCurrent tells whether startDownload tagged the request with
     * the current cache file. An event for another file is still applied to the current map when
     * that map's isDownloaded reports true for the URI; otherwise only a DOWNLOADED event has an
     * effect, by being forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra(
                    "com.bririvia.sherine.extra.AUDIO_CACHE_FILENAME"
            );
            // Computed once per event, from the AUDIO_CACHE_FILENAME extra compared with
            // currentFile at the moment the event arrives.
            boolean isCurrent = audioCacheFile != null && audioCacheFile.equals(currentFile);
            if ("com.bririvia.sherine.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) {
                    final String toPath = intent.getStringExtra("com.bririvia.sherine.extra.TO_PATH");
                    cache.setItemState(fromUri, CacheItem.State.DOWNLOADING);
                    // Adds the URI to downloadingUris, so a download reported here counts as
                    // pending for the finishing events, whether or not this service instance
                    // started it.
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            } else if ("com.bririvia.sherine.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.bririvia.sherine.extra.TO_PATH");
                        // Marks the item available and DOWNLOADED in the current map before any
                        // client hears of it.
                        cache.setItemAvailable(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.State.DOWNLOADED);

                        // Autoplay fires only for a download applied to the current map, before
                        // the pending bookkeeping runs.
                        if (intent.getBooleanExtra("com.bririvia.sherine.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.bririvia.sherine.extra.AUTOPLAY_INTENT"
                            );
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the URI is removed from downloadingUris, because isPending
                        // looks it up in that set.
                        boolean pending = isCurrent || isPending(fromUri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only a current-file or pending download releases a slot of
                        // activeDownloads.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // with the SET_DOWNLOADED action and that file's name; the updater answers
                    // through AudioCacheUpdaterReceiver. This runs even when the branch above also
                    // applied the event to the current map.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.bririvia.sherine.extra.TO_PATH");
                        if (
                                audioCacheFile != null &&
                                        audioCacheFile.length() > 0 &&
                                        fromUri.length() > 0 &&
                                        toPath != null &&
                                        toPath.length() > 0
                        ) {
                            final Intent updateIntent = new Intent(
                                    "com.bririvia.sherine.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // All extras of the downloader event, including the autoplay ones,
                                // are copied first; the three puts below then set the file, key
                                // and path explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.bririvia.sherine.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFile
                            );
                            updateIntent.putExtra(
                                    "com.bririvia.sherine.extra.KEY",
                                    fromUri
                            );
                            updateIntent.putExtra(
                                    "com.bririvia.sherine.extra.PATH",
                                    toPath
                            );
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.bririvia.sherine.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) {
                    long progress = intent.getLongExtra("com.bririvia.sherine.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bririvia.sherine.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.bririvia.sherine.extra.TO_PATH");
                    // Shows only the last path segment: the text after the last '/', or after the
                    // last '\' when there is no '/'. For "/data/audio/a1.mp3" the text is
                    // "a1.mp3"; a path with neither separator is shown whole, and a missing
                    // TO_PATH gives "".
                    String filename = "";
                    if (toPath != null) {
                        String tempName = toPath;
                        int separator = tempName.lastIndexOf('/');
                        if (separator < 0) {
                            separator = tempName.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            tempName = tempName.substring(separator + 1);
                        }
                        filename = tempName;
                    }
                    // The shared builder keeps its other settings between uses. The byte counts
                    // are narrowed to int because setProgress takes int values.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );
                }
            } else if ("com.bririvia.sherine.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) {
                    // The item is marked CANCELLED whenever the event applies, but the pending
                    // marker and count are released only for a current-file or pending download.
                    cache.setItemState(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bririvia.sherine.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) {
                    cache.setItemState(fromUri, CacheItem.State.ERROR);
                    // A non-empty downloader message is forwarded in the FILE extra of the ERROR
                    // broadcast; without one, the generic error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.bririvia.sherine.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bririvia.sherine.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file whose map is in cache; "" means none has been chosen yet, which
     * setCurrentFile treats as the first switch.
     */
    private String currentFile = "";
    /**
     * Name of a load to start once the running save finishes; "" means none.
     */
    private String queuedFile = "";
    /**
     * Receiver fields are created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download is in flight; null whenever it would be empty, so each removal path
     * resets it to null when the last URI goes.
     */
    private Set<String> downloadingUris;
    /**
     * Name of the normal load whose result is awaited; loadFile will not start the same name twice
     * while it is set, and the result handlers compare against it. Null until onCreate sets "".
     */
    private String pendingLoadFile;
    /**
     * Name of the save whose result is awaited; startSave skips a name equal to it, and
     * AudioCacheSaverReceiver only accepts results for it.
     */
    private String pendingSaveFile;
    /**
     * Times from System.currentTimeMillis() of the last cache change and the last completed save;
     * both start at 0, so nothing counts as changed until a change is recorded.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. It rises with each
     * startForegroundNotification call and falls, never below 0, when a pending download finishes,
     * is cancelled or fails.
     */
    private int activeDownloads;
    /**
     * Given to each map this service creates or adopts; announces a removed entry as DELETED when
     * successful is true, and otherwise as an ERROR carrying the unable_to_delete_file message
     * with the path.
     */
    private AudioCacheMap.RemovalListener removalListener =
        new AudioCacheMap.RemovalListener() {
            @Override
            public final void onRemoved(final String key, final String path, boolean successful) {
                if (successful) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path)
                    );
                }
            }
        };
    /**
     * Field initializers run in textual order, so removalListener is already set here while
     * cacheListener, declared later, is still null; onCreate therefore attaches cacheListener
     * itself.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), removalListener);
    /**
     * Static, so one registry is shared by all code in the process; registerCache creates it
     * lazily as a ConcurrentHashMap, which rejects null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores the map under a non-empty name, or removes the name when cache is null; a null or
     * empty name does nothing. Creates the registry on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Writes true under "notfound_" plus the name into private preferences named after this
     * class's simple name, the same key loadIfNotFound reads; apply() writes to disk
     * asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            String preferenceName = AudioCacheService.class.getSimpleName();
            SharedPreferences preferences =
                    context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, so it can be found through
     * getCache, and records the name in pendingSaveFile. A request for a name already being saved
     * is dropped, so several save requests during one save collapse into it. Null or empty names
     * and a null map are ignored.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(pendingSaveFile)) {
                final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                registerCache(filename, cacheMap);
                saveIntent.putExtra("com.bririvia.sherine.extra.FILENAME", filename);
                pendingSaveFile = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
            }
        }
    }

    /**
     * Makes filename current. A map already registered under it is adopted and given this
     * service's listeners; with allowLoadMerge true, the previous in-memory map is merged into it
     * first. Without a registered map, a fresh empty one is registered and a load is requested,
     * whose result arrives later through AudioCacheLoaderReceiver. currentFile is set last, after
     * the map switch.
     */
    private void switchCurrentFile(String filename, boolean allowLoadMerge) {
        AudioCacheMap fileCache = getCache(filename);
        if (fileCache == null) {
            cache = new AudioCacheMap(getCacheSize(), removalListener);
            cache.listener = cacheListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            fileCache.removalListener = removalListener;
            fileCache.listener = cacheListener;
            if (allowLoadMerge && cache != null && fileCache != cache) {
                fileCache.merge(cache);
            }
            cache = fileCache;
        }
        currentFile = filename;
    }

    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Starts AudioCacheLoader with a plain startService for a non-empty name and records it in
     * pendingLoadFile; the same name is not requested twice while pending. Starting a different
     * name replaces the marker, so cancel and error reports for the earlier load are then ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(pendingLoadFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.bririvia.sherine.extra.FILENAME", filename);
                pendingLoadFile = filename;
                AudioCacheService.this.startService(loadIntent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Each query below reads the current map and returns a neutral value, "" or false or
     * CacheItem.empty(), when cache is null.
     */
    @Override
    public final String getTempPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getTempPath(key);
        }
        return result;
    }

    // Get from cache.
    @Override
    public final boolean isDownloaded(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(key);
        }
        return result;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(key);
        }
        return result;
    }

    @Override
    public final String getFilePath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(key);
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns true when the item was cached and a deletion was started, or when it had no file on
     * disk; the deletion's outcome arrives later as a DELETED or ERROR broadcast. Returns false
     * for a null map, an empty key, no connectivity or an uncached key. An empty stored path still
     * returns true and changes nothing.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (cache != null && key != null && key.length() > 0) {

            if (!ConnectivityChecker.isConnected() || !cache.hasItem(key)) {
                // Nothing is deleted if not connected or not cached.
                return false;
            }
            final String path = cache.getFilePath(key);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the cache field when it runs, so it updates whichever map
                    // is current at that moment; on success the item is marked unavailable and
                    // READY.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cache.setItemAvailable(key, false);
                                cache.setItemState(key, CacheItem.State.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(
                                    key,
                                    getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    }).execute(path);
                } else {
                    // With no file on disk the item is reset at once, and no DELETED broadcast is
                    // sent.
                    cache.setItemAvailable(key, false);
                    cache.setItemState(key, CacheItem.State.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean download(String from_path) {
        return startDownload(from_path, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy exists and overwrite is
     * false (sending ALREADY_IN_CACHE), or when a download was requested. Returns false for a null
     * map, an empty path or no connectivity. The pending check comes first, so a repeat request
     * neither restarts the download nor takes another foreground slot.
     */
    @Override
    public final boolean startDownload(String from_path, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(from_path)) {
            return true;
        }
        if (cache != null && from_path != null && from_path.length() > 0) {
            // An entry whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cache.hasItem(from_path)) {
                String filePath = cache.getFilePath(from_path);
                File file = new File(filePath);
                if (file.exists()) {
                    // already have a copy of the file.
                    cache.setItemState(from_path, CacheItem.State.READY);
                    broadcastAlreadyInCache(from_path, filePath);
                    return true;
                }
            }
            if (!ConnectivityChecker.isConnected()) {
                return false;
            }
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            // Entering the foreground raises activeDownloads before the request is sent; the
            // receivers lower it when this download ends.
            startForegroundNotification(notification);
            // Add a queued state for this download.
            // Ensure path exists
            cache.setItemState(from_path, CacheItem.State.QUEUED);
            File cacheDir = new File(cache.getCacheDirectory());
            cacheDir.mkdirs();
            // The temp path is created and stored on the item, while TO_PATH below is the item's
            // final file path.
            String tempPath = cache.createTempPath(from_path);
            cache.setTempPath(from_path, tempPath);
            // Download the file.
            Intent downloadIntent = new Intent(
                AudioCacheService.this,
                FileDownloader.class
            );
            downloadIntent.putExtra(
                "com.bririvia.sherine.extra.FROM_URI",
                from_path
            );
            downloadIntent.putExtra(
                "com.bririvia.sherine.extra.TO_PATH",
                cache.getFilePath(from_path)
            );
            downloadIntent.putExtra(
                "com.bririvia.sherine.extra.ACCEPT_HEADER",
                "audio/*"
            );
            downloadIntent.putExtra("com.bririvia.sherine.extra.AUTOPLAY", autoPlay);
            // Tags the request with the cache file current now, so FileDownloaderReceiver can tell
            // later, even after a switch, whether the result belongs to the current file.
            downloadIntent.putExtra("com.bririvia.sherine.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.bririvia.sherine.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                downloadIntent.putExtra("com.bririvia.sherine.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            downloadIntent.putExtra("com.bririvia.sherine.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(
                "com.bririvia.sherine.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableTypes
            );
            AudioCacheService.this.startService(downloadIntent);
            // Recording the URI makes later calls for it return true at the isPending check until
            // a finishing event removes it.
            markDownloading(from_path);
            return true;
        }
        return false;
    }

    /**
     * Creates the set on first use; adding a URI twice keeps one entry.
     */
    private void markDownloading(String from_path) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(from_path);
    }

    /**
     * False for a null URI or when no download is in flight.
     */
    final boolean isPending(String from_path) {
        boolean result = false;
        if (downloadingUris != null) {
            if (from_path != null) {
                if (downloadingUris.contains(from_path)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The setters below forward to the current map and are ignored when cache is null.
     */
    @Override
    public final void setItemAvailable(String from_path, boolean isAvailable) {
        if (cache != null) {
            cache.setItemAvailable(from_path, isAvailable);
        }
    }

    @Override
    public final void setItemState(String from_path, CacheItem.State state) {
        if (cache != null) {
            cache.setItemState(from_path, state);
        }
    }

    @Override
    public final void setItemValueState(String from_path, int value, CacheItem.State state) {
        if (cache != null) {
            cache.setItemValueState(from_path, value, state);
        }
    }

    @Override
    public final void setItemValue(String from_path, int value) {
        if (cache != null) {
            cache.setItemValue(from_path, value);
        }
    }

    /**
     * Asks FileDownloader to cancel only while the item is QUEUED or DOWNLOADING; the map and
     * counters change later, when the CANCELLED event reaches FileDownloaderReceiver. The request
     * is tagged with the current cache file.
     */
    @Override
    public final void cancelDownload(final String from_path) {
        if (cache != null && from_path != null && from_path.length() > 0) {
            CacheItem.State state = cache.getState(from_path);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                    "com.bririvia.sherine.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );
                cancelIntent.putExtra("com.bririvia.sherine.extra.FROM_URI", from_path);
                cancelIntent.putExtra("com.bririvia.sherine.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra(
                        "com.bririvia.sherine.extra.AUDIO_CACHE_FILENAME",
                        currentFile
                );
                startService(cancelIntent);
            }
        }
    }

    /**
     * filename must not be null, and the same name does nothing. On the first switch, with no
     * current file, the in-memory entries are merged into the new file's map, so items cached
     * before any file was chosen are kept. Otherwise the old map is registered and saved under the
     * old name and the switch happens without merging, so the old file's items stay out of the new
     * one. Example: current "a", call with "b": a's map is saved, then b's registered map is
     * adopted or a fresh one is loaded.
     */
    @Override
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                registerCache(currentFile, cache);
                saveFile(currentFile);
            }
            // With a null map no save is attempted, and the switch still happens.
            switchCurrentFile(filename, false);
        }
    }

    /**
     * filename must not be null. Starts a merge-and-delete load unless the name is marked not
     * found in preferences or is the current file. pendingLoadFile is not touched, and the result
     * is handled by the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver.
     */
    @Override
    public final void loadIfNotFound(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                String preferenceName = AudioCacheService.class.getSimpleName();
                SharedPreferences preferences =
                        getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.bririvia.sherine.extra.FILENAME", filename);
                loadIntent.putExtra("com.bririvia.sherine.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getCacheDirectory();
        }
        return result;
    }

    /**
     * Optional extra status listener, called by cacheListener after its broadcast.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Attached to the current map as its status listener. Each change counts as unsaved by moving
     * lastChangeTime, is broadcast as STATUS_CHANGE with the state name in STATUS and the key in
     * FILE, and is then passed to listener.
     */
    private AudioCacheController.StatusListener cacheListener =
        new AudioCacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.State state) {
                lastChangeTime = System.currentTimeMillis();
                Intent changeIntent = new Intent();
                changeIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.STATUS_CHANGE");
                changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                changeIntent.putExtra("com.bririvia.sherine.extra.STATUS", state.name());
                changeIntent.putExtra("com.bririvia.sherine.extra.FILE", key);
                broadcaster.sendBroadcast(changeIntent);

                // Copied to a local so the null check and the call use the same reference.
                AudioCacheController.StatusListener localListener = listener;
                if (localListener != null) {
                    localListener.onStatusChanged(key, state);
                }
            }
        };

    /**
     * True only when a change was recorded after the last completed save. Example: a change at
     * 5000 and a save at 4000 give true; a save completing at 6000 makes it false; equal times
     * give false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    // Service Events
    private void broadcastSaved(String filename) {
        // Every broadcast helper here tags its intent with CATEGORY_DEFAULT, so a receiver's
        // IntentFilter must also list that category to match.
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.bririvia.sherine.extra.FILENAME", filename);
        broadcaster.sendBroadcast(saveIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.bririvia.sherine.extra.FILENAME", filename);
        broadcaster.sendBroadcast(loadIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.bririvia.sherine.extra.FILENAME", filename);
        broadcaster.sendBroadcast(cancelledIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used where neither a key nor a
     * message is at hand.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bririvia.sherine.extra.FILE", "");
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Puts the key in FILE and the message in ERROR_MESSAGE, unlike the downloader error path,
     * which sends its message in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bririvia.sherine.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.bririvia.sherine.extra.FILE", key);
        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastDownloading(String from_uri, String to_path) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.bririvia.sherine.extra.FROM_URI", from_uri);
        downloadingIntent.putExtra("com.bririvia.sherine.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.bririvia.sherine.extra.FROM_URI", from_uri);
        downloadedIntent.putExtra("com.bririvia.sherine.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent inCacheIntent = new Intent();
        inCacheIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.ALREADY_IN_CACHE");
        inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        inCacheIntent.putExtra("com.bririvia.sherine.extra.FROM_URI", from_uri);
        inCacheIntent.putExtra("com.bririvia.sherine.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(inCacheIntent);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.bririvia.sherine.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.bririvia.sherine.extra.FROM_URI", from_uri);
        deletedIntent.putExtra("com.bririvia.sherine.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(deletedIntent);
    }

    /**
     * Built once and reused for every download notification, on the "audio_cache" channel created
     * in onCreate. Callers change only the content text and progress, so a progress bar set during
     * one download is still on the builder when startDownload builds its next notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "audio_cache"
            ).setContentTitle(
                getString(R.string.status_downloading)
            ).setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Raises the count and posts the notification again under the id the progress updates use, so
     * the foreground notification is shared by all downloads.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(
            R.id.audio_download_notification,
            notification
        );
    }

    /**
     * Capacity argument for every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    // Service lifecycle events
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first, because the receiver registrations below and every broadcast use it.
        broadcaster = LocalBroadcastManager.getInstance(AudioCacheService.this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; this one is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY instance with a fresh one;
        // cacheListener is attached here because it was still null when the cache field was
        // initialized.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheSize(), removalListener);
        }
        cache.listener = cacheListener;

        // Each receiver is created and registered only once, guarded by its null field, with
        // CATEGORY_DEFAULT in its filter.
        if (this.downloaderReceiver == null) {
            IntentFilter statusFilter = new IntentFilter(
                "com.bririvia.sherine.FileDownloader.broadcast.DOWNLOADED"
            );
            statusFilter.addAction("com.bririvia.sherine.FileDownloader.broadcast.DOWNLOADING");
            statusFilter.addAction("com.bririvia.sherine.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.bririvia.sherine.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.bririvia.sherine.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcaster.registerReceiver(this.downloaderReceiver, statusFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter statusFilter = new IntentFilter(
                "com.bririvia.sherine.AudioCacheSaver.broadcast.SAVED"
            );
            statusFilter.addAction("com.bririvia.sherine.AudioCacheSaver.broadcast.CANCELLED");
            statusFilter.addAction("com.bririvia.sherine.AudioCacheSaver.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcaster.registerReceiver(this.saverReceiver, statusFilter);
                // The pending markers become "" when their receiver is registered, so the later
                // equals checks and loadFile start from an empty marker.
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter statusFilter = new IntentFilter(
                "com.bririvia.sherine.AudioCacheLoader.broadcast.LOADED"
            );
            statusFilter.addAction("com.bririvia.sherine.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusFilter.addAction("com.bririvia.sherine.AudioCacheLoader.broadcast.CANCELLED");
            statusFilter.addAction("com.bririvia.sherine.AudioCacheLoader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcaster.registerReceiver(this.loaderReceiver, statusFilter);
                this.pendingLoadFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter statusFilter = new IntentFilter(
                "com.bririvia.sherine.AudioCacheUpdater.broadcast.SAVED"
            );
            statusFilter.addAction("com.bririvia.sherine.AudioCacheUpdater.broadcast.CANCELLED");
            statusFilter.addAction("com.bririvia.sherine.AudioCacheUpdater.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcaster.registerReceiver(this.updaterReceiver, statusFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    // Note: this is called after onCreate
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null.
        String action = intent.getAction();
        // START does nothing beyond creating the service. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFile when no FILENAME is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only
        // when hasChangedSinceSave is true. A save with no name and no current file is dropped by
        // startSave.
        if (action.equals("com.bririvia.sherine.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.bririvia.sherine.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.bririvia.sherine.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.bririvia.sherine.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bririvia.sherine.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);
        } else if (action.equals("com.bririvia.sherine.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bririvia.sherine.AudioCache.action.DOWNLOAD")) {
            // Passes the caller's extras straight into startDownload; its boolean result is not
            // reported back.
            startDownload(intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI"),
                    intent.getBooleanExtra("com.bririvia.sherine.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bririvia.sherine.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.bririvia.sherine.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.bririvia.sherine.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.bririvia.sherine.extra.FROM_URI"));
        }
        // START_NOT_STICKY keeps the system from restarting the service after it is killed unless
        // start intents are pending, so onStartCommand is not re-run with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no result arrives while the service is torn down. Then
     * unsaved changes are handed to AudioCacheSaver; if a save starts, startSave has registered
     * the map, so it stays reachable by name after the service is gone. Its listeners are then
     * detached so it no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFile = "";
        }
        if (this.loaderReceiver != null) {
            broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadFile = "";
        }
        if (this.updaterReceiver != null) {
            broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.listener = null;
            cache.removalListener = null;
        }
        // With cache null, the controller methods return their neutral values.
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves the current map only after an unsaved change; startSave drops the request when
     * currentFile is empty or its save is already running.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }

    // Client

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
