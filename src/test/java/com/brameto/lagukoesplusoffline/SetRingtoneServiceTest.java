/*
 * Robolectric tests that run SetRingtoneService on an asset and check three results: the answer it
 * broadcasts, the file it copies into the public notifications folder, and the media row it
 * registers as the default notification sound. An in-memory content provider under the "media"
 * authority stands in for the device's audio table. Before each test, setUp installs that provider
 * and a receiver that records each broadcast. setNotificationSound packs the three extras, calls
 * onHandleIntent on the test thread, then idles the main looper so the local broadcasts are
 * delivered before the asserts read them.
 */
package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/** MediaStore's audio table in memory; a path can be registered once, as on a device. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Set in onCreate; create(null) opens a database that lives only in memory, so every test
		 * starts with an empty table.
		 */
		SQLiteDatabase db;

		@Override public boolean onCreate()
		{
			db = SQLiteDatabase.create(null);
			// Because _data is UNIQUE, a second row for the same path fails to insert. The
			// twice-run test therefore passes only if the service copes with a row that is already
			// there.
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, mime_type TEXT,"
					+ " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
			return true;
		}
		@Override public Uri insert(Uri uri, ContentValues values)
		{
			long id = db.insert("audio", null, values);
			// SQLiteDatabase.insert gives -1 when the UNIQUE rule rejects a row, and the caller
			// then gets null. On success the row id is appended, e.g. id 5 gives the table URI
			// plus "/5".
			return id < 0 ? null : ContentUris.withAppendedId(uri, id);
		}
		@Override public int delete(Uri uri, String where, String[] args)
		{
			// Passes the caller's where clause and arguments through unchanged, so an earlier row
			// can be removed by any column, such as its _data path.
			return db.delete("audio", where, args);
		}
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order)
		{
			// Ignores the caller's selection and matches _id against the URI's last segment. Only
			// item URIs ending in a row id find anything; a table URI matches no row.
			return db.query("audio", columns, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, order);
		}
		/**
		 * Updates are accepted but change nothing and report zero rows.
		 */
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		@Override public String getType(Uri uri) { return null; }
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in delivery order, so the asserts check both the count and the order
	 * of answers.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		// MediaStore URIs use the "media" authority, so the service's content-resolver calls land
		// in MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		listenForAnswers(ctx, broadcasts);
	}

	/** Records the service's answers, RINGTONE_SET or ERROR, by their last name part. */
	static void listenForAnswers(Context context, final List<String> broadcasts)
	{
		IntentFilter filter = new IntentFilter("com.brameto.lagukoesplusoffline.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.brameto.lagukoesplusoffline.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent)
			{
				// The greedy pattern strips everything up to and including the last dot, e.g.
				// "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
				broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
	}

	private void setNotificationSound(String uri)
	{
		Intent intent = new Intent(ctx, SetRingtoneService.class);
		intent.putExtra("com.brameto.lagukoesplusoffline.SetRingtoneService.AUDIO_ITEM",
				new AudioItem(uri, "Track 3", "A high tone", AudioItem.Type.ASSET));
		intent.putExtra("com.brameto.lagukoesplusoffline.SetRingtoneService.AUDIO_FOLDER", "");
		intent.putExtra("com.brameto.lagukoesplusoffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// Calling onHandleIntent directly runs the work synchronously on the test thread instead
		// of on the service's worker.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager posts its deliveries to the main looper, so without this idle the
		// list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copiesRegistersAndSetsTheNotificationSoundAgainAndAgain() throws Exception
	{
		setNotificationSound("track3.ogg");
		// The second run hits the UNIQUE _data column and an existing file, and it must still
		// answer RINGTONE_SET.
		setNotificationSound("track3.ogg");
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track3.ogg");
		assertArrayEquals(ctx.getAssets().open("track3.ogg").readAllBytes(), Files.readAllBytes(file.toPath()));
		// Reads back the default the service stored; querying it goes through MediaProvider.query,
		// which finds the row by the URI's trailing id.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
			// With no column list, the columns come in table order: index 2 is title, 3 is
			// mime_type and 5 is is_notification.
			assertEquals("Track 3 audio/ogg 1", c.getString(2) + " " + c.getString(3) + " " + c.getInt(5));
		}
	}

	@Test
	public void missingAssetIsAnErrorAndSetsNothing()
	{
		setNotificationSound("missing.ogg");
		assertEquals(List.of("ERROR"), broadcasts);
		// Null means no default notification URI was written on the error path.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "missing.ogg").exists());
	}
}
