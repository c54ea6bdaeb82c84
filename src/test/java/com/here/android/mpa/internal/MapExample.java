package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The library's example: how an app embeds the map view in an activity at a set size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapExample {

    /** Embeds a new map view in the activity at width x height pixels and lays it out. */
    static MapViewImpl embed(Activity activity, int width, int height) {
        AppContext.init(activity);
        MapViewImpl view = new MapViewImpl(activity);
        view.init(256, 256);
        MapDisplay display = new MapDisplay();
        display.setRenderer(view.getMapViewAccesser());
        view.setMapImpl(display);
        display.refresh();
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(layout);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void embedsTheMapAtItsSize() {
        MapViewImpl view = embed(activity(), 256, 256);
        MapDisplay map = view.getMapImpl();

        assertEquals(256, view.getWidth());
        assertEquals(256, map.getViewWidth(), 0);
        assertTrue(map.getGeoScreenConverter().isMapReady());
        assertEquals(12, map.getZoomLevel(), 0);
        // The map surface fills the view.
        assertEquals(256, view.getChildAt(0).getWidth());
        // The 96x24 copyright logo sits at the bottom right, 8 px up and in from the corner.
        View logo = view.getCopyright().logoView;
        assertEquals(new Rect(152, 224, 248, 248),
                new Rect(logo.getLeft(), logo.getTop(), logo.getRight(), logo.getBottom()));
    }
}
