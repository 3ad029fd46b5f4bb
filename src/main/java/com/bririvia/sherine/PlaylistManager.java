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
 * An {@link IntentService} subclass for handling loading, expanding and saving of playlists
 * on a background thread.
 * <p>
 * Uses createLoadIntent method to create an intent for loading.
 * Uses action LOAD for loading a playlist from the specified file location.
 * Uses action EXPAND for expanding the current playlist with the tracks given by resource arrays.
 * Uses action SAVE for saving the current playlist object to the specified file location.
 * Uses action CANCEL to cancel pending tasks.
 */
public class PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private static final String PACKAGE = "com.bririvia.sherine.Audioplayer_1586101868_22ed4e6f6e";
    
    /**
     * Base of this service's names, returned by getActionPrefix.
     */
    private static final String ACTION_BASE_PREFIX =
            PACKAGE + ".PlaylistManager.";

    /**
     * Name of the shared preferences that hold the current status.
     */
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";

    /** 
     * Intent action to load a playlist.
     * <p>
     * Such an intent has the following extras:
     * <ul>
     * <li>EXTRA_FILENAME</li>
     * <li>EXTRA_MAX_AGE</li>
     * </ul>
     * <p>
     * EXTRA_FILENAME is passed to the loader to load the playlist.
     * In the absence of this extra, loading fails with ERROR_LOADING.
     * <p>
     * If greater than zero, EXTRA_MAX_AGE is the maximum age in milliseconds of the
     * playlist file; an older file is reported as STALE and not loaded.
     * In the absence of this extra, DEFAULT_MAX_AGE_MILLISECS is used.
     */
	private static final String ACTION_LOAD = "com.bririvia.sherine.Audioplayer_1586101868_22ed4e6f6e.PlaylistManager.action.LOAD";
    
    /** 
     * Intent action to expand the current playlist root object (currentPlaylist).
     * <p>
     * Can have an optional EXTRA_SAVE_AFTER_EXPANDING to save the playlist to the
     * specified file name after expanding it.
     */
    private static final String ACTION_EXPAND = "com.bririvia.sherine.Audioplayer_1586101868_22ed4e6f6e.PlaylistManager.action.EXPAND";
    
    /** 
     * Intent action to save the current playlist to the specified file. 
     * <p>
     * Such an intent has the following required parameters: EXTRA_FILENAME
     */
    private static final String ACTION_SAVE = "com.bririvia.sherine.Audioplayer_1586101868_22ed4e6f6e.PlaylistManager.action.SAVE";
    
    /** 
     * Intent action to cancel pending loading and expanding. 
     */
    private static final String ACTION_CANCEL = "com.bririvia.sherine.Audioplayer_1586101868_22ed4e6f6e.PlaylistManager.action.CANCEL";
    
    /**
     * 24 hours: 24 * 60 * 60 * 1000 = 86400000 ms. Used only when a LOAD intent has no
     * EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Extras do not share ACTION_BASE_PREFIX; they use the bare package name.
     */
    private static final String EXTRA_BASE = "com.bririvia.sherine.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";    
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";    
    
    private static final String ACTION_BROADCAST_BASE = PACKAGE + ".PlaylistManager.broadcast.";
    
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
    
    /**
     * Static, so it outlives each service instance. It is set by clients, by a successful load and
     * by a successful expand. SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. It is never reset,
     * so it affects every later intent handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * This field and the shared preferences always change together in setStatus. Broadcasts read
     * the field; the static helpers read the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Creates the service with a named worker thread.
     */
    public PlaylistManager() {
        super("Audioplayer_1586101868_22ed4e6f6e_PlaylistManager");
    }

    
    /**
     * Creates an intent for the ACTION_LOAD action without a max age check.
     * @param context an invoking context.  Must not be null
     * @param filename the name of the playlist file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = 
        		new Intent(ACTION_LOAD, null, context, 
        				PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, because loadPlaylist checks age only when maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
     * reports cancelled or failed after open, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
	    		long now = System.currentTimeMillis();
	    		playlistLoader.open(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	    			long xmlAgeMillis = now - playlistLoader.lastModified;
	    			// A negative age (modified time in the future) also counts as stale. Example:
	    			// max 86400000 and a file 25 h old gives age 90000000, so the status is STALE.
	    			if (maxAgeMillis > 0L && (xmlAgeMillis < 0 || xmlAgeMillis > maxAgeMillis)) {
			    		setStatus(PlaylistStatus.STALE);
	    			} else {
						playlist = playlistLoader.parse(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told before onHandleIntent replaces currentPlaylist or
			    		// broadcasts.
			    		AudioService.onPlaylistLoaded(playlist);
	    			}
	    		}
    		} catch(FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

    /**
     * Helper that retrieves current loading status from shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// valueOf throws if the stored text is not a PlaylistStatus constant name.
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * Prefix of every action and broadcast name, e.g. prefix + "broadcast.ERROR". The literal
     * ACTION_ strings must stay equal to prefix + "action.<NAME>".
     */
    public static String getActionPrefix() {
    	return ACTION_BASE_PREFIX;
    }

	/**
	 * Allows client to set the current playlist that will be manipulated by this service.
	 * @param playlist the playlist to manipulate
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * A null playlist, or a null or empty filename, skips SAVING and goes straight to ERROR_SAVING
     * plus an error broadcast. Only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null) {
        		return;
        	}
        	try {
            	playlistLoader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
        		return;
    		} catch (IOException e) {
				e.printStackTrace();
				//Continues in the error state below
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent in = new Intent();
        in.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);  
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(in);    	
    }

    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString(key, status.name());
    			// commit writes synchronously on the worker thread. So a receiver that calls
    			// getStatus after a broadcast sees the new value.
    			edit.commit();
    		}
    	}
    }


    /**
     * Broadcast an error message with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(ACTION_BROADCAST_ERROR);        
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before broadcastError.
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(in);
    }
    
    /**
     * Allows client to get the current playlist (still) being manipulated by this service.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and, in isSaving, as saving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is left running so the file write can finish. The expander is
    	// always cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// Cancellation from a CANCEL intent, the loader or the expander all end in
            	// CANCELLED_LOADING. currentPlaylist is then left unchanged.
            	if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                	if (playlist != null) {
    	            	//Broadcast that playlist was loaded
            			if (playlist != null) {
	    	                Intent in = new Intent();
	    	                in.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);        
	    	                in.addCategory(Intent.CATEGORY_DEFAULT);
	    	        		currentPlaylist = playlist;
	    	                in.putExtra(EXTRA_FILENAME, filename);
	    	                in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	        		broadcaster.sendBroadcast(in);
            			}
                	} else {

    	                Intent in = new Intent();
    	                in.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);        
    	                in.addCategory(Intent.CATEGORY_DEFAULT);
    	                // Carries STALE, NOT_FOUND or ERROR_LOADING. It carries LOADING when the
    	                // loader failed after open without raising.
    	                in.putExtra(EXTRA_STATUS, status.name());
    	                in.putExtra(EXTRA_FILENAME, filename);
    	        		broadcaster.sendBroadcast(in);
                	}
            	} else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
            	{
	            	Playlist original = currentPlaylist;
	            	Playlist playlist = null;
	            	String playlistId = null;
	            	String saveFilename = null;
	            	boolean saveAfterExpanding = false;
	                if (original != null) {
	                	playlistId = original.id;
	                	// Missing extras default to 0. getStringArray(0) throws
	                	// Resources.NotFoundException, so all four ids are in effect required.
	                	int morePlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                	int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                	int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                	int trackTypeControlArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                	saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	                	// A null filename passes this test; savePlaylist then rejects it with
	                	// ERROR_SAVING.
	                	saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            	if (cancelled) {
				    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    		broadcastError(null, original.id);
				    		return;
		            	} else if (original != null) {
		            		//Expand the playlist
		            		Resources rm = getResources();
			            	if (rm != null) {
				            	playlistExpander = new Playlist.PlaylistExpander(
				            			original.id, original.name);
				            	if (playlistExpander != null) {
					            	String[] morePlaylistFiles = rm.getStringArray(morePlaylistFilesResId);
					            	String[] titles = rm.getStringArray(titlesArrayResId);
					            	String[] descriptions = rm.getStringArray(descriptionsArrayResId);
					            	String[] trackTypeControls = rm.getStringArray(trackTypeControlArrayResId);
					            	
					            	// Copy the current playlist's properties to the expander
					            	playlistExpander.title = original.title;
					            	playlistExpander.author = original.author;
					            	playlistExpander.description = original.description;
					            	playlistExpander.artwork = original.artwork;
					            	
									playlist = playlistExpander.addTracks(morePlaylistFiles, titles, 
									descriptions, trackTypeControls).build();
				            	}
			            	}
		            	}
	                } else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, null);
	            		return;
	                }
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
	            	} else if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// AudioService receives the expanded playlist, before currentPlaylist is
		            	// replaced by it.
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	//Broadcast that playlist was expanded
		            	if (playlist != null) {
			                Intent in = new Intent();
			                in.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);        
			                in.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = playlist;
			                in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		broadcaster.sendBroadcast(in);
		            	}

		            	//Now run save in this thread
		            	if (saveAfterExpanding) {
			            	// Runs on the same worker thread after the broadcast. The status goes
			            	// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
			            	savePlaylist(playlist, saveFilename);
		            	}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
            	}
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
            	{
	            	Playlist playlist = currentPlaylist;
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);

	            	// Saves the static currentPlaylist, whichever of client, load or expand set it
	            	// last.
	            	savePlaylist(playlist, filename);
            	}
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }


	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService handles intents one at a time, so a queued CANCEL would only reach
    	// onHandleIntent after the current work. Handling it here acts at once. super still queues
    	// the intent, and onHandleIntent ignores it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		
	    	if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
	    	
	    	// Stopping the service also runs onDestroy, which cancels any pending or running
	    	// loader and expander again.
	    	stopSelf();
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
