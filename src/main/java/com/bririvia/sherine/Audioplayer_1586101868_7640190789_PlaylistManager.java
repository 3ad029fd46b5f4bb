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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in the background.<br>
 * <br>
 * A helper method is provided for creating an intent for loading a playlist.
 */
public class Audioplayer_1586101868_7640190789_PlaylistManager extends IntentService {
	/**************************************************************************************************
	 **                              Private Static Fields                                           **
	 **************************************************************************************************/
	// The currently loaded playlist.
	private static Playlist currentPlaylist;
	/**************************************************************************************************
	 **                                         Fields                                               **
	 **************************************************************************************************/
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so these fields must stay volatile for a cancel to be seen mid-operation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in step with the shared preferences by setStatus. Error broadcasts report whatever
	 * value was set last.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	
	/**************************************************************************************************
	 **                            Public API                                                        **
	 **************************************************************************************************/
	public Audioplayer_1586101868_7640190789_PlaylistManager() { super("Audioplayer_1586101868_7640190789_PlaylistManager"); }
	/**
	 * Create an {@link android.content.Intent} for loading a playlist in the background without a
	 * time limit on loading (ie. loads regardless of its age).  Broadcasts a message if the
	 * playlist was successfully loaded.
	 * 
	 * @param context the context to use in creating the intent.
	 * @param filename the file where the playlist to be loaded is stored.
	 * @return an Intent to use in starting a <code>PlaylistManager</code> service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check. Without the extra, onHandleIntent would fall
		// back to 86400000 ms (24 hours).
		Intent loadIntent = new Intent("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.action.LOAD", null, context, Audioplayer_1586101868_7640190789_PlaylistManager.class);
		loadIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.bririvia.sherine.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	/**
	 * Load, expand or save a playlist in the background as specified in the intent and broadcast
	 * the result.
	 * 
	 * @param intent an Intent specifying what playlist operation to perform and any needed
	 * parameters.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and nothing is broadcast.
		if(intent != null) {
			String action = intent.getAction();
			if("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME");
				// Maximum age of existing playlist to use if non-zero.
				long maxAge = intent.getLongExtra("com.bririvia.sherine.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty file name never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				if((null != filename) && ! "".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result because a cancel may arrive after
					// the load succeeded. A cancelled load is never reported as loaded.
					if(cancelled || ((null != store) && store.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(null != p) {
						if(null != p) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = p;
							broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if(p != null) {
					// Kept so the error broadcasts after expanding still name the playlist that
					// was being expanded.
					String id = p.id;
					// Collections of strings to use in expanding.
					int fileRes = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRes = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrRes = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeRes = intent.getIntExtra("com.bririvia.sherine.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFile = intent.getStringExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME");
					// Whether the expanded playlist should be saved to the given file.
					boolean save = (! "".equals(saveFile)
						&& intent.getBooleanExtra("com.bririvia.sherine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded;
					// A cancel that arrived while this intent was queued skips the expansion
					// entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if(p != null) {
						Resources r = getResources();
						if(r != null) {
							// Stored in the field before expand() runs so onStartCommand and
							// onDestroy can cancel it part way through.
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if(expander != null) {
								String[] files = r.getStringArray(fileRes);
								String[] titles = r.getStringArray(titleRes);
								String[] descr = r.getStringArray(descrRes);
								String[] trackTypes = r.getStringArray(trackTypeRes);
								expander.author = p.author;
								expander.artwork = p.artwork;
								expander.description = p.description;
								expander.title = p.title;
								 expanded = expander.addTracks(files, titles, descr, trackTypes).build();
							}
							else expanded = null;
						}
						else expanded = null;
					} else expanded = null;
					// Checked after expand() because cancel() can be called from the main thread
					// while expand() is running.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(null != expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if(null != expanded) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the static before broadcasting, so receivers read the
							// expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so receivers hear of the
						// expansion before PLAYLIST_SAVED. A null save file still reaches
						// savePlaylist, which reports ERROR_SAVING.
						if(save) savePlaylist(expanded, saveFile);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME");
				// With no current playlist or no file name, this ends in an ERROR_SAVING
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled in onStartCommand().
			}
		}
	}
	/**
	 * If the action is to cancel loading, cancels loading and stops this service.
	 * 
	 * @param intent the Intent to process.
	 * @param flags the flags.
	 * @param startId an id that uniquely identifies this request.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread at once.
		// onHandleIntent would only reach a CANCEL intent after the current work finishes.
		if((null != intent) && "com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// The loader's state is set directly. loadPlaylist checks it after load() returns.
			if(null != store) store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander != null) expander.cancel();
			// Stops the service without waiting for queued intents, which triggers onDestroy.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this, so no broadcast can be sent before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Cancels any loading in progress unless saving and any expanding in progress, then destroys
	 * this service.
	 */
	@Override public void onDestroy() {
		// While saving, store holds the loader doing the save, so it is left alone rather than
		// marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if((store != null) && (store.isPending() || store.isRunning()))
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**************************************************************************************************
	 **                                     API                                                      **
	 **************************************************************************************************/
	/**
	 * Return whether the current action status indicates expanding is taking place.
	 *
	 * @param c the context (for retrieving shared preferences).
	 * @return whether the current action status indicates expanding is taking place.
	 */
	static boolean isExpanding(ContextWrapper c) { return readStatus(c) == PlaylistStatus.EXPANDING; }
	/**
	 * Return whether the current action status indicates loading is taking place.
	 * 
	 * @param c the Context (for retrieving shared preferences).
	 * @return whether the current action status indicates loading/expanding is taking place.
	 */
	static boolean isLoading(ContextWrapper c) {
		// Expanding counts as loading.
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	/**
	 * Return whether the current action status indicates saving is taking place.
	 * 
	 * @param c the Context (for retrieving shared preferences).
	 * @return whether the current action status indicates saving/expanding is taking place.
	 */
	static boolean isSaving(ContextWrapper c) {
		// Expanding counts as saving, since an expand may end with a save.
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	/**
	 * Return the current status of the <code>PlaylistManager</code>.
	 * 
	 * @param c the context (for retrieving shared preferences).
	 * @return the current status of the <code>PlaylistManager</code>.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those written by setStatus and
		// saveStatusPref.
		SharedPreferences sp = c.getSharedPreferences("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager", MODE_PRIVATE);
		if((sp != null) && sp.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Retrieves the prefix of the action and broadcast names of the <code>PlaylistManager</code>.
	 * 
	 * @return the prefix of the action and broadcast names of the <code>PlaylistManager</code>.
	 */
	public static String getPackagePrefix() { return "com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager."; }
	/**************************************************************************************************
	 **                                      Private API                                             **
	 **************************************************************************************************/
	/**
	 * Load the playlist with the given file name.
	 * 
	 * @param filename the file name from which to load the playlist.
	 * @param maxAgeMillis the maximum age of the stored playlist, or 0 for no limit.
	 * @return the loaded playlist or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// A new loader is made for each load so that cancel requests reach the current one.
		this.store = new Playlist.PlaylistLoader();
		if(null != this.store) {
			try {
				// Taken before load() starts, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				store.open(this, filename);
				if((! this.store.isCancelled()) && ! this.store.hasFailed()) {
					// For example, a timestamp 90,000,000 ms before now with a max age of
					// 86,400,000 gives STALE. A negative age means the timestamp is in the future,
					// which is also treated as stale.
					long age = now - store.lastModified;
					if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// Playlist is too old to be used.
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = store.parse(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(p);
				}
			} catch(FileNotFoundException nf) {
				setStatus(PlaylistStatus.NOT_FOUND);
				p = null;
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;
			}
		}
		return p;
	}
	/**
	 * Save a playlist to the given file name.
	 * 
	 * @param p the playlist to be saved.
	 * @param filename the file name to which the playlist is to be saved.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if((p != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The store field is reused for the saving loader, which is why onDestroy checks for
			// SAVING.
			this.store = new Playlist.PlaylistLoader(p);
			if(null != this.store) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty file name, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Broadcast a message indicating that a playlist has been successfully saved.
	 * 
	 * @param filename where the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Update the status of the current manager operation.
	 * 
	 * @param newStatus the newly attained status to record.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The status is written to shared preferences so other components can read it through
		// readStatus without binding to the service.
		saveStatusPref("STATUS", newStatus);
	}
	/**
	 * Save the status in the shared preferences.
	 * 
	 * @param key the key with which to save the (value) newStatus.
	 * @param newStatus the current status of the manager.
	 */
	private void saveStatusPref(String key, PlaylistStatus newStatus) {
		final SharedPreferences sp = getSharedPreferences("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager", MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if(null != ed) {
				ed.putString(key, newStatus.name());
				// commit() writes synchronously, so readStatus sees the new status once setStatus
				// returns.
				ed.commit();
			}
		}
	}
	/**
	 * Broadcast a message indicating that an error has occurred. The current action status
	 * is automatically included.
	 *
	 * @param filename the name of the file loading/saving of which failed.
	 * @param playlistId the id of the playlist that could not be expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.bririvia.sherine.Audioplayer_1586101868_7640190789.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so this reports the reason for the error. A null file name
		// or id is left out of the broadcast.
		broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.STATUS", status.name());
		if(null != filename) broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.FILENAME", filename);
		if(null != playlistId) broadcast.putExtra("com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
