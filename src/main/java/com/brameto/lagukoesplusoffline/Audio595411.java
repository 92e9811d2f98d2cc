/*
 * Shows one audio playlist as a list and a set of player controls, and keeps them in step with a
 * bound AudioService. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio595411_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. The playlist, audioService and cacheService fields are shared
 * by the lifecycle callbacks, the service connections, the receivers and CacheSyncTask. Autoplay
 * is checked both in onServiceConnected and in refreshAdapter, so it starts when the later of
 * "playlist ready" and "service connected" happens. Shuffle and repeat modes are saved in shared
 * preferences and pushed to both the local playlist and the service's playlist. Track context
 * menus lead to permission-gated ringtone, notification and alarm setting, sharing, a track-info
 * dialog and cache actions.
 */
package com.brameto.lagukoesplusoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's track-select and
 * track-menu listener, so the AudioListAdapter built in refreshAdapter reports taps and long
 * presses back here.
 */
public class Audio595411 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.TrackSelectListener, AudioListAdapter.TrackMenuListener {
	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentCheck parentChecker = new AndromoActivity.ParentCheck();

	/**
	 * Set in onCreate. updateSeekBar, playTrack, onClick and the receivers dereference it without
	 * a null check, so none of them may run before onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Only assigned in onToolbarSwatchReady, and only when the swatch background is not white; it
	 * then becomes the background of the controls layout.
	 */
	private int toolbarColor;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppStrings, and the share paths use it for
	 * the fallback text when no track text is available.
	 */
	int fallbackTitleRes = -1;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
	 * instance state and compared with the no_track string to decide whether to overwrite or blank
	 * the title.
	 */
	private String statusText;

	/** ints that keep track of pending permissions requests */
	private int pendingRequestCode = -1;
	/**
	 * Both fields are -1 when no request is pending. The code is 1, 2 or 3 (ringtone, notification
	 * or alarm), and the "type" field holds the track index picked in the context menu. They must
	 * stay set across the settings screen and the permission dialog, and are reset on cancel,
	 * denial or completion.
	 */
	private int pendingRequestType = -1;

	/** Playlist */
	private Playlist playlist;

    private boolean retainingConfig;

	/**
	 * Each receiver reference is non-null only while it is registered, from onStart to onStop; the
	 * null checks in onStart stop it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Whether or not playlist can be expanded */
	private boolean playlistExpandable;
	/**
	 * When true, the first of onServiceConnected and refreshAdapter that has both a playlist and a
	 * service plays track 0 and resets the flag; onCreate starts it as false.
	 */
	private boolean startAtFirstTrack;
	/**
	 * The options menu's refresh item. It is null before the menu is created and also when the
	 * menu has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh-animation request made before the menu existed, so onCreateOptionsMenu can
	 * start the spinner later. It is also saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/** Track info */
	// views to manage display
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is read from the live dialog in
	 * onSaveInstanceState and applied in onPrepareDialog; showTrackInfo resets it to 0 for each
	 * new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is up. The OK button and cancel clear it, and onPrepareDialog fills the
	 * views only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The strings below are what dialog 2 displays. An empty or null value hides that section's
	 * heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// variables to manage getting track info
	AudioItem pendingItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Volatile so reads see the latest value across threads. isNewHtml compares a stream URI with
	 * it, and a match makes a live stream skip the query and show empty info.
	 */
	volatile String lastBadHtml;

