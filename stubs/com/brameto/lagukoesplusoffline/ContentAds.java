package com.brameto.lagukoesplusoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't run here: it loads nothing and shows nothing, and
 * the ad container stays hidden.
 */
public class ContentAds {
	public static void load(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}
