package com.brameto.lagukoesplusoffline;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache items by key (the uri a file is downloaded from), in least recently used order.
 * Past the capacity the eldest item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private static String cacheDirectory;
	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			if(size() <= capacity) return false;
			evict(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	static void setCacheDirectory(String directory)
	{
		cacheDirectory = directory;
	}
	public String getCacheDirectory(){ return cacheDirectory; }
	private void evict(final String key, CacheItem item)
	{
		final String path = pathOf(item);
		if(item.cached && new File(path).exists())
		{
			FileDeleter deleter = new FileDeleter(result ->
			{
				if(deleteListener != null) deleteListener.onDeleted(key, path, result);
			});
			deleter.execute(path);
		}
	}
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	private static String pathOf(CacheItem item)
	{
		return (item.fileName.length() > 0) ? new File(cacheDirectory, item.fileName).getPath() : "";
	}
	public synchronized boolean hasItem(String key){ return items.containsKey(key); }
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}
	public boolean isDownloaded(String key){ return getItem(key).cached; }
	public CacheItem.Status getStatus(String key){ return getItem(key).status; }
	public String getFileName(String key){ return getItem(key).fileName; }
	public String getPath(String key){ return pathOf(getItem(key)); }
	/** The listener hears of a status only when it changes. */
	public void setStatus(String key, CacheItem.Status status)
	{
		boolean changed;
		synchronized(this)
		{
			CacheItem item = obtain(key);
			changed = (item.status != status);
			item.status = status;
		}
		if(changed && statusListener != null) statusListener.onStatusChanged(key, status);
	}
	public synchronized void setFlag(String key, boolean value){ obtain(key).cached = value; }
	/** Items keep only the file's name: their files are in the cache directory. */
	public synchronized void setPath(String key, String path){ obtain(key).fileName = new File(path).getName(); }
	public synchronized void setProgress(String key, int progress){ obtain(key).progress = progress; }
	public void setProgressAndStatus(String key, int progress, CacheItem.Status status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}
	/** A path in the cache directory that no file has yet, named after the uri's last segment. */
	public String createTempPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		long stamp = System.currentTimeMillis();
		File file;
		do
		{
			file = new File(cacheDirectory, Long.toString(stamp++, 36) + "_" + name);
		}
		while(file.exists());
		return file.getPath();
	}
	/** The other map's items are added; where both hold a key, the other map's item stands. */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> merged;
		synchronized(other)
		{
			merged = new LinkedHashMap<>(other.items);
		}
		synchronized(this)
		{
			items.putAll(merged);
		}
	}
	/** The cache file: the item count, then for each item its key, flag, file name, status name and progress. */
	synchronized void writeTo(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.fileName);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}
	static AudioCacheMap readFrom(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for(int count = in.readInt(); count > 0; --count)
		{
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.cached = in.readBoolean();
			item.fileName = in.readUTF();
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}
}
