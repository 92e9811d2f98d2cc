package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils
{
	public static boolean isLargeScreen(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The width in pixels that a row of columns should come close to. */
	public static int getPreferredColumnWidth(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_column_width);
	}
}
