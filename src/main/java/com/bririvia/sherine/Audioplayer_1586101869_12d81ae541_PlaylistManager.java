/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome as
 * a local broadcast. Callers start it with an action intent, and onHandleIntent dispatches on that
 * action to loadPlaylist, to the expand branch, or to savePlaylist. Those steps hand file work to
 * Playlist.PlaylistLoader and track building to Playlist.PlaylistExpander. Every status change
 * goes through setStatus, which also writes it to a private preferences file that the static
 * readStatus helpers query from elsewhere. The playlist produced by a load or an expand is kept in
 * a static field that the expand and save requests read.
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

/** Worker thread and asynchronous start -> results handling framework
 * for loading, expanding and saving playlists. The calling code can asynchronously ask this service to
 * load or save a named playlist but does not need to know about threads or results
 * handling.
 * It listens to broadcasts containing results which allow it to handle success
 * or failure of the requested action.
 */
public class Audioplayer_1586101869_12d81ae541_PlaylistManager extends IntentService
{
    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run before any
     * intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance, which stops once its queue is empty. Load and
     * expand overwrite it, while expand and save read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read it to cancel
     * work running in onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Read by broadcastError and by the not-loaded broadcast to tell receivers why a request
     * ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent. Nothing shown resets it, so once it is set, later
     * load and expand requests in the same instance report cancellation.
     */
    private volatile boolean cancelled;

    // action strings
    private static final String ACTION_PREFIX =
            "com.bririvia.sherine.Audioplayer_1586101869_12d81ae541.PlaylistManager.";
    /**
     * Request actions that onHandleIntent and onStartCommand compare against intent.getAction().
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Every action and broadcast name starts with this prefix, so callers can match on it.
     */
    public static String getActionPrefix() {return ACTION_PREFIX;};

    // broadcast strings
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist, with EXTRA_STATUS giving the status at that
     * moment.
     */
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Used for save, load and expand failures alike, including cancellations. EXTRA_STATUS tells
     * them apart.
     */
    public static final String LOAD_OR_SAVE_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extras
    public static final String EXTRA_FILENAME = "com.bririvia.sherine.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.sherine.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays that are read in parallel to build the expanded
     * track list.
     */
    public static final String EXTRA_FILES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also non-empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.sherine.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bririvia.sherine.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID";

    // preference keys
    // a single preference file storing the last or current status of the manager
    public static final String SHARED_PREFS_FILE =
            "com.bririvia.sherine.Audioplayer_1586101869_12d81ae541.PlaylistManager";

