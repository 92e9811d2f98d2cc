package com.brameto.lagukoesplusoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file or of a remote track, given its path or url; TrackInfo.empty() when it has none. */
public class MetadataTask extends TrackInfoTask<String>
{
	public MetadataTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, uris[0]);
			return readTags(retriever);
		}
		catch (IOException | RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			release(retriever);
		}
	}

	/** Points the retriever at an http(s) url, or else at a file path; a missing file throws FileNotFoundException. */
	static void setDataSource(MediaMetadataRetriever retriever, String uri) throws IOException
	{
		String scheme = Uri.parse(uri).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
		{
			retriever.setDataSource(uri, new HashMap<String, String>());
		}
		else
		{
			try (FileInputStream in = new FileInputStream(uri))
			{
				retriever.setDataSource(in.getFD());
			}
		}
	}

	/** The artist, album and year tags of the retriever's source; TrackInfo.empty() when it has none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (isEmpty(artist) && isEmpty(album) && isEmpty(year))
		{
			return TrackInfo.empty();
		}
		return new TrackInfo(artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException | RuntimeException e)
		{
			// nothing is left to read from it either way
		}
	}

	private static boolean isEmpty(String tag)
	{
		return (tag == null) || (tag.trim().length() == 0);
	}
}
