/*
 * Runs playlist loading, expanding and saving as background work on the single worker thread of an
 * IntentService, one request intent at a time, and reports each outcome through local broadcasts.
 * A load reads a playlist file, rejects it if older than a maximum age, stores it in the static
 * currentPlaylist and notifies AudioService. An expand builds a new playlist from that current one
 * plus string-array resources given by id, and can go on to save it; a save writes the current
 * playlist to a named file. Status changes go through setStatus, which keeps a PlaylistStatus both
 * in a field and in private shared preferences, and the static readers such as readStatus consult
 * those preferences. Cancel requests are caught in onStartCommand on the main thread, which can
 * flag the loader or expander while the worker thread is still busy; onDestroy does the same
 * unless a save is under way.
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

/**
 * Each request is one intent whose action selects load, expand, save or cancel; results come back
 * as LocalBroadcastManager broadcasts with category DEFAULT, so they reach only receivers inside
 * this app's process.
 */
public class Audioplayer_1586101871_dcabcb4d11_PlaylistManager extends IntentService
{
    /**
     * Static, so a playlist loaded during one service run is still there for a later expand or
     * save run, even after the service instance is destroyed and recreated.
     */
    private static Playlist            currentPlaylist = null;

    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each field keeps the most recent loader or expander after it finishes.
     */
    private volatile Playlist.PlaylistLoader    loader          = null;
    private volatile Playlist.PlaylistExpander  expander        = null;
    /**
     * In-memory copy of the last status set through setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name, and onDestroy reads it to leave a save's loader alone.
     */
    private volatile PlaylistStatus    status          = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager broadcaster = null;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand on the main thread; the load branch checks it
     * after loading and the expand branch before building.
     */
    private volatile boolean           cancelled       = false;

    private static final String PREFIX = "com.bririvia.sherine.Audioplayer_1586101871_dcabcb4d11";

    public static final String TAG = "PlaylistManager";
    public static final String CANONICAL_NAME = PREFIX + "." + TAG;
    public static final String ACTION_LOAD = CANONICAL_NAME + ".action.LOAD";
    public static final String ACTION_CANCEL = CANONICAL_NAME + ".action.CANCEL";
    public static final String ACTION_SAVE = CANONICAL_NAME + ".action.SAVE";
    public static final String ACTION_EXPAND = CANONICAL_NAME + ".action.EXPAND";
    public static final String BROADCAST_PLAYLIST_LOADED = CANONICAL_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = CANONICAL_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = CANONICAL_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = CANONICAL_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = CANONICAL_NAME + ".broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.bririvia.sherine.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.sherine.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.sherine.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bririvia.sherine.PlaylistManager.extra.STATUS";
    /**
     * Key under which the status name is stored, inside the preferences file named CANONICAL_NAME.
     */
    public static final String PREF_STATUS = "STATUS";

    public static String getPrefix()
    {
        return CANONICAL_NAME + ".";
    }

