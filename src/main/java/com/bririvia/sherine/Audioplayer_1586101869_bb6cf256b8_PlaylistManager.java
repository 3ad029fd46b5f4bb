/*
 * Runs playlist work on the IntentService worker thread. A load request reads and parses a
 * playlist file. An expand request builds a larger playlist from the current one plus string-array
 * resources, and a save request writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and also in private shared preferences under "STATUS", so the
 * static helpers can report progress from any context. Results go out as local broadcasts carrying
 * the filename, playlist id or status name, while the playlist object itself is kept in a static
 * field. A cancel action is handled on the main thread in onStartCommand, which flags the worker,
 * cancels the loader and expander, and stops the service.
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

public class Audioplayer_1586101869_bb6cf256b8_PlaylistManager extends IntentService {

	/**
	 * Prefix of the request and broadcast actions of this service, see
	 * {@link #getActionPrefix()}.
	 */
	private static final String ACTION_PREFIX = "com.bririvia.sherine.Audioplayer_1586101869_bb6cf256b8.PlaylistManager.";

	/**
	 * Request actions
	 */
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
			+ "action.LOAD";
	/**
	 * Handled by saving getCurrentPlaylist(), so a playlist must have been loaded or expanded
	 * first, or the save ends as ERROR_SAVING.
	 */
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
			+ "action.SAVE";
	// sent with Context.startService and handled in onStartCommand
	private static final String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX
			+ "action.CANCEL";
	/**
	 * Requires a current playlist plus four string-array resource ids in the request extras; see
	 * the EXPAND branch of onHandleIntent.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
			+ "action.EXPAND";
	// response actions are sent with the default category
	private static final String RESPONSE_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	private static final String RESPONSE_ACTION_PLAYLIST_LOADED = RESPONSE_PREFIX
			+ "PLAYLIST_LOADED";
	/**
	 * Sent when loadPlaylist returns null without a cancel; EXTRA_STATUS then holds NOT_FOUND,
	 * STALE, ERROR_LOADING, or LOADING when the loader failed without raising an exception.
	 */
	private static final String RESPONSE_ACTION_PLAYLIST_NOT_LOADED = RESPONSE_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String RESPONSE_ACTION_PLAYLIST_SAVED = RESPONSE_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String RESPONSE_ACTION_PLAYLIST_EXPANDED = RESPONSE_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * Carries the status name read from the status field at send time, plus the filename or
	 * playlist id when they are known.
	 */
	private static final String RESPONSE_ACTION_ERROR = RESPONSE_PREFIX
			+ "ERROR";

	/**
	 * Prefix of the extras used in intents to and from this service.
	 */
	private static final String EXTRA_PREFIX = "com.bririvia.sherine.PlaylistManager.extra.";

	/**
	 * Extra for request intents
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Ids of string arrays read with Resources.getStringArray; an absent extra reads as 0.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	/**
	 * Saving also needs a filename other than the empty string; an absent extra means false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * Extras for response intents
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can map it back with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Get an intent that loads the given playlist file.
	 * Responses:
	 * (Broadcast) RESPONSE_ACTION_PLAYLIST_LOADED with the filename and
	 * the id of the playlist.
	 * (Broadcast) RESPONSE_ACTION_PLAYLIST_NOT_LOADED with the status and
	 * the filename.
	 */

	static Intent createLoadIntent(Context c, String filename)
	{
		// The explicit component makes Context.startService deliver this intent to this service.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, c,
				Audioplayer_1586101869_bb6cf256b8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// always do a fresh load
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file with a new loader kept in playlistStore, where onDestroy and onStartCommand
	 * can cancel it, then checks the age and parses. If the loader reports cancelled or failed, it
	 * returns null without touching the status, which leaves the LOADING status set by
	 * onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long currTime = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled()
						&& !playlistStore.hasFailed()) {
					// With maxAgeMillis 86400000 and a file modified 90000000 ms before currTime,
					// age exceeds the limit and the load ends as STALE; a maxAgeMillis of 0 skips
					// the check.
					long age = currTime
							- playlistStore.lastModified;
					// a modification time in the future or too far in the
					// past makes the file stale
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// throws IOException
					Playlist p = playlistStore.parse(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent decides whether
					// the load counts as cancelled.
					AudioService.onPlaylistLoaded(p);
					return p;
				}
			} catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads what setStatus persisted, so callers can check progress without a reference to the
	 * service; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must equal the one in storeStatus, or this method would never see
		// the written status.
		final SharedPreferences sharedPrefs = c.getSharedPreferences(
				"com.bririvia.sherine.Audioplayer_1586101869_bb6cf256b8.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusName = sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * callers and later EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1586101869_bb6cf256b8_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader the worker thread last assigned here.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by a cancel request; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, and onDestroy leaves the loader running while it is SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1586101869_bb6cf256b8_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super(Audioplayer_1586101869_bb6cf256b8_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Null or empty input reports ERROR_SAVING through an error broadcast that carries the
	 * filename, which may be null. Otherwise the playlist is wrapped in a new loader in
	 * playlistStore, and the loader's save writes the file. Success broadcasts PLAYLIST_SAVED; an
	 * IOException broadcasts ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(
					playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates both copies together: the field serves broadcasts from this instance, and the
	 * preferences serve readStatus in any component.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(RESPONSE_ACTION_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcIntent);
	}

	final private void storeStatus(String key, PlaylistStatus status)
	{
		// store the details somewhere the user can query them
		final SharedPreferences sharedPrefs = getSharedPreferences(
				"com.bririvia.sherine.Audioplayer_1586101869_bb6cf256b8.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes before returning, so the stored status is in place before the
				// broadcast that follows it.
				edit.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the EXTRA_STATUS value comes from the status field; a
	 * null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(RESPONSE_ACTION_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper re-reads the preferences on every call, so the answer reflects the latest
	 * setStatus from the worker thread.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancellation is signalled only through the loader's state and the expander's cancel; the
	 * worker sees it through the isCancelled checks in onHandleIntent.
	 */
	@Override
	public void onDestroy()
	{
		// cancel the work in progress; a running save is left alone
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning()
						|| playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder
					.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Requests run one at a time on the worker thread, in arrival order. A CANCEL intent is also
	 * passed here by super.onStartCommand but matches no branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// return if null intent is received
		if (intent == null) { return; }
		String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// load the playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// max age in milliseconds, one day by default
			final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// An empty or missing filename fails before any loader is created, so the cancel check
			// below is not reached.
			if (filename == null || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// The load counts as cancelled if the flag is set or either worker object reports
			// cancelled, even when a playlist was parsed and AudioService already received it;
			// CANCELLED_LOADING is then broadcast instead.
			if (!cancelled && (playlistStore == null || !playlistStore
					.isCancelled())
					&& (playlistBuilder == null || !playlistBuilder
							.isCancelled())) {

				if (playlist != null) {
					if (playlist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(RESPONSE_ACTION_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// the playlist itself is kept in a central place,
						// the broadcast only carries its id
						currentPlaylist = playlist;
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
				} else {
					Intent bcIntent = new Intent();
					bcIntent.setAction(RESPONSE_ACTION_PLAYLIST_NOT_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_STATUS, status.name());
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding starts from the static current playlist; without one, the request ends as
			// ERROR_EXPANDING with no playlist id.
			Playlist foundation = currentPlaylist;

			String originalPlaylistId = null;

			boolean saveAfterExpanding;
			String filename = null;

			if (foundation != null) {
				originalPlaylistId = foundation.id;
				// Missing id extras read as 0, and that value is passed straight to
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				// save only if requested and the filename is not empty
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a save requested without a filename reaches
				// savePlaylist and ends as ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist expanded = null;
				Resources r = null;

				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, foundation.id);
					return;
				} else {
					r = getResources();
					if (r != null) {
						// The expander keeps the original id and name; the copied fields follow,
						// and then the four arrays are added as tracks.
						playlistBuilder = new Playlist.PlaylistExpander(
								foundation.id,
								foundation.name);
						if (playlistBuilder != null) {
							String[] files = r
									.getStringArray(filesResId);
							String[] titles = r
									.getStringArray(titlesResId);
							String[] descriptions = r
									.getStringArray(descriptionsResId);
							String[] trackTypes = r
									.getStringArray(trackTypesResId);

							// copy the details of the original playlist
							playlistBuilder.description = foundation.description;
							playlistBuilder.title = foundation.title;
							playlistBuilder.author = foundation.author;
							playlistBuilder.artwork = foundation.artwork;
							expanded = playlistBuilder
									.addTracks(files, titles, descriptions,
											trackTypes)
									.build();
						}
					}
				}

				// A cancel that lands during addTracks or build discards the result, even if one
				// was produced.
				if (playlistBuilder != null && playlistBuilder
						.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced and the broadcast is sent.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(RESPONSE_ACTION_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// the playlist itself is kept in a central place,
						// the broadcast only carries its id
						currentPlaylist = expanded;
						bcIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
					// The save runs after the EXPANDED broadcast, so listeners get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// The status is set to SAVING here, and again inside savePlaylist when the input is
			// valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
	 * earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// cancel the current request, whether its loading, expanding
				// saving or anything else.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any still-running loader or expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
