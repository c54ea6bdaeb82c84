/*
 * Exercises markers, picking, marker touch, gestures, map providers, info bubbles and follow mode
 * on a 512 x 512 map embedded through MapExample, with tiles served by one local TileServer shared
 * by the whole class. Before each test the map is embedded, pointed at that server, its private
 * render controller fetched and given the surface size, and a recording gesture listener added;
 * the static selectable marker list is cleared. Touches are built as MotionEvents in map view
 * pixels, shifted to window pixels and sent through the root view, so they reach the map the way
 * real input does. Timed gestures are driven by advancing the clocks by hand.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import stubs.TileServer;

/**
 * Markers, picking, marker touch and gestures on the embedded map of the example.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapObjectsTest {

    /**
     * Started once before all tests and stopped once after them, so every test's tile requests go
     * to the same server.
     */
    private static TileServer server;
    private MapViewImpl view;
    private MapDisplay map;
    private MapRenderController controller;
    private TouchGestureController gestures;
    /**
     * Filled by the gesture listener and, in some tests, by a transform listener; tests compare it
     * against the expected event order.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Kept from the last ACTION_DOWN so every later event of the same gesture carries the same
     * down time, as MotionEvent.obtain expects.
     */
    private long downTime;

    @BeforeClass
    public static void startServer() {
        server = TileServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void embed() {
        view = MapExample.embed(MapExample.activity(), 512, 512);
        map = view.getMapImpl();
        // Set after embed, since embed creates the settings this writes to.
        MapSettings.getInstance().setSetting("TILE-HOST", server.host());
        controller = ReflectionHelpers.getField(view, "mapRenderer");
        // Gives the renderer the 512 x 512 surface size before any frame is drawn, so screen
        // positions match the view.
        controller.getRenderer().onSurfaceChanged(null, 512, 512);
        gestures = (TouchGestureController) view.getMapGesture();
        gestures.addOnGestureListener(new Listener());
        // The list is static and outlives a test; clearing it keeps a marker listed by one test
        // from reacting to touches in another.
        MapTouchHandler.selectableMarkers.clear();
    }

    private void idle() {
        // Runs the tasks already posted to the main looper without moving its clock forward.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void frame() {
        // Pending main-thread work such as added markers or a pan is applied first, so the frame
        // draws the current state.
        idle();
        controller.getRenderer().onDrawFrame(null);
    }

    private MapMarker marker(PointF screenPoint) {
        Image icon = new Image();
        // A 20 x 30 icon; the picking test relies on its size to decide which points hit it.
        icon.setBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888));
        // The marker is placed at the coordinate under the given pixel, so its drawn position can
        // be checked against that pixel.
        return new MapMarker(map.toGeoCoordinate(screenPoint), icon);
    }

    /** Sends a touch with one pointer per x, y pair of map view pixels through the window. */
    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // Only a down starts a new gesture; moves and ups reuse the earlier down time.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        int[] origin = new int[2];
        // The view's window offset is added to each pointer, because the event goes to the root
        // view, which works in window pixels.
        view.getLocationInWindow(origin);
        // Coordinates come in x, y pairs, so an odd trailing value is ignored; pointer ids run 0
        // up to count - 1 in pair order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = origin[0] + xy[2 * i];
            coords[i].y = origin[1] + xy[2 * i + 1];
        }
        // Zero meta and button state, precision 1 on both axes, and zero device, edge flags,
        // source and flags.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Handlers the gesture posts to the main looper run before the helper returns.
        idle();
    }

    private void sleep(long millis) throws InterruptedException {
        // Both real time and the main looper's clock advance by the same amount, so delays
        // measured by either, and looper timers such as long-press or animation steps, see the
        // pause.
        Thread.sleep(millis);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Records pans, selections with their object count and single taps; it returns true for a
     * selection and false for every other event.
     */
    private class Listener implements MapGesture.OnGestureListener {
        public void onPanStart() { heard.add("panStart"); }
        public void onPanEnd() { heard.add("panEnd"); }
        public boolean onMapObjectsSelected(List<ViewObject> objects) { heard.add("selected " + objects.size()); return true; }
        public boolean onTapEvent(PointF point) { heard.add("tap"); return false; }
        public boolean onDoubleTapEvent(PointF point) { return false; }
        public boolean onPinchZoomEvent(float scaleFactor, PointF pivot) { return false; }
        public boolean onLongPressEvent(PointF point) { return false; }
        public void onLongPressRelease() { }
        public boolean onTwoFingerTapEvent(PointF point) { return false; }
    }

    @Test
    public void markersAreAddedDrawnAtTheirPointAndRemoved() {
        MapMarker marker = marker(new PointF(300, 200));
        MapMarker child = marker(new PointF(100, 400));
        MapContainer container = new MapContainer();
        container.addMapObject(child);
        assertTrue(map.addMapObject(marker));
        map.addMapObject(container);
        // The container's child is listed alongside the top-level marker, so the view reports the
        // objects inside containers too.
        assertEquals(new HashSet<Object>(Arrays.asList(marker, child)), new HashSet<Object>(view.getAllMapObjects()));

        frame();
        MapObjectHelper helper = MapObjectHelper.getImpl(marker);
        // After one frame the marker is drawn within half a pixel of the pixel it was placed at.
        assertEquals(300, helper.screenPosition.x, 0.5);
        assertEquals(200, helper.screenPosition.y, 0.5);
        // A texture id other than -1 shows the frame gave the icon a texture, for the contained
        // marker as well.
        assertNotEquals(-1, helper.drawable.textureId);
        assertNotEquals(-1, MapObjectHelper.getImpl(child).drawable.textureId);

        map.removeMapObject(container);
        map.removeMapObject(marker);
        assertTrue(view.getAllMapObjects().isEmpty());
        // Once both objects are removed, the controller's tileLayers list holds a single entry.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(controller, "tileLayers").size());
        // A frame after the removals must still draw without failing.
        frame();
    }

    @Test
    public void afterAPanOrARemovalTheNextFrameDrawsTheMarkersWhereTheyAre() {
        map.addTransformListener(new Map.OnTransformListener() {
            public void onMapTransformStart() { heard.add("start"); }
            public void onMapTransformEnd(MapState state) { heard.add("end"); }
        });
        MapMarker kept = marker(new PointF(300, 200));
        MapMarker removed = marker(new PointF(100, 400));
        map.addMapObject(kept);
        map.addMapObject(removed);
        frame();
        // Panning 50 px right moves everything on screen 50 px left, so the kept marker goes from
        // x = 300 to 250 after the next frame.
        map.panByPixels(50, 0, Map.Animation.NONE);
        assertEquals(Arrays.asList("start", "end"), heard);
        frame();
        assertEquals(250, MapObjectHelper.getImpl(kept).screenPosition.x, 0.5);

        map.removeMapObject(removed);
        // The kept marker moves to the coordinate under (200, 100) while another is removed and a
        // new one added before the same frame.
        kept.setCoordinate(map.toGeoCoordinate(new PointF(200, 100)));
        MapMarker added = marker(new PointF(400, 300));
        map.addMapObject(added);
        frame();
        assertEquals(new PointF(200, 100).toString(), round(MapObjectHelper.getImpl(kept).screenPosition));
        assertEquals(new PointF(400, 300).toString(), round(MapObjectHelper.getImpl(added).screenPosition));
        // A marker added after earlier frames still gets its texture on the next frame.
        assertNotEquals(-1, MapObjectHelper.getImpl(added).drawable.textureId);
    }

    private static String round(PointF point) {
        // Positions are rounded to whole pixels and compared as strings, since float coordinates
        // from the projection rarely match exactly.
        return new PointF(Math.round(point.x), Math.round(point.y)).toString();
    }

    @Test
    public void picksTheMarkersUnderAPointOnly() {
        MapMarker marker = marker(new PointF(300, 200));
        map.addMapObject(marker);
        List<ViewObject> hit = Collections.<ViewObject>singletonList(marker);
        // The point 5 px right and 10 px below the marker's pixel hits it.
        assertEquals(hit, map.getViewObjectsAt(new PointF(305, 210)));
        // The view rectangle built around (330, 200) also overlaps the marker, while those around
        // (315, 200) as a point and (300, 260) as a rectangle miss it.
        assertEquals(hit, map.getViewObjectsIn(map.getViewRect(new PointF(330, 200))));
        assertTrue(map.getViewObjectsAt(new PointF(315, 200)).isEmpty());
        assertTrue(map.getViewObjectsIn(map.getViewRect(new PointF(300, 260))).isEmpty());
    }

    @Test
    public void longPressOnAListedMarkerTracksItsPressAndRelease() throws Exception {
        final List<String> marks = new ArrayList<String>();
        view.addMarkerTouchListener(new MarkerTouchListener() {
            public void onMarkerPress(MapMarker marker, PointF point) { marks.add("press " + (int) point.x); }
            public void onMarkerRelease(MapMarker marker, PointF point) {
                marks.add("release " + (int) point.x);
                // The listener removes itself from within its own release callback, which must not
                // disturb the event being delivered.
                view.removeMarkerTouchListener(this);
            }
            public void onMarkerLongPress(MapMarker marker, PointF point) { marks.add("long " + (int) point.x); }
        });
        MapMarker marker = marker(new PointF(300, 200));
        map.addMapObject(marker);
        // Only markers in this static list get press, long-press and release callbacks.
        MapTouchHandler.selectableMarkers.add(marker);

        touch(MotionEvent.ACTION_DOWN, 300, 200);
        sleep(1000);
        touch(MotionEvent.ACTION_MOVE, 320, 200);
        touch(MotionEvent.ACTION_UP, 320, 200);
        // The long press is reported at the down point, x = 300, while the press and the release
        // come at the moved point, x = 320.
        assertEquals(Arrays.asList("long 300", "press 320", "release 320"), marks);

        // Elsewhere a long press selects nothing and the finger pans the map.
        marks.clear();
        // With flick off the map stops where the finger lifts, so the pan can be measured exactly.
        gestures.setKineticFlickEnabled(false);
        GeoCoordinate center = map.getCenterCoordinate();
        touch(MotionEvent.ACTION_DOWN, 100, 400);
        sleep(1000);
        touch(MotionEvent.ACTION_MOVE, 140, 400);
        touch(MotionEvent.ACTION_UP, 140, 400);
        assertTrue(marks.isEmpty());
        // The old centre starts at 256, the middle of the 512 px view, and follows the 40 px drag
        // to 296.
        assertEquals(296, map.toScreenPoint(center).x, 0.5);
    }

    @Test
    public void aDragPansByTheFingersTravelUnlessPanningIsOff() {
        gestures.setKineticFlickEnabled(false);
        GeoCoordinate center = map.getCenterCoordinate();
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 230, 250);
        touch(MotionEvent.ACTION_UP, 230, 250);
        // The drag of (30, 50) moves the old centre from (256, 256) to (286, 306).
        assertEquals(286, map.toScreenPoint(center).x, 0.5);
        assertEquals(306, map.toScreenPoint(center).y, 0.5);
        assertEquals(Arrays.asList("panStart", "panEnd"), heard);

        gestures.setPanningEnabled(false);
        center = map.getCenterCoordinate();
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 230, 250);
        // With panning off the same drag leaves the centre at 256.
        assertEquals(256, map.toScreenPoint(center).x, 0.5);
    }

    @Test
    public void aFlickKeepsMovingSlowerEachFrameThenEndsThePan() throws Exception {
        GeoCoordinate center = map.getCenterCoordinate();
        // Two 40 px moves 20 ms apart give the finger a speed of about 2 px per ms when it lifts.
        touch(MotionEvent.ACTION_DOWN, 100, 256);
        sleep(20);
        touch(MotionEvent.ACTION_MOVE, 140, 256);
        sleep(20);
        touch(MotionEvent.ACTION_MOVE, 180, 256);
        touch(MotionEvent.ACTION_UP, 180, 256);
        // With flick on, lifting the finger does not end the pan; the map keeps moving.
        assertFalse(heard.contains("panEnd"));

        List<Float> steps = new ArrayList<Float>();
        float x = map.toScreenPoint(center).x;
        // Each pass advances the looper by one 16 ms frame and lets the gesture controller step
        // the flick; 200 frames bound the loop if the pan never ends.
        for (int frame = 0; frame < 200 && !heard.contains("panEnd"); frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            gestures.onDrawFrame();
            float next = map.toScreenPoint(center).x;
            steps.add(next - x);
            x = next;
        }
        assertTrue(heard.contains("panEnd"));
        assertTrue(steps.get(0) > 1);
        for (int i = 1; i < steps.size(); i++) {
            // Each step must be non-negative and at most 1 px larger than the one before, allowing
            // for rounding while the motion slows.
            assertTrue(steps.toString(), steps.get(i) <= steps.get(i - 1) + 1 && steps.get(i) >= 0);
        }
        // The last step is smaller than the first, so the flick slowed before it ended.
        assertTrue(steps.get(steps.size() - 1) < steps.get(0));

        heard.clear();
        gestures.setKineticFlickEnabled(false);
        touch(MotionEvent.ACTION_DOWN, 100, 256);
        sleep(20);
        touch(MotionEvent.ACTION_MOVE, 180, 256);
        touch(MotionEvent.ACTION_UP, 180, 256);
        // With flick off the same fast drag ends its pan as soon as the finger lifts.
        assertEquals(Arrays.asList("panStart", "panEnd"), heard);
    }

    /**
     * Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so this is ACTION_POINTER_DOWN
     * for the second finger; the next constant does the same for its lift.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void aPinchZoomsAboutTheFingersUnlessPinchIsOff() {
        // The coordinate under the fingers' midpoint (200, 200), which the pinch must keep in
        // place.
        GeoCoordinate between = map.toGeoCoordinate(new PointF(200, 200));
        double zoom = map.getZoomLevel();
        touch(MotionEvent.ACTION_DOWN, 150, 200);
        touch(SECOND_DOWN, 150, 200, 250, 200);
        // A move at the starting spacing of 100 px sets the baseline before the fingers spread.
        touch(MotionEvent.ACTION_MOVE, 150, 200, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 125, 200, 275, 200);
        // The spacing grows 100 to 150 to 200 px, a ratio of 1.5 then 4/3; each step adds ratio
        // minus 1, 0.5 then 1/3, to the zoom.
        touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
        touch(SECOND_UP, 100, 200, 300, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // The zoom follows the finger ratio linearly, step by step: 1.5 then 4/3.
        assertEquals(zoom + 0.5 + 1 / 3.0, map.getZoomLevel(), 1e-6);
        assertEquals(200, map.toScreenPoint(between).x, 1);
        assertEquals(200, map.toScreenPoint(between).y, 1);

        gestures.setPinchEnabled(false);
        zoom = map.getZoomLevel();
        between = map.toGeoCoordinate(new PointF(200, 200));
        touch(MotionEvent.ACTION_DOWN, 150, 200);
        touch(SECOND_DOWN, 150, 200, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
        // With pinch off the spread changes nothing, and the symmetric move keeps the midpoint's y
        // at 200.
        assertEquals(zoom, map.getZoomLevel(), 1e-6);
        assertEquals(200, map.toScreenPoint(between).y, 1);
    }

    private void dragBy(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void aDoubleTapZoomsInAboutTheTapUnlessItIsOff() throws Exception {
        GeoCoordinate tapped = map.toGeoCoordinate(new PointF(200, 300));
        double zoom = map.getZoomLevel();
        tap(200, 300);
        // Two taps 100 ms apart form a double tap; the following second lets the zoom animation
        // finish.
        sleep(100);
        tap(200, 300);
        sleep(1000);
        assertEquals(zoom + 1, map.getZoomLevel(), 1e-6);
        // The tapped coordinate stays under (200, 300) while the zoom rises by one.
        assertEquals(200, map.toScreenPoint(tapped).x, 1);
        assertEquals(300, map.toScreenPoint(tapped).y, 1);

        gestures.setDoubleTapEnabled(false);
        tap(200, 300);
        sleep(100);
        tap(200, 300);
        sleep(1000);
        // With double tap off the level stays at its first result, one above the start.
        assertEquals(zoom + 1, map.getZoomLevel(), 1e-6);
    }

    @Test
    public void aTwoFingerTapZoomsOutUnlessItTimesOutOrIsOff() throws Exception {
        double zoom = map.getZoomLevel();
        touch(MotionEvent.ACTION_DOWN, 200, 256);
        touch(SECOND_DOWN, 200, 256, 300, 256);
        touch(SECOND_UP, 200, 256, 300, 256);
        touch(MotionEvent.ACTION_UP, 200, 256);
        sleep(1000);
        // Both fingers down and up with no move in between zoom out by one.
        assertEquals(zoom - 1, map.getZoomLevel(), 1e-6);

        touch(MotionEvent.ACTION_DOWN, 200, 256);
        touch(SECOND_DOWN, 200, 256, 300, 256);
        // Holding both fingers for 1100 ms before lifting lets the two-finger tap time out, so the
        // level does not fall a second time.
        sleep(1100);
        touch(MotionEvent.ACTION_MOVE, 200, 256, 300, 256);
        touch(SECOND_UP, 200, 256, 300, 256);
        touch(MotionEvent.ACTION_UP, 200, 256);
        sleep(1000);
        assertEquals(zoom - 1, map.getZoomLevel(), 1e-6);
        // The tap and the two-finger move each end the pan their first finger began.
        assertEquals(Arrays.asList("panStart", "panEnd", "panStart", "panEnd"), heard);

        gestures.setTwoFingerTapEnabled(false);
        touch(MotionEvent.ACTION_DOWN, 200, 256);
        touch(SECOND_DOWN, 200, 256, 300, 256);
        touch(SECOND_UP, 200, 256, 300, 256);
        touch(MotionEvent.ACTION_UP, 200, 256);
        sleep(1000);
        // With two-finger tap off the level stays one below the start.
        assertEquals(zoom - 1, map.getZoomLevel(), 1e-6);
    }

    @Test
    public void aTapSelectsTheObjectsUnderItElseIsReportedUnlessItIsOff() throws Exception {
        map.addMapObject(marker(new PointF(300, 200)));
        gestures.setKineticFlickEnabled(false);
        // A tap on the marker's pixel reports "selected 1" and no plain tap.
        tap(300, 200);
        sleep(1000);
        // A tap on empty map is reported as a tap; the one after single tap is turned off is not
        // reported at all.
        tap(100, 400);
        sleep(1000);
        gestures.setSingleTapEnabled(false);
        tap(100, 400);
        sleep(1000);
        // Pan events that the taps' downs start and end are dropped so only selection and tap
        // reports are compared.
        heard.removeAll(Arrays.asList("panStart", "panEnd"));
        assertEquals(Arrays.asList("selected 1", "tap"), heard);
    }

    @Test
    public void anUnknownProviderFallsBackAndOverlaysAreToldOnce() throws Exception {
        view.setMapProvider(new MapEvent("moon.day"));
        // An unknown scheme name is replaced by "normal.day.grey".
        assertEquals(new MapEvent("normal.day.grey"), view.getMapProvider());

        frame();
        // Counts the requests the server has seen so far, so the later check only counts those
        // caused by the provider change.
        int before = server.paths().size();
        view.setMapProvider(new MapEvent("terrain.day"));
        frame();
        // Half a second of real time lets the new provider's tile requests reach the server.
        Thread.sleep(500);
        assertTrue(server.paths().size() > before);

        final List<MapEvent> added = new ArrayList<MapEvent>();
        view.addMapViewListener(new BubbleMapListener.MapEventListener() {
            @Override
            public void onOverlayAdded(MapViewImpl mapView, MapEvent overlay) {
                added.add(overlay);
            }
        });
        view.addOverlay(new MapEvent("traffic"));
        // Adding the same overlay twice tells the listener only once.
        view.addOverlay(new MapEvent("traffic"));
        assertEquals(Collections.singletonList(new MapEvent("traffic")), added);
    }

    @Test
    public void anInfoBubbleSitsAboveItsAnchorAndHidesWhileTheMapAnimates() {
        MapMarker marker = marker(new PointF(300, 300));
        map.addMapObject(marker);
        marker.showInfoBubble();
        TextView content = new TextView(view.getContext());
        // Laid out at 100 x 40 so the bubble's size can be worked out from it.
        content.layout(0, 0, 100, 40);
        MapInfoBubble bubble = new MapInfoBubble(view.getContext());
        bubble.setContainingMap(view);
        // A zero offset puts the tail's tip right on the anchor.
        bubble.setPixelOffset(new Point());
        bubble.setStrokeWidth(2);
        bubble.setContentPadding(8);
        bubble.setDrawBubbleOutline(true);
        bubble.setContentView(content);
        view.addView(bubble);
        view.addView(content);
        view.setCurrentBubbleView(bubble);
        view.addMapViewListener(bubble);
        bubble.setTailAnchor(marker.getCoordinate());

        // 100x40 content, 8 padding and 2 stroke make a 120 px body over a 15 px tail whose tip
        // is on the anchor.
        PointF anchor = map.toScreenPoint(marker.getCoordinate());
        RectF frame = bubble.getFrame();
        assertEquals(anchor.x, frame.centerX(), 1);
        assertEquals(anchor.y, frame.bottom, 1);
        // The height works out as 40 content + 2 * 8 padding + 2 * 2 stroke = 60 for the body plus
        // the 15 px tail, giving 75.
        assertEquals(new RectF(0, 0, 120, 75), new RectF(0, 0, frame.width(), frame.height()));
        Rect body = new Rect(bubble.getLeft(), bubble.getTop(), bubble.getRight(), bubble.getBottom());
        // The body ends at least 15 px above the anchor, leaving room for the tail, and spans the
        // anchor's x.
        assertTrue(body.bottom <= anchor.y - 15 && body.left < anchor.x && anchor.x < body.right);
        assertTrue(body.contains(new Rect(content.getLeft(), content.getTop(), content.getRight(),
                content.getBottom())));
        // Drawn with the window, the outline's tail ends on the anchor. (Robolectric's legacy
        // graphics give every Paint alpha 0, which the outline's ShapeDrawable would skip.)
        ReflectionHelpers.<ShapeDrawable>getField(bubble, "outlineDrawable").getPaint()
                .setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        WindowCanvas window = new WindowCanvas();
        view.getRootView().draw(window);
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        boolean tailOnAnchor = false;
        for (RectF path : window.paths) {
            // Path bounds are in window pixels, so the view's window origin is removed before
            // comparing with the anchor; a 3 px tolerance allows for the stroke.
            tailOnAnchor |= Math.abs(path.bottom - origin[1] - anchor.y) < 3 && path.left < origin[0] + anchor.x
                    && origin[0] + anchor.x < path.right;
        }
        assertTrue(tailOnAnchor);
        // Drawn on a canvas of its own, the outline sits in the bubble's own pixels.
        window = new WindowCanvas();
        bubble.draw(window);
        // Drawn alone, the first path's bottom is the anchor's y measured from the bubble's top.
        assertEquals(anchor.y - bubble.getTop(), window.paths.get(0).bottom, 3);

        map.setZoomLevelAnimated(13, Map.Animation.LINEAR);
        // The bubble hides as soon as an animation starts and shows again once it ends,
        // re-anchored to the marker.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(13, map.getZoomLevel(), 1e-6);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(map.toScreenPoint(marker.getCoordinate()).y, bubble.getFrame().bottom, 1);

        // Hiding closes the bubble and a later move leaves it closed; showing opens it again, and
        // removing the marker closes it.
        marker.hideInfoBubble();
        map.setZoomLevelAnimated(12, Map.Animation.LINEAR);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(marker.isInfoBubbleVisible() || bubble.isShown() || content.isShown());
        // A closed bubble takes no touches: a drag inside its last frame pans the map.
        gestures.setKineticFlickEnabled(false);
        RectF last = bubble.getFrame();
        anchor = map.toScreenPoint(marker.getCoordinate());
        // A drag through the middle of the closed bubble's last frame pans the map by its 30 px in
        // x.
        dragBy(last.centerX(), last.centerY(), 30, 20);
        assertEquals(anchor.x + 30, map.toScreenPoint(marker.getCoordinate()).x, 1);
        marker.showInfoBubble();
        assertTrue(bubble.isShown() && content.isShown());
        // A shown one keeps its touches.
        last = bubble.getFrame();
        anchor = map.toScreenPoint(marker.getCoordinate());
        dragBy(last.centerX(), last.centerY(), 30, 20);
        // The shown bubble takes the same drag, so the marker stays where it was.
        assertEquals(anchor.x, map.toScreenPoint(marker.getCoordinate()).x, 1);
        // Inside primary bounds the body still goes over its anchor.
        bubble.setBubbleBoundsPrimary(new Rect(0, 0, 512, 512));
        body = new Rect(bubble.getLeft(), bubble.getTop(), bubble.getRight(), bubble.getBottom());
        assertTrue(body.bottom <= anchor.y - 15 && body.left < anchor.x && anchor.x < body.right);
        map.removeMapObject(marker);
        // Removing the marker closes its bubble and hides the content view too.
        assertFalse(marker.isInfoBubbleVisible() || bubble.isShown() || content.isShown());
    }

    /** A software canvas that notes, in window pixels, the bounds of each path drawn on it. */
    private static class WindowCanvas extends Canvas {
        /**
         * Bounds of each drawn path in window pixels, in drawing order.
         */
        final List<RectF> paths = new ArrayList<RectF>();
        /**
         * One offset per open save, so a restore can bring back the translation in force before
         * it.
         */
        private final ArrayDeque<PointF> saved = new ArrayDeque<PointF>();
        /**
         * The sum of all translations since the last save, which turns a path's local bounds into
         * window pixels.
         */
        private PointF offset = new PointF();

        WindowCanvas() {
            // The 512 x 800 bitmap gives the software canvas real pixels to draw on.
            super(Bitmap.createBitmap(512, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public int save() {
            saved.push(new PointF(offset.x, offset.y));
            return super.save();
        }

        @Override
        public void restore() {
            offset = saved.pop();
            super.restore();
        }

        @Override
        public void restoreToCount(int count) {
            // Canvas.save returns the count before saving, and the count is always one more than
            // the stack's size; restoreToCount(1) after one save pops that one entry and leaves
            // the stack empty.
            while (saved.size() >= count) {
                offset = saved.pop();
            }
            super.restoreToCount(count);
        }

        @Override
        public void translate(float dx, float dy) {
            offset.offset(dx, dy);
            super.translate(dx, dy);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF bounds = new RectF();
            // The exact bounds of the path, shifted by the current translation so the tail can be
            // compared with the anchor in window pixels.
            path.computeBounds(bounds, true);
            bounds.offset(offset.x, offset.y);
            paths.add(bounds);
            super.drawPath(path, paint);
        }
    }

    @Test
    public void inFollowModeANewPositionMovesTheMapThere() {
        assertNotNull(map.getPositionIndicator());
        // FOLLOW mode makes each new position recentre the map.
        view.setPositionMode(MapViewImpl.PositionMode.FOLLOW);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.37);
        // The location goes through the shadow LocationManager, and the idle below lets the posted
        // update move the map.
        Shadows.shadowOf((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
        assertEquals(48.2, map.getCenterCoordinate().getLatitude(), 1e-6);
        assertEquals(16.37, map.getCenterCoordinate().getLongitude(), 1e-6);
    }
}
