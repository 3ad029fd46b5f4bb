package com.bririvia.sherine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.bririvia.sherine.Playlist.PlaylistExpander;
import com.bririvia.sherine.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586102105_c87b78891f_PlaylistManager extends IntentService {
  /**
   * ACTION_PREFIX is a compile-time constant, so it is already set when this initializer calls
   * getActionPrefix(), even though it is declared further down. If ACTION_PREFIX stops being a
   * constant, every broadcast action here would start with "null".
   */
  public static final String ACTION_BROADCAST = (Audioplayer_1586102105_c87b78891f_PlaylistManager.getActionPrefix()) + "broadcast.";
  public static final String BROADCAST_PLAYLIST_EXPANDED = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_BROADCAST) + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_BROADCAST) + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_BROADCAST) + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_BROADCAST) + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_BROADCAST) + "ERROR";
  // Default maximum age in milliseconds of a stored playlist
  public static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

  /**
   * A max age of 0 or less makes loadPlaylist accept a stored copy of any age.
   */
  private static final long PLAYLIST_NO_MAX_AGE = 0; // Get it from filesystem, if exists - can be any age
  private static final String ACTION_PREFIX = "com.bririvia.sherine.Audioplayer_1586102105_c87b78891f.PlaylistManager.";
  private static final String ACTION_LOAD = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_PREFIX) + "action.LOAD";
  private static final String ACTION_EXPAND = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_PREFIX) + "action.EXPAND";
  private static final String ACTION_SAVE = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_PREFIX) + "action.SAVE";
  private static final String ACTION_CANCEL = (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_PREFIX) + "action.CANCEL";
  private static final String EXTRA_PREFIX = "com.bririvia.sherine.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "FILENAME";
  private static final String EXTRA_STATUS = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "STATUS";
  private static final String EXTRA_FILES_RES_ID = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = (Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PREFIX) + "MAX_AGE_MILLISECS";
  private static final String PREFS_NAME = "com.bririvia.sherine.Audioplayer_1586102105_c87b78891f.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";
  /**
   * This is static, so it is shared by every instance. EXPAND and SAVE take their input from it.
   * The loaded and expanded broadcasts replace it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
   * runs on the IntentService worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile PlaylistLoader playlistStore;
  private volatile PlaylistExpander expander;

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not cancelled
    if (status != (PlaylistStatus.SAVING)) {
      if (playlistStore != null) {
        if ((playlistStore.isPending()) || (playlistStore.isRunning())) {
          playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if ((expander.isPending()) || (expander.isRunning())) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null)
            && (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
      // Nothing resets this flag. Every later LOAD or EXPAND handled by this instance reports
      // cancellation.
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued to onHandleIntent, which ignores it. The flags above are
    // set right away, while the worker may be busy.
    return super.onStartCommand(intent, flags, startId); // Enforce calling onHandleIntent
  }

  public Audioplayer_1586102105_c87b78891f_PlaylistManager() {
    super("Audioplayer_1586102105_c87b78891f_PlaylistManager");
  }

  /**
   * Creates an intent that loads the playlist with the given file name,
   * accepting a stored copy of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_LOAD, null, context,
            Audioplayer_1586102105_c87b78891f_PlaylistManager.class);
    intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1586102105_c87b78891f_PlaylistManager.PLAYLIST_NO_MAX_AGE);
    return intent;
  }

  /**
   * Returns the persisted loading/expansion status.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(Audioplayer_1586102105_c87b78891f_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null)
            && (prefs.contains(Audioplayer_1586102105_c87b78891f_PlaylistManager.PREFS_KEY_STATUS))) {
      String status = prefs.getString(Audioplayer_1586102105_c87b78891f_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
      readStatus = PlaylistStatus.valueOf(status);
    }
    return readStatus;
  }

  public static String getActionPrefix() {
    return Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME);
        // If the extra is missing, the default is one day. createLoadIntent always puts 0, which
        // means any age.
        final long maxAge = intent.getLongExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1586102105_c87b78891f_PlaylistManager.MAX_AGE_MILLISECS_DEFAULT);
        if ((fileName == null) || // A file name is required for loading
                ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // When this returns null, loadPlaylist has already stored the reason as STALE, NOT_FOUND
        // or ERROR_LOADING, and the not-loaded broadcast carries it. If the store ends cancelled
        // or failed without throwing, the status stays LOADING.
        final Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation wins over the result, even when a playlist was built and AudioService was
        // already told.
        if ((cancelled)
                || ((playlistStore != null) && (playlistStore.isCancelled()))
                || ((expander != null) && (expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        } else {
          if (playlist != null) {
            broadcastPlaylistLoaded(fileName, playlist);
          } else {
            broadcastPlaylistNotLoaded(fileName);
          }
        }
      } else if (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        String playlistId = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          playlistId = playlist.id;
          filesResId = intent.getIntExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME);
          // An empty file name turns saving off. A null one does not, so savePlaylist then sets
          // ERROR_SAVING and sends an error after the expanded broadcast.
          final boolean saveAfterExpanding = !"".equals(filename) &&
                  (intent.getBooleanExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistExpander(playlist.id,
                      playlist.name);
              if (expander != null) {
                // Missing extras default to 0. Resource id 0 is never valid, so getStringArray
                // throws Resources.NotFoundException. All four array ids must be supplied.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expander starts from the current playlist's title, author, description
                // and artwork. The name goes through the constructor, and the resource arrays go to
                // addTracks.
                expander.title = playlist.title;
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expandedPlaylist = expander.addTracks(files, titles,
                        descriptions, trackTypes).build();
              }
            }
          }
          // If the expander was cancelled, nothing is reported as expanded or saved, even when
          // expandedPlaylist was built.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(playlistId, expandedPlaylist);
            // The save comes after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING. It also replaces playlistStore.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String fileName = intent.getStringExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME);
        // If currentPlaylist is null or no file name was given, this ends in ERROR_SAVING.
        savePlaylist(playlist, fileName);
      } else if (Audioplayer_1586102105_c87b78891f_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Not required - cancelling when onStartCommand is triggered
      }
    }
  }

  /**
   * Loads the playlist stored under the given file name.
   * A stored copy older than {@code maxAgeMillis} millisecs is stale and not used.
   * Persists the resulting status.
   * @param fileName
   * @param maxAgeMillis Maximum age in milliseconds of the stored file to be re-used. Set 0 to re-use it at any age
   * @return loaded playlist if successful, otherwise null
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    Playlist playlist = null;
    // A fresh store per load lets onDestroy and CANCEL reach this load through playlistStore.
    playlistStore = new PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is taken before loading, so the time spent loading does not count toward the
        // age.
        final long nowTimeMillis = System.currentTimeMillis();
        playlistStore.open(this, fileName);
        if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
          final long loadedTimeMillis = playlistStore.lastModified;
          final long age = nowTimeMillis - loadedTimeMillis;
          // A negative age, where lastModified is after the time taken above, counts as stale. For
          // example, with maxAge 86,400,000 ms (one day), a copy loaded 90,000,000 ms ago is STALE
          // and one loaded 3,600,000 ms ago is FRESH.
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = playlistStore.parse(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Save given playlist with given file name.
   * Sends intent with status to registered receivers.
   * @param playlist
   * @param fileName
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if ( (playlist == null) ||
            (fileName == null) ||
            ("".equals(fileName)) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else { // Output by filename
      setStatus(PlaylistStatus.SAVING);
      // This replaces any load store. While the status is SAVING, onDestroy leaves it running.
      playlistStore = new PlaylistLoader(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.save(this,
                  fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Sets status and persists it in {@linkplain #PREFS_NAME}
   * @param newStatus
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The status is kept both in memory for broadcasts and in preferences for readStatus. A status
    // such as LOADING stays stored after the service ends until the next setStatus.
    persistStatus(Audioplayer_1586102105_c87b78891f_PlaylistManager.PREFS_KEY_STATUS, newStatus);
  }

  /**
   * Persists status in {@linkplain #PREFS_NAME} under the given key
   * @param newStatus
   */
  private void persistStatus(final String key, PlaylistStatus newStatus) {
    SharedPreferences prefs = getSharedPreferences(Audioplayer_1586102105_c87b78891f_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        // commit writes synchronously on the worker thread, so readStatus sees the new value once
        // setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Send playlist loaded broadcast to registered receivers
   * @param playlistFileName - playlist file name the original load request was made with
   * @param playlist - playlist that was loaded
   */
  private void broadcastPlaylistLoaded(final String playlistFileName,
                                       final Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(Audioplayer_1586102105_c87b78891f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is stored before the intent is handed on, so code reacting to it reads this
      // playlist through getCurrentPlaylist.
      Audioplayer_1586102105_c87b78891f_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME, playlistFileName);
      intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Send playlist not loaded broadcast to registered receivers
   * @param playlistFileName - playlist file name the original load request was made with
   */
  private void broadcastPlaylistNotLoaded(final String playlistFileName) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1586102105_c87b78891f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_STATUS, status.name());
    intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME, playlistFileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Send playlist saved broadcast to registered receivers
   * @param playlistFileName
   */
  private void broadcastPlaylistSaved(final String playlistFileName) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1586102105_c87b78891f_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME, playlistFileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Send playlist expanded broadcast to registered receivers
   * @param playlistId - playlist Id the original expansion request was made with
   * @param playlist - playlist with files,titles and descriptions expanded
   */
  private void broadcastPlaylistExpanded(final String playlistId,
                                         final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(Audioplayer_1586102105_c87b78891f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      Audioplayer_1586102105_c87b78891f_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Send error broadcast to registered receivers
   * @param playlistFileName - playlist file name the original load request was made with
   *                         - null if load was triggered by <code>playlistId</code>
   * @param playlistId - playlist Id the original load request was made with
   *                          - null if load was triggered by <code>playlistFileName</code>
   */
  private void broadcastError(final String playlistFileName,
                              final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1586102105_c87b78891f_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_STATUS, status.name());
    if (playlistFileName != null) {
      intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_FILENAME, playlistFileName);
    }
    if (playlistId != null) {
      intent.putExtra(Audioplayer_1586102105_c87b78891f_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Convenience method to find out loading status
   * @return true if currently expanding, otherwise false
   */
  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return ((status == PlaylistStatus.EXPANDING));
  }

  /**
   * Convenience method to find out loading status
   * @return true if currently loading or expanding, otherwise false
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return ((status == (PlaylistStatus.LOADING)) ||
            (status == (PlaylistStatus.EXPANDING)));
  }

  /**
   * Convenience method to find out loading status
   * @return true if currently saving or expanding, otherwise false
   */
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return ((status == (PlaylistStatus.SAVING)) ||
            (status == (PlaylistStatus.EXPANDING)));
  }
}
