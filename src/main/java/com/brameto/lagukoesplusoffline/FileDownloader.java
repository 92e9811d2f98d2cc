/*
 * Runs on one worker thread, taking queued intents in order, while cancel intents are recorded
 * immediately by onStartCommand on the main thread. A request must carry its source uri, target
 * path and timestamp. Each broadcast reaches only this app's local receivers, with the request's
 * extras so a receiver can match it to its download.
 */
package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri over HTTP into a file, one request after the other, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every report carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Each broadcast action is broadcastPrefix plus a name such as "PROGRESS" or "ERROR".
	 */
	static final String
		ACTION_CANCEL = "com.brameto.lagukoesplusoffline.FileDownloader.action.CANCEL",
		broadcastPrefix = "com.brameto.lagukoesplusoffline.FileDownloader.broadcast.",
		extraAcceptHeader = "com.brameto.lagukoesplusoffline.extra.ACCEPT_HEADER",
		extraTimestamp = "com.brameto.lagukoesplusoffline.extra.TIMESTAMP",
		extraUnacceptableMimeTypes = "com.brameto.lagukoesplusoffline.extra.UNACCEPTABLE_MIME_TYPES",
		extraProgressBytes = "com.brameto.lagukoesplusoffline.extra.PROGRESS_BYTES",
		extraTotalBytes = "com.brameto.lagukoesplusoffline.extra.TOTAL_BYTES";
	/**
	 * Maps a uri to the timestamp of its latest cancel. It is concurrent because the main thread
	 * writes it while the worker thread reads it.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}
	/**
	 * A cancel is noted here, on the main thread, so that a download already running on the worker
	 * thread sees it at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A later cancel of the same uri replaces the earlier time.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.extraFromUri), intent.getLongExtra(extraTimestamp, 0));
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent discards it.
		return super.onStartCommand(intent, flags, startId);
	}
	/** A download requested before the latest cancel of its uri is cancelled. */
	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		// With a cancel at 2000, a request stamped 1500 or 2000 is cancelled, while one stamped
		// 2500 still runs.
		return cancelTime != null && cancelTime >= timestamp;
	}
	private void broadcast(Intent request, String name, Intent extras)
	{
		Intent i = new Intent(broadcastPrefix + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras added after the request's own can overwrite keys of the same name.
		i.putExtras(request);
		if(extras != null) i.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	private void broadcastError(Intent request, String message)
	{
		broadcast(request, "ERROR", new Intent().putExtra(AudioCacheService.extraErrorMessage, message));
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra(AudioCacheService.extraFromUri);
		File file = new File(intent.getStringExtra(AudioCacheService.extraToPath));
		long timestamp = intent.getLongExtra(extraTimestamp, 0);
		// Checked before any network work, since a request may wait in the queue behind others.
		if(isCancelled(uri, timestamp))
		{
			broadcast(intent, "CANCELLED", null);
			return;
		}
		// An existing file is only replaced when the request sets the overwrite extra.
		if(file.exists() && !intent.getBooleanExtra(AudioCacheService.extraOverwrite, false))
		{
			broadcastError(intent, "File exists: " + file);
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(extraAcceptHeader);
			if(accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 2xx is accepted: 206 gives 2 and passes, while 304 gives 3 and is an error.
			if(code / 100 != 2)
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// "audio/mpeg; charset=x" becomes "audio/mpeg". A missing type becomes "".
			type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(extraUnacceptableMimeTypes);
			if(unacceptable != null && unacceptable.contains(type))
			{
				broadcastError(intent, "Unacceptable content type: " + type);
				return;
			}
			broadcast(intent, "DOWNLOADING", null);
			// copy() returns false only on a cancel, and I/O failures reach the catch below.
			if(copy(connection, file, intent, uri, timestamp))
			{
				broadcast(intent, "DOWNLOADED", null);
			}
			else
			{
				broadcast(intent, "CANCELLED", null);
			}
		}
		catch(IOException ex)
		{
			broadcastError(intent, ex.toString());
		}
		finally
		{
			// Runs on every path, including the early returns for bad status or type.
			if(connection != null) connection.disconnect();
		}
	}
	/**
	 * Writes the response body into the file, reporting progress at most twice a second. Returns
	 * false when cancelled; the file is removed unless it is complete.
	 */
	private boolean copy(HttpURLConnection connection, File file, Intent request, String uri, long timestamp) throws IOException
	{
		// getContentLength() gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
		// reported starts at -1 so the first chunk always reports.
		long total = connection.getContentLength(), bytes = 0, reported = -1;
		boolean complete = false;
		try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for(int count; (count = in.read(buffer)) >= 0; )
			{
				// Checked after each read and before writing, so at most one buffer is read after
				// a cancel is seen.
				if(isCancelled(uri, timestamp)) return false;
				out.write(buffer, 0, count);
				bytes += count;
				long now = SystemClock.uptimeMillis();
				// With chunks at 0, 300 and 600 ms, progress goes out at 0 and 600 only.
				if(reported < 0 || now - reported >= 500)
				{
					reported = now;
					broadcast(request, "PROGRESS", new Intent().putExtra(extraProgressBytes, bytes).putExtra(extraTotalBytes, total));
				}
			}
			complete = true;
		}
		finally
		{
			// The streams are already closed here, so a cancelled or failed partial file can be
			// deleted.
			if(!complete) file.delete();
		}
		// Reached only when the whole body was written.
		return true;
	}
}
