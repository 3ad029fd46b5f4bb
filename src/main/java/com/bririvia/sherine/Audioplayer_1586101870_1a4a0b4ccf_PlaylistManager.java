/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and recording progress as a status name in private SharedPreferences
 * that other components read through the static helpers. A load opens a file with a
 * Playlist.PlaylistLoader, checks its age, parses it, hands it to AudioService and keeps it as the
 * process-wide current playlist. An expand builds a new playlist from that current one plus four
 * string-array resources through a Playlist.PlaylistExpander, then may save it. CANCEL is handled
 * on the main thread in onStartCommand, flagging whichever loader or expander the worker has
 * published in the volatile fields.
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

public class Audioplayer_1586101870_1a4a0b4ccf_PlaylistManager extends IntentService {
	/**
	 * Also serves as the prefix for the action and broadcast names below, so they stay unique to
	 * this service.
	 */
	static private final String PREFS_NAME = "com.bririvia.sherine.Audioplayer_1586101870_1a4a0b4ccf.PlaylistManager";
	final static private String ACTION_PREFIX = PREFS_NAME+".action.";
	final static private String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	final static private String ACTION_SAVE = ACTION_PREFIX+"SAVE";
	final static private String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	final static private String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";
	final static private String BROADCAST_ACTION_BASE = PREFS_NAME+".broadcast.";
	final static private String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE+"PLAYLIST_LOADED";
	final static private String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE+"PLAYLIST_NOT_LOADED";
	final static private String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE+"PLAYLIST_EXPANDED";
	final static private String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE+"PLAYLIST_SAVED";
	final static private String BROADCAST_ERROR = BROADCAST_ACTION_BASE+"ERROR";
	final static private String EXTRA_BASE = "com.bririvia.sherine.PlaylistManager.extra.";
	final static private String EXTRA_FILE_NAME = EXTRA_BASE+"FILENAME";
	final static private String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"MAX_AGE_MILLISECS";
	final static private String EXTRA_FILES_RES_ID = EXTRA_BASE+"FILES_RES_ID";
	final static private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"DESCRIPTIONS_RES_ID";
	final static private String EXTRA_TITLES_RES_ID = EXTRA_BASE+"TITLES_RES_ID";
	final static private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"TRACK_TYPES_RES_ID";
	final static private String EXTRA_PLAYLIST_ID = EXTRA_BASE+"PLAYLIST_ID";
	final static private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"SAVE_AFTER_EXPANDING";
	final static private String EXTRA_STATUS = EXTRA_BASE+"STATUS";
	final static private String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance and is shared by every instance in the
	 * process; both load and expand replace it.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL, and nothing here clears it, so for the rest of this instance's life
	 * every later expand is refused and every later load reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	
	public Audioplayer_1586101870_1a4a0b4ccf_PlaylistManager() { super(Audioplayer_1586101870_1a4a0b4ccf_PlaylistManager.class.getSimpleName());	}
	
	/**
	 * Returns the preferences name with a trailing dot, which differs from the exact name
	 * readStatus and persistStatus open.
	 */
	public static String getPrefsName(){ return PREFS_NAME+"."; }
	 
	/**
	 * Each change is committed synchronously, so a status read through readStatus right after this
	 * call sees it.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Gives UNKNOWN when the key is absent; a stored string that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)){
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
		}
		return status;
	}

	private void persistStatus(String key, PlaylistStatus status){
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename){
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}	

	private void broadcastError(final String filename, final String playlist_id){
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcast.putExtra(EXTRA_FILE_NAME, filename);
		}
		if(playlist_id != null){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}	
	
	/**
	 * A maximum age of 0 turns the freshness check off, so the file is accepted however old it is;
	 * without this extra, onHandleIntent would apply a 24-hour limit.
	 */
	static Intent buildLoadIntent(Context context, String filename){
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586101870_1a4a0b4ccf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static void setCurrent(Playlist playlist){ currentPlaylist = playlist; }
	static Playlist getCurrent(){ return currentPlaylist; }
	static boolean isExpanding(ContextWrapper cw){
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper cw){
		final PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw){
		final PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load; in the last two
	 * cases no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs){
		Playlist loaded_playlist = null;
		Playlist.PlaylistLoader store = new Playlist.PlaylistLoader();
		// Published before open() so that a CANCEL arriving on the main thread can mark this store
		// cancelled mid-load.
		this.store = store;
		if(store != null){
			try{
				// Taken before open() so that the time spent opening does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				store.open(this, filename);			
				if(!(store.isCancelled() || store.hasFailed())){
					final long delta = now - store.lastModified;
					// Example: with a limit of 86,400,000 ms and a file modified an hour ago,
					// delta is 3,600,000 and the file is parsed; a lastModified later than now
					// gives a negative delta and is treated as STALE.
					if(max_age_millisecs <= 0l || 0l <= delta && delta <= max_age_millisecs) {
						// An IOException thrown by parse is caught below and ends as
						// ERROR_LOADING.
						loaded_playlist = store.parse(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded_playlist); //on stocke la playlist dans le service
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded_playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replacing the published store means onDestroy now sees this saving loader, which it
			// leaves alone while the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if(store != null){
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps the success path from falling through to the error
					// status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				if(store != null){
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null){					
					expander.cancel();					
				}
				// Asks the service to stop, which leads to onDestroy below.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a save under way is left to run.
		if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())){
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// When the extra is absent the limit is 24 hours: 24*60*60*1000 = 86,400,000 ms.
				final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loaded_playlist = loadPlaylist(filename, max_age_millis);
				
				// Cancellation takes precedence over a parsed result, and the check also covers an
				// expander left cancelled by an earlier expand in this instance.
				if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(loaded_playlist != null){
					if (loaded_playlist != null) { //got playlist
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call getCurrent
						// get the new playlist.
						setCurrent(loaded_playlist);
						broadcast.putExtra(EXTRA_FILE_NAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader reported failure.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILE_NAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//expand current playlist with files, titles, descriptions and track_types
				Playlist expandedPlaylist = null;
				boolean save_after_expanding = false;
				final Playlist playlist = currentPlaylist;
				if(playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlist_id = playlist.id;
				// All four resource IDs must be supplied: an absent extra gives 0, and
				// getStringArray throws Resources.NotFoundException for it.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// A null filename also passes this test, so the save flag is read, and
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if(!"".equals(filename)){
					save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					final Resources resources = getResources();
					if(resources != null){
						// Published in the field before the arrays are read so that a CANCEL can
						// reach it while tracks are being added.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null){
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descriptions_res_id);
							final String[] track_types = resources.getStringArray(track_types_res_id);
							expander.description = playlist.description;
							// The expander starts from the current playlist's title, author
							// and artwork before the resource tracks are added.
							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							// The arrays are passed in the order files, titles, descriptions,
							// track types; a null result from build ends as ERROR_EXPANDING.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// A cancelled expander wins even if build produced a playlist, which is then
				// discarded.
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before it becomes current and
					// before receivers are told.
					AudioService.onPlaylistExpanded(expandedPlaylist); //on remplace la playlist dans le service
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrent(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if(save_after_expanding){
						// Saves to the same filename given with the expand request, sending its
						// own saved or error broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if(ACTION_SAVE.equals(action)){
				// savePlaylist sets SAVING again, so the status is correct whichever path reaches
				// it.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
}
