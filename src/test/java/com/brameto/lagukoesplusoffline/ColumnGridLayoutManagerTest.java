package com.brameto.lagukoesplusoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private FrameLayout frame;
	private RecyclerView recycler;

	/** Lays out a 1000 px wide list with a base of two spans and returns the span count then in use. */
	private int spanCountAfterLayout()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		frame = new FrameLayout(activity);
		frame.addView(recycler, new FrameLayout.LayoutParams(1000, 500));
		activity.setContentView(frame);
		// attached before layout, the width is still 0 and the base count stands
		assertEquals(2, manager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "large-mdpi")
	public void largeScreenRaisesTheSpanCountOnceTheWidthIsKnown()
	{
		assertEquals(3, spanCountAfterLayout());
		// attached again, the count is worked out from the base of two, not from the three in use
		frame.removeView(recycler);
		frame.addView(recycler, new FrameLayout.LayoutParams(1000, 500));
		assertEquals(3, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "normal-mdpi")
	public void normalScreenKeepsTheBaseCount()
	{
		assertEquals(2, spanCountAfterLayout());
	}
}
