/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type from the intent. setSound streams the track through openAudio into the
 * folder that getDirectoryName picks, then replaces the MediaStore row for that path with one
 * flagged by getFlagColumn and points the system default at it. An IOException or a refused insert
 * ends in BROADCAST_ERROR instead of BROADCAST_RINGTONE_SET.
 */
package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy with
 * MediaStore and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every extra and action name is built on this class-qualified prefix, so none of them shares
	 * a name with another component's extra or broadcast.
	 */
	private static final String PREFIX = "com.brameto.lagukoesplusoffline.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * These two actions are the only replies, and both go out through LocalBroadcastManager, so
	 * only receivers registered in this app's process get them.
	 */
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		// IntentService uses this name for its worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE, the same case that getDirectoryName and
		// getFlagColumn pick for any type they don't list.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// set stays false when setSound throws IOException, so a failed copy ends in
		// BROADCAST_ERROR just as a null insert result does.
		boolean set = false;
		try
		{
			set = setSound(item, folder, type);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		File file;
		// The source is opened first, so a missing track leaves no file behind.
		try (InputStream in = openAudio(item, folder))
		{
			// mkdirs' result is ignored; if the folder still doesn't exist, the FileOutputStream
			// below throws FileNotFoundException, an IOException.
			File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
			directory.mkdirs();
			// The copy takes only the last segment of the item's uri as its name, so a uri of
			// "music/song.mp3" becomes "song.mp3" and replaces any earlier copy with that name.
			file = new File(directory, new File(item.uri).getName());
			try (OutputStream out = new FileOutputStream(file))
			{
				// Copies in 8 KB chunks until read returns -1, writing only the count actually
				// read, so the last partial chunk is not padded.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file extension alone; an extension
		// guessContentTypeFromName doesn't know gives null, and the column is put as null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// Only the flag that matches the type is set, for example IS_ALARM for TYPE_ALARM.
		values.put(getFlagColumn(type), true);
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// An entry left by an earlier copy to the same path is replaced.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		// insert returns null when the provider refuses the row; the default sound is then left as
		// it was, and false is returned.
		Uri uri = resolver.insert(contentUri, values);
		if (uri == null)
		{
			return false;
		}
		// Stores the new content uri as the system default for this type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/** Assets are opened relative to the playlist folder; any other item's uri is a file path. */
	private InputStream openAudio(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			String name = item.uri;
			// A null or empty folder leaves the name unchanged; folder "songs" with uri "a.mp3"
			// opens "songs/a.mp3".
			if ((folder != null) && (!"".equals(folder)))
			{
				name = folder + "/" + name;
			}
			return getAssets().open(name);
		}
		// A missing file throws FileNotFoundException, which setSound passes on as an IOException.
		return new FileInputStream(item.uri);
	}

	/**
	 * Any type not listed here, including combined ones such as TYPE_ALL, goes to the ringtone
	 * folder.
	 */
	private static String getDirectoryName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Must list the same types as getDirectoryName, or a copy would sit in one type's folder
	 * carrying another type's flag.
	 */
	private static String getFlagColumn(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			case RingtoneManager.TYPE_ALARM:
				return MediaStore.Audio.AudioColumns.IS_ALARM;
			default:
				return MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
	}
}
