/*
 * Robolectric tests of the track info dialog, reached two ways: opening the second screen on an
 * asset, and picking a row's context-menu entry on the player screen. Tag values are fed through
 * ShadowMediaMetadataRetriever, keyed by a DataSource. The descriptor transform names any
 * descriptor "asset@" plus its offset, so the key the test builds from an asset's offset matches
 * the one the app builds when it opens the same asset. Both helpers poll the main looper for about
 * ten seconds, because the info loads off the main thread. shown reads the latest dialog and
 * reports hidden sections as null.
 */
package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.FileDescriptor;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest
{
	/** Starts the second screen on an asset track and waits until it shows the info or toasts. */
	private static Audioplayer_1595325223_da4e4cb089 open(String asset) throws InterruptedException
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audioplayer_1595325223_da4e4cb089.class)
			.putExtra(Audioplayer_1595325223_da4e4cb089.EXTRA_AUDIO_ITEM,
				new AudioItem(asset, "Track", "", AudioItem.Type.ASSET));
		Audioplayer_1595325223_da4e4cb089 activity =
			Robolectric.buildActivity(Audioplayer_1595325223_da4e4cb089.class, intent).setup().get();
		// Stops at whichever comes first, the info dialog or any toast, after at most 1000 rounds
		// of 10 ms. It returns either way, so the callers' asserts report a timeout.
		for (int i = 0; (i < 1000) && !activity.showingTrackInfo && (ShadowToast.getLatestToast() == null); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}

	private static String shown(int id)
	{
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for a GONE or INVISIBLE view, so assertNull in the tests means that section
		// is hidden.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	/** Picks "Track info" in a row's context menu on the player screen and waits for the info dialog. */
	private static void showInfoOfRow(Audio595411 screen, int row) throws InterruptedException
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// Every item titled "Track info" is selected; the menu is matched by its visible
			// title, not by item id.
			if ("Track info".equals(item.getTitle().toString()))
			{
				screen.onContextItemSelected(item);
			}
		}
		for (int i = 0; (i < 1000) && !screen.showingTrackInfo; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(screen.showingTrackInfo);
		// One more idle after the flag flips, so the dialog's pending updates land before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playerScreenShowsATracksTagsAndHidesTheSectionsItLacks() throws Exception
	{
		Audio595411_PlaylistManager.setCurrentPlaylist(null);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.ogg");
		// The descriptor passed here is ignored by the transform; only the asset's start offset
		// shapes the key.
		DataSource source = DataSource.toDataSource(new FileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The player screen binds AudioService, so the binder is registered before the screen is
		// built.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
			Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Audio595411 screen = Robolectric.buildActivity(Audio595411.class, launch).setup().get();

		showInfoOfRow(screen, 0);
		// Title and description come from the list entry for row 0; artist, album and year come
		// from the faked tags.
		assertEquals("Track 1", shown(R.id.title_text));
		assertEquals("Band", shown(R.id.artist_text));
		assertEquals("Tones", shown(R.id.album_text));
		assertEquals("2020", shown(R.id.year_text));
		// The shoutcast section stays hidden for an asset track.
		assertNull(shown(R.id.shoutcast_text));
		assertEquals("A low tone", shown(R.id.description_text));

		// Robolectric prepares a managed dialog only when it first makes it: a new screen shows the next
		showInfoOfRow(Robolectric.buildActivity(Audio595411.class, launch).setup().get(), 1);
		assertEquals("Track 2", shown(R.id.title_text));
		assertNull(shown(R.id.artist_text));
		assertNull(shown(R.id.album_text));
		assertNull(shown(R.id.year_text));
		assertEquals("A middle tone", shown(R.id.description_text));
	}

	@Test
	public void showsTheTracksInfoOrElseItsTitleAndLocation() throws Exception
	{
		// Only artist and year are faked here, so album must come out hidden.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.ogg");
		DataSource source = DataSource.toDataSource(new FileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

		assertTrue(open("track1.ogg").showingTrackInfo);
		// The title comes from the AudioItem built in open. The description falls back to the
		// asset's location because open passes an empty description.
		assertEquals("Track", shown(R.id.title_text));
		assertEquals("Band", shown(R.id.artist_text));
		assertNull(shown(R.id.album_text));
		assertEquals("2020", shown(R.id.year_text));
		assertNull(shown(R.id.shoutcast_text));
		assertEquals("track1.ogg", shown(R.id.description_text));

		// Track 2 has no tags, yet the dialog still opens and shows only the title and location.
		assertTrue(open("track2.ogg").showingTrackInfo);
		assertEquals("Track", shown(R.id.title_text));
		assertNull(shown(R.id.artist_text));
		assertNull(shown(R.id.year_text));
		assertEquals("track2.ogg", shown(R.id.description_text));
	}

	@Test
	public void aTrackThatCantBeOpenedIsToldOfByAToast() throws Exception
	{
		Audioplayer_1595325223_da4e4cb089 activity = open("missing.ogg");
		// A missing asset ends the wait in open through the toast, not the dialog.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.showingTrackInfo);
		assertNotNull(activity.trackErrorMessage);
		assertNull(shadowOf(activity).getDialogById(3));
	}
}
