package com.brameto.lagukoesplusoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its stats page (/7.html on the stream's host and port) and reads its
 * figures; TrackInfo.empty() when the server doesn't answer with them.
 */
public class ShoutcastTask extends TrackInfoTask<String>
{
	private static final int TIMEOUT_MILLIS = 15000;

	public ShoutcastTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// the server sends the stream itself, not the page, to a client that isn't a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return TrackInfo.empty();
			}
			return parseStats(read(connection.getInputStream()));
		}
		catch (IOException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * The page's text is "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
	 * title" inside html tags; the song title may hold commas itself.
	 */
	static TrackInfo parseStats(String page)
	{
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return TrackInfo.empty();
		}
		try
		{
			return new TrackInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return TrackInfo.empty();
		}
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
