package com.brameto.lagukoesplusoffline;

import android.util.Log;

/** Stand-in for the analytics service, which can't run here: it only logs each event. */
public class AnalyticsTracker {
	public static void trackEvent(String category, String action, String label) {
		Log.i("AnalyticsTracker", category + " / " + action + " / " + label);
	}
}
