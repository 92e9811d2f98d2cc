package com.brameto.lagukoesplusoffline;

import java.util.Locale;

public class TimeUtils
{
	/** m:ss of a time in milliseconds, the unit of AudioService's position and duration. */
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
