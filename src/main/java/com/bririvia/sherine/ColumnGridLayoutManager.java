/*
 * Fits the grid's column count to the attached RecyclerView so each column's width comes close to
 * a base width from ScreenUtils. The attached view is held weakly and cleared on detach. If the
 * view has no width yet, fitting waits for a one-shot layout listener. Requested counts are kept
 * in lastSpanCount, and fitting always starts from it.
 */
package com.bririvia.sherine;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Starts empty, so computeSpanCount returns the default count until a view is attached.
   */
  protected WeakReference<RecyclerView> recyclerViewRef =
      new WeakReference<RecyclerView>(null);
  protected int lastSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

    /**
     * Returns defaultSpanCount unchanged when no view is attached, when its width is still zero,
     * or when ScreenUtils says not to fit columns.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
    // Picks the span count whose column width is closest to the base column width
    RecyclerView recyclerView = recyclerViewRef.get();

    if (recyclerView == null) {
      return defaultSpanCount;
    }

    // Trigger resize when ready
    if (recyclerView.getWidth() == 0) {
      ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      // The listener fits the count once layout has given the view a width.
      observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return defaultSpanCount;
    }

    Context context = recyclerView.getContext();
    if (ScreenUtils.fitsColumnsToWidth(context)) {
      int recyclerViewWidth = recyclerView.getWidth();
      int defaultColumnWidth = (ScreenUtils.getBaseWidth(context)) / defaultSpanCount;

      int smallestDelta = Integer.MAX_VALUE;
      int autoSpanCount = defaultSpanCount;
      int previousDelta = Integer.MAX_VALUE;

      // Tries up to nine counts from the default. Example: default 2, base width 720 gives columns
      // of 360; in a 1080 view, 2 gives delta 180, 3 gives 0, and 4 gives 90, which is rising, so
      // 3 is kept.
      for (int spanCount = defaultSpanCount; spanCount < (defaultSpanCount + 9); spanCount++) {
        int currentColumnWidth = (recyclerViewWidth / spanCount);
        int delta = Math.abs(currentColumnWidth - defaultColumnWidth);

        if (delta < smallestDelta) {
          smallestDelta = delta;
          autoSpanCount = spanCount;
        } else if (delta > previousDelta) {
          // The deltas have started rising again, so the best fit is already found
          break;
        }

        previousDelta = delta;
      }
      return autoSpanCount;
    } else {
      int recyclerViewWidth = recyclerView.getWidth();
      return defaultSpanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    // The fitted count bypasses the override, so lastSpanCount stays the count to fit from.
    super.setSpanCount(computeSpanCount(lastSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    lastSpanCount = spanCount;
  }

  protected final class SpanCountUpdater
          implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;
    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // The listener removes itself before fitting so it runs only once.
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      // Going through super keeps lastSpanCount as the requested count rather than the fitted one.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(lastSpanCount));
    }
  }
}
