/*
 * Answers whether the active network is connected, and whether it is Wi-Fi, through static methods
 * sharing one stored context.
 */
package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the active network, read through the application context handed over at start. */
public class Connectivity
{
	private static Context context;

	/**
	 * Must run before isConnected() or isWifi(), because getActiveNetwork() dereferences the
	 * stored context.
	 */
	static void setContext(Context appContext)
	{
		// Keeping the application context rather than the caller avoids holding a short-lived
		// activity.
		context = appContext.getApplicationContext();
	}
	private static NetworkInfo getActiveNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or no active network both give null, which the callers read as not
		// connected.
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}
	public static boolean isConnected()
	{
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected();
	}
	public static boolean isWifi()
	{
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
