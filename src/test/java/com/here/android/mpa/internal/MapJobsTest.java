/*
 * Checks the map's jobs on a 256 x 256 map embedded through MapExample: moving and zooming with
 * their transform events, converting between screen pixels and coordinates, keeping settings,
 * delayed file writes and restoring the viewport. Each test gets a new activity and clears the
 * MapSettings singleton by reflection before it embeds anything, so settings are read from that
 * test's own files. Tests that need a frame reach the private render controller by reflection and
 * call its renderer's onDrawFrame themselves. Animated changes only land once the test advances
 * the main looper.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import stubs.TileServer;

/**
 * The map jobs, each on a map embedded as MapExample does it, 256 x 256 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapJobsTest {

    /**
     * The centre used by the tests that move the map; screen and box checks are made relative to
     * it.
     */
    static final GeoCoordinate BERLIN = new GeoCoordinate(52.52, 13.405);

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = MapExample.activity();
        // Must run before any embed in the test, or the map would pick up the singleton built from
        // an earlier test's files.
        resetSingleton(MapSettings.class, "instance");
    }

    /** The settings singleton outlives a test; each test starts from its own app's files. */
    static void resetSingleton(Class<?> type, String field) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, failing the test
        // in setUp rather than leaving a stale singleton.
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        // For a static field the object argument is ignored, so null is passed for it; the field
        // is then set to null.
        instance.set(null, null);
    }

    /** The view's render controller, whose renderer a test drives a frame through. */
    static MapRenderController renderer(MapViewImpl view) throws Exception {
        // Reads the private field by name; a rename throws NoSuchFieldException and a type change
        // fails the cast below.
        Field field = MapViewImpl.class.getDeclaredField("mapRenderer");
        field.setAccessible(true);
        return (MapRenderController) field.get(view);
    }

    /**
     * Latitude and longitude are compared separately, each within the same tolerance in degrees.
     */
    static void assertNear(GeoCoordinate expected, GeoCoordinate actual, double degrees) {
        assertEquals(expected.getLatitude(), actual.getLatitude(), degrees);
        assertEquals(expected.getLongitude(), actual.getLongitude(), degrees);
    }

    @Test
    public void movesTheMap() {
        MapDisplay map = MapExample.embed(activity, 256, 256).getMapImpl();
        final List<String> heard = new ArrayList<String>();
        map.addTransformListener(new Map.OnTransformListener() {
            @Override
            public void onMapTransformStart() {
                heard.add("start");
            }

            @Override
            public void onMapTransformEnd(MapState state) {
                heard.add("end " + state.getZoomLevel());
            }
        });

        // With Animation.NONE the move and its start and end events happen at once, so the
        // assertions below need no looper idling.
        map.moveToCoordinateAtZoom(BERLIN, Map.Animation.NONE, 14);
        assertNear(BERLIN, map.getCenterCoordinate(), 1e-9);
        assertEquals(Arrays.asList("start", "end 14.0"), heard);
        // The visible box is the 256 px view at 2^14 * 256 px per world width, centred on Berlin.
        GeoBoundingBox box = map.getViewBoundingBox();
        assertNear(BERLIN, box.getCenter(), 1e-3);
        // Worked value: 360 / 2^14 = 360 / 16384, about 0.022 degrees of longitude across the
        // view.
        assertEquals(360.0 / (1 << 14), box.getBottomRight().getLongitude() - box.getTopLeft().getLongitude(), 1e-9);
        try {
            map.moveToCoordinateAtZoom(BERLIN, Map.Animation.NONE, 19);
            fail("zoom 19 is outside 2..18");
        } catch (IllegalArgumentException expected) {
        }

        // The first call is immediate so the animation below starts from 10; until the looper
        // runs, the level stays at 10.
        map.setZoomLevel(10);
        map.setZoomLevelAnimated(12, Map.Animation.LINEAR);
        assertEquals(10, map.getZoomLevel(), 0);
        // One second of looper time lets the linear zoom animation finish, after which the level
        // is 12 and the centre is unchanged.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(12, map.getZoomLevel(), 1e-9);
        assertNear(BERLIN, map.getCenterCoordinate(), 1e-9);

        // Panning by (100, -50) moves Berlin from the centre (128, 128) to (128 - 100, 128 + 50) =
        // (28, 178).
        map.panByPixels(100, -50, Map.Animation.NONE);
        PointF oldCenter = map.toScreenPoint(BERLIN);
        assertEquals(28, oldCenter.x, 1e-3);
        assertEquals(178, oldCenter.y, 1e-3);

        GeoCoordinate northWest = new GeoCoordinate(52.52, 13.06);
        GeoCoordinate southEast = new GeoCoordinate(52.39, 13.405);
        // Both corners must end strictly inside the 0..256 view, so the fitted zoom leaves them
        // off the edges.
        map.zoomToBoundingBox(new GeoBoundingBox(northWest, southEast), Map.Animation.NONE);
        for (GeoCoordinate corner : Arrays.asList(northWest, southEast)) {
            PointF point = map.toScreenPoint(corner);
            assertTrue(point.toString(), point.x > 0 && point.x < 256 && point.y > 0 && point.y < 256);
        }
        // zoomToBoundingBox also reports its transform, so the last event heard is an end.
        assertTrue(heard.get(heard.size() - 1).startsWith("end"));
    }

    @Test
    public void convertsBetweenScreenAndGeo() {
        MapDisplay map = MapExample.embed(activity, 256, 256).getMapImpl();
        map.moveToCoordinateAtZoom(BERLIN, Map.Animation.NONE, 15);
        GeoCoordinate tower = new GeoCoordinate(52.5208, 13.4094);

        PointF point = map.toScreenPoint(tower);
        assertNear(tower, map.toGeoCoordinate(point), 1e-9);
        // The centre pixel of the 256 px view maps back to the coordinate last moved to.
        assertNear(BERLIN, map.toGeoCoordinate(new PointF(128, 128)), 1e-9);

        GeoScreenConverter converter = map.getGeoScreenConverter();
        // The converter's integer pixel equals the float point truncated by the int cast, which
        // can drop up to one pixel on each axis.
        Point pixel = converter.toScreenPoint(tower);
        assertEquals((int) point.x, pixel.x);
        assertEquals((int) point.y, pixel.y);
        assertNear(BERLIN, converter.toGeoCoordinate(128, 128), 1e-9);
        // One pixel at zoom 15 is about 4e-5 degrees of longitude.
        assertNear(tower, converter.toGeoCoordinate(pixel.x, pixel.y), 6e-5);
    }

    @Test
    public void keepsTheSettings() throws Exception {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator is set before embedding so that the settings created by embed see it;
        // the next assertion expects the resulting "RUS" value.
        Shadows.shadowOf(phone).setSimOperator("25001");
        // Stopped in the finally block so the server does not outlive a failing test.
        TileServer server = TileServer.start(0);
        try {
            MapViewImpl view = MapExample.embed(activity, 256, 256);
            MapDisplay map = view.getMapImpl();
            assertEquals("RUS", MapSettings.getInstance().getSetting("GEPOPLITICAL-VIEW"));
            final List<String> schemes = new ArrayList<String>();
            map.addSchemeChangedListener(new Map.OnSchemeChangedListener() {
                @Override
                public void onMapSchemeChanged(String scheme) {
                    schemes.add(scheme);
                }
            });
            // Set after embed, because embed creates the settings instance this writes to.
            MapSettings.getInstance().setSetting("TILE-HOST", server.host());
            MapRenderController renderer = renderer(view);
            // One drawn frame fills the controller's visible tile set, which must be non-empty
            // before the scheme change.
            renderer.getRenderer().onDrawFrame(null);
            assertTrue(renderer.collectVisibleTiles().size() > 0);

            // Changing the scheme tells each scheme listener once with the new name and empties
            // the visible tile set, as the assertions below check.
            map.setMapScheme("satellite.day");
            map.setPrimaryLanguage(Locale.GERMANY);
            map.setSecondaryLanguage(new Locale("fr"));

            assertEquals(Arrays.asList("satellite.day"), schemes);
            assertEquals("satellite.day", map.getMapScheme());
            assertEquals(0, renderer.collectVisibleTiles().size());
            // Languages come back as three-letter codes: Locale.GERMANY gives "deu" and "fr" gives
            // "fra".
            assertEquals("deu", map.getPrimaryLanguage());
            assertEquals("fra", map.getSecondaryLanguage());
            // The settings are written to "SettingsManager.archive" as a Hashtable keyed by
            // setting name, so a new store reads back what the map just set.
            Hashtable<?, ?> archive = (Hashtable<?, ?>) new ObjectFileStore(activity).load("SettingsManager.archive");
            assertEquals("satellite.day", archive.get("MAP-SCHEME"));
            assertEquals("deu", archive.get("PRIMARY-LANGUAGE"));
            assertEquals("fra", archive.get("SECONDARY-LANGUAGE"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void delayedWritesReachTheirFiles() throws Exception {
        ObjectFileStore views = new ObjectFileStore(activity);
        ObjectFileStore settings = new ObjectFileStore(activity);
        // Saving another file while a delayed write waits leaves that write in place.
        views.saveRepeatedly("later", "later.archive");
        views.save("now", "now.archive");
        // A newer delayed write, asked for while the last one waits for the busy store, is written
        // after it.
        synchronized (settings) {
            // Holding the store's monitor keeps it busy, so this delayed write cannot finish while
            // the block runs.
            settings.saveRepeatedly("old", "settings.archive");
            // Sleeping 1300 ms inside the block leaves the first delayed write waiting on the busy
            // store before the second one is asked for.
            Thread.sleep(1300);
            settings.saveRepeatedly("new", "settings.archive");
        }
        // Two seconds after the lock is released gives both waiting writes time to reach their
        // files before they are read back.
        Thread.sleep(2000);
        assertEquals("later", views.load("later.archive"));
        assertEquals("now", views.load("now.archive"));
        assertEquals("new", settings.load("settings.archive"));
    }

    @Test
    public void keepsTheViewportOverARestart() {
        MapViewImpl first = MapExample.embed(activity, 256, 256);
        // A fractional zoom of 14.7 is used so the restore shows how the level is kept.
        first.getMapImpl().moveToCoordinateAtZoom(BERLIN, Map.Animation.NONE, 14.7);
        // Suspending the first view stores its viewport, which the second embed reads back.
        first.setSuspended(true);

        MapDisplay map = MapExample.embed(activity, 256, 256).getMapImpl();
        assertNear(BERLIN, map.getCenterCoordinate(), 1e-4);
        // The restored level is exactly 14, so 14.7 loses its fraction rather than rounding up to
        // 15.
        assertEquals(14, map.getZoomLevel(), 0);
    }
}
