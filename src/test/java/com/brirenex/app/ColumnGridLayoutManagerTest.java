/*
 * Checks that ColumnGridLayoutManager takes its span count from the list's laid-out width.
 */
package com.brirenex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The mdpi qualifier makes one dp equal one pixel, so the pixel widths below are also dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ColumnGridLayoutManagerTest {
    private static int spanCountForListWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // The list gets a fixed pixel width and a height of 100; idling the main looper lets the
        // pending layout run, so the manager has seen the width before getSpanCount is read.
        root.addView(list, new FrameLayout.LayoutParams(width, 100));
        ShadowLooper.idleMainLooper();
        return manager.getSpanCount();
    }

    @Test
    public void spanCountFitsColumnsToTheScreen() {
        // The expected span grows with the width: 3 columns at 1200 px, 2 at 800 px.
        assertEquals(3, spanCountForListWidth(1200));
        assertEquals(2, spanCountForListWidth(800));
    }
}
