/*
 * Declares abstract methods only, so it holds no behaviour of its own. Most calls name one cache
 * item by a string key, while the download calls take a uri and report with a boolean.
 */
package com.brameto.lagukoesplusoffline;

import android.app.PendingIntent;

/** What a bound client asks of the audio cache. */
public interface CacheConnection
{
	boolean hasItem(String key);
	boolean isDownloaded(String key);
	CacheItem getCacheItem(String key);
	String getCacheDirectory();
	void setItemFlag(String key, boolean value);
	void setItemStatus(String key, CacheItem.Status status);
	void setItemProgress(String key, int progress);
	boolean downloadFile(String uri);
	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String key);
	boolean deleteCache(String key);
	void setCurrentFile(String fileName);
	void loadAndMerge(String fileName);
}
