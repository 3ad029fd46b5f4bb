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
 * IntentService handles one queued intent at a time on a worker thread. Status is kept in a
 * volatile field and in SharedPreferences, so other components can read it through readStatus()
 * without a service instance.
 */
public class Audioplayer_1586101869_aff64d6b19_PlaylistManager extends IntentService
{
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day. Used only when a load intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L;
	public static final int DEFAULT_FILES_RES_ID = 0;
	public static final int DEFAULT_TITLES_RES_ID = 0;
	public static final int DEFAULT_DESCRIPTIONS_RES_ID = 0;
	public static final int DEFAULT_TRACK_TYPES_RES_ID = 0;
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand() and read on the worker thread. Nothing here
	 * clears it, so once set it affects every intent this instance still handles.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	protected static final String STATUS_KEY = "STATUS";
	private static final String PREFERENCES_NAME = "com.bririvia.sherine.Audioplayer_1586101869_aff64d6b19.PlaylistManager";
	/**
	 * Static, so it outlives a single service instance. Other classes reach it through
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.bririvia.sherine.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririvia.sherine.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririvia.sherine.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririvia.sherine.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.bririvia.sherine.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bririvia.sherine.PlaylistManager.extra.STATUS";
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1586101869_aff64d6b19_PlaylistManager()
	{
		super( "Audioplayer_1586101869_aff64d6b19_PlaylistManager" );
	}

	/**
	 * Creates an Intent to start this service.
	 * This Intent will start the service to load the playlist stored
	 * in the specified file.
	 * @param context The context from which this is called.
	 * @param filename The name of the file from which the playlist
	 * will be loaded.
	 * @return The resulting Intent.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1586101869_aff64d6b19_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// 0 makes loadPlaylist() skip the age check entirely.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	/**
	 * Loads the playlist from the specified filename.
	 * @param filename The name of the file to load the playlist from.
	 * @param maxAgeMillis The maximum age the playlist is allowed to be, in
	 * milliseconds. If it is older, the status is set to STALE and nothing
	 * is returned. If 0 or less is passed, the age will be ignored.
	 * @return The loaded Playlist, or null if the Playlist cannot be loaded from the
	 * specified filename.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		// A new store for each load. onDestroy() and onStartCommand() cancel work through this
		// field.
		store = new Playlist.PlaylistLoader();

		if( store != null )
		{
			try
			{
				long now = System.currentTimeMillis(), age;
				store.open( this, filename );
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it.
				if( ! store.isCancelled() && ! store.hasFailed() )
				{
					age = now - store.lastModified;
					// Example: maxAgeMillis 86,400,000 and lastModified 25 hours ago gives age
					// 90,000,000, which is STALE. A negative age (lastModified after now) also
					// counts as stale.
					if( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
					{	// Too old.
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = store.parse( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			} catch( FileNotFoundException notFound )
			{
				// FileNotFoundException extends IOException, so this catch must stay before the
				// IOException one.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException ex )
			{
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf() throws IllegalArgumentException if
	 * the stored name is no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE );
		if( preferences != null )
			if( preferences.contains( STATUS_KEY ) )
				status = PlaylistStatus.valueOf( preferences.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );

		return( status );
	}

	public static String getPrefix()
	{
		return "com.bririvia.sherine.Audioplayer_1586101869_aff64d6b19.PlaylistManager.";
	}

	/**
	 * Sets the Playlist instance that other classes get from
	 * getCurrentPlaylist().
	 * @param playlist The Playlist to use.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast. An IOException ends the same way.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			store = new Playlist.PlaylistLoader( playlist );
			if( store == null )
				return;
			try
			{
				store.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
				// The return keeps a successful save from falling through to the error path.
				return;
			} catch( IOException ex )
			{
				ex.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Callers must set the status before broadcastError(), which copies the field into the
	 * broadcast.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( STATUS_KEY, status );
	}

	private void broadcastSaved( String filename )
	{
		Intent intent = new Intent();

		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	private void saveStatus( String key, PlaylistStatus value )
	{
		SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE );
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( key, value.name() );
				// commit() writes synchronously, so readStatus() sees the new value once
				// setStatus() returns.
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();

		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns true when the PlaylistManager is in the process of
	 * expanding the current playlist, or false if it isn't.
	 * @param context The context to use to determine this.
	 * @return True if the current playlist is being expanded;
	 * false if it isn't (or we do not know if it is or not).
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true when the PlaylistManager is in the process of
	 * either loading the requested playlist or expanding it.
	 * False if it isn't loading or expanding.
	 * @param context The context to use to determine this.
	 * @return True if the specified playlist is being loaded or expanded;
	 * false if it isn't (or we do not know if it is or not).
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Returns true when the PlaylistManager is in the process of
	 * saving or expanding the current playlist.
	 * @param context The context to use to determine this.
	 * @return True if the current playlist is being saved or expanded;
	 * false if it isn't (or we do not know if it is or not).
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// Store work is left running during SAVING so a save is not cut off.
		if( status != PlaylistStatus.SAVING && store != null && ( store.isRunning() || store.isPending() ) )
		{	// Stop the store's unfinished work.
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				long maxAgeMillis;
				maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( filename, maxAgeMillis );

					// Cancellation is checked after loading and wins even when a playlist was
					// loaded.
					if( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The playlist is published before the broadcast so receivers can
							// fetch it with getCurrentPlaylist().
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status tells receivers why loading failed, e.g. NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion works on whatever an earlier load or expand left in currentPlaylist.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if( playlist != null )
				{
					playlistId = playlist.id;
					// The res-id defaults are 0, which is not a valid resource id.
					// getStringArray() throws Resources.NotFoundException for it, so callers must
					// supply all four ids.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, DEFAULT_FILES_RES_ID );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, DEFAULT_TITLES_RES_ID );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_DESCRIPTIONS_RES_ID );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, DEFAULT_TRACK_TYPES_RES_ID );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A missing filename passes this check. savePlaylist() then rejects it with
					// ERROR_SAVING.
					boolean save = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if( playlist != null )
					{
						Resources resources = getResources();
						if( resources != null )
						{
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
							if( expander != null )
							{
								String[] fileNames = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypeStrings;

								trackTypeStrings = resources.getStringArray( trackTypesResId );
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.title = playlist.title;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.addTracks( fileNames, titles, descriptions, trackTypeStrings ).build();
							}
						}
					}

					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( expandedPlaylist );
						// Now send the broadcast...
						if( expandedPlaylist != null )
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist replaces the current one before receivers are
							// notified.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
						// Save the playlist if so requested...
						if( save )
							savePlaylist( expandedPlaylist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					// No current playlist exists, so the error broadcast carries no playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// onStartCommand() runs on the main thread before the intent is queued. This lets a cancel
		// reach a load or expand still running on the worker. The cancel intent is still passed on
		// and then ignored in onHandleIntent().
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if( store != null )
			{
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
