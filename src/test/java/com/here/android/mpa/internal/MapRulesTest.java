/*
 * Tests the rules the map display rests on: Mercator unit conversion, zoom limits and pixel scale,
 * view-state equality, when the view box and frames become usable, restoring a saved viewport, and
 * taking languages and geopolitical view from the locale. setUp gives every test a fresh activity
 * and a rebuilt MapSettings singleton, so settings written in one test, such as the tile host, do
 * not carry into the next. Most tests get a ready MapDisplay from MapExample.embed. Others wire
 * MapViewImpl, AppContext and MapDisplay by hand to observe the states before a map or a size
 * exists. Tests that fetch tiles start a TileServer and stop it in a finally block.
 */
package com.here.android.mpa.internal;

import static com.here.android.mpa.internal.MapJobsTest.BERLIN;
import static com.here.android.mpa.internal.MapJobsTest.assertNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Hashtable;
import java.util.Locale;

import stubs.TileServer;

/**
 * Rules the map's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapRulesTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = MapExample.activity();
        // Clears the private "instance" field by reflection, so the next getInstance builds
        // settings anew; the locale test depends on this to see the default locale re-read.
        MapJobsTest.resetSingleton(MapSettings.class, "instance");
    }

    @Test
    public void mercatorUnitsRunFromTheNorthWestCorner() {
        // Normalized x is the longitude's share of 360 degrees from -180: 90 gives 270 / 360 =
        // 0.75.
        assertEquals(0, MercatorProjection.toNormalizedX(new GeoCoordinate(0, -180)), 1e-12);
        assertEquals(0.75, MercatorProjection.toNormalizedX(new GeoCoordinate(0, 90)), 1e-12);
        assertEquals(0.5, MercatorProjection.toNormalizedY(new GeoCoordinate(0, 0)), 1e-12);
        // At the Mercator latitude limit of about 85.0511 degrees, y reaches its top value of 0.
        assertEquals(0, MercatorProjection.toNormalizedY(new GeoCoordinate(85.05112878, 0)), 1e-9);
        GeoCoordinate sydney = new GeoCoordinate(-33.86, 151.21);
        for (GeoCoordinate place : new GeoCoordinate[] {BERLIN, sydney}) {
            // Converting to units and back must return each place, north and south of the equator,
            // within 1e-9 degrees.
            assertNear(place, MercatorProjection.toGeoCoordinate(MercatorProjection.toNormalizedX(place),
                    MercatorProjection.toNormalizedY(place)), 1e-9);
        }
        // With Berlin as the first corner and Sydney as the second, the rectangle has positive
        // width and height in normalized units.
        RectF rect = MercatorProjection.toNormalizedRect(new GeoBoundingBox(BERLIN, sydney));
        assertTrue(rect.left < rect.right && rect.top < rect.bottom);
        // Arguments run value, minimum, maximum: 19 lies above 18, so 18 comes back.
        assertEquals(18, MercatorProjection.clamp(19, 2, 18), 0);
    }

    @Test
    public void zoomStaysWithinItsLimits() {
        MapDisplay map = MapExample.embed(activity, 256, 256).getMapImpl();
        map.setZoomLevel(20);
        // Both 20 and 1 lie outside the limits, so neither takes effect, and once the looper has
        // run the animation the zoom is still the starting 12.
        map.setZoomLevelAnimated(1, Map.Animation.LINEAR);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, map.getZoomLevel(), 0);
        map.setZoomLevel(2);
        // The pixel scale is 256 << zoom: 1024 at zoom 2 and 67108864 at zoom 18, the two limits.
        assertEquals(256 << 2, map.getPixelScale());
        map.setZoomLevel(18);
        assertEquals(256 << 18, map.getPixelScale());

        // A point has no extent: the zoom comes from the largest scale, 18, times 0.99.
        map.zoomToBoundingBox(new GeoBoundingBox(BERLIN, BERLIN), Map.Animation.NONE);
        assertEquals(17.82, map.getZoomLevel(), 1e-9);
    }

    @Test
    public void statesCompareByZoomAndCenter() {
        MapDisplay map = MapExample.embed(activity, 256, 256).getMapImpl();
        // Two snapshots of an unchanged map are equal; moving the center makes a later snapshot
        // differ.
        MapDisplay.ViewState state = map.copyState();
        assertEquals(state, map.copyState());
        map.moveToCoordinate(BERLIN, Map.Animation.NONE);
        assertNotEquals(state, map.copyState());
    }

    @Test
    public void viewBoxIsReadWhereItIsSet() {
        MapViewImpl view = new MapViewImpl(activity);
        // AppContext is set up before view.init, the same order the other hand-built tests use.
        AppContext.init(activity);
        view.init(256, 256);
        // A touch before the map is set is ignored.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        MapDisplay map = new MapDisplay();
        // The renderer is attached before setMapImpl, which at once moves the map to its start
        // position.
        map.setRenderer(view.getMapViewAccesser());
        view.setMapImpl(map);
        // Not laid out yet: the move to the start position cleared the box.
        assertNull(map.getViewBoundingBox());
        GeoBoundingBox box = new GeoBoundingBox(BERLIN, BERLIN);
        map.setViewBoundingBox(box);
        // The getter returns the very instance that was set.
        assertSame(box, map.getViewBoundingBox());
    }

    @Test
    public void framesWaitForTheMapAndItsSize() throws Exception {
        // Port 0 lets the system choose a free port.
        TileServer server = TileServer.start(0);
        try {
            MapViewImpl view = new MapViewImpl(activity);
            AppContext.init(activity);
            view.init(256, 256);
            MapSettings.getInstance().setSetting("TILE-HOST", server.host());
            // Fetches the render controller of the view through the MapJobsTest helper.
            MapRenderController controller = MapJobsTest.renderer(view);
            // A frame before the map is set, and one while the map has no size and so no box,
            // draw nothing.
            controller.getRenderer().onDrawFrame(null);
            MapDisplay map = new MapDisplay();
            map.setRenderer(view.getMapViewAccesser());
            view.setMapImpl(map);
            map.refresh();
            controller.getRenderer().onDrawFrame(null);
            // Even after refresh, no size means no box, so no tiles are collected.
            assertTrue(controller.collectVisibleTiles().isEmpty());

            // A pan before the map has its size moves it all the same, 256 px being 1/4096 of the
            // world at zoom 12.
            GeoCoordinate start = map.getCenterCoordinate();
            map.panByPixels(256, 0, Map.Animation.NONE);
            // At zoom 12 the world is 256 << 12 = 1048576 px wide, so 256 px east is 360 / 4096,
            // about 0.0879 degrees of longitude.
            assertEquals(start.getLongitude() + 360.0 / 4096, map.getCenterCoordinate().getLongitude(), 1e-9);

            // A move asked for then is made once the map has its frame.
            map.moveToCoordinate(BERLIN, Map.Animation.LINEAR);
            // Giving the view a frame lets the pending animated move complete, leaving the center
            // exactly on Berlin.
            view.setFrame(new RectF(0, 0, 256, 256));
            assertNear(BERLIN, map.getCenterCoordinate(), 1e-9);

            // A view without a map leaves the controller with the map it has.
            controller.setMapView(new MapViewImpl(activity));
            controller.getRenderer().onDrawFrame(null);
            // The controller keeps drawing its earlier map, so the frame now finds visible tiles.
            assertFalse(controller.collectVisibleTiles().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void viewKeepsItsCenterAndSurfaceInsideItself() {
        TileServer server = TileServer.start(0);
        try {
            MapViewImpl view = MapExample.embed(activity, 256, 256);
            MapSettings.getInstance().setSetting("TILE-HOST", server.host());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 150);
            params.leftMargin = 30;
            params.topMargin = 20;
            view.setLayoutParams(params);
            // Running the looper applies the 200 by 150 layout with its margins.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            View surface = view.getChildAt(0);
            // The surface is placed in the view's own coordinates: margins are not added, and its
            // bottom equals the view's 150 px height.
            assertEquals(0, surface.getLeft());
            assertEquals(150, surface.getBottom());

            MapDisplay map = view.getMapImpl();
            map.moveToCoordinate(BERLIN, Map.Animation.NONE);
            // A frame smaller than the view keeps the center that was set.
            view.setFrame(new RectF(0, 0, 100, 100));
            assertNear(BERLIN, map.getCenterCoordinate(), 1e-9);
        } finally {
            server.stop();
        }
    }

    @Test
    public void savedViewportWithoutPositionOpensAtTheDefault() {
        Hashtable<String, String> saved = new Hashtable<String, String>();
        // A latitude and longitude of 0 count as no saved position, while the saved zoom of 9 is
        // still applied.
        saved.put("viewportLat", "0");
        saved.put("viewportLon", "0");
        saved.put("zoomLevel", "9.0");
        // Writes the values under the archive name the map reads when it is embedded.
        new ObjectFileStore(activity).save(saved, "MapViewStateDetails.archive");

        MapDisplay map = MapExample.embed(activity, 256, 256).getMapImpl();
        assertNear(new GeoCoordinate(49.25914, -123.00777), map.getCenterCoordinate(), 1e-4);
        assertEquals(9, map.getZoomLevel(), 0);
    }

    @Test
    public void languagesAndViewFollowTheLocale() throws Exception {
        Locale before = Locale.getDefault();
        try {
            // Set before embedding, because the map and settings read the locale while being
            // created.
            Locale.setDefault(new Locale("ar", "EG"));
            MapDisplay map = MapExample.embed(activity, 256, 256).getMapImpl();
            // Egypt's two-letter country code becomes the three-letter code EGY, and Arabic
            // becomes the three-letter language code ara.
            assertEquals("EGY", MapSettings.getInstance().getSetting("GEPOPLITICAL-VIEW"));
            assertTrue(map.useDefaultLocale());
            assertEquals("ara", map.getPrimaryLanguage());
            // An unknown language is refused and leaves the primary language unchanged.
            assertFalse(map.setPrimaryLanguage(new Locale("qq")));
            assertEquals("ara", map.getPrimaryLanguage());
            // A null secondary language is accepted and reads back as an empty string.
            assertTrue(map.setSecondaryLanguage(null));
            assertEquals("", map.getSecondaryLanguage());

            Locale.setDefault(Locale.US);
            MapJobsTest.resetSingleton(MapSettings.class, "instance");
            // With a US locale, a rebuilt settings object holds no geopolitical view.
            assertNull(MapSettings.getInstance(activity).getSetting("GEPOPLITICAL-VIEW"));
        } finally {
            // Restores the default locale so later tests run under the one they started with.
            Locale.setDefault(before);
        }
    }
}
