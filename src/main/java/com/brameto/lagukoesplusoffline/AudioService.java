/*
 * Start intents drive playback: PLAY, PAUSE, STOP, PREVIOUS and NEXT. Bound clients use the
 * getters and setters. A track is set up in startTrack and prepared asynchronously; the
 * MediaPlayer callbacks then start it, move on to the next track, or stop with an error. When a
 * PLAY intent names a playlist the service does not hold, or holds out of date, the service fires
 * that playlist's load PendingIntent and waits. The managers call back through the static
 * instance, and the playlist is handed to the main thread before playback resumes. Each state
 * change is copied into the playlist.
 */
package com.brameto.lagukoesplusoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The service is its own prepared, completion and error listener, attached to each new player in
 * startTrack.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/*
		Audio service.

		Plays the tracks of the playlist a client hands it with setPlaylist, one MediaPlayer per
		track, and reports state, position, now-playing text, track changes and errors as local
		broadcasts.
	*/
	public enum State
	{
		Paused,
		Playing,
		Preparing,
		Stopped
	}
	static public final String
		ACTION_START = "com.brameto.lagukoesplusoffline.audio.action.START",
		ACTION_PLAY = "com.brameto.lagukoesplusoffline.audio.action.PLAY",
		ACTION_PAUSE = "com.brameto.lagukoesplusoffline.audio.action.PAUSE",
		ACTION_STOP = "com.brameto.lagukoesplusoffline.audio.action.STOP",
		ACTION_PREVIOUS = "com.brameto.lagukoesplusoffline.audio.action.PREVIOUS",
		ACTION_NEXT = "com.brameto.lagukoesplusoffline.audio.action.NEXT",
		extraTrackIndex = "com.brameto.lagukoesplusoffline.extra.TRACK_INDEX",
		extraPlayerType = "com.brameto.lagukoesplusoffline.extra.PLAYER_TYPE",
		extraPlaylistId = "com.brameto.lagukoesplusoffline.extra.PLAYLIST_ID",
		extraPlaylistLoadIntent = "com.brameto.lagukoesplusoffline.extra.PLAYLIST_LOAD_INTENT",
		extraState = "com.brameto.lagukoesplusoffline.extra.STATE",
		extraSeekPosition = "com.brameto.lagukoesplusoffline.extra.SEEK_POSITION",
		extraNowPlayingText = "com.brameto.lagukoesplusoffline.extra.NOW_PLAYING_TEXT",
		extraErrorMessage = "com.brameto.lagukoesplusoffline.extra.ERROR_MESSAGE",
		broadcastPrefix = "com.brameto.lagukoesplusoffline.broadcast.",
		broadcastStateChanged = broadcastPrefix + "STATE_CHANGED",
		broadcastPositionChanged = broadcastPrefix + "POSITION_CHANGED",
		broadcastNowPlayingTextChanged = broadcastPrefix + "NOW_PLAYING_TEXT_CHANGED",
		broadcastTrackChanged = broadcastPrefix + "TRACK_CHANGED",
		broadcastError = broadcastPrefix + "ERROR";
	/** reloadState: the service asked a playlist manager to load the playlist a PLAY intent named. */
	static final int RELOAD_REQUESTED = 1;
	/** reloadState: a manager loaded or expanded the playlist the service holds, so its copy is out of date. */
	static final int RELOAD_NEEDED = 2;
	/**
	 * Set in onCreate and cleared in onDestroy. The static callbacks read it once into a local, so
	 * the check and the use see the same value even if the managers' worker thread races a
	 * destroy.
	 */
	private static volatile AudioService instance;
	/** 0 once a client has handed over an up-to-date playlist; otherwise RELOAD_REQUESTED or RELOAD_NEEDED. */
	public int reloadState;
	/**
	 * Bound to the main looper, so playlistLoaded runs on the main thread whichever thread the
	 * managers call from.
	 */
	private Handler handler;
	private LocalBroadcastManager localBroadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Replaced only when a PLAY or bind intent carries the extra, because the current value is the
	 * default; it is echoed in every state broadcast.
	 */
	private int playerType;
	/**
	 * Whether the requested playlist's arrival should start playback at pendingTrackIndex.
	 */
	private boolean resumeOnLoad;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(extraPlayerType, playerType);
		return new ServiceBinder<>(this);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}
	@Override
	public void onDestroy()
	{
		instance = null;
		releasePlayer();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if(ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(extraPlayerType, playerType);
			// -1 when the extra is absent; play treats it as invalid and starts the first track.
			int index = intent.getIntExtra(extraTrackIndex, -1);
			String playlistId = intent.getStringExtra(extraPlaylistId);
			PendingIntent loadIntent = intent.getParcelableExtra(extraPlaylistLoadIntent);
			// A PLAY intent that names a playlist the service doesn't hold up to date asks the
			// playlist's manager to load it; onPlaylistLoaded then hands it over and plays the track.
			if(playlistId != null && loadIntent != null &&
				(playlist == null || !playlistId.equals(playlist.id) || reloadState != 0))
			{
				requestPlaylist(playlistId, index, loadIntent);
			}
			else
			{
				play(index);
			}
		}
		else if(ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if(ACTION_STOP.equals(action))
		{
			stop();
		}
		else if(ACTION_PREVIOUS.equals(action))
		{
			// When previous returns false, the player is left as it is.
			if(playlist != null && playlist.previous()) startTrack();
		}
		else if(ACTION_NEXT.equals(action))
		{
			// A skip passes MANUAL, while a finished track passes AUTOMATIC in onCompletion; when
			// next returns false, nothing changes.
			if(playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) startTrack();
		}
		// If the process is killed, the system does not recreate the service to redeliver these
		// commands.
		return START_NOT_STICKY;
	}
	private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent)
	{
		// Recorded before the send so that playlistLoaded can match the arriving playlist to this
		// request. A second PLAY before the arrival overwrites them, and a playlist arriving for
		// the first request is then ignored unless its id matches.
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		resumeOnLoad = true;
		reloadState = RELOAD_REQUESTED;
		try
		{
			loadIntent.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			// A cancelled PendingIntent can load nothing, so the request is dropped and an error
			// is broadcast.
			reloadState = 0;
			resumeOnLoad = false;
			broadcastErrorMessage(getString(R.string.error_no_playlist));
		}
	}
	/** Called by the playlist managers on their worker thread, before the loaded broadcast goes out. */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if(service != null && loaded != null)
		{
			// Posted so that the playlist swap and play happen on the main thread, the same thread
			// as onStartCommand.
			service.handler.post(() -> service.playlistLoaded(loaded));
		}
	}
	/** Called by the playlist managers with the expanded playlist, which is taken as a loaded one. */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}
	private void playlistLoaded(Playlist loaded)
	{
		// Example: PLAY naming "A" sets RELOAD_REQUESTED with pending id "A". A loaded playlist
		// whose id is "A" is installed and plays the pending index; any other id falls to the next
		// test. TextUtils.equals also matches two null ids.
		if(reloadState == RELOAD_REQUESTED && TextUtils.equals(loaded.id, pendingPlaylistId))
		{
			setPlaylist(loaded);
			reloadState = 0;
			if(resumeOnLoad)
			{
				resumeOnLoad = false;
				play(pendingTrackIndex);
			}
		}
		else if(loaded != playlist && loaded.isSameAs(playlist) && reloadState == 0)
		{
			// A new object for the playlist already held (isSameAs), with nothing pending, only
			// marks the copy as stale. The next PLAY naming it then triggers a fresh load instead
			// of swapping the playing playlist here.
			reloadState = RELOAD_NEEDED;
		}
	}
	/** A paused track at the index resumes; any other index starts from its beginning, an invalid one from the first track. */
	private void play(int index)
	{
		if(playlist == null || playlist.size() == 0)
		{
			// Only an error is broadcast; the state stays as it was.
			broadcastErrorMessage(getString(R.string.error_no_playlist));
			return;
		}
		// For example, -1 or an index at or past the size becomes 0.
		if(!playlist.isValidIndex(index)) index = 0;
		// The item check stops a resume when setPlaylist has put a different track at the same
		// index while playback was paused.
		if(state == State.Paused && index == playlist.getCurrentIndex() && AudioItem.isSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(State.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}
	/** Prepares the playlist's current item; an asset is read from the playlist's folder, a file or remote uri is handed to MediaPlayer as it is. */
	private void startTrack()
	{
		// Releasing first means at most one MediaPlayer exists at a time.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		broadcast(new Intent(broadcastTrackChanged));
		// Falls back to the uri when the track has no title.
		nowPlayingText = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
		broadcast(new Intent(broadcastNowPlayingTextChanged).putExtra(extraNowPlayingText, nowPlayingText));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if(currentItem.isAsset())
			{
				// Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; an empty
				// folder uses the uri alone.
				String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			// onPrepared or onError ends the Preparing state.
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch(IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
		{
			// Some exceptions carry no message, so their toString is sent instead.
			fail((e.getMessage() != null) ? e.getMessage() : e.toString());
		}
	}
	private void pause()
	{
		// Only Playing can pause; a pause while Preparing, Paused or Stopped is ignored.
		if(state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
	}
	private void stop()
	{
		releasePlayer();
		setState(State.Stopped);
	}
	private void fail(String message)
	{
		// The player is released before the error and Stopped broadcasts go out, so listeners
		// never see a live player after an error.
		releasePlayer();
		broadcastErrorMessage(message);
		setState(State.Stopped);
	}
	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.Playing);
	}
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist decides whether another track follows; when it says no, playback stops and
		// the player is released.
		if(playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
		{
			startTrack();
		}
		else
		{
			stop();
		}
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would otherwise advance to the next track.
		return true;
	}
	private void setState(State newState)
	{
		state = newState;
		// The playlist carries the state too, so a client holding only the playlist can read it.
		if(playlist != null) playlist.playerState = newState;
		broadcast(new Intent(broadcastStateChanged).putExtra(extraState, newState.name()).putExtra(extraPlayerType, playerType));
	}
	private void broadcastErrorMessage(String message)
	{
		broadcast(new Intent(broadcastError).putExtra(extraErrorMessage, message));
	}
	private void broadcast(Intent i)
	{
		i.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(i);
	}
	public State getState(){ return state; }
	public Playlist getPlaylist(){ return playlist; }
	public void setPlaylist(Playlist playlist){ this.playlist = playlist; }
	public void setResumeOnLoad(boolean resumeOnLoad){ this.resumeOnLoad = resumeOnLoad; }
	public boolean isPlaying(){ return state == State.Playing; }
	public boolean isPaused(){ return state == State.Paused; }
	public boolean isStopped(){ return state == State.Stopped; }
	/**
	 * Preparing is excluded: the player's position and duration are read only once it is started.
	 */
	public boolean isPrepared(){ return state == State.Playing || state == State.Paused; }
	public boolean isStreaming(){ return currentItem != null && currentItem.isRemote(); }
	/** Milliseconds, -1 when nothing is prepared. */
	public int getPosition(){ return isPrepared() ? player.getCurrentPosition() : -1; }
	/** Milliseconds, -1 when nothing is prepared or the length is unknown. */
	public int getDuration(){ return isPrepared() ? player.getDuration() : -1; }
	public void seekTo(int position)
	{
		if(isPrepared())
		{
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back from the player.
			broadcast(new Intent(broadcastPositionChanged).putExtra(extraSeekPosition, position));
		}
	}
	/**
	 * With no playlist, these getters report OFF and SEQUENTIAL, and setRepeatMode does nothing.
	 */
	public Playlist.RepeatMode getRepeatMode(){ return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode mode){ if(playlist != null) playlist.repeatMode = mode; }
	public Playlist.ShuffleMode getShuffleMode(){ return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
	public String getNowPlayingText(){ return nowPlayingText; }
	public AudioItem getCurrentItem(){ return currentItem; }
	public String getPlayAction(){ return ACTION_PLAY; }
	public String getPauseAction(){ return ACTION_PAUSE; }
	public String getStopAction(){ return ACTION_STOP; }
	public String getPreviousAction(){ return ACTION_PREVIOUS; }
	public String getNextAction(){ return ACTION_NEXT; }
}
