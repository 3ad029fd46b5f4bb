/*
 * Checks that ColumnGridLayoutManager picks its span count from the view's width when fitting is
 * on, and keeps the count it was built with when fitting is off. Each case lays a RecyclerView out
 * at a given width in a fresh activity, then detaches and reattaches it to show the count does not
 * drift.
 */
package com.bririvia.sherine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private int spanCountAtWidth(boolean fit, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(ScreenUtils.FIT_COLUMNS_TO_WIDTH, fit).commit();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // The width set here is the one the layout manager measures against; a height of 100 is
        // enough to lay the view out.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
        // Layout runs on the main looper, so it must be idled before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layoutManager.getSpanCount();
        // Detached and attached again, it fits from the same count as before.
        ViewGroup content = (ViewGroup) recyclerView.getParent();
        content.removeView(recyclerView);
        content.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    public void picksTheSpanCountWhoseColumnsAreClosestToTheBaseWidth() {
        // A base width of 1200 over 3 spans gives columns of 400; 2000 / 5 is 400.
        assertEquals(5, spanCountAtWidth(true, 2000));
        // 1200 / 3 is 400, exactly the base column width, so 3 stays.
        assertEquals(3, spanCountAtWidth(true, 1200));
        // With fitting off, the width is ignored and the constructor's 3 remains.
        assertEquals(3, spanCountAtWidth(false, 2000));
    }
}
