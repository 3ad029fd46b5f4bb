/*
 * Loads, expands and saves one playlist on the worker thread of an IntentService, and reports each
 * outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a field and in
 * private shared preferences. onHandleIntent dispatches on the action. LOAD reads a file through a
 * PlaylistLoader, subject to a maximum age. EXPAND builds a larger playlist from the static
 * current playlist plus four string-array resources, and SAVE writes the current playlist. All of
 * them share the static currentPlaylist, which is replaced after a successful load or expand.
 * Cancellation goes through onStartCommand, which flags the running loader and expander, and the
 * static getStatus helpers let other components read the persisted status.
 */
package com.bririvia.sherine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586101867_d9cee508b7_PlaylistManager
        extends IntentService
{
    /**
     * Shared by every instance in the process. Load and expand replace it, setCurrentPlaylist
     * overwrites it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Serves both as the shared-preferences file name and as the base of the action and broadcast
     * names, e.g. ACTION_LOAD becomes
     * "com.bririvia.sherine.Audioplayer_1586101867_d9cee508b7.PlaylistManager.action.LOAD".
     */
    private static final String PREF_NAMESPACE = (("com.bririvia.sherine.Audioplayer_1586101867_d9cee508b7" + '.') + "PlaylistManager");
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = (PREF_NAMESPACE + '.');
    /**
     * A separate literal, not derived from PREF_NAMESPACE, so extra keys carry a shorter prefix
     * than the actions.
     */
    private static final String EXTRA_PREFIX = "com.bririvia.sherine.PlaylistManager.extra.";
    private LocalBroadcastManager broadcaster;
    public static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    public static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
    public static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
    public static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
    public static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
    public static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
    public static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
    public static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    public static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    public static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    public static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
    public static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");
    /**
     * For LOAD the extra defaults to one day when absent; a value of zero or less turns the age
     * check off entirely.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    private static final String BROADCAST_PREFIX = (ACTION_PREFIX + "broadcast.");
    public static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
    public static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");
    public static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Holds the last value passed to setStatus in this instance; getStatus reads the persisted
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1586101867_d9cee508b7_PlaylistManager()
    {
        super("Audioplayer_1586101867_d9cee508b7_PlaylistManager");
    }

    /**
     * Always carries the current status name so receivers can tell the cause; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts a max age of 0, so loadPlaylist accepts the file however old it is, unlike a LOAD
     * intent without the extra, which falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586101867_d9cee508b7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status so callers outside the service can query it; returns UNKNOWN when
     * nothing was stored yet, and a stored name matching no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAMESPACE, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a LOAD is in progress or an EXPAND is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * True while a SAVE is in progress or an EXPAND is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the parsed playlist only when the file opened, was not cancelled or failed, and
     * passed the age check; otherwise null, with status NOT_FOUND, ERROR_LOADING or STALE, or left
     * unchanged if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before open so the age reflects when loading started, not how long opening
                // took.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // Example: maxAge 86400000 and a file modified two hours ago give age 7200000,
                    // which is within range, so the file is parsed and marked FRESH. A
                    // lastModified in the future yields a negative age and STALE whenever maxAge
                    // is positive.
                    long age = now - this.loader.lastModified;
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
                    {
                        loadedPlaylist = this.loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent publishes it
                        // as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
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

        }

        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left alone; the expander is cancelled in every
     * case if it is still pending or running.
     */
    @Override
    public void onDestroy()
    {
        if (!this.status.equals(PlaylistStatus.SAVING))
        {
            if (this.loader != null)
            {
                if ((this.loader.isPending()) || (this.loader.isRunning()))
                {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.builder != null)
        {
            if ((this.builder.isPending()) || (this.builder.isRunning()))
            {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Persisted before the extras are read, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a playlist parsed just before a cancel is
                    // discarded and currentPlaylist keeps its old value.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Sent for stale, missing, unreadable, or failed-without-cancel loads; the
                        // status extra (e.g. STALE or NOT_FOUND) tells the receiver which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so the rest of the expansion works on one playlist
                // even if the field is replaced meanwhile.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null)
                {
                    String initialPlaylistId = initialPlaylist.id;
                    Playlist newPlaylist = null;
                    // Each of the four extras must name a string-array resource; a missing one
                    // leaves id 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the request here without
                    // building anything.
                    if (this.cancelled)
                    {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else if (initialPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the original id and name, and author,
                            // artwork, description and title are copied over, so only the tracks
                            // change.
                            this.builder = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (this.builder != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.builder.author = initialPlaylist.author;
                                this.builder.artwork = initialPlaylist.artwork;
                                this.builder.description = initialPlaylist.description;
                                this.builder.title = initialPlaylist.title;
                                // The four arrays are passed side by side, one entry per track.
                                newPlaylist = this
                                        .builder
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, because a cancel from onStartCommand can land while
                    // addTracks or build is running.
                    if ((this.builder != null) && (this.builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs synchronously on the same worker thread, so SAVED or ERROR_SAVING
                        // follows EXPANDED before the next queued intent.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here because onStartCommand runs right away on the main thread, whereas
     * onHandleIntent waits behind the queued work. The intent still goes to super and is queued,
     * but onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((ACTION_CANCEL.equals(action)))
            {
                this.cancelled = true;
                if (this.loader != null)
                {
                    // Marking the state lets the loader report isCancelled, which loadPlaylist and
                    // onHandleIntent check.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.builder != null)
                {
                    this.builder.cancel();
                }
                // Asks the service to stop; onDestroy then cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a fresh loader that wraps the playlist, so a later cancel targets this loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left over from an earlier load in this instance.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
        {
            return;
        }
        try
        {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the persisted copy in step; each status change goes through here.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_NAMESPACE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
