package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.lagukoesplusoffline.Playlist.PlaylistBuilder;
import com.brameto.lagukoesplusoffline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.brameto.lagukoesplusoffline.PlaylistStatus.*;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. It
 * persists the status in SharedPreferences and reports results through local broadcasts.
 */
public class Audio595411_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.action.CANCEL";

	// Used to build the action names for broadcasts made via
	// LocalBroadcastManager to other components within the same process, on
	// what has happened (e.g. playlist was loaded, error occurred, etc),
	// because of the work done by this service.
	private static final String BROADCAST_PREFIX = "com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.";

	// Name of the SharedPreferences file in which the PlaylistStatus of this
	// service is stored.
	private static final String PREFS_NAME = "com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Default maximum age, in milliseconds, of playlists this service loads
	// when the load intent does not specify one. Set to one day.
	private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Volatile because the worker thread writes it and onDestroy() and onStartCommand() read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistFile loader;

	// The broadcastManager is used by this service to notify other components
	// within the same process about the status of the current playlist or when
	// errors occur.
	private LocalBroadcastManager broadcastManager;

	/*
	 * The playlist most recently loaded or expanded by this service, or set
	 * through setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	public Audio595411_PlaylistManager()
	{
		super( "Audio595411_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	// Cancels a load or an expansion that is still in progress when this
	// service is destroyed. A loader is left alone while a save is running.
	@Override
	public void onDestroy()
	{
		if ( status != SAVING && loader != null &&
				( loader.isPending() || loader.isRunning() ) )
		{
			loader.state = PlaylistFile.State.CANCELLED;
		}

		if ( expander != null &&
				( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				// Stored before any work starts, so isLoadingOrExpanding() reports true during the
				// load.
				setStatus( LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				// In milliseconds. Playlists older than this are reported as stale.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				// No filename was given.
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				final Playlist result = loadPlaylist( filename, maxAge );

				// Any of the three signals counts, because a cancel may come in through
				// onStartCommand() while load() is running.
				if ( cancelled ||
					 loader != null && loader.isCancelled() ||
					 expander != null && expander.isCancelled() )
				{
					setStatus( CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}

				if ( result != null )
				{
					broadcastPlaylistLoaded( result, filename );
				}
				else
				{
					broadcastPlaylistNotLoaded( filename );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( EXPANDING );

				// Read once into a local, so a setCurrentPlaylist() call from another thread
				// cannot change the playlist partway through expanding.
				final Playlist playlist = currentPlaylist;
				final String playlist_id;
				final Playlist result;

				if ( playlist != null )
				{
					playlist_id = playlist.id;
				}
				else
				{
					setStatus( ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// An extra left out gives id 0, and getStringArray() throws
				// Resources.NotFoundException for it, so all four ids must be supplied.
				final int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int track_types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				// Whether the expanded playlist is saved afterwards; never for
				// an empty filename.
				boolean save = false;

				// A null filename passes this check, so save may be true; savePlaylist() then sets
				// ERROR_SAVING for it.
				if ( !"".equals( filename ) )
				{
					save = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				}

				if ( cancelled )
				{
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				}
				else if ( playlist != null )
				{
					final Resources resources = getResources();

					if ( resources != null )
					{
						expander = new PlaylistBuilder( playlist.id, playlist.name );

						if ( expander != null )
						{
							final String[] files = resources.getStringArray( files_res_id );
							final String[] titles = resources.getStringArray( titles_res_id );
							final String[] descriptions = resources.getStringArray( descriptions_res_id );
							final String[] track_types = resources.getStringArray( track_types_res_id );

							expander.description = playlist.description;
							expander.source = playlist.source;
							expander.category = playlist.category;
							expander.settings = playlist.settings;
							result = expander.addTracks( files, titles, descriptions, track_types ).build();
						}
						else
						{
							result = null;
						}
					}
					else
					{
						result = null;
					}
				}
				else
				{
					result = null;
				}

				// Checked after build(), because onStartCommand() may cancel the expander on the
				// main thread while tracks are being added.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, playlist_id );
					return;
				}

				if ( result != null )
				{
					setStatus( EXPANDED );
					AudioService.onPlaylistExpanded( result );
					broadcastPlaylistExpanded( result );

					if ( save )
					{
						savePlaylist( result, filename );
					}
				}
				else
				{
					setStatus( ERROR_EXPANDING );
					broadcastError( null, playlist_id );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A cancel request is handled here, on the main thread, so that it
		// reaches a load or an expansion running in onHandleIntent().
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( Audio595411_PlaylistManager.ACTION_CANCEL.equals( action ) )
			{
				// Set before stopSelf() so the worker thread sees it in the checks made once
				// loadPlaylist() returns.
				cancelled = true;

				if ( loader != null )
				{
					loader.state = PlaylistFile.State.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued here, so it later reaches onHandleIntent(), where
		// ACTION_CANCEL does nothing.
		return super.onStartCommand( intent, flags, startId );
	}

	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		putStatus( PREFS_KEY_STATUS, status );
	}

	private void putStatus( String key, PlaylistStatus value )
	{
		final SharedPreferences settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

		if ( settings != null )
		{
			final SharedPreferences.Editor editor = settings.edit();

			if ( editor != null )
			{
				editor.putString( key, value.name() );
				// commit() writes synchronously, so readStatus() from another component sees the
				// new status as soon as setStatus() returns.
				editor.commit();
			}
		}
	}

	// Builds an intent that starts this service to load the given playlist
	// file, without any limit on its age.
	static Intent createLoadIntent( Context context, String filename )
	{
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audio595411_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A maximum age of 0 turns off the staleness check in loadPlaylist().
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist result = null;
		loader = new PlaylistFile();

		if ( loader != null )
		{
			try
			{
				// Taken before loading, so the age counts from when the load began. With the
				// default one day (86,400,000 ms), a file stamped 25 hours earlier has an age of
				// 90,000,000 and is reported STALE.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );

				// Nothing more is done if loading was cancelled or failed; a failure is an error.
				if ( loader.isCancelled() || loader.isFailed() )
				{
					if ( loader.isFailed() ) setStatus( ERROR_LOADING );
					return null;
				}

				// A maximum age of zero or less means no limit.
				final long age = now - loader.timestamp;

				// A negative age means the file's timestamp lies after now; it is treated as stale
				// too.
				if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
				{
					setStatus( STALE );
					return null;
				}

				// The status is set to FRESH only after getPlaylist() returns, and before
				// AudioService is told.
				result = loader.getPlaylist( this );
				setStatus( FRESH );
				AudioService.onPlaylistLoaded( result );
			}
			catch ( FileNotFoundException e )
			{
				setStatus( NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( ERROR_LOADING );
			}
		}

		return result;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( SAVING );
		// The field is reused for saving, so onDestroy() and a cancel request see this
		// PlaylistFile; onDestroy() leaves it alone while the status is SAVING.
		loader = new PlaylistFile( playlist );

		if ( loader == null )
		{
			return;
		}

		try
		{
			loader.save( this, filename );
			setStatus( SAVED );
			broadcastPlaylistSaved( filename );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

		if ( settings != null && settings.contains( PREFS_KEY_STATUS ) )
		{
			// The stored value is always an enum name(); valueOf() throws IllegalArgumentException
			// for any other string.
			result = PlaylistStatus.valueOf( settings.getString( PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return result;
	}

	private void broadcastError( String filename, String playlist_id )
	{
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PREFIX + "ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the failing status that was set just before this call.
		intent.putExtra( EXTRA_STATUS, status.name() );
		
		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		
		if ( playlist_id != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist_id );
		}
		
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastPlaylistLoaded( Playlist playlist, String filename )
	{
		if ( playlist != null )
		{
			final Intent intent = new Intent();
			intent.setAction( BROADCAST_PREFIX + "PLAYLIST_LOADED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// Set before the broadcast is sent, so a receiver calling getCurrentPlaylist() already
			// gets the new playlist.
			currentPlaylist = playlist;
			intent.putExtra( EXTRA_FILENAME, filename );
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			broadcastManager.sendBroadcast( intent );
		}
	}

	// Broadcast when loading finished without a playlist; the current status
	// tells why (e.g. not found, stale or an error while loading).
	private void broadcastPlaylistNotLoaded( String filename )
	{
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastPlaylistExpanded( Playlist playlist )
	{
		if ( playlist != null )
		{
			final Intent intent = new Intent();
			intent.setAction( BROADCAST_PREFIX + "PLAYLIST_EXPANDED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// Set before sending, for the same reason as in broadcastPlaylistLoaded().
			currentPlaylist = playlist;
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			broadcastManager.sendBroadcast( intent );
		}
	}

	private void broadcastPlaylistSaved( String filename )
	{
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_PREFIX + "PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	/********************************************************************
	 * Setters and getters.
	 *******************************************************************/

	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		Audio595411_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Queries of the status stored by this service in its SharedPreferences.

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );

		if ( status == PlaylistStatus.LOADING ||
			 status == PlaylistStatus.EXPANDING )
		{
			return true;
		}

		return false;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );

		if ( status == PlaylistStatus.SAVING ||
			 status == PlaylistStatus.EXPANDING )
		{
			return true;
		}

		return false;
	}
}
