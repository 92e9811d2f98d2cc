package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Loads the data of one track on the calling thread and reports it, or why it failed, to its listener. */
public class TrackDataLoader
{
	public interface Listener
	{
		void onTrackDataLoaded(TrackData trackData);

		void onError(String message, int code);
	}

	/** The track can't be opened: its asset or file is missing. */
	public static final int ERROR_NOT_FOUND = -1;
	/** The track was found but can't be read. */
	public static final int ERROR_UNREADABLE = -3;

	private final Context context;
	private final Listener listener;

	public TrackDataLoader(Context context, Listener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	/** Returns whether the data was loaded. An asset's uri names it in the assets. */
	public boolean load(AudioItem item)
	{
		if (item.type.isLiveStream())
		{
			listener.onTrackDataLoaded(new TrackData(null));
			return true;
		}
		TrackInfo info;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor afd = context.getAssets().openFd(item.uri);
				try
				{
					retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					AssetMetadataTask.close(afd);
				}
			}
			else
			{
				MetadataTask.setDataSource(retriever, item.uri);
			}
			info = MetadataTask.readTags(retriever);
		}
		catch (IOException e)
		{
			listener.onError(e.getMessage(), ERROR_NOT_FOUND);
			return false;
		}
		catch (RuntimeException e)
		{
			listener.onError(e.getMessage(), ERROR_UNREADABLE);
			return false;
		}
		finally
		{
			MetadataTask.release(retriever);
		}
		listener.onTrackDataLoaded(new TrackData(info));
		return true;
	}
}
