/*
 * Background service that loads a playlist from a file, expands the shared playlist with tracks
 * from string-array resources, and saves the shared playlist to a file. Static helpers build LOAD
 * intents and let other components read progress from the status stored in SharedPreferences. Each
 * step moves the status through setStatus, which updates both the field and the stored value.
 * Every outcome is announced by a local broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. CANCEL takes effect in onStartCommand, before it
 * reaches the queue, through the cancelled flag and the current loader and expander.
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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. It
 * persists each status change to SharedPreferences and reports results through in-process local
 * broadcasts.
 */
public class Audioplayer_1586101871_aa1433b760_PlaylistManager extends IntentService {
  /**
   * Used only to name the SharedPreferences file. getStatus and putStatus both append
   * .PlaylistManager, and they must keep the same name or readers would always see UNKNOWN.
   */
  private static final String BASE_PACKAGE = "com.bririvia.sherine.Audioplayer_1586101871_aa1433b760";
  /**
   * Static, so it outlives this service instance and is shared across the process. Here it is
   * replaced only after a successful load or expand.
   */
  private static Playlist sharedPlaylist = null;
  /**
   * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast helpers
   * use it without a null check.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Holds the expander of the latest EXPAND, which CANCEL and onDestroy use to stop it.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once CANCEL sets this, it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value last persisted by setStatus. The error and not-loaded broadcasts send its
   * name.
   */
  private volatile PlaylistStatus status;
  
