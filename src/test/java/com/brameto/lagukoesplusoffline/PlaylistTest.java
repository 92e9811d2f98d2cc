/*
 * Checks Playlist's cursor moves under each repeat and advance mode, the shuffled visiting order,
 * the identity comparisons and the file round trip through PlaylistFile. tracks builds in-memory
 * lists whose file names, titles and descriptions are all the same strings t0.ogg, t1.ogg and so
 * on, each of type asset, with id "id" and name "name". move wraps one step into a return code, so
 * the table in the first test reads as from, mode and expected position.
 */
package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.*;

import android.app.Application;

import com.brameto.lagukoesplusoffline.Playlist.AdvanceMode;
import com.brameto.lagukoesplusoffline.Playlist.PlaylistFile;
import com.brameto.lagukoesplusoffline.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist tracks(int count)
	{
		String[] files = new String[count], types = new String[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = "t" + i + ".ogg";
			types[i] = "asset";
		}
		return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types).build();
	}

	/** Moves from index `from` (previous() when mode is null): where the cursor ends, -9 when refused. */
	private static int move(RepeatMode repeat, int from, AdvanceMode mode)
	{
		Playlist p = tracks(3);
		p.repeatMode = repeat;
		p.setCurrentIndex(from);
		boolean moved = (mode == null) ? p.previous() : p.next(mode);
		if (moved)
		{
			return p.getCurrentIndex();
		}
		// A refused move must leave the cursor where it was.
		assertEquals(from, p.getCurrentIndex());
		return -9;
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
	{
		AdvanceMode auto = AdvanceMode.AUTOMATIC, manual = AdvanceMode.MANUAL;
		assertEquals(2, move(RepeatMode.OFF, 1, auto));
		assertEquals(-9, move(RepeatMode.OFF, 2, auto));
		assertEquals(-9, move(RepeatMode.OFF, 2, manual));
		assertEquals(-9, move(RepeatMode.OFF, 0, null));
		// ONE_TRACK repeats the track only on automatic advance; a manual next from the last track
		// wraps to 0, and previous from the first wraps to the last.
		assertEquals(2, move(RepeatMode.ONE_TRACK, 2, auto));
		assertEquals(0, move(RepeatMode.ONE_TRACK, 2, manual));
		assertEquals(2, move(RepeatMode.ONE_TRACK, 0, null));
		assertEquals(0, move(RepeatMode.ALL_TRACKS, 2, auto));
		assertEquals(0, move(RepeatMode.ALL_TRACKS, 2, manual));
		assertEquals(1, move(RepeatMode.ALL_TRACKS, 2, null));
		// With no current track, index -1, a manual next lands on the first track.
		assertEquals(0, move(RepeatMode.OFF, -1, manual));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEveryOtherOnce()
	{
		Playlist p = tracks(20);
		p.setCurrentIndex(7);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		assertEquals(7, p.getCurrentIndex());
		List<Integer> seen = new ArrayList<>();
		// The loop ends when next refuses at the end of the shuffled order.
		while (p.next(AdvanceMode.AUTOMATIC))
		{
			seen.add(p.getCurrentIndex());
		}
		assertEquals(19, seen.size());
		assertFalse(seen.contains(7));
		assertEquals(19, new java.util.HashSet<>(seen).size());
		List<Integer> inOrder = new ArrayList<>(seen);
		java.util.Collections.sort(inOrder);
		// Twenty tracks make an unshuffled visiting order a negligible chance.
		assertNotEquals(inOrder, seen);
		int last = p.getCurrentIndex();
		assertTrue(p.previous());
		// After the last visited track, previous steps back to the one visited just before it, the
		// 18th of the 19.
		assertEquals((int) seen.get(17), p.getCurrentIndex());
		assertTrue(p.isCurrent(seen.get(17)) && !p.isCurrent(last));
	}

	@Test
	public void identityRules()
	{
		Playlist p = tracks(3), copy = tracks(3), other = tracks(2);
		assertFalse(p.isSameAs(null));
		assertTrue(p.isEqualTo(copy));
		copy.setCurrentIndex(1);
		// A copy with another current index is still the same playlist with the same items, but no
		// longer equal.
		assertTrue(p.isSameAs(copy) && p.hasSameItems(copy) && !p.isEqualTo(copy));
		// All lists here share id and name, so isSameAs holds even though the item counts differ.
		assertTrue(p.isSameAs(other) && !p.hasSameItems(other));
		assertEquals(2, p.indexOf(copy.getItem(2)));
		assertEquals(1, p.indexOfUri("t1.ogg"));
		assertEquals(-1, p.indexOfUri("none"));
		// An index one past the end gives null rather than throwing.
		assertNull(p.getUri(3));
	}

	@Test
	public void fileRoundTripKeepsThePlaylistAndItsTimestamp() throws IOException
	{
		Application app = RuntimeEnvironment.getApplication();
		Playlist p = tracks(3);
		p.folder = "sub";
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		long before = System.currentTimeMillis();
		new PlaylistFile(p).save(app, "p.json");
		PlaylistFile file = new PlaylistFile();
		file.load(app, "p.json");
		// The saved timestamp lies between the moments just before saving and just after loading.
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
		Playlist back = file.getPlaylist(app);
		assertTrue(back.isEqualTo(p));
		assertEquals("sub", back.folder);
		assertEquals(RepeatMode.ALL_TRACKS, back.repeatMode);
		// source is not restored by loading.
		assertNull(back.source);

		try
		{
			new PlaylistFile().load(app, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		try (FileOutputStream out = app.openFileOutput("bad.json", 0))
		{
			out.write("not json".getBytes());
		}
		file = new PlaylistFile();
		try
		{
			file.load(app, "bad.json");
			fail();
		}
		catch (IOException expected)
		{
			// A parse failure also marks the file object as failed.
			assertTrue(file.isFailed());
		}
	}
}