	/** Manage player state */
	private AudioService audioService;
	/**
	 * Set by the cache connection's callbacks; cacheService is the service itself and is the field
	 * the rest of the class checks.
	 */
	private CacheConnection pendingCacheConnection;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	// Service connections for binding to services
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder svc) {
			// The binder holds a reference to the service rather than the service itself, and
			// get() may yield null, so each later use checks audioService first.
			audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// On reconnecting to a paused service that plays this playlist, the time label starts
			// blinking again.
			if ((audioService != null) && (isPlayingThisPlaylist()) &&
				(audioService.getState() == AudioService.State.Paused))
			{
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// check playlist
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
					    audioService.reloadState = 0;
					    audioService.setResumeOnLoad(false);
					    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					    if (adapter != null) {
					    	adapter.setPlaylist(servicePlaylist);
					    }
					}
				}
				else {
					audioService.setPlaylist(playlist);
				    audioService.reloadState = 0;
				    audioService.setResumeOnLoad(false);
				}

				// start playing track, if one was specified, on the same terms as refreshAdapter
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startAtFirstTrack = false;
				}
				else if (startAtFirstTrack) {
					playTrack(0);
					startAtFirstTrack = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * After connecting, it sets the cache's current file name and then loads and merges this
	 * activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder svc) {
            cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceReference.get();
    		cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
    		cacheService.loadAndMerge("Audio595411_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared together with cacheBound so no stale connection is kept after the service
            // goes away.
            pendingCacheConnection = null;
        }
	};

	// Progress display
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Autoplay track
	private int autoPlayTrack = -1;

	// runnable to update progress
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeUtils.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
			}
		}
	};

	/**
	 * Maps the three RingtoneManager types to display strings and throws for any other value, so
	 * callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Looks up the view lazily and caches it. If the layout lacks the view, the text is silently
	 * not shown.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated before the view lookup, so the title text survives even when the view
	 * is missing and is restored from it after recreation. onStop and playTrack null
	 * trackTitleView so the next call finds the view again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stops the blinker and forces the time label visible, so a blink never leaves the label
	 * hidden. It does nothing until currentTimeView has been found.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Alternates each time the blinker runs; the blink toggles the current-time label, not the
	 * title view.
	 */
	private boolean titleVisible = false;
	private final Handler handler = new Handler();
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Builds the share text for a track: title, then "(artist, album, year)" with only the
	 * non-empty parts, then the URI for remote items. Example: title "Song", no artist, album
	 * "LP", year "1970" gives "Song (LP, 1970)". Without a title only the URI is used. The result
	 * is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                nowPlaying = title;
				// The parenthesis is added only when at least one of artist, album or year is
				// present, so a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                	if (hasArtist) {
                		nowPlaying += artist;
                		if (hasAlbum) {
                    		nowPlaying += ", " + album;
                		}
                		if (hasYear) {
                			nowPlaying += ", " + year;
                		}
                	}
                	else if (hasAlbum) {
                		nowPlaying += album;
            			if (hasYear) {
                			nowPlaying += ", " + year;
            			}
                	}
                	else if (hasYear) {
            			nowPlaying += year;
                	}
                    nowPlaying += ")";
                }

                // Remote items get their URI appended after a space, for example "Song (A) "
                // followed by the stream URI.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * One toast is kept and its text replaced, so successive mode messages reuse the same toast
	 * instead of creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Starting tints, overwritten by applyToolbarColors from onCreate and onToolbarSwatchReady
	 * before the indicators use them.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound is set in onServiceConnected. bindPending is set before each bindService call,
	 * so onStart does not bind again while a connection is still on its way. onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * These flags decide which context menu entries populateTrackMenu adds and which selections
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * First gate for setting a sound. It records the pending request, then asks the user. OK opens
	 * the system write-settings screen for this package with request code 50, which
	 * onActivityResult picks up. Cancel or dismissing the dialog drops the request.
	 */
	private void requestWriteSettings(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brameto.lagukoesplusoffline"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

    /**
     * Before API 23 apps do not need the runtime write-settings grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings () {
    	if (Build.VERSION.SDK_INT >= 23) {
    		return Settings.System.canWrite(this);
    	}
    	else {
    		return true;
    	}
    }

    /**
     * Back from the write-settings screen (code 50). If the grant was given, the saved request
     * goes on to the storage permission step; otherwise it is dropped. Every result still reaches
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 50) {
        	if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                	checkStoragePermission(pendingRequestCode, pendingRequestType);
                }
    		}
    		else {
    			pendingRequestCode = -1;
    			pendingRequestType = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Both buttons share one click listener, so listeners must switch on which to tell OK from
	 * Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(android.R.string.ok, onClickListener).
			setNegativeButton(android.R.string.cancel, onClickListener).
			setOnCancelListener(onCancelListener).create().show();
	}

    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing volume fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio. If the telephony service is
	 * unavailable, the method assumes cellular and returns true.
	 */
	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Second gate after write-settings. Without the storage permission it either explains first
	 * (OK then requests) or requests directly, and onRequestPermissionsResult finishes with the
	 * same code 1, 2 or 3. With the permission it applies the sound at once and clears the pending
	 * fields.
	 */
	private void checkStoragePermission(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(
			Audio595411.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio595411.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The pending request code, not a fresh one, is sent so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio595411.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else {
			// Code 1 sets a ringtone, 2 a notification sound, 3 an alarm. requestType is the track
			// index. Any other code does nothing but still clears the pending fields.
			switch (requestCode) {
				case 1:
					setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(requestType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

    /**
     * Seeds the manager with an item-less playlist that carries name, modes and owner, then asks
     * it to expand the tracks from the resource arrays and save the result. The refresh spinner
     * started here is stopped by PLAYLIST_EXPANDED or by the ERROR_EXPANDING status in
     * PlaylistManagerReceiver.
     */
    private void loadExpandedPlaylist() {
		// load expanded playlist
		Intent loadPlaylist = new Intent("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio595411_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same name as the playlist built in onCreate, "Audio595411/playlist_0"; the two must stay
		// in sync.
		builder.name = "Audio595411" + "/playlist_" + 0;
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio595411_PlaylistManager.setCurrentPlaylist(builder.build());

		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio595411_track_files);
		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio595411_track_titles);
		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio595411_track_descriptions);
		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio595411_track_types);
		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILENAME",
			"Audio595411" + "_playlist.json");
		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadPlaylist);
		startRefreshAnimation();
	}

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
     * loadExpandedPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
		// load playlist from default file name
		Intent loadPlaylist = new Intent("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.action.LOAD",
			null, this, Audio595411_PlaylistManager.class);
		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILENAME",
			"Audio595411" + "_playlist.json");
		loadPlaylist.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylist);
	}

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll position. With a playlist and a bound service it applies a pending autoplay on the
     * same terms as onServiceConnected. Example: autoPlayTrack 2 with the service stopped plays
     * track 2 and resets autoPlayTrack to -1.
     */
    private void refreshAdapter() {
    	if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio595411));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();

    		if ((playlist != null) && (audioService != null)) {
    			if (autoPlayTrack >= 0) {
    				boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
	    			// START PLAYING
	    			if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
	    				playTrack(autoPlayTrack);
	    			}
	    			autoPlayTrack = -1;
    			}
    			else if (startAtFirstTrack) {
    				boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
    				if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
    					playTrack(0);
    				}
    			}
    			else {
    				// With no autoplay request and no start-at-first flag there is nothing to do,
    				// and startAtFirstTrack is already false.
    				return;
    			}
    			startAtFirstTrack = false;
    		}
    	}
	}

    /**
     * position is a playlist index. Checks run in this order: storage mounted, playlist present,
     * index valid, not a live stream, then cellular for ringtones. The work is handed to
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
    	if (isExternalStorageMounted()) {
	        if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed on devices without a phone radio;
					// a ringtone needs one.
					if (hasCellular() || (type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brameto.lagukoesplusoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brameto.lagukoesplusoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brameto.lagukoesplusoffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
	        }
	        else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	}
    	else {
    		Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A fixed preferences file holds repeat and shuffle modes. It is separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brameto.lagukoesplusoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key defaults to OFF. Enum.valueOf throws if the stored string is not a constant
	 * name. null is returned only when no preferences object is available.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * The saved preference wins; the chain playlist, then service, then OFF is used only when no
	 * saved mode could be read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as the repeat mode, under key "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
	 * ALL_TRACKS are tinted primaryColor; OFF uses accentColor, the same tint as sequential
	 * shuffle.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and saves it
	 * synchronously with commit. The options-menu paths pass a null message, so they show no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	            prefsEditor.putString("REPEAT_MODE", mode.name());
	            prefsEditor.commit();
	        }
	    }

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint to primaryColor; both other branches reset the icon and tint
	 * it accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
		            shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
		            shuffleIndicator.setImageDrawable(getResources().
		            	getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
		            shuffleIndicator.setImageDrawable(getResources().
		            	getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist and reshuffles for
	 * SHUFFLE. The service's list is shuffled only when there is no local playlist or its items
	 * differ from the local one. The mode is then redrawn, committed to preferences and optionally
	 * toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameItems(playlist)){
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	            prefsEditor.putString("PLAYLIST_MODE", mode.name());
	            prefsEditor.commit();
	        }
	    }

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// shows the track info dialog once the info is available
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The info is compared by reference with TrackInfo.empty(). With real info the title becomes
	 * the item title, two line separators and the stream's song title, for example "Radio" + sep +
	 * sep + "Song". Only a live stream's info fills the Shoutcast section; a track's tags fill
	 * artist, album and year.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo info) {
		String shoutcastInfo;
		if ((info != null) && (info != TrackInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// For live streams the section is five lines joined by the line separator: online or
			// offline status (streamStatus non-zero means online), current and unique listeners,
			// peak, max and bitrate. A track that is not a live stream gets an empty section.
			shoutcastInfo = !item.type.isLiveStream() ? "" : getString(info.streamStatus != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are copied whenever info is non-null, even for the empty marker.
		trackInfoArtist = (info != null) ? info.artist : "";
		trackInfoAlbum = (info != null) ? info.album : "";
		trackInfoYear = (info != null) ? info.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null URI, and false when the URI equals lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise it checks
	 * the file inside the service's cache directory.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * These are managed dialogs: showDialog reuses a dialog until removeDialog drops it, and
	 * onPrepareDialog runs before every show. Dialog 2's inflated view is kept in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
	    switch (id) {
	    	case 2:       // track info
	    		LayoutInflater inflater = LayoutInflater.from(this);
	    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok,
	    					new DialogInterface.OnClickListener() {
	    				@Override
				        public final void onClick(DialogInterface dialog, int id) {
	    					showingTrackInfo = false;
				        }
	    			})
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    				@Override
	    				public final void onCancel(DialogInterface dialog) {
	    					showingTrackInfo = false;
	    				}
	    			})
	    			.create();
	    		break;
	    	case 3:       // getting track info
	    		final ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
	    		// next showDialog(3) builds a new one and starts a new fetch.
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
	    		});
	    		dialog = progressDialog;
	    		break;
	    	default:
	    		dialog = super.onCreateDialog(id);
	    		break;
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch (id) {
	    	case 2:       // track info
	    		// Each of the five sections below follows one rule: a non-empty value shows its
	    		// heading, divider and text, and an empty one hides all three.
	    		if (showingTrackInfo && (trackInfoView != null)) {
		    		TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    		String title;
		    		if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
			    		title = trackInfoTitle;
		    		}
		    		else {
			    		title = getString(R.string.track_has_no_title);
		    		}
		    		if (titleView != null) {
		    			titleView.setText(title);
		    		}
		    		View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
    				View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    		TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		    			if (artistHeader != null) {
		    				artistHeader.setVisibility(View.VISIBLE);
		    			}
		    			if (artistLine != null) {
		    				artistLine.setVisibility(View.VISIBLE);
		    			}
		    			if (artistText != null) {
		    				artistText.setText(trackInfoArtist);
		    				artistText.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
		    			if (artistHeader != null) {
		    				artistHeader.setVisibility(View.GONE);
		    			}
		    			if (artistLine != null) {
		    				artistLine.setVisibility(View.GONE);
		    			}
		    			if (artistText != null) {
		    				artistText.setVisibility(View.GONE);
		    			}
		    		}
		    		View albumHeader = trackInfoView.findViewById(R.id.album_heading);
    				View albumLine = trackInfoView.findViewById(R.id.album_line);
		    		TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		    			if (albumHeader != null) {
		    				albumHeader.setVisibility(View.VISIBLE);
		    			}
		    			if (albumLine != null) {
		    				albumLine.setVisibility(View.VISIBLE);
		    			}
		    			if (albumText != null) {
		    				albumText.setText(trackInfoAlbum);
		    				albumText.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
		    			if (albumHeader != null) {
		    				albumHeader.setVisibility(View.GONE);
		    			}
		    			if (albumLine != null) {
		    				albumLine.setVisibility(View.GONE);
		    			}
		    			if (albumText != null) {
		    				albumText.setVisibility(View.GONE);
		    			}
		    		}
		    		View yearHeader = trackInfoView.findViewById(R.id.year_heading);
    				View yearLine = trackInfoView.findViewById(R.id.year_line);
		    		TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		    			if (yearHeader != null) {
		    				yearHeader.setVisibility(View.VISIBLE);
		    			}
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.VISIBLE);
		    			}
		    			if (yearText != null) {
		    				yearText.setText(trackInfoYear);
		    				yearText.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
		    			if (yearHeader != null) {
		    				yearHeader.setVisibility(View.GONE);
		    			}
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.GONE);
		    			}
		    			if (yearText != null) {
		    				yearText.setVisibility(View.GONE);
		    			}
		    		}
		    		View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
    				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    		TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		    			if (shoutcastHeader != null) {
		    				shoutcastHeader.setVisibility(View.VISIBLE);
		    			}
		    			if (shoutcastLine != null) {
		    				shoutcastLine.setVisibility(View.VISIBLE);
		    			}
		    			if (shoutcastText != null) {
		    				shoutcastText.setText(trackInfoShoutcast);
		    				shoutcastText.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
		    			if (shoutcastHeader != null) {
		    				shoutcastHeader.setVisibility(View.GONE);
		    			}
		    			if (shoutcastLine != null) {
		    				shoutcastLine.setVisibility(View.GONE);
		    			}
		    			if (shoutcastText != null) {
		    				shoutcastText.setVisibility(View.GONE);
		    			}
		    		}
		    		View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
    				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    		TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		    			if (descriptionHeader != null) {
		    				descriptionHeader.setVisibility(View.VISIBLE);
		    			}
		    			if (descriptionLine != null) {
		    				descriptionLine.setVisibility(View.VISIBLE);
		    			}
		    			if (descriptionText != null) {
		    				descriptionText.setText(trackInfoDescription);
		    				descriptionText.setVisibility(View.VISIBLE);
		    				// The scroll is posted so it runs after the dialog is laid out. It is
		    				// restored only when a description section is shown.
		    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    	    		if (scrollView != null) {
		    	    		    scrollView.post(new Runnable() {
		    		    		    @Override
		    				        public final void run() {
		    		    		        scrollView.scrollTo(0, trackInfoScrollY);
		    				        }
		    			    	});
		    	    		}
		    			}
		    		}
		    		else {
		    			if (descriptionHeader != null) {
		    				descriptionHeader.setVisibility(View.GONE);
		    			}
		    			if (descriptionLine != null) {
		    				descriptionLine.setVisibility(View.GONE);
		    			}
		    			if (descriptionText != null) {
		    				descriptionText.setVisibility(View.GONE);
		    			}
		    		}
	    		}
	    		break;
	    	// Preparing the progress dialog is what starts the fetch, so it runs again after
	    	// recreation when pendingItem was restored. Live streams use ShoutcastTask, assets use
	    	// AssetMetadataTask and other items use MetadataTask, and each reports to
	    	// showTrackInfo.
	    	case 3:
	    		// get track info
	    		final AudioItem itemToGetInfo = pendingItem;
	    		if (itemToGetInfo != null) {
		    		if (itemToGetInfo.type.isLiveStream()) {
		    			if (isNewHtml(itemToGetInfo.uri)) {
			    			pendingItem = itemToGetInfo;
			    			ShoutcastTask shoutcastTask = new ShoutcastTask(new TrackInfoTask.Listener() {
			    				@Override
			    				public void onTrackInfoReady(TrackInfo info) {
			    					showTrackInfo(itemToGetInfo, info);
			    				}
			    			});
			    			pendingTask = shoutcastTask;
			    			shoutcastTask.execute(itemToGetInfo.uri);
		    			}
		    			else {
		    				// A live stream whose URI matches lastBadHtml is not queried again;
		    				// the dialog shows with empty info.
		    				showTrackInfo(itemToGetInfo, TrackInfo.empty());
		    			}
		    		}
		    		else {
		    			pendingItem = itemToGetInfo;
		    			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(TrackInfo info) {
								showTrackInfo(itemToGetInfo, info);
							}
		    			};
		    			if (itemToGetInfo.isAsset()) {
		    				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
		    				pendingTask = assetTask;
			    			try {
			    				// Asset paths are relative to the playlist folder when one is set;
			    				// for example folder "music" and URI "a.mp3" open "music/a.mp3".
			    				String filename = itemToGetInfo.uri;
			    				String folder = playlist.folder;
			    				if ((folder != null) && (!"".equals(folder))) {
			    					filename = folder + "/" + filename;
			    				}
				    			AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(afd);
							}
				    		catch (IOException ioe) {
								ioe.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								// The removal is posted to the handler, so it runs after
								// onPrepareDialog returns.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
				    		}
		    			}
		    			else {
		    				MetadataTask metadataTask = new MetadataTask(listener);
		    				pendingTask = metadataTask;
			    			metadataTask.execute(itemToGetInfo.uri);
		    			}
		    		}
	    		}
	    		else {
					// With no pending item, for example after a restore that saved none, the empty
					// progress dialog is dismissed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
	    		}
	    		break;
	    	default:
	    		break;
	    }
	}

	/**
	 * Always looks up the seek bar again, because onStop drops the cached reference. When this
	 * playlist is playing and prepared it sets max, position, times and title and starts the
	 * progress loop while playing. Otherwise it disables the bar and shows the stopped state. A
	 * duration or position of -1 is shown as "0:00".
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title is set
					// yet or the title still reads no_track, so an error or newer text is kept.
					if ((trackTitleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeString = "";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeUtils.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					timeString = "";
					int total = audioService.getDuration();
					if (total != -1) {
						timeString = TimeUtils.format(total);
					}
					else {
						timeString = "0:00";
					}
					setTotalTime(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// listen to user changing position
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// if the user changed the position
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeUtils.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Redraws the rows so no row keeps showing a playing state after playback moves
				// elsewhere.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when the service or the local playlist is missing, or when the service plays a
	 * playlist that is not isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist runningPlaylist = audioService.getPlaylist();
				if (playlist.isSameAs(runningPlaylist)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only while playing this
	 * playlist, so another screen's playback shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0) in this activity's private
	 * preferences, plus the playlist's player state and current index. Called from onPause and
	 * before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
		    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		    if (settings != null) {
		        SharedPreferences.Editor prefsEditor = settings.edit();
		        if (prefsEditor != null) {
		            prefsEditor.putInt("listIndex", listIndex);
		            if (playlist != null) {
			            prefsEditor.putString("playerState", playlist.playerState.name());
			            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		            }
		            prefsEditor.commit();
		        }
		    }
		}
	}

	/**
	 * Only the list index is read back here; a missing value scrolls to row 0.
	 */
	private void restoreListPosition() {
	    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	    if (settings != null) {
	    	final int listIndex = settings.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(listIndex);
	    	}
	    }
	}

	/**
	 * The intent carries only the file name, so the manager's static current playlist is set to
	 * this one before the service starts.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
			"com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.action.SAVE",
			null, this, Audio595411_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILENAME",
			"Audio595411" + "_playlist.json");
		// need to make sure service will get the version we have
		Audio595411_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Background pass that reconciles the cache service's per-URI records with files on disk,
	 * Wi-Fi and the service's playback. It returns whether anything changed, and onPostExecute
	 * redraws the list only then and only if not cancelled. It reads the activity's fields from
	 * the worker thread through its activity reference.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio595411 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean wifi = Connectivity.isWifi();
				boolean connected = Connectivity.isConnected();
				if (activity.audioService != null) {
					boolean playlistsEqual =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// currentTrack matters only together with playlistsEqual, which guards both
					// places that use currentItem.
					AudioItem currentTrack = playlistsEqual ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int maxTrack = activity.playlist.size();
					changed = false;
					for (int track = 0; track < maxTrack && !isCancelled(); ++track) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.isSameAs(currentTrack);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// The cached flag survives only on Wi-Fi with the file present. A
								// DOWNLOADED item that is not flagged becomes flagged under those
								// conditions and is otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(wifi && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (wifi && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// Taken from the cacheItem fetched before the updates above.
								CacheItem.Status newState = cacheItem.status;
								// restart track if not connected
								if (connected && (newState == CacheItem.Status.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (((newState == CacheItem.Status.PLAYING) ||
									(newState == CacheItem.Status.STREAMING)) &&
									(!playlistsEqual || !currentItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live service state. Any other state leaves its record as is and
							// skips to the next track.
							if (playlistsEqual && currentItem) {
								CacheItem.Status newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									}
									else {
										newState = CacheItem.Status.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									newState = CacheItem.Status.PAUSED;
								}
								else {
									continue;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player only the cached flag and DOWNLOADED status are reconciled,
					// by the same Wi-Fi and file-present rule as above. Items already consistent
					// are skipped with continue and do not count as changes.
					int maxTrack = activity.playlist.size();
					changed = false;
					for (int track = 0; track < maxTrack && !isCancelled(); ++track) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (wifi && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns an autoboxed boolean, so this cast is to Boolean.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameto.lagukoesplusoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brameto.lagukoesplusoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless this screen's playlist is the one the service plays.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.brameto.lagukoesplusoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.brameto.lagukoesplusoffline.extra.STATE");
				AudioService.State playerState = AudioService.State.valueOf(stateString);
				// Paused starts the blink. Playing restarts the seek bar loop. Preparing shows the
				// pending title and resets the position. Stopped resets the controls. In every
				// case the rows are then redrawn.
				switch (playerState) {
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// discard "no track" message
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brameto.lagukoesplusoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int position = intent.getIntExtra("com.brameto.lagukoesplusoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeUtils.format(position);
					setCurrentTime(timeString);
				}
			}
			else if ("com.brameto.lagukoesplusoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brameto.lagukoesplusoffline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a title that is not already
				// no_track is blanked instead, matching the Stopped handling above.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
					(audioService.getState() == AudioService.State.Stopped) &&
					(statusText != null) &&
					(!statusText.equals(getString(R.string.no_track))))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.brameto.lagukoesplusoffline.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brameto.lagukoesplusoffline.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.brameto.lagukoesplusoffline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED share one sequence: swap in the manager's playlist, sync it with the
	 * service, refresh the list and indicators, and, if the service's playlist matched before the
	 * swap, hand it the new one. LOADED also saves and refreshes the seek bar; EXPANDED stops the
	 * refresh spinner. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: no service means false, a service without a playlist
				// counts as equal.
				boolean playlistsEqual =
					(audioService != null) ?
						((audioService.getPlaylist() != null) ?
							audioService.getPlaylist().isSameAs(playlist) : true) : false;
				// Modes are read before the swap, so a saved preference, or else the old
				// playlist's mode, carries over to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio595411_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService();

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// playlistsEqual is true only with a non-null audioService, so the dereference
					// is covered.
					if (playlistsEqual) {
					    audioService.setPlaylist(playlist);
					    audioService.reloadState = 0;
					}

					updateSeekBar();
					if ((audioService != null) && (isPlayingThisPlaylist()) &&
						(audioService.getState() == AudioService.State.Paused))
					{
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();
			}
			else if ("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsEqual =
					(audioService != null) ?
						((audioService.getPlaylist() != null) ?
							audioService.getPlaylist().isSameAs(playlist) : true) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio595411_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService();

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistsEqual) {
					    audioService.setPlaylist(playlist);
					    audioService.reloadState = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.brameto.lagukoesplusoffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING acts,
					// by stopping the spinner that loadExpandedPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * If the service plays another playlist (not isSameAs), it is left untouched. If it holds
		 * an equal one, only the player state is copied. If it holds the same playlist that is not
		 * equal, the current index is recovered before the local playlist is handed to the
		 * service. With no service playlist, the local one is handed over directly.
		 */
		private void syncWithService() {
			if ((audioService != null) && (playlist != null)) {
			    Playlist serviceList = audioService.getPlaylist();
			    if (serviceList != null) {
			    	Playlist.trace();
				    if (!serviceList.isEqualTo(playlist)) {
				    	if (!serviceList.isSameAs(playlist)) {
				    		return;
				    	}
			    		// syncs state with playlist in service
			    		int currentTrack = serviceList.getCurrentIndex();
			    		// The service list's index is trusted only when its item matches the
			    		// service's current item. Otherwise the current item is looked up in the
			    		// local playlist, first as an item and then by URI. Example: a stale index
			    		// 3 with the current item at local index 5 yields 5. An index that stays
			    		// -1 or is invalid leaves the local index alone.
			    		if ((currentTrack == -1) || (!AudioItem.isSame(serviceList.getItem(currentTrack),
							audioService.getCurrentItem())))
						{
						    AudioItem currentItem = audioService.getCurrentItem();
					    	if (currentItem != null) {
		    					currentTrack = playlist.indexOf(currentItem);
		    					if (currentTrack == -1) {
		    						// try URI
				    				currentTrack = playlist.indexOfUri(currentItem.uri);
		    					}
					    	}
					    	else {
					    		currentTrack = -1;
					    	}
			    		}

						if (playlist.isValidIndex(currentTrack)) {
					    	playlist.setCurrentIndex(currentTrack);
						}
				    }
				    playlist.playerState = audioService.getState();
			    }
			    audioService.setPlaylist(playlist);
			    audioService.reloadState = 0;
			}
		}
	}

	/**
	 * With white text, primary becomes the contrast color of the toolbar theme's primary color, or
	 * keeps its earlier value if the theme attribute does not resolve. Any other text color is
	 * used as is. Accent starts equal to primary and becomes the theme's secondary color when the
	 * theme resolves. Primary tints the transport buttons, title and times; accent tints the
	 * shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int textColorPrimary) {
		if (textColorPrimary == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int colorPrimary = ThemeUtils.getColorPrimary(this, toolbarTheme);
				primaryColor = ThemeUtils.getContrastColor(colorPrimary);
			}
		}
		else {
			primaryColor = textColorPrimary;
		}
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int colorPrimary = ThemeUtils.getColorPrimary(this, toolbarTheme);
			accentColor = ThemeUtils.getSecondaryColor(colorPrimary, primaryColor);
		}
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(primaryColor);
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * broadcastManager must already exist, which onCreate ensures. The final updateSeekBar shows
	 * the stopped state until the connection arrives and calls it again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			// BIND_AUTO_CREATE starts the service if it's not already running
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type go
			// along with the binding intent.
			Intent playIntent = new Intent("com.brameto.lagukoesplusoffline.audio.action.START",
				null, this, AudioService.class);
			playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// register AudioServiceReceiver if needed
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.brameto.lagukoesplusoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// register SetRingtoneReceiver if needed
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.brameto.lagukoesplusoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// register PlaylistManagerReceiver if needed
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brameto.lagukoesplusoffline.Audio595411.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Only expandable playlists reload, based on the manager's saved status: EXPANDED expands
	 * again and SAVED loads the file if no older than 86400000 ms (24 hours). Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ContentAds.reset();
			PlaylistStatus status = Audio595411_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
	    retainingConfig = false;
	}

	/**
	 * The key "LastBad7Html" must match the one onCreate reads. The scroll offset is taken from
	 * the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
	    		trackInfoScrollY = scrollView.getScrollY();
    			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * broadcastManager is created first because onStart uses it. The controls stub is inflated
	 * before the button lookups below so views from the music_controls layout can be found.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean showingInfo = false;

		setToolbarTitle(R.string.Audio595411_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated view keeps its own id instead of taking the stub's.
        	viewStub.setInflatedId(View.NO_ID);
        	View controlsView = viewStub.inflate();
        	if (controlsView == null) {
        		viewStub.setVisibility(View.GONE);
        	}
        }
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (fallbackTitleRes == -1) {
	    	fallbackTitleRes = AppStrings.getTitleResId(this);
	    }

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog was up, so showingInfo forces a fresh
			// load below.
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		startAtFirstTrack = false;

		// With no playlist in the manager, an expandable playlist is loaded asynchronously, and
		// PlaylistManagerReceiver fills the field later. Otherwise it is built at once from the
		// resource arrays. When the manager already holds one, the expandable flag is recomputed
		// only on a fresh start, and the spinner is restarted if an expansion is still running.
		if (Audio595411_PlaylistManager.getCurrentPlaylist() == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio595411_track_types, R.array.Audio595411_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is used while a track-info dialog is being restored; otherwise
				// 86400000 ms (24 hours).
				loadPlaylist(
					(showingTrackInfo || showingInfo) ?
						0 : 86400000L);
			}
			else {
	    		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    		builder.name = "Audio595411" + "/playlist_" + 0;
				builder = builder.addTracks(this,
						R.array.Audio595411_track_files,
						R.array.Audio595411_track_titles,
						R.array.Audio595411_track_descriptions,
						R.array.Audio595411_track_types);
	    		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
	    		builder.shuffleMode = getShuffleMode();
	    		builder.repeatMode = getRepeatMode();
	    		builder.ownerClassName = getClass().getName();
	    		playlist = builder.build();

				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio595411_track_types, R.array.Audio595411_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio595411_PlaylistManager.isExpanding(this)) {
				// if we are expanding playlist when we create, make sure we start progress animation
				startRefreshAnimation();
			}
		}

        // Volume buttons should adjust media stream even when not playing
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }

		// Gives the controls their initial colors; onToolbarSwatchReady recolors them once a
		// swatch is known.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * An expandable playlist is saved unless the manager is still loading or expanding it.
	 * Afterwards the sync task is cancelled, the service unbound, the receivers unregistered and
	 * the cached views dropped, so the next onStart finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio595411_PlaylistManager.isLoadingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels a track-info fetch still running before the activity goes.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

    	AnalyticsTracker.trackEvent("Audio",
			"Play", "Audio595411");
	}

	/**
	 * Moves the local cursor to the index, then hands the playlist to the service and starts its
	 * play action for that index. The item comes from the adapter, so an adapter must exist.
	 * Without a service only the local index changes. If the service is not bound yet, the same
	 * intent is used to bind, and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
			((AudioItem) adapter.getItem(index)) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
		    audioService.reloadState = 0;
		    audioService.setResumeOnLoad(false);

			Intent playIntent =
				new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.TRACK_INDEX", index);
			startService(playIntent);

			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Play resumes the playlist at its current index (0 without a playlist). Previous and next go
	 * through the service only when this playlist is playing; otherwise they move the local cursor
	 * and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
		    	if (audioService != null) {
					audioService.setPlaylist(playlist);
				    audioService.reloadState = 0;

					Intent playIntent =
						new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.PLAYER_TYPE", 0);
					startService(playIntent);

			    	AnalyticsTracker.trackEvent("Audio",
						"Play", "Audio595411");
				}
			}
			else if (viewId == R.id.pause) {
		    	if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
		    	if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back. The ringtone entry is added only on devices with a phone
	 * radio.
	 */
	@Override
	public final void populateTrackMenu(ContextMenu contextMenu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasCellular()) {
					contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the track index from populateTrackMenu, and the group id picks the action.
	 * Any handled group returns true even when its checks let nothing happen; an unknown group or
	 * index -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
			        	// Sounds go through two gates in order, the write-settings grant and then
			        	// storage permission, and each may pause for user input.
			        	if (canWriteSettings()) {
							checkStoragePermission(1, index);
			        	}
			        	else {
							requestWriteSettings(1, index);
			        	}
					}
					break;
				case 2:
					if (notificationEnabled) {
			        	if (canWriteSettings()) {
							checkStoragePermission(2, index);
			        	}
			        	else {
							requestWriteSettings(2, index);
			        	}
					}
					break;
				case 3:
					if (alarmEnabled) {
			        	if (canWriteSettings()) {
							checkStoragePermission(3, index);
			        	}
			        	else {
							requestWriteSettings(3, index);
			        	}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String msg = buildNowPlayingText(item);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppStrings.getTitle(this, fallbackTitleRes));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Showing dialog 3 starts the fetch in onPrepareDialog, which reads
							// pendingItem.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
							// Download-then-play. Two PendingIntents are built with separate
							// request codes from RequestCodes.next(): one reloads the playlist,
							// and one plays this index with the playlist id, manager prefix and
							// title. The play intent goes to the cache service directly when
							// bound, or inside a DOWNLOAD intent otherwise.
							int requestCode = RequestCodes.next();
					    	Intent playIntent =
								new Intent("com.brameto.lagukoesplusoffline.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.PLAYER_TYPE", 0);
							String title = item.title;
							if (playlist != null) {
								playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.PLAYLIST_ID",
									playlist.id);
							}
							playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio595411_PlaylistManager.getPrefsName());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.TITLE", title);
							}
							Intent loadIntent = Audio595411_PlaylistManager.createLoadIntent(this,
									"Audio595411" + "_playlist.json");
							PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.brameto.lagukoesplusoffline.extra.PLAYLIST_LOAD_INTENT",
									loadPlaylistIntent);
							PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (startIntent != null) {
								if (cacheService != null) {
									cacheService.download(
										item.uri, false, true, startIntent);
								}
								else {
									Intent downloadIntent =
										new Intent("com.brameto.lagukoesplusoffline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brameto.lagukoesplusoffline.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.brameto.lagukoesplusoffline.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.brameto.lagukoesplusoffline.extra.AUTOPLAY_INTENT",
											startIntent);

									startService(downloadIntent);
								}
						    	AnalyticsTracker.trackEvent("Audio",
									"Play", "Audio595411");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only; live streams and items that cannot be cached are skipped.
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri);
							}
							else {
								Intent intent = new Intent("com.brameto.lagukoesplusoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brameto.lagukoesplusoffline.extra.FROM_URI",
									item.uri);
								intent.putExtra("com.brameto.lagukoesplusoffline.extra.AUTOPLAY",
									false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
			    	AnalyticsTracker.trackEvent("Audio",
						"Play", "Audio595411");
					break;
				// Pause and stop apply only when the index is the current track of the playlist
				// the service is playing.
				case 16:
					if (audioService != null) {
					    if (playlist != null) {
						    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							    audioService.reloadState = 0;
							    audioService.setResumeOnLoad(false);

								Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
								startService(pauseIntent);
						    }
					    }
					}
					break;
				case 17:
					if (audioService != null) {
					    if (playlist != null) {
						    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							    audioService.reloadState = 0;
							    audioService.setResumeOnLoad(false);

								Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
								startService(stopIntent);
						    }
					    }
					}
					break;
				// For the playing track the service seeks to 0 and the cached progress is reset.
				// For any other track only the cached progress is reset, and only when the cache
				// service is bound. The rows are redrawn after either reset.
				case 18:
					if (audioService != null) {
						boolean clearedCache = false;
					    if (playlist != null) {
						    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							    audioService.reloadState = 0;
							    audioService.setResumeOnLoad(false);

								audioService.seekTo(0);
							    if (cacheService != null) {
							    	cacheService.setItemProgress(playlist.getUri(index), 0);
							    }
							    clearedCache = true;
						    }
						    else if (cacheService != null) {
						    	cacheService.setItemProgress(playlist.getUri(index), 0);
						    	clearedCache = true;
						    }
						    if (clearedCache) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
						    }
					    }
					}
					break;
				case 19:
					// Without a bound cache service the delete is sent as an intent; with one it
					// is called directly.
					if ((cacheService == null) && (playlist != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							Intent deleteIntent =
								new Intent("com.brameto.lagukoesplusoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brameto.lagukoesplusoffline.extra.FROM_URI", item.uri);

							startService(deleteIntent);
						}
					}
					else if ((cacheService != null) && (playlist != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.deleteCache(item.uri);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * A white background is not applied to the controls, but the text-color-based tints are always
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColorPrimary) {
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColorPrimary);
	}

	/**
	 * Codes 1 to 3 are the ones sent by checkStoragePermission, and pendingRequestType supplies
	 * the track index. The pending fields are cleared for every code, including one passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1:
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0)
	                && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	                setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case 2:
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0)
	                && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	                setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case 3:
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0)
	                && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	                setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Share is forced into the action bar when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows a ProgressBar as the refresh item's action view. Before the menu exists it only
	 * records the request in progressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Share prefers the service's now-playing text plus the URI of a remote item, then the
	 * playlist's current item, then the app title. The repeat items act only with a playlist
	 * present. Refresh saves the list position and expands the playlist again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
	        case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
	        	break;
	        case R.id.stop:
		    	if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
	        	break;
	        case R.id.share:
	        	String msg = "";
	        	if ((audioService != null) && audioService.isPrepared()) {
	        		String title = audioService.getNowPlayingText();
	        		if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
	        			msg = getString(R.string.listening_to, title);
	        		}
	        		AudioItem audioItem = audioService.getCurrentItem();
	        		if ((audioItem != null) && (audioItem.isRemote())) {
	        			if (msg.length() > 0) {
		        			msg += " ";
	        			}
		        		msg += audioItem.uri;
	        		}
	        	}
	        	else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        			// Reached only when the playlist has a current index other than -1.
        			AudioItem audioItem = playlist.getCurrentItem();
        			msg = buildNowPlayingText(audioItem);
	        	}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppStrings.getTitle(this, fallbackTitleRes));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

				startActivity(sendIntent);
				handled = true;
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	handled = false;
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	handled = false;
	        	break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.OFF, null);
		        	handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	handled = true;
	        	}
	        	break;
	        case R.id.refresh:
	        	saveListPosition();
	        	loadExpandedPlaylist();

	        	AnalyticsTracker.trackEvent("Audio",
	 					"Refresh", "Audio595411");

	        	handled = true;
	        	break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio item matching the current shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				MenuItem which = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (which != null) {
					which.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				int whichId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
					default:
						whichId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						whichId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						whichId = R.id.repeat_mode_all;
						break;
				}
				MenuItem which = submenu.findItem(whichId);
				if (which != null) {
					which.setChecked(true);
				}
			}
		}

	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ads into the same layout that onCreate uses.
		ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio595411_activity_title);
	}

	private int displayRotation = -1;
}
