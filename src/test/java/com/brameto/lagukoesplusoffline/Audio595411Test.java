/*
 * Drives the Audio595411 launcher activity against a live AudioService under Robolectric. Setup
 * gives each shipped track a 65 s fake media entry and binds the activity to the test's own
 * service instance. After each UI action, the helpers idle the main looper and pass every
 * started-service intent to that instance's onStartCommand, so screen and service move together.
 * The tests then check titles, button visibility, toasts, indicator colours and share intents
 * against the service's state.
 */
package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio595411Test {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This single instance answers both the bind and every start command, so state changed through
	 * either is seen by the assertions.
	 */
	private AudioService service;
	private ActivityController<Audio595411> screen;

	/** Launches the launcher activity with AudioService bound; each shipped track plays for 65 s. */
	@Before
	public void launch() throws Exception {
		// a new process: no manager holds a playlist left by an earlier test
		Audio595411_PlaylistManager.setCurrentPlaylist(null);
		// Turns an asset's file descriptor into a key built from its offset, so the data source
		// registered here matches the one the player later builds for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : app.getResources().getStringArray(R.array.Audio595411_track_files)) {
			AssetFileDescriptor afd = app.getAssets().openFd(name);
			// A 65000 ms duration with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new ShadowMediaPlayer.MediaInfo(65000, 0));
			afd.close();
		}
		service = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService hands back this instance's binder, so the activity talks to the
		// service the test inspects.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms the launcher entry is the activity under test before building it.
		assertEquals(Audio595411.class.getName(), launch.getComponent().getClassName());
		screen = Robolectric.buildActivity(Audio595411.class, launch).setup();
		// Starting the activity may start the service, so those intents are handed over before any
		// test runs.
		deliver();
	}

	/** Hands the intents the screen started to the live service. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until no started intent is left, idling after each one, because a command may post
		// work that starts more intents.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(intent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View view(int id) {
		return screen.get().findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		deliver();
	}

	private void tapRow(int index) {
		((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView.performClick();
		deliver();
	}

	private void menu(int id) {
		shadowOf(screen.get()).clickMenuItem(id);
		deliver();
	}

	private String title() {
		return ((TextView) view(R.id.track_title)).getText().toString();
	}

	/**
	 * shown=true means play is visible and pause is not; the two are never checked as both
	 * visible.
	 */
	private void assertPlayShown(boolean shown) {
		assertEquals(shown, view(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals(!shown, view(R.id.pause).getVisibility() == View.VISIBLE);
	}

	private String sharedText() {
		// getNextStartedActivity consumes the intent, so each call checks the next share that was
		// sent.
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollowTheService() {
		assertEquals("Songs", screen.get().getSupportActionBar().getTitle());
		assertEquals("No track", title());
		assertPlayShown(true);

		tapRow(0);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getCurrentItem().title);
		assertEquals("Track 1", title());
		// The fake 65000 ms is 65 s, which is 1 minute and 05 seconds: "1:05".
		assertEquals("1:05", ((TextView) view(R.id.time_total)).getText().toString());
		assertPlayShown(false);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertPlayShown(true);

		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", title());
		assertPlayShown(false);

		// Stop is reached through the options menu, not through a button in the view.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertPlayShown(true);
	}

	@Test
	public void autoplayedTrackIsNotRestartedWhenTheScreenIsRecreated() {
		// The first screen is torn down so that the AutoPlayTrack extra reaches a fresh launch;
		// index 1 is the second row, Track 2.
		screen.pause().stop().destroy();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("AutoPlayTrack", 1);
		screen = Robolectric.buildActivity(Audio595411.class, launch).setup();
		deliver();
		assertEquals("Track 2", service.getCurrentItem().title);
		// After a seek 30 s in, recreating the screen must leave playback running at or past that
		// point; restarting the track would bring the position back near 0.
		service.seekTo(30000);
		screen.recreate();
		deliver();
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= 30000);
	}

	@Test
	public void repeatCyclesOffOneAllWithToasts() {
		ImageView repeat = (ImageView) view(R.id.indicator_repeat);
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		// Each click moves one step, OFF to ONE_TRACK to ALL_TRACKS to OFF. ALL_TRACKS and OFF
		// share an icon, so the service's mode is what tells them apart.
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(modes[i], service.getRepeatMode());
		}
	}

	@Test
	public void shuffleStaysOnWhenTheScreenIsRecreated() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.recreate();
		deliver();
		// on, the indicator takes the colour of the play button; off, the fainter one of repeat-off
		assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		// The shuffle mode is held by the service, so it outlives the recreated activity.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// Repeat is off at this point, so its indicator gives the reference colour for an off
		// indicator.
		assertEquals(((ImageView) view(R.id.indicator_repeat)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void shareNamesThePlayingTrackOrElseTheApp() {
		menu(R.id.share);
		// With nothing played yet, the share text names the app.
		assertEquals("Listening to Offline Songs", sharedText());

		tapRow(0);
		menu(R.id.share);
		assertEquals("Listening to Track 1", sharedText());

		// a row's long press menu shares that row's track
		ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen.get());
		((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.createContextMenu(rowMenu);
		assertEquals("Track 2", rowMenu.getHeaderTitle().toString());
		// Share is expected as the last entry of the row's menu.
		android.view.MenuItem share = rowMenu.getItem(rowMenu.size() - 1);
		assertEquals("Share", share.getTitle().toString());
		screen.get().onContextItemSelected(share);
		assertEquals("Listening to Track 2", sharedText());
	}
}
