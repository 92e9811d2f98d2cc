/*
 * Callback that receives the new cache status of the item stored under a key.
 */
package com.brameto.lagukoesplusoffline;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}
