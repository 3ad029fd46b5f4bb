/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records each step's PlaylistStatus in a private SharedPreferences file and reports results to
 * in-process receivers through LocalBroadcastManager. Load reads a file through
 * Playlist.PlaylistLoader; expand builds a new playlist from string-array resources via
 * Playlist.PlaylistExpander; save writes the current playlist. The static currentPlaylist is
 * shared state: successful load and expand broadcasts replace it, and expand and save read it. A
 * cancel intent is acted on in onStartCommand, before queueing, so it can flag work already
 * running on the worker thread.
 */
package com.bririvia.sherine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586101867_ab85964bb5_PlaylistManager extends IntentService {

    /**
     * Action and broadcast strings are built from this prefix plus PLAYLIST_MANAGER_INFIX, e.g.
     * ACTION_LOAD is this prefix followed by ".PlaylistManager.action.LOAD", and senders and
     * receivers must match them exactly.
     */
    private static final String PACKAGENAME = "com.bririvia.sherine" + "." + "Audioplayer_1586101867_ab85964bb5";

    private static final String PLAYLIST_MANAGER_INFIX = ".PlaylistManager.";
    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled on the worker thread in
     * onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead.
     */
    private static final String ACTION_LOAD = PACKAGENAME + PLAYLIST_MANAGER_INFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGENAME + PLAYLIST_MANAGER_INFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGENAME + PLAYLIST_MANAGER_INFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGENAME + PLAYLIST_MANAGER_INFIX + "action.CANCEL";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT, so receivers' filters must accept that
     * category.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGENAME + PLAYLIST_MANAGER_INFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        PACKAGENAME + PLAYLIST_MANAGER_INFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PACKAGENAME + PLAYLIST_MANAGER_INFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGENAME + PLAYLIST_MANAGER_INFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            PACKAGENAME + PLAYLIST_MANAGER_INFIX + "broadcast.ERROR";

    // Extras use the application package only, without the component part.
    private static final String EXTRA_STATUS = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the intent's file name is not the empty string; see the expand branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.sherine" + PLAYLIST_MANAGER_INFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * PREFS_NAME is the SharedPreferences file that holds the status. PREFIX is the same string
     * with a trailing dot.
     */
    private static final String PREFS_NAME = "com.bririvia.sherine" + ".Audioplayer_1586101867_ab85964bb5" + ".PlaylistManager";
    private static final String PREFIX = "com.bririvia.sherine" + ".Audioplayer_1586101867_ab85964bb5" + ".PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Other classes can build keys under this manager's namespace with it, but the status itself
     * is stored under the bare KEY_STATUS key, not PREFIX + KEY_STATUS.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it
     * on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Most recent loader, used for both loads and saves; onStartCommand and onDestroy mark it
     * CANCELLED by setting its state field directly.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Only ever set to true, by a cancel intent, so for the rest of this service instance every
     * later load or expand reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives individual service instances and can be read or set through
     * the package-level accessors below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * EXPANDING counts as loading, so callers see a busy state during both phases.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

     /**
      * EXPANDING also counts as saving, matching the optional save at the end of an expand.
      */
     static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /***
     * Creates an intent for loading the playlist in the specified file.
     * @param context - context object to be used for constructing the intent
     * @param fileName - the name of the playlist's file
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586101867_ab85964bb5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the age check in loadPlaylist, so the file is parsed however old
        // it is; intents lacking this extra fall back to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1586101867_ab85964bb5_PlaylistManager() {
        super("Audioplayer_1586101867_ab85964bb5" + "_" + "PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any onHandleIntent runs, since every broadcast method dereferences
        // it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistBuilder != null)
                && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoading reports true for the whole request,
                // including the null or empty file-name check below.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;
                if ((fileName != null) && !("".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked only after loadPlaylist returns: a cancelled load overrides any
                    // status it set, e.g. FRESH, and discards the parsed playlist without a loaded
                    // broadcast.
                    if (cancelled
                        || ((playlistFile != null) && playlistFile.isCancelled())
                        || ((playlistBuilder != null) && (playlistBuilder
                            .isCancelled() == true))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
                // broadcast carries the status name so receivers can tell them apart.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Captured once, so a change to currentPlaylist during the build does not affect
                // this run.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourceId = source.id;

                // All four resource IDs are needed; a missing extra leaves 0, which getStringArray
                // rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name disables the save, but a null name passes this test and then makes
                // savePlaylist report ERROR_SAVING.
                boolean saveAfterExpanding =
                    (!"".equals(fileName) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expanded = null;
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // A new expander per run, kept in the field so onStartCommand and
                        // onDestroy can cancel it mid-build.
                        playlistBuilder = new Playlist.PlaylistExpander(source.id,
                                source.name);
                        if (playlistBuilder != null) {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Only the tracks come from resources; the descriptive fields are
                            // copied from the source playlist.
                            playlistBuilder.description = source.description;
                            playlistBuilder.author =
                                source.author;
                            playlistBuilder.title =
                                source.title;
                            playlistBuilder.artwork =
                                source.artwork;
                            expanded = playlistBuilder.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Cancellation wins even when build returned a playlist; that playlist is then
                // dropped.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else {
                    if (expanded != null) {
                        // Order: status EXPANDED, AudioService notified, the broadcast replaces
                        // currentPlaylist, then the optional save moves status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, ahead of queued work. The
            // intent is still passed to super, so it is queued and later reaches onHandleIntent,
            // where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file, checks its age against the limit, and parses only when it is fresh enough;
     * every outcome is recorded through setStatus.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (playlistFile != null) {
            long now = System.currentTimeMillis();
            try {
                playlistFile.open(this, fileName);
                if (!(playlistFile.isCancelled() || playlistFile
                    .hasFailed())) {
                    // Example: with a limit of 86400000 and a file modified 90000000 ms ago, age
                    // exceeds the limit, so status becomes STALE and null is returned; a
                    // modification time in the future gives a negative age, which is also STALE
                    // unless the limit is 0 or less.
                    long age = now - playlistFile.lastModified;
                    if ((maxAgeMillisecs <= 0) || ((age >= 0)
                            && (age <= maxAgeMillisecs))) {
                        result = playlistFile.parse(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist here, before onHandleIntent's
                        // cancel check and loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                            setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Success returns early; a null playlist, a null or empty file name, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null)
                && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; while status is SAVING, onDestroy leaves this one
            // alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences file in step; other components see only the preferences
     * copy, through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers reading it see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is the value loadPlaylist left, e.g. STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Always carries the status name; the file name and playlist ID are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so each status is stored
                // before the next step runs.
                prefsEditor.commit();
            }
        }
    }
}
