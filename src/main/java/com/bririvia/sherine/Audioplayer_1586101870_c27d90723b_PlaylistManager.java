package com.bririvia.sherine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @summary Handles playlist loading, expanding and saving in background, off main thread.
 * 
 * Each finished operation is announced with a local broadcast, and the current status is
 * persisted in shared preferences so other components can query it.
 * 
 * To add to the playlist without replacing it, use the expand action.
 */
public class Audioplayer_1586101870_c27d90723b_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onDestroy() on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and never reset, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives this service instance and is shared with every later one; expand and
	 * save work on it.
	 */
	private static Playlist loadedPlaylist;
	
	
	
	private static final String PREFIX = "com.bririvia.sherine.Audioplayer_1586101870_c27d90723b.PlaylistManager.";
	
	//Name of the shared preferences holding the status.
	private static final String PREFS_NAME = "com.bririvia.sherine.Audioplayer_1586101870_c27d90723b.PlaylistManager";
	
	//Intent actions
	private static final String ACTIONS_PREFIX = PREFIX + "action.";
	
	/**
	 * Returns the common prefix, which also starts the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	//This action loads a playlist from a file.
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";
	
	//Action to add files to the loaded playlist
	private static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";
	
	//This action is to save the loaded playlist
	private static final String ACTION_SAVE = ACTIONS_PREFIX + "SAVE";

	//Extras
	private static final String EXTRA_PREFIX = "com.bririvia.sherine.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	//Broadcast actions
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	public Audioplayer_1586101870_c27d90723b_PlaylistManager() {
		super("Audioplayer_1586101870_c27d90723b_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the LocalBroadcastManager instance
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent() is busy with an earlier intent.
	 */
	@Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (playlistLoader != null) {
	        		//Immediately stop loading and allow this playlist manager service to die.
	        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	this.stopSelf();
	        }	
		}
		
		// The super call queues the intent for onHandleIntent(), including cancel intents, which
		// are then ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	 /**
	  * The loader is left alone while SAVING so a save can finish; the expander is cancelled
	  * whatever the status.
	  */
	 @Override
	    public void onDestroy() {
		 //Check for cancellation of loading/expanding
		 //Do not cancel when saving.
		 if (status != PlaylistStatus.SAVING) {
			 if (playlistLoader != null) {
				 if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					 playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				 }
			 } 
		 }
		 if (playlistExpander != null) {
			 if (playlistExpander.isRunning() || playlistExpander.isPending())
				 playlistExpander.cancel();
		 } 	
		 super.onDestroy();
	    }
	
	/**
	 * Read status from shared preferences.
	 * @return Status from shared preferences, or UNKNOWN if not found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		//Read from preferences.  If none set, return UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Key "STATUS" must match the key setStatus() writes. valueOf() throws on a stored name
		// that is no longer an enum constant, so renaming constants affects stored values.
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Set status in memory and shared preferences.
	 * @param pStatus New status.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		
		//Persist with shared preferences
		saveStatus("STATUS", pStatus);
	}
	
	/**
	 * @return True if the stored playlist status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return True if the stored playlist status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving because an expand may save afterwards.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist pLoadedPlaylist) {
		loadedPlaylist = pLoadedPlaylist;
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	//Set status as LOADING to indicate status.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	            String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            // With no max age extra, a saved playlist older than one day counts as stale.
	            // createLoadIntent() passes 0, which means no limit.
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            handleActionLoad(fileName, maxAge);
	        } else if (ACTION_EXPAND.equals(action)) {
	        	//Set status as EXPANDING to indicate status.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty file name always turns saving off. A null name leaves it to the extra,
	            // and savePlaylist() then reports ERROR_SAVING.
	            boolean save = "".equals(fileName) ? false :
	            	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            handleActionPreview(filesResId, titlesResId, descriptionsResId, trackTypesResId, save, fileName);
	        }  else if (ACTION_SAVE.equals(action)) {
	        	//Set status as SAVING to indicate status.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            handleActionSave(fileName);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	//Nothing to do; cancellation is handled in onStartCommand().
	        	
	        }
            
        }
	}
	
	/**
	 * Handle action Load in the provided background thread.
	 * @param pFileName File to load the playlist from.
	 * @param pMaxAgeMillis Maximum age of the saved playlist; 0 or less for no limit.
	 */
	private void handleActionLoad(String pFileName, long pMaxAgeMillis) {
		// No file name means nothing to open. The error broadcast then carries no file name.
		if (pFileName == null || "".equals(pFileName)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(pFileName, null);
			return;
		}
		
		Playlist loadedPlaylist = loadPlaylist(pFileName, pMaxAgeMillis);

		// Cancellation is checked after loading and wins over the result, so even a loaded
		// playlist is dropped here.
		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(pFileName, null);
			return;
		}
		
		
		if (loadedPlaylist != null) {
			//Send broadcast to announce success.
			if (loadedPlaylist != null) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				//Save playlist memory version locally also.
				Audioplayer_1586101870_c27d90723b_PlaylistManager.loadedPlaylist = loadedPlaylist;
				
		        intent.putExtra(EXTRA_FILENAME, pFileName);
		        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		        // Sent after the static copy is set, so a receiver calling getLoadedPlaylist()
		        // gets this playlist.
		        broadcastManager.sendBroadcast(intent);
			}
		} else {
			//Send broadcast to announce not loaded.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Carries whatever loadPlaylist() left: STALE, NOT_FOUND, ERROR_LOADING, or still
			// LOADING if the loader failed without an exception.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, pFileName);
	        broadcastManager.sendBroadcast(intent);
	        
	        //No need to save playlist in PlaylistManager memory since it is not loaded.
		}
	}
	
	private Playlist loadPlaylist(String pFileName,
			long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before open(), so time spent opening does not add to the playlist's age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.open(this, pFileName);
				
				//If cancelled or failed, nothing is loaded.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					//Age of the saved playlist.
					long ageMillis = nowMillis - playlistLoader.lastModified;
					

					// For example, with a one day limit of 86400000 ms, a playlist saved 25 hours
					// ago is 90000000 ms old and is stale. A negative age, meaning a saved time in
					// the future, is also stale. A limit of 0 or less skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						//Older than the maximum age, so no longer fresh.
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
				} else {
					//Nothing loaded, will be returned as null.
					return loadedPlaylist;
				}
				
				//If we came this far, we either did not have a max age or it was not exceeded.
				
				loadedPlaylist = playlistLoader.parse(this);
				
				// FRESH is set before the playlist is handed to AudioService.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(loadedPlaylist);
	        } catch (FileNotFoundException ex) {
	        	// This catch must stay before IOException, because FileNotFoundException is a
	        	// subclass of it.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Handle action Expand in the provided background thread.
	 * @param filesResId Files.
	 * @param titlesResId Titles.
	 * @param descriptionsResId Descriptions.
	 * @param trackTypesResId Track types.
	 * @param pSave True to save the expanded playlist afterwards.
	 * @param pFileName File to save to.
	 */
	private void handleActionPreview(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean pSave, String pFileName) {
		// Expanding needs a playlist that was loaded earlier. It is read from the static field,
		// possibly set by an earlier instance.
		Playlist loadedPlaylist = getLoadedPlaylist();
		if (loadedPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// Kept so that every later error broadcast can name the playlist.
		String playlistId = loadedPlaylist.id;
		Playlist expandedPlaylist = null;
        
        //Expand the playlist with enumerated files.
        if (this.cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError(null, loadedPlaylist.id);
        	return;
        } else if (loadedPlaylist != null) {
	        Resources resources = this.getResources();
	        if (resources != null) {
	        	
	        	// Id and name come from the loaded playlist. The remaining attributes are copied
	        	// below, so the result revises that playlist rather than starting a new one.
	        	playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
	        	if (playlistExpander != null) {
	        		String[] files = resources.getStringArray(filesResId);
	        		String[] titles = resources.getStringArray(titlesResId);
	        		String[] description = resources.getStringArray(descriptionsResId);
	        		String[] trackTypes = resources.getStringArray(trackTypesResId);

		        	//We are revising the existing playlist, so set the loaded attributes to the expander.
		        	Playlist.PlaylistExpander expander = playlistExpander;
		        	expander.description = loadedPlaylist.description;
		        	expander.author = loadedPlaylist.author;
		        	expander.artwork = loadedPlaylist.artwork;
		        	expander.title = loadedPlaylist.title;
		        	
		        	expandedPlaylist = expander.addTracks(files, titles, description, trackTypes).build();
		        }
	        } 
        }

        // Cancellation wins even when a playlist was built.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);

        	AudioService.onPlaylistExpanded(expandedPlaylist);
        	
        	//Send broadcast to announce success.
	        if (expandedPlaylist != null) {
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        Audioplayer_1586101870_c27d90723b_PlaylistManager.loadedPlaylist = expandedPlaylist;
		        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        // The static playlist is replaced before this broadcast, so receivers see the
		        // expanded version.
		        broadcastManager.sendBroadcast(intent);
	        }
        
	        if (pSave) {
	        	// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
	        	// does not stay the final status.
	        	savePlaylist(expandedPlaylist, pFileName);
	        }
		} else {
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        
	        //Inform others via broadcast.
	        broadcastError(null, playlistId);
		}
	}
	
	/**
	 * Handle action Save in the provided background thread.
	 */
	private void handleActionSave(String pFileName) {
		//Saves the loaded playlist to the specified file.
		
		Playlist playlist = getLoadedPlaylist();
		
		savePlaylist(playlist, pFileName);
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        
        boolean error = false;
        
        if (playlist == null || fileName == null || "".equals(fileName)) {
        	error = true;
        } else {
        	
        	// SAVING must be set before playlistLoader is replaced, so onDestroy() does not cancel
        	// the save.
        	setStatus(PlaylistStatus.SAVING);
        	
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null)
        		return;
        	else {
	        	try {
					playlistLoader.save(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
			    	
					//Inform others via broadcast.
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
        	}
        }
        	
        if (error) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			 
	    	//Inform others via broadcast.
	        broadcastError(fileName, null);
        }
	}

	/**
	 * The status extra reads the current status, so callers set the error status first. Null file
	 * names and ids are left out.
	 */
	private void broadcastError(String fileName, String pPlaylistId) {
		//Send broadcast to announce error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        	intent.putExtra(EXTRA_FILENAME, fileName);
        if (pPlaylistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		        
		//The filename is important to the receiver so that it may reload it.
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A max age of 0 loads the saved playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586101870_c27d90723b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so readStatus() sees the value once
	 * setStatus() returns.
	 */
	private void saveStatus( String pKey, PlaylistStatus pStatus) {
		//Write to preferences.
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(pKey, pStatus.name());
				editor.commit();
			}
		}
	}
}
