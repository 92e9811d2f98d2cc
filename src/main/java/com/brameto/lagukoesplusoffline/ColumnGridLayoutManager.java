package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This grid layout manager raises the span count on large screens so that each column's width
 * comes close to a preferred width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This mirrors the last value that callers pass to setSpanCount and serves as the base count
     * for computeSpanCount; the computed count is set through super's setter and leaves it alone.
     */
    protected int spanCount;
    /**
     * A weak reference keeps this manager from holding a detached RecyclerView alive. While it is
     * empty, computeSpanCount returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        public SpanUpdateListener(RecyclerView rView)
        {
            this.recyclerView = rView;
        }

        @Override
        public final void onGlobalLayout()
        {
            RecyclerView rView = this.recyclerView;
            // The listener is removed first so it runs only once. Before Jelly Bean the method had
            // the older removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                rView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                rView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // the width is known now, so the span count can be computed
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;
    }

    public ColumnGridLayoutManager(Context context, int spans)
    {
        super(context, spans);
    }

    /**
     * Picks the span count, from {@code nativeSpanCount} up to eight more, whose column width
     * comes closest to the target width. Falls back to {@code nativeSpanCount} when the view
     * is not available or not yet laid out.
     */
    protected final int computeSpanCount(int nativeSpanCount)
    {
        RecyclerView rView = this.recyclerRef.get();

        if (rView == null)
        {
            return nativeSpanCount;
        }
        int width = rView.getWidth();
        if (width == 0)
        {
            // A width of 0 means the view has not been laid out yet. The listener recomputes the
            // span count once the width is known.
            rView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rView));
            return nativeSpanCount;
        }
        Context context = rView.getContext();
        if (!ScreenUtils.isLargeScreen(context))
        {
            return nativeSpanCount;
        }
        // nativeSpanCount must be positive, since it is used as a divisor here and below. For
        // example, with a preferred width of 600 and a base of 2, idealWidth is 300. With a view
        // width of 1000, a count of 2 gives a delta of 200, 3 gives 33, and 4 gives 50, which
        // stops the loop, so the result is 3.
        int idealWidth = ScreenUtils.getPreferredColumnWidth(context) / nativeSpanCount;
        int deltaForThis = Integer.MAX_VALUE;
        int prevDeltaForThis = Integer.MAX_VALUE;
        int thisSpanCount = nativeSpanCount;
        for (int i = 0; i < 9; i++)
        {
            int spanCount = nativeSpanCount + i;
            int delta = Math.abs(width / spanCount - idealWidth);
            if (delta < deltaForThis)
            {
                thisSpanCount = spanCount;
                deltaForThis = delta;
            }
            else if (delta > prevDeltaForThis)
            {
                break;
            }
            prevDeltaForThis = delta;
        }
        return thisSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(this.computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spans)
    {
        super.setSpanCount(spans);
        this.spanCount = spans;
    }
}
