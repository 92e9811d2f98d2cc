package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public class ThemeUtils {
	/** The colour that the context's theme gives the attribute, or 0 when it gives none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource (e.g. a style) that the context's theme gives the attribute, or 0 when it gives none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/** The colorPrimary of the theme or style themeRes, or 0 when it sets none. */
	public static int getColorPrimary(Context context, int themeRes) {
		TypedArray values = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** Black on a light colour, white on a dark one. */
	public static int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * A fainter form of primary, the colour drawn on colorPrimary: halfway between the two, for
	 * controls that are off.
	 */
	public static int getSecondaryColor(int colorPrimary, int primary) {
		return Color.rgb((Color.red(colorPrimary) + Color.red(primary)) / 2,
			(Color.green(colorPrimary) + Color.green(primary)) / 2,
			(Color.blue(colorPrimary) + Color.blue(primary)) / 2);
	}
}
