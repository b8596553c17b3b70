/*
 * Picks a grid span count so that each column in the attached RecyclerView stays close to the
 * width a column would have if the whole screen were split into the current span count. The
 * manager holds the RecyclerView weakly from attach to detach, and computeSpanCount returns its
 * input unchanged while detached or when ScreenUtils turns adjustment off. If the view has not
 * been measured yet, a one-shot global layout listener reruns the computation after layout and
 * applies the result. Every setSpanCount call is recorded in spanCount, which becomes the base of
 * the next computation.
 */
package com.brirenex.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive; it is reset to an empty reference
     * on detach, which makes computeSpanCount fall back to its input.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }
        // A zero width means layout has not happened yet, so the value returned here is only
        // provisional and the listener applies the real result once the view is laid out.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return initialSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!ScreenUtils.isColumnAdjustmentEnabled(context)) {
            return initialSpanCount;
        }
        int recyclerViewWidth = recyclerView.getWidth();
        int targetColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
        int closestSpanCount = initialSpanCount;
        int closestDiff = Integer.MAX_VALUE;
        int previousDiff = Integer.MAX_VALUE;
        int i = 0;
        // try up to 9 span counts, stop once the column width moves away from the target
        while (i < 9) {
            int spanCount = initialSpanCount + i;
            // Example: a 1080 wide screen and a base of 2 give a target of 540; in a 1600 wide
            // view, 2 spans give 800 (diff 260), 3 give 533 (diff 7), and 4 give 400 (diff 140,
            // larger than 7), so the loop stops and 3 is returned.
            int diff = Math.abs((recyclerViewWidth / spanCount) - targetColumnWidth);
            if (diff < closestDiff) {
                closestDiff = diff;
                closestSpanCount = spanCount;
            } else if (diff > previousDiff) {
                break;
            }
            previousDiff = diff;
            i++;
        }
        return closestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recording each value makes the next computeSpanCount call start from the span count last
        // applied, not from the one given to the constructor.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing so it runs only once; the older
            // method name is the only one available below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