    /**
     * A max age of 0 switches the age test off, because loadPlaylist checks it only when
     * maxAgeMillisecs is above 0; so a file of any age is accepted. An intent without this extra
     * gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586101871_dcabcb4d11_PlaylistManager.class);

        loadIntent.putExtra(Audioplayer_1586101871_dcabcb4d11_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audioplayer_1586101871_dcabcb4d11_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Reads the persisted status rather than the service field, so it reports the last value
     * committed by any run, even one from an earlier process. Returns UNKNOWN when nothing was
     * stored; a stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(CANONICAL_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1586101871_dcabcb4d11_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = false;
        final PlaylistStatus status = Audioplayer_1586101871_dcabcb4d11_PlaylistManager.readStatus(context);

        expanding = status == PlaylistStatus.EXPANDING;

        return expanding;
    }

    /**
     * Both combined checks treat EXPANDING as true; an expand run may go on to save through
     * savePlaylist without changing status in between.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean loadingOrExpanding = false;
        final PlaylistStatus status = Audioplayer_1586101871_dcabcb4d11_PlaylistManager.readStatus(context);

        loadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean savingOrExpanding = false;
        final PlaylistStatus status = Audioplayer_1586101871_dcabcb4d11_PlaylistManager.readStatus(context);

        savingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return savingOrExpanding;
    }

    /**
     * All status changes in this class pass through here, keeping the field and the preferences in
     * step so readStatus sees what the broadcasts report.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(CANONICAL_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is already
                // stored when the broadcast that usually follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns the parsed playlist only when the file opens, the loader is neither cancelled nor
     * failed, and the age test passes; otherwise null. STALE, NOT_FOUND or ERROR_LOADING tell why,
     * but a cancelled or failed loader sets no status, leaving the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {

            try
            {
                // Taken before open, so a file modified while it is being opened can give a
                // negative age below.
                long         now      = System.currentTimeMillis();

                this.loader.open(this, filename);

                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    // Something has gone wrong or the loading was cancelled.
                }
                else
                {
                    long age = now - this.loader.lastModified;

                    // Example with the one-day default of 86,400,000 ms: a file modified
                    // 90,000,000 ms ago has age above the limit and is STALE; one modified
                    // 7,200,000 ms ago is parsed. A negative age, with lastModified after now, is
                    // also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        // Too old or wrong time setting.  Don't use it.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.loader.parse(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation, sets currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it replaces this.loader with one wrapping the playlist, so cancel
     * handling and onDestroy see the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);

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
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent
            .setAction(BROADCAST_PLAYLIST_SAVED)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name tells receivers which failure happened, such as ERROR_SAVING or
     * CANCELLED_EXPANDING; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_STATUS, status.name());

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

    public Audioplayer_1586101871_dcabcb4d11_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Audioplayer_1586101871_dcabcb4d11_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent reaches onHandleIntent, whose broadcasts all rely on this
        // field.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled here, so a save in progress keeps its
        // loader state when the service is torn down; a running expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; intents are handled one after another in arrival order, so a
        // later request waits until this call returns.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty or missing name
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String  filename                = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long    maxAgeMillisecs         = intent.getLongExtra(
                                                            EXTRA_MAX_AGE_MILLISECS,
                                                            86400000L
                                                        );
                Playlist      playlist                = null;

                if (filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel arriving during the load
                    // gives CANCELLED_LOADING and no LOADED broadcast, and currentPlaylist keeps
                    // its old value, even though AudioService may already have received the
                    // playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only on an uncancelled, successful load,
                                // and later EXPAND and SAVE intents work on it.
                                currentPlaylist = playlist;

                                broadcastIntent
                                    .putExtra(EXTRA_FILENAME, filename)
                                    .putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported failure without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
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

                // Copied into a local, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist partway through the expand.
                final Playlist  unexpandedPlaylist            = currentPlaylist;

                if (unexpandedPlaylist != null)
                {
                    final String    unexpandedPlaylistId      = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int       filesResId                = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int       titlesResId               = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int       descriptionsResId         = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int       trackTypesResId           = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String    filename                  = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string blocks saving here; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean   saveAfterExpanding        = !"".equals(filename)
                                                                && intent.getBooleanExtra(
                                                                        EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false
                                                                );
                    Playlist        expandedPlaylist          = null;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the whole build.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        final Resources resources  = getResources();

                        if (resources != null)
                        {
                            // The new expander takes the id and name of the loaded playlist, and
                            // replaces any expander left from an earlier expand.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

                            if (this.expander != null)
                            {
                                final String[] files    = resources.getStringArray(filesResId);
                                final String[] titles   = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies title, author, description and artwork so the expanded
                                // playlist keeps the properties of the loaded one.
                                this.expander.title = unexpandedPlaylist.title;
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.description = unexpandedPlaylist.description;
                                this.expander.artwork = unexpandedPlaylist.artwork;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, because onStartCommand or onDestroy may have
                    // cancelled the expander while addTracks and build ran; a cancelled build is
                    // then discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // A null result from build lands in the else branch below as
                        // ERROR_EXPANDING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent
                                .putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs inside this same worker call, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, and a SAVED broadcast
                        // follows the EXPANDED one.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else
                {
                    // With no loaded playlist there is neither a filename nor an id to report, so
                    // both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this point; when it is null,
                // savePlaylist turns that into ERROR_SAVING.
                final Playlist  playlist                = currentPlaylist;
                final String    filename                = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a cancel
     * takes effect at once even while onHandleIntent is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf asks for the service to be destroyed, which leads to onDestroy; the
                // code still falls through to super.onStartCommand below.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent; a CANCEL intent queued this way
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
