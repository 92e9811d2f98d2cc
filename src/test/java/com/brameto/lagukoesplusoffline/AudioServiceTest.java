/*
 * Drives AudioService under Robolectric the way the screen does: it binds the service, gives it a
 * playlist built from the shipped track arrays, then sends start intents and checks the local
 * broadcasts and the player state. Setup registers every asset with ShadowMediaPlayer as 65000 ms
 * long with a 10 ms preparation delay, so idling the main looper 10 ms finishes preparing and
 * 65000 ms reaches completion. Broadcasts collect in events in arrival order, and the tests
 * compare whole sequences or the last entry. send only works after setup, because it takes the
 * recorded start intent from the shadow application and delivers it to the bound instance itself.
 */
package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by every action, extra and broadcast name used here.
	 */
	private static final String P = "com.brameto.lagukoesplusoffline.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** Broadcasts received, as "ACTION:extra". */
	private final List<String> events = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAsTheScreenDoes() throws Exception
	{
		// every shipped asset plays for 65 s; an asset is known by its offset in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each asset is keyed as "asset@" plus its start offset by the transform above, so the
		// data source the player later builds from the same asset finds this media info.
		for(String name : app.getResources().getStringArray(R.array.Audio595411_track_files))
		{
			AssetFileDescriptor afd = app.getAssets().openFd(name);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new ShadowMediaPlayer.MediaInfo(65000, 10));
			// Only the key is kept, so the descriptor can be closed at once.
			afd.close();
		}
		IntentFilter filter = new IntentFilter();
		for(String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) filter.addAction(P + "broadcast." + action);
		// A broadcast that carries the default category matches only if the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override public void onReceive(Context c, Intent i)
			{
				// Absent extras concatenate as the text "null"; a state change with state Playing
				// gives "Playingnullnull", which the next line reduces to "Playing".
				String extra = i.getStringExtra(P + "extra.STATE") + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT") + i.getStringExtra(P + "extra.ERROR_MESSAGE");
				// Skipping the prefix plus the ten characters of "broadcast." leaves the bare
				// action, such as STATE_CHANGED.
				events.add(i.getAction().substring(P.length() + 10) + ":" + extra.replace("null", ""));
			}
		}, filter);

		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		// Makes bindService hand back this created instance's binder instead of building another
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), created.onBind(start));
		app.bindService(start, new ServiceConnection()
		{
			// The binder holds the service through serviceReference, which yields the bound
			// instance.
			@Override public void onServiceConnected(ComponentName n, IBinder b){ service = (AudioService) ((ServiceBinder) b).serviceReference.get(); }
			@Override public void onServiceDisconnected(ComponentName n){}
		}, Context.BIND_AUTO_CREATE);
		// Runs the queued connection callback, so service is set before setPlaylist is called
		// below.
		idle(0);
		// Empties the started list so getNextStartedService in send returns only the intents the
		// tests send.
		shadowOf(app).clearStartedServices();
		playlist = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio595411_track_files, R.array.Audio595411_track_titles,
			R.array.Audio595411_track_descriptions, R.array.Audio595411_track_types).build();
		service.setPlaylist(playlist);
	}

	private void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the service with an action as the screen does and lets the player prepare. */
	private void send(Intent intent)
	{
		app.startService(intent.setClass(app, AudioService.class));
		// startService only records the intent; it is taken back here and delivered to the bound
		// instance by hand, and the 10 ms idle covers the preparation delay.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idle(10);
	}

	private void send(String action, int track)
	{
		send(new Intent(action).putExtra(P + "extra.TRACK_INDEX", track));
	}

	private String last()
	{
		// Throws if no broadcast has arrived yet.
		return events.get(events.size() - 1);
	}

	@Test
	public void playsPausesSkipsAndStops()
	{
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("TRACK_CHANGED:", "NOW_PLAYING_TEXT_CHANGED:Track 1", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getNowPlayingText());
		// The 65000 ms registered in setup formats as one minute five seconds.
		assertEquals("1:05", TimeUtils.format(service.getDuration()));

		send(service.getPauseAction(), 0);
		assertEquals("STATE_CHANGED:Paused", last());
		// Next is sent while paused, yet the player ends up playing the new track.
		send(service.getNextAction(), 0);
		assertEquals("Track 2", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		send(service.getStopAction(), 0);
		assertEquals("STATE_CHANGED:Stopped", last());
	}

	@Test
	public void completionAdvancesByRepeatMode()
	{
		// Index 2 is the last of the three tracks; with the repeat mode the service starts with,
		// completion stops the player and leaves the cursor there.
		send(service.getPlayAction(), 2);
		idle(65000);
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		idle(65000);
		// After the wrap to index 0, the extra 10 ms lets the new track finish preparing.
		idle(10);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Clearing first leaves only the broadcasts caused by this completion, which match those
		// of a fresh play of track 1.
		events.clear();
		idle(65000);
		idle(10);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(Arrays.asList("TRACK_CHANGED:", "NOW_PLAYING_TEXT_CHANGED:Track 1", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events);
	}

	@Test
	public void missingAssetIsReportedAndStops()
	{
		// The item now names a file absent from the assets; the error broadcast must name it and
		// come just before the stop.
		playlist.getItem(1).uri = "missing.ogg";
		send(service.getPlayAction(), 1);
		assertTrue(events.toString(), events.get(events.size() - 2).matches("ERROR:.*missing\\.ogg.*"));
		assertEquals("STATE_CHANGED:Stopped", last());
	}

	@Test
	public void playOfAnotherPlaylistLoadsItFirst()
	{
		Intent load = new Intent("load", null, app, AudioService.class);
		// The playlist id differs from the bound playlist's, so the service starts the attached
		// pending intent instead of playing and stays stopped.
		send(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
			.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		Playlist other = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio595411_track_files, R.array.Audio595411_track_titles,
			R.array.Audio595411_track_descriptions, R.array.Audio595411_track_types).build();
		// The id matches the one in the play request, so the remembered index 1 is played once the
		// list arrives.
		other.id = "other";
		AudioService.onPlaylistLoaded(other);
		idle(10);
		assertSame(other, service.getPlaylist());
		assertEquals("Track 2", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}
}