  /**
   * IntentService uses the name for its worker thread. The status starts as UNKNOWN until the
   * first intent sets it.
   */
  public Audioplayer_1586101871_aa1433b760_PlaylistManager() {
    super("Audioplayer_1586101871_aa1433b760_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Builds a LOAD intent aimed at this service by class, with the action name taken from
   * getPackagePrefix.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audioplayer_1586101871_aa1433b760_PlaylistManager.class);
    intent.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 accepts a stored playlist of any age
    intent.putExtra("com.bririvia.sherine.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
   * broadcast.ERROR, so senders and receivers must build names from it rather than spell them out.
   */
  public static String getPackagePrefix() {
    return "com.bririvia.sherine.Audioplayer_1586101871_aa1433b760.PlaylistManager.";
  }
  
  /**
   * Lets callers outside the service poll progress. The stored string must be a PlaylistStatus
   * name, as putStatus writes, or valueOf throws.
   */
  static final PlaylistStatus getStatus(ContextWrapper context) {
    // With no preferences or no stored value, the result stays UNKNOWN.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(BASE_PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * EXPANDING counts here and also in isSavingOrExpanding.
   */
  static final boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True for SAVING or EXPANDING. EXPANDED, SAVED and the error states all return false.
   */
  static final boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static final boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns the static field as it is; SAVE and EXPAND read the same field on the worker thread.
   */
  static final Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  
  /**
   * Lets callers outside the service install the playlist that a later EXPAND or SAVE will use.
   */
  static final void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only a pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())))
    {
      this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // The expander is checked regardless of status, and it is stopped through its own cancel
    // method rather than by setting a state.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is checked here because onStartCommand runs on the main thread at once, while queued
    // intents wait for the worker. The intent is still passed on and reaches the empty CANCEL
    // branch.
    if ((intent != null) && ((getPackagePrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      // Because the flag stays set, every later LOAD or EXPAND handled by this instance reports a
      // cancelled status. SAVE does not check it.
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Asks the service to stop. The intent is still queued by the super call below.
      stopSelf();
    }
    // Hands the intent to IntentService, which queues it for onHandleIntent on the worker thread.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent does nothing and leaves the status unchanged.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((getPackagePrefix() + "action.LOAD").equals(action))
      {
        // Set first, so pollers see LOADING while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME");
        // Without this extra, a stored playlist older than 86,400,000 ms (24 hours) counts as
        // stale.
        long maxAgeMillis = intent.getLongExtra("com.bririvia.sherine.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Rejected before a loader is created. When the name is null, the error broadcast carries
        // no FILENAME extra.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Returns a playlist only for a fresh file, after loadPlaylist has already set FRESH;
        // every other outcome returns null.
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation overrides whatever loadPlaylist returned, even a valid playlist.
        if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            // The status stays FRESH, as set inside loadPlaylist; the broadcast does not change
            // it.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver of PLAYLIST_LOADED already sees the new shared
            // playlist.
            sharedPlaylist = playlist;
            broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", fileName);
            broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // Status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the store
          // failed without throwing.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ((getPackagePrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local, so the playlist being expanded stays the same even if
        // setSharedPlaylist replaces the field meanwhile.
        final Playlist currentPlaylist = sharedPlaylist;
        if (currentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Neither a file name nor a playlist id is known yet, so the error carries only STATUS.
          broadcastError(null, null);
          return;
        }
        // Captured up front so later cancel and error broadcasts still name the playlist being
        // expanded.
        final String playlistId = currentPlaylist.id;
        boolean saveAfterExpanding = false;
        // Every id defaults to 0, which getStringArray rejects with Resources.NotFoundException,
        // so all four extras are required.
        int filesResId = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME");
        // A null file name passes this check; savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.bririvia.sherine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          // A save happens only when the extra is explicitly true; otherwise the expanded playlist
          // is only shared and broadcast.
          saveAfterExpanding = true;
        }
        Playlist playlist = null;
        // Checked before any resources are read, so a CANCEL already handled on the main thread
        // skips the expansion entirely.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          // If resources are null, playlist stays null, so no EXPANDED is reported.
          if (resources != null)
          {
            // Stored in the field before building, so onDestroy and CANCEL can reach it while
            // addTracks runs.
            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (this.expander != null)
            {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              final Playlist.PlaylistExpander expander = this.expander;
              // Metadata is copied from the current playlist, so the expanded one keeps its
              // description, artwork, author and title. Id and name went into the constructor.
              expander.description = currentPlaylist.description;
              expander.artwork = currentPlaylist.artwork;
              expander.author = currentPlaylist.author;
              expander.title = currentPlaylist.title;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A CANCEL that arrives while expand runs takes precedence over its result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          // EXPANDED is set before the optional save, which then moves status to SAVING and then
          // SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before sharedPlaylist is replaced and before the broadcast is
          // sent.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver of PLAYLIST_EXPANDED sees the expanded
            // playlist through getSharedPlaylist.
            sharedPlaylist = playlist;
            broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding)
          {
            // Saves the new playlist directly rather than rereading sharedPlaylist.
            savePlaylist(playlist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          // The error carries the id captured before expanding, since there is no new playlist to
          // name.
          broadcastError(null, playlistId);
        }
      }
      else if ((getPackagePrefix() + "action.SAVE").equals(action))
      {
        // Set here and again inside savePlaylist. A null playlist or file name then moves it to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Saves whichever playlist is shared when this intent is handled, not when it was sent.
        Playlist playlist = sharedPlaylist;
        String fileName = intent.getStringExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      }
      else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {}
    }
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Persisted on every change so that getStatus from other components agrees with this.status.
    putStatus("STATUS", status);
  }
  
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new loader for each load, stored in the field so CANCEL and onDestroy can mark it while
    // open runs.
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore != null) {
      try
      {
        // Taken before loading, so the time spent reading is not added to the computed age.
        long now = System.currentTimeMillis();
        
        // Reads the file; cancellation or failure is then checked through isCancelled and
        // hasFailed, not through a return value.
        this.playlistStore.open(this, fileName);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          long age = now - this.playlistStore.lastModified;
          // A limit of 0 or less accepts any age. Otherwise age must lie in 0..maxAgeMillis. For
          // example, saved at 1,000 and now 5,000 gives age 4,000, which is fresh only if the
          // limit is at least 4,000. A future timestamp gives a negative age and is stale.
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            Playlist playlist = this.playlistStore.parse(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh playlists, and only after FRESH is persisted.
            AudioService.onPlaylistLoaded(playlist);
            
            return playlist;
          } else {
                setStatus(PlaylistStatus.STALE);
                return null;
          }
          
        } else {
            // Status is left as the caller set it, which is LOADING.
            return null;
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch must stay before the IOException one. FileNotFoundException is a subclass of
        // IOException, and the reverse order does not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        // Any other IOException from open or parse ends as ERROR_LOADING, and the method then
        // falls through to return null.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A missing playlist or a null or empty file name is reported as ERROR_SAVING before any store
    // is created.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // Pollers see SAVING for the whole write, whether the call came from SAVE or from an EXPAND
    // that asked for a save.
    setStatus(PlaylistStatus.SAVING);
    
    // The loader is rebuilt around the playlist to save, replacing the one from any earlier load.
    // onDestroy leaves it running because the status is SAVING.
    this.playlistStore = new Playlist.PlaylistLoader(playlist);
    if (this.playlistStore == null) {
      return;
    }
    try
    {
      this.playlistStore.save(this, fileName);
      // SAVED is persisted before the broadcast, so a receiver that polls getStatus already sees
      // it.
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * STATUS is always attached. FILENAME and PLAYLIST_ID are attached only when non-null, so
   * receivers must test for them.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed, so every caller runs setStatus before
    // calling this.
    broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * The only success broadcast without PLAYLIST_ID; receivers get just the file name.
   */
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", fileName);
    
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(BASE_PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        // Stores the enum name, which getStatus turns back into a value with valueOf.
        prefsEditor.putString(key, status.name());
        // commit blocks until the value is written, which is acceptable on the worker thread that
        // handles intents.
        prefsEditor.commit();
      }
    }
  }
}
