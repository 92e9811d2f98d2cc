package com.brameto.lagukoesplusoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the assets; closes the descriptor it is given. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetMetadataTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return MetadataTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			MetadataTask.release(retriever);
			close(afd);
		}
	}

	static void close(AssetFileDescriptor afd)
	{
		try
		{
			afd.close();
		}
		catch (IOException e)
		{
			// it was only read from: a failed close loses nothing
		}
	}
}
