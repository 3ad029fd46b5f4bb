/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local broadcast receivers. onStartCommand sees every incoming intent
 * on the main thread and acts on cancel requests at once, before they would be queued. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static query
 * methods can read progress from outside the running instance. The current playlist is kept in a
 * static field, so it outlives each service instance and is the input to expand and save.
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

/**
 * Clients start it with an action constant plus the matching extras. A successful load or expand
 * replaces the shared playlist; failures produce BROADCAST_ACTION_ERROR or
 * BROADCAST_ACTION_PLAYLIST_NOT_LOADED.
 */
public class AudioplayerPlaylistManager extends IntentService {
    private static final String STATUS = "STATUS";
    private static final String PREFS_NAME = "com.bririvia.sherine.Audioplayer_1586101868_7bf131c78c.PlaylistManager";

    public static final String BROADCAST_ACTION_PREFIX
    		= "com.bririvia.sherine.Audioplayer_1586101868_7bf131c78c.PlaylistManager.broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED
							= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
							= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
							= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED
							= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR
							= BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String ACTION_PREFIX
					= "com.bririvia.sherine.Audioplayer_1586101868_7bf131c78c.PlaylistManager.action.";

	public static final String EXTRA_PREFIX
					= "com.bririvia.sherine.PlaylistManager.extra.";
    public static final String EXTRA_STATUS 
    					= EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME
                        = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID
                        = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS
                        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID
                        = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
                        = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
                        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
                        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
                        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it survives after the service stops once its queue is empty, and later instances
     * expand or save it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Replaced on every load and save, and read from the main thread by onStartCommand and
     * onDestroy to flag cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never reset within this instance, so every later queued
     * intent in the same instance sees it.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Also reports true during EXPANDING, because an expand request may end by saving the result.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = readStatus(contextWrapper);
    	return (currentStatus == PlaylistStatus.SAVING
    			|| currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so both isLoading and isSaving are true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING
        		|| currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the last status that setStatus committed, so the result can come from a previous run.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs
		= contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS)) {
			currentStatus = PlaylistStatus.valueOf(statusPrefs
				.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * The returned string begins both ACTION_PREFIX and BROADCAST_ACTION_PREFIX, so it matches
     * service actions and broadcast actions alike.
     */
    public static String getActionPrefix() {
    	return "com.bririvia.sherine.Audioplayer_1586101868_7bf131c78c.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	AudioplayerPlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Load playlist regardless of age:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1586101868_7bf131c78c_PlaylistManager");
    }

    @Override
    public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is only flagged through state, not stopped. The expander is cancelled
     * in every status, including SAVING.
     */
    @Override
    public void onDestroy() {
    	
    	// Don't interrupt the saving thread; let it finish.
    	if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
			    if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			    }
			}
    	}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	String action;

    	// A null intent is ignored and leaves the status unchanged.
    	if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename
					= intent.getStringExtra(EXTRA_FILENAME);

				// Without the extra, the limit defaults to 86,400,000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);

				boolean loadFailed = false;
				if (filename == null || "".equals(filename)) {
					loadFailed = true;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// This check runs after loadPlaylist returns, so a cancel that arrives during
					// loading overrides any playlist it produced.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						loadFailed = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					} else if (playlist == null) {
						// Tell the clients why no playlist was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. If the loader reported failure without throwing, it is
						// still LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Broadcast the newly loaded playlist:
						Intent broadcastIntent
							= createLoadedPlaylistBroadcastIntent(filename,
							playlist);
						// The intent is non-null whenever playlist is non-null. The builder also
						// stores the playlist, so this assignment repeats that.
						if (broadcastIntent != null) {
						    loadedPlaylist = playlist;
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				if (loadFailed) {
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
		    	// Takes a local copy of the static field, so a reassignment during the expansion
		    	// does not change which playlist is expanded.
		    	Playlist currentPlaylist = loadedPlaylist;
		    	String playlistId = null;

		    	if (currentPlaylist != null) {
		    		playlistId = currentPlaylist.id;

			    	// Each of the four ids is passed straight to getStringArray, so the caller
			    	// must supply ids of existing string-array resources.
			    	final int audioFilesResId
				    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int audioTitlesResId
				    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int audioDescsResId
				    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId
				    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A missing filename extra is null, which passes this check. In that case
					// savePlaylist later rejects it with ERROR_SAVING.
					final boolean saveIfExpansionSucceeds = !"".equals(
							intent.getStringExtra(EXTRA_FILENAME))
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

			    	// Checked before any work, so a cancel received while earlier intents were
			    	// running skips this expansion entirely.
			    	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
			    	} else if (currentPlaylist != null) {
			    		final Resources res = getResources();
				    	if (res != null) {
				    		expander = new Playlist.PlaylistExpander(currentPlaylist.id,
				    										currentPlaylist.name);
							if (expander != null) {
								String[] audioFileNames
								= res.getStringArray(audioFilesResId);

								String[] audioTitles
								= res.getStringArray(audioTitlesResId);

								String[] audioDescs
								= res.getStringArray(audioDescsResId);

								String[] trackTypes
								= res.getStringArray(trackTypesResId);

								// Copies the playlist's metadata onto the expander so the built
								// playlist keeps it. Only the tracks come from the resource
								// arrays.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.title
										= currentPlaylist.title;
								currentExpander.author
										= currentPlaylist.author;
								currentExpander.description
										= currentPlaylist.description;
								currentExpander.artwork
										= currentPlaylist.artwork;

								playlist = currentExpander.addTracks(audioFileNames,
										audioTitles, audioDescs,
										trackTypes).build();
							}
						} 
					} 

					// Checked after building, so a cancel that arrives during addTracks wins even
					// if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
					} else {
						// Notify the audio service
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before broadcast
						// receivers are.
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcastIntent
								= createExpandedPlaylistBroadcastIntent(
								playlist);
						if (broadcastIntent != null) {
						    loadedPlaylist = playlist;
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveIfExpansionSucceeds) {
			    			savePlaylist(playlist,
				    			intent.getStringExtra(EXTRA_FILENAME));
						}
					}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);

		    	// Saves whatever playlist is shared at this moment. If none has been loaded,
		    	// savePlaylist reports ERROR_SAVING.
		    	savePlaylist(loadedPlaylist,
				    	intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
	    						final int startId) {
		// Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel takes
		// effect while an earlier request is still running on the worker. The cancel intent is
		// still passed to super and queued, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels any expander that is still running
			// or pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

    	// Stored in the field before opening, so a cancel on the main thread can mark this loader
    	// while open() is running.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// Get the current time BEFORE loading the playlist
				long currentTimeMillisecs = System.currentTimeMillis();

				loader.open(this, playlistFileName);
				
				// Returns null without changing the status. The caller then decides between
				// CANCELLED_LOADING and the not-loaded broadcast.
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					return loadedPlaylist;
				} else {
					// The time is taken before open(), so time spent reading does not count toward
					// the age. Example: taken at 1,000,000 with lastModified 990,000 gives an age
					// of 10,000; with a maximum of 5,000 the playlist is STALE.
					long ageMillisecs = currentTimeMillisecs
							- loader.lastModified;
					// A maximum of 0 or less turns the age check off. A negative age, meaning the
					// file is dated after the clock reading, also counts as stale.
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0
									|| ageMillisecs > maxAgeMillisecs)) {
						// The playlist that was loaded is stale
						newStatus = PlaylistStatus.STALE;
					} else {
						// FRESH is set and AudioService notified before onHandleIntent broadcasts
						// the result.
						loadedPlaylist = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					}
				}
			} catch (FileNotFoundException e) {
				// A file was not found on the filesystem
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only for a stale file, a missing file or another IOException; the method
			// then returns null.
			setStatus(newStatus);
		}

		return loadedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist and does the writing. onDestroy leaves it alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);

			// SAVED and its broadcast come only after save() returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }
    
    /**
     * The field provides the EXTRA_STATUS sent with broadcasts. The preference lets the static
     * readers see the status from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String prefName, PlaylistStatus newStatus) {
		final SharedPreferences statusPrefs = 
	    	getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
	    if (statusPrefs != null) {
	    	final SharedPreferences.Editor prefsEditor = statusPrefs.edit();
	    	if (prefsEditor != null) {
			    prefsEditor.putString(prefName, newStatus.name());
			    // commit() writes synchronously, so readStatus sees the new value as soon as
			    // setStatus returns.
			    prefsEditor.commit();
	    	}
	    }
    }
    
    /**
     * Returns null only for a null playlist. Building the intent also makes the playlist the
     * shared one.
     */
    private Intent createLoadedPlaylistBroadcastIntent(String filename,
                                                       Playlist playlist) {
		Intent intent = null;
	    if (playlist != null) {
	    	intent = new Intent();
	    	if (intent != null) {
	    		intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
	    		intent.putExtra(EXTRA_FILENAME, filename);
	    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	}
	    }
	    return intent;
    }

    private Intent createExpandedPlaylistBroadcastIntent(Playlist playlist) {
		Intent intent = null;
	    if (playlist != null) {
	    	intent = new Intent();
	    	if (intent != null) {
	    		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
	    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	}
	    }
	    return intent;
    }

    private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the status set just before this call, so receivers can tell which step
     * failed. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

}
