/*
 * Runs one scenario against each of three IntentService playlist managers, passing its class, its
 * name and its static status and current-playlist accessors. handle builds an action from prefix,
 * calls the protected onHandleIntent by reflection on the test thread, idles the main looper so
 * the local broadcasts arrive, and returns what the receiver put in got. The receiver registered
 * in managerWorks and handle share got and prefix, so prefix must be set before any handle call.
 * The scenario covers expanding with and without a current playlist, saving, loading fresh, stale,
 * missing and unnamed files, and cancelling.
 */
package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Extra keys carry this fixed prefix, while action and broadcast names use prefix, which
	 * depends on the manager's name.
	 */
	private static final String E = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>();
	private String prefix;

	/** Hands the intent to the service as its worker thread would; returns the broadcasts sent. */
	private String handle(IntentService service, String action, String file, long maxAge) throws Exception
	{
		got.clear();
		Intent intent = new Intent(prefix + "action." + action).putExtra(E + "FILENAME", file)
			.putExtra(E + "MAX_AGE_MILLISECS", maxAge).putExtra(E + "SAVE_AFTER_EXPANDING", true)
			.putExtra(E + "FILES_RES_ID", R.array.Audio595411_track_files)
			.putExtra(E + "TITLES_RES_ID", R.array.Audio595411_track_titles)
			.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio595411_track_descriptions)
			.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio595411_track_types);
		// Looked up on IntentService, where the method is declared; the reflective call still runs
		// the manager's override.
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(service, intent);
		// Local broadcasts are delivered through the main looper, so got stays empty until it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		return got.toString();
	}

	private <T extends IntentService> void managerWorks(Class<T> type, String name,
		Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> set, Supplier<Playlist> current)
		throws Exception
	{
		prefix = "com.brameto.lagukoesplusoffline." + name + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
		{
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String extra = intent.getStringExtra(E + "STATUS");
				// Drops prefix and the ten characters of "broadcast.", then appends any status,
				// giving entries such as "ERROR ERROR_EXPANDING".
				got.add(intent.getAction().substring(prefix.length() + 10) + (extra != null ? " " + extra : ""));
			}
		}, filter);
		T service = Robolectric.buildService(type, new Intent(app, type)).create().get();

		// With no current playlist, expanding fails with ERROR_EXPANDING.
		set.accept(null);
		assertEquals("[ERROR ERROR_EXPANDING]", handle(service, "EXPAND", "p.json", 0));
		// Built with an id and name but no tracks; expanding fills it from the array resources in
		// the extras, so index 2 becomes Track 3.
		Playlist source = new Playlist.PlaylistBuilder("id", name).build();
		set.accept(source);
		// the audio service plays the list as it was; the expanded one tells it that its copy is out of date
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.get().setPlaylist(source);
		// SAVE_AFTER_EXPANDING is set in every request, so expansion is followed by a save to
		// p.json.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(service, "EXPAND", "p.json", 0));
		assertEquals(AudioService.RELOAD_NEEDED, audio.get().reloadState);
		// Destroyed so the audio service stays out of the loads that follow.
		audio.destroy();
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		assertTrue(app.getFileStreamPath("p.json").isFile());
		Playlist expanded = current.get();
		assertEquals("Track 3", expanded.getItem(2).title);

		set.accept(null);
		// With a max age of 0 the saved file loads here, and it is compared against the expanded
		// list.
		assertEquals("[PLAYLIST_LOADED]", handle(service, "LOAD", "p.json", 0));
		assertTrue(current.get().isEqualTo(expanded));
		// Waiting 5 ms makes the file older than the 1 ms max age in the next request, which gives
		// STALE.
		Thread.sleep(5);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(service, "LOAD", "p.json", 1));
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(service, "LOAD", "none.json", 0));
		// An empty file name is reported as a loading error, not as NOT_FOUND.
		assertEquals("[ERROR ERROR_LOADING]", handle(service, "LOAD", "", 0));

		// A fresh service, so the cancel below affects only the load after it.
		service = Robolectric.buildService(type, new Intent(app, type)).create().get();
		// CANCEL goes through onStartCommand rather than onHandleIntent; the load handled
		// afterwards reports CANCELLED_LOADING.
		service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		assertEquals("[ERROR CANCELLED_LOADING]", handle(service, "LOAD", "p.json", 0));
	}

	@Test
	public void audio595411ManagerWorks() throws Exception
	{
		managerWorks(Audio595411_PlaylistManager.class, "Audio595411", Audio595411_PlaylistManager::readStatus,
			Audio595411_PlaylistManager::setCurrentPlaylist, Audio595411_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void f235e682b8ManagerWorks() throws Exception
	{
		managerWorks(Audioplayer_1595325031_f235e682b8_PlaylistManager.class, "Audioplayer_1595325031_f235e682b8",
			Audioplayer_1595325031_f235e682b8_PlaylistManager::readStatus,
			Audioplayer_1595325031_f235e682b8_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1595325031_f235e682b8_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void da4e4cb089ManagerWorks() throws Exception
	{
		managerWorks(Audioplayer_1595325223_da4e4cb089_PlaylistManager.class, "Audioplayer_1595325223_da4e4cb089",
			Audioplayer_1595325223_da4e4cb089_PlaylistManager::readStatus,
			Audioplayer_1595325223_da4e4cb089_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1595325223_da4e4cb089_PlaylistManager::getCurrentPlaylist);
	}
}
