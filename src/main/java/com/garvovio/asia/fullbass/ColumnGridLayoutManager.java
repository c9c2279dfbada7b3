/*
 * Grid layout manager that treats the requested span count as a minimum and, when ScreenUtils
 * reports adaptive columns, raises it so each column's width stays close to the screen width
 * divided by that minimum. The count is computed on attach, or after the first global layout if
 * the RecyclerView has no width yet. It is applied through super.setSpanCount so the stored
 * minimum in spanCount is not overwritten.
 */
package com.garvovio.asia.fullbass;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	        /**
	         * Weak, so the manager does not keep a detached RecyclerView alive; it is reset to an
	         * empty reference on detach.
	         */
	        protected WeakReference<RecyclerView> recyclerRef;

    /**
     * The requested minimum, recorded by the setSpanCount override and used as the input to every
     * recomputation.
     */
    protected int spanCount;
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);

        this.recyclerRef  =  new WeakReference<>(null);
    }

    /**
     * Returns minimumSpans unchanged when there is no attached view, when the view has no width
     * yet, or when adaptive columns are off.
     */
    protected final int computeSpanCount(int minimumSpans)
    {
        final RecyclerView recyclerView  =  this.recyclerRef.get();

        if (recyclerView == null) {

            return minimumSpans;

        } else if (recyclerView.getWidth() == 0) {

            // not laid out yet; recompute once the width is known
            recyclerView
	                .getViewTreeObserver()
	                .addOnGlobalLayoutListener(new SpanCountListener(recyclerView));

        } else {

            Context context = recyclerView.getContext();

            if (ScreenUtils.isAdaptiveColumns(context)) {

                final int INTERVAL  =   9;

                int centreWidth, spaceWidth;
                int bestSpans, fitDiff;
                int bestFit, lastFit;
				int spans;

                // Target column width. Example: a 1080 px screen with a minimum of 3 gives 360;
                // for an 1800 px RecyclerView the diffs are 240, 90 and 0, then 60 at six spans,
                // which is larger than the previous diff, so the loop stops and 5 spans are
                // chosen.
                spaceWidth = ScreenUtils.getScreenWidth(context) / minimumSpans;
                bestSpans  =  spans = minimumSpans;
                bestFit    =  lastFit =    Integer.MAX_VALUE;

                centreWidth = recyclerView.getWidth();

                // pick the span count whose column width is closest to the target width
                for (int i = 0; i < INTERVAL; ++i) {

                    spans   = minimumSpans + i;
                    fitDiff = Math.abs((centreWidth  / spans) - spaceWidth);
                    if  (fitDiff < bestFit) {

                        bestFit   =  fitDiff;
                        bestSpans =  spans;

                    } else if (fitDiff > lastFit) {
                        // As spans grow the column width only shrinks, so a rise in the diff means
                        // the best count has passed; at most nine counts are tried.
                        break;
                    }

                    lastFit = fitDiff;
                }

                minimumSpans = bestSpans;

            } else {
	            recyclerView.getWidth();
            }
        }

        return minimumSpans;
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        this.recyclerRef =  new WeakReference<>(recyclerView);

        // Goes through super so the requested minimum in spanCount is kept.
        super.setSpanCount(computeSpanCount(this.spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerRef =  new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        // Records the caller's value as the new minimum for later recomputation.
        super.setSpanCount(spanCount); this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView =  recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it recomputes only once per registration;
                // the older method name is needed below API 16.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super
                             .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
