package com.brameto.lagukoesplusoffline;

import android.content.Context;

public class AppStrings {
	/** The string resource of the app's label, or 0 when the label is not a resource. */
	public static int getTitleResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string res, or the app's label when res names no string. */
	public static String getTitle(Context context, int res) {
		if (res > 0) {
			return context.getString(res);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