    public Audioplayer_1586101869_12d81ae541_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1586101869_12d81ae541_PlaylistManager");
    }

    // calling this intent launches a load and the results are delivered asynchronously
    // in a broadcast
    static Intent newLoadIntent(Context context, final String filename)
    {
        // Explicit intent, so it is delivered to this service class.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1586101869_12d81ae541_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no maximum age, so a load started this way never reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other code set the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist;}

    /** save playlist and broadcast whether it succeeded
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        // Invalid input still ends in an error broadcast. A null filename is simply left out of
        // its extras.
        if (null == playlist || null == filename || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Persisted before the write, so isSavingOrExpanding reports true while the file is being
        // saved.
        setStatus(PlaylistStatus.SAVING);

        // create a loader for running the save
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader)
            return;

        try
        {
            // Only IOException is caught here. Any other exception escapes without a status change
            // or broadcast.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** load playlist or return null
     * null can occur if exception is thrown, if the file is too old or if
     * cancelled */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds)
    {
        // Remains null on every path except a successful parse.
        Playlist playlist = null;

        // Replaces any earlier loader, so cancel and onDestroy act on the current one.
        loader = new Playlist.PlaylistLoader();
        if (null == loader)
            return null;

        try
        {
            // The clock is read before the file is opened, and the age is measured against
            // loader.lastModified.
            long currentMillisSinceEpoch = System.currentTimeMillis();

            // load
            loader.open(this, filename);

            // skip the rest on cancellation or other loading errors
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                // this allows client to decide whether the content is too old or not
                long fileAgeMilliseconds = currentMillisSinceEpoch - loader.lastModified;
                // Example: with the one-day maximum of 86400000 and a file last modified 90000000
                // ms ago, the age exceeds the maximum, so the status becomes STALE and null is
                // returned. A negative age, meaning a modification time in the future, is also
                // treated as stale.
                if (maxAgeMilliseconds > 0L &&
                        (fileAgeMilliseconds < 0L || fileAgeMilliseconds > maxAgeMilliseconds))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // If the loader reports cancelled or failed without throwing, this block is
                // skipped, no status is set here, and the caller's LOADING status is left in
                // place.
                playlist = loader.parse(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent updates the static
                // field and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id extras are added only when non-null. The status name always is.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(LOAD_OR_SAVE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // commit() writes synchronously, so the stored status matches the field by the time
        // setStatus returns.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    static Playlist getLoadedPlaylist() {return loadedPlaylist;}
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored value must be a PlaylistStatus
     * name, otherwise valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        if (null != settings && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These helpers read the stored value rather than the instance field, so they work from any
     * component, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus state = readStatus(context);
        return PlaylistStatus.EXPANDING == state;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus state = readStatus(context);
        return PlaylistStatus.LOADING == state || PlaylistStatus.EXPANDING == state;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus state = readStatus(context);
        return PlaylistStatus.SAVING == state || PlaylistStatus.EXPANDING == state;
    }

    /**
     * The only key written in the shown code is "STATUS".
     */
    private void saveStatus(final String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(
                SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers broadcasts only to receivers registered in this app's
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while a save is in progress. Otherwise a pending or running
        // loader is marked CANCELLED by setting its state directly.
        if (PlaylistStatus.SAVING != status && null != loader)
        {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (null != expander)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    // a cancel request stops the running loader and expander and then the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent takes intents one at a time. That is why a cancel has to be handled here
        // to reach a request that is already running.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (null != expander)
                    expander.cancel();

                // Stopping leads to onDestroy, which repeats the cancel checks. The cancel intent
                // is still passed to super below and is ignored when it reaches onHandleIntent.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is persisted before the filename is checked, so even an invalid request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null == filename || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                // loader may have been cancelled
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != loadedPlaylist)
                {
                    // broadcast load finished
                    Intent broadcast = new Intent();
                    if (null != loadedPlaylist)
                    {
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast is sent, so receivers
                        // calling getLoadedPlaylist see the new playlist.
                        Audioplayer_1586101869_12d81ae541_PlaylistManager.loadedPlaylist = loadedPlaylist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // broadcast fail
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
                    // the loader failed or was cancelled without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // Expanding adds tracks read from resources to the playlist already held in the
                // static field.
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int trackTypesResId = 0;

                // Needs a playlist from an earlier load, an earlier expand, or setLoadedPlaylist.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (null == loadedPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts name the playlist that was expanded.
                final String originalPlaylistId = loadedPlaylist.id;

                String saveTo = null;
                boolean saveWhenFinished = false;
                {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // with ERROR_SAVING.
                    saveWhenFinished = !"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                Resources resources = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (null != loadedPlaylist && null != (resources = getResources()))
                {
                    // The new expander takes its id and name from the loaded playlist and replaces
                    // any earlier one, so cancel acts on it.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                    if (null != expander)
                    {
                        // Each id must name a string array resource, since getStringArray throws
                        // Resources.NotFoundException otherwise.
                        final String[] trackUrls = resources.getStringArray(filesResId);
                        final String[] trackTitles = resources.getStringArray(titlesResId);
                        final String[] trackDescrs = resources.getStringArray(descrResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Description, artwork, author and title are carried over from the
                        // loaded playlist.
                        expander.description = loadedPlaylist.description;
                        expander.artwork = loadedPlaylist.artwork;
                        expander.author = loadedPlaylist.author;
                        expander.title = loadedPlaylist.title;

                        expandedPlaylist = expander.addTracks(
                                trackUrls, trackTitles, trackDescrs, trackTypes).build();
                    } // expander exists
                } // loaded playlist exists

                // if cancelled stop immediately
                if (null != expander && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (null != expandedPlaylist)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is: notify AudioService, replace the static playlist, broadcast,
                    // then save if requested. The status then moves from EXPANDED to SAVING and on
                    // to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast expanded playlist in-memory
                    Intent broadcast = new Intent();
                    if (null != expandedPlaylist)
                    {
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1586101869_12d81ae541_PlaylistManager.loadedPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveWhenFinished)
                        savePlaylist(expandedPlaylist, saveTo);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } // action == expand playlist
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds at the time, which may be null;
                // savePlaylist then reports ERROR_SAVING.
                savePlaylist(
                        getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This broadcast carries only EXTRA_PLAYLIST_ID, with no filename.
     */
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
}
