/*
 * Tests the embedded map's tile pipeline against a local TileServer: which tile paths are
 * requested, how images become textures, how textures of dropped tiles are reused, scheme changes,
 * overlay layers, quad placement, retries on failing servers and the filling of URL templates. One
 * server serves the whole class. Each test embeds a 512 by 512 map, points TILE-HOST at the
 * server, sets the normal.day scheme and reports the surface size to the renderer, which it reads
 * from a private field. frame() runs pending main-thread work and then draws once. loadTiles
 * repeats frames until every visible tile has a texture. Request checks compare the server's
 * recorded paths since a mark with paths computed from the view box at the current zoom and the
 * level above.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.opengl.Matrix;
import android.os.Looper;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.mapping.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.TileServer;

/**
 * The embedded map asks the stand-in tile server for the tiles of its visible area and
 * draws them. A run drives each frame by calling the renderer's onDrawFrame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapTilesTest {

    /**
     * Every tile path is this prefix followed by scheme/zoom/x/y/256/png8.
     */
    private static final String PREFIX = "/maptile/2.1/maptile/newest/";
    /**
     * Static, so one server and its list of recorded paths serve every test in the class.
     */
    private static TileServer server;
    private MapViewImpl view;
    private MapDisplay map;
    private MapRenderController controller;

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
        MapSettings.getInstance().setSetting("TILE-HOST", server.host());
        MapSettings.getInstance().setSetting("MAP-SCHEME", "normal.day");
        // The controller is private to the view, so it is read by reflection.
        controller = ReflectionHelpers.getField(view, "mapRenderer");
        // Reports the surface size, so the renderer knows the 512 px viewport before the first
        // frame.
        controller.getRenderer().onSurfaceChanged(null, 512, 512);
    }

    @After
    public void releaseTiles() {
        controller.getRenderer().onRelease();
        // Clears the app id and token that the retry test sets, so later tests do not send them.
        MapSettings.getInstance().setSetting("HERE-APP-ID", "");
        MapSettings.getInstance().setSetting("HERE-APP-TOKEN", "");
    }

    private void frame() {
        // Runs pending main-thread work, such as layout and moves, before drawing, so the frame
        // sees the current view.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        controller.getRenderer().onDrawFrame(null);
    }

    /** Waits until every base tile has its image, then draws until all are uploaded. */
    private List<BitmapTile> loadTiles() throws InterruptedException {
        // Polls for at most 10 seconds while the tiles load in the background.
        long end = System.currentTimeMillis() + 10000;
        List<BitmapTile> tiles;
        boolean loaded;
        do {
            Thread.sleep(20);
            frame();
            tiles = controller.collectVisibleTiles();
            loaded = true;
            for (BitmapTile tile : tiles) {
                // A texture id of -1 means the tile's image is not yet uploaded.
                loaded &= tile.getTextureId() != -1;
            }
        } while (!loaded && System.currentTimeMillis() < end);
        assertTrue("all tiles loaded", loaded);
        return tiles;
    }

    /** The tiles that cover the view box at a level, as server paths. */
    private Set<String> boxPaths(String scheme, int zoom, int margin) {
        GeoBoundingBox box = map.getViewBoundingBox();
        // A level has 1 << zoom tiles on each axis.
        int n = 1 << zoom;
        // For example, a normalized x of 0.53 at zoom 12 gives 0.53 * 4096 = 2170.88, truncated to
        // column 2170, and a margin of 1 widens that to 2169.
        int left = (int) (MercatorProjection.toNormalizedX(box.getTopLeft()) * n) - margin;
        int top = (int) (MercatorProjection.toNormalizedY(box.getTopLeft()) * n) - margin;
        int right = (int) (MercatorProjection.toNormalizedX(box.getBottomRight()) * n) + margin;
        int bottom = (int) (MercatorProjection.toNormalizedY(box.getBottomRight()) * n) + margin;
        Set<String> paths = new HashSet<String>();
        // Clamps to 0 through n - 1, so margins at the world's edge name no tile outside it.
        for (int x = Math.max(0, left); x <= Math.min(n - 1, right); x++) {
            for (int y = Math.max(0, top); y <= Math.min(n - 1, bottom); y++) {
                paths.add(PREFIX + scheme + "/" + zoom + "/" + x + "/" + y + "/256/png8");
            }
        }
        return paths;
    }

    private Set<String> boxPaths(String scheme, int margin) {
        // Truncates the zoom, so 12.6 gives tiles at levels 12 and 11.
        int zoom = (int) map.getZoomLevel();
        Set<String> paths = boxPaths(scheme, zoom, margin);
        paths.addAll(boxPaths(scheme, zoom - 1, margin));
        return paths;
    }

    private List<String> pathsSince(int count) {
        List<String> paths = server.paths();
        // A view of the recorded paths after the mark count, so only requests made since then are
        // compared.
        return paths.subList(count, paths.size());
    }

    @Test
    public void asksOnceForTheVisibleTilesAndDrawsThem() throws Exception {
        int before = server.paths().size();
        frame();
        List<BitmapTile> tiles = loadTiles();

        List<String> asked = pathsSince(before);
        // No path appears twice among the requests.
        assertEquals("each tile once", new HashSet<String>(asked).size(), asked.size());
        assertTrue(asked.containsAll(boxPaths("normal.day", 0)));
        // Every request lies within one tile of the box on the two levels, and the exact box is
        // fully covered.
        assertTrue(boxPaths("normal.day", 1).containsAll(asked));
        assertEquals(asked.size(), tiles.size());
        for (BitmapTile tile : tiles) {
            // Tiles of the coarser level need not be drawn; those at the current zoom must be.
            assertTrue(tile + " drawn", tile.isDrawn() || tile.getZoom() != (int) map.getZoomLevel());
        }
    }

    @Test
    public void panningAndZoomingAskForTheNewTilesOnly() throws Exception {
        int start = server.paths().size();
        frame();
        loadTiles();
        Set<String> held = new HashSet<String>(pathsSince(start));

        int before = server.paths().size();
        // 700 px is more than the 512 px view width, so the view moves onto ground it has not
        // shown.
        map.panByPixels(700, 0, Map.Animation.NONE);
        frame();
        loadTiles();
        List<String> asked = pathsSince(before);
        assertFalse(asked.isEmpty());
        for (String path : asked) {
            // Tiles held from the first area are not fetched again.
            assertFalse(path + " asked again", held.contains(path));
        }
        held.addAll(asked);
        assertTrue(held.containsAll(boxPaths("normal.day", 0)));

        before = server.paths().size();
        map.setZoomLevel(map.getZoomLevel() + 1);
        frame();
        loadTiles();
        asked = pathsSince(before);
        // The former zoom is now the level above, whose tiles are held already.
        assertTrue(boxPaths("normal.day", (int) map.getZoomLevel(), 1).containsAll(asked));
        assertTrue(asked.containsAll(boxPaths("normal.day", (int) map.getZoomLevel(), 0)));
        // Tiles no longer wanted, such as those two levels up, are released.
        Set<String> wanted = boxPaths("normal.day", 1);
        for (BitmapTile tile : controller.collectVisibleTiles()) {
            assertTrue(tile.toString(), wanted.contains(PREFIX + "normal.day/" + tile.getZoom() + "/"
                    + tile.getTileX() + "/" + tile.getTileY() + "/256/png8"));
        }
    }

    @Test
    public void droppedTilesHandTheirTexturesToTheNextFrame() throws Exception {
        frame();
        // Maps each loaded tile to its texture id before the pan.
        HashMap<BitmapTile, Integer> textures = new HashMap<BitmapTile, Integer>();
        for (BitmapTile tile : loadTiles()) {
            textures.put(tile, tile.getTextureId());
        }
        // A 300 px pan moves some tiles out of the visible set.
        map.panByPixels(300, 0, Map.Animation.NONE);
        frame();
        // Leaves only the tiles dropped by the pan.
        textures.keySet().removeAll(controller.collectVisibleTiles());
        assertFalse(textures.isEmpty());
        TileRenderer renderer = controller.getRenderer();
        // Entries 0 up to the buffer's position are the ids queued for reuse.
        IntBuffer queued = ReflectionHelpers.getField(renderer, "textureIdBuffer");
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < queued.position(); i++) {
            ids.add(queued.get(i));
        }
        // The queued ids are exactly the textures of the dropped tiles.
        assertEquals(new HashSet<Integer>(textures.values()), ids);
        frame();
        // The next frame takes up the whole pool, leaving no pooled textures.
        assertEquals(0, (int) ReflectionHelpers.getField(renderer, "pooledTextureCount"));

        // A task that another thread queues while a frame runs its tasks runs in the next frame.
        List<String> ran = new ArrayList<String>();
        // The outer task waits for the other thread, so the inner task is queued while this frame
        // is still running its tasks.
        controller.queueBeforeDraw(() -> {
            Thread other = new Thread(() -> controller.queueBeforeDraw(() -> ran.add("late")));
            other.start();
            try {
                other.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        frame();
        frame();
        // After both frames the inner task has run exactly once.
        assertEquals(Arrays.asList("late"), ran);
    }

    @Test
    public void aNewSchemeAsksAgainWithItsName() throws Exception {
        frame();
        loadTiles();
        int before = server.paths().size();
        // A new scheme must change the paths requested for the same area.
        map.setMapScheme("satellite.day");
        frame();
        loadTiles();
        List<String> asked = pathsSince(before);
        assertTrue(asked.containsAll(boxPaths("satellite.day", 0)));
        for (String path : asked) {
            // Every request made after the change carries the new scheme's name.
            assertTrue(path, path.startsWith(PREFIX + "satellite.day/"));
        }
    }

    @Test
    public void aCustomLayerGetsItsOwnTilesDrawnOverTheBase() throws Exception {
        // The template's MAP-SCHEME, ZOOM, COL and ROW placeholders are filled for each tile, and
        // the layer uses the terrain.day scheme.
        MapDataItem overlay = new MapDataItem(server.host() + PREFIX + "MAP-SCHEME/ZOOM/COL/ROW/256/png8",
                "terrain.day", -1);
        // Adding the layer makes the next frames request its tiles beside the base tiles.
        assertTrue(map.addMapData(overlay));
        int before = server.paths().size();
        frame();
        List<BitmapTile> tiles = loadTiles();

        assertTrue(pathsSince(before).containsAll(boxPaths("terrain.day", 0)));
        int baseCount = 0;
        // Base tiles carry the key prefix "0" and come first in the list.
        while (baseCount < tiles.size() && tiles.get(baseCount).getKeyPrefix().equals("0")) {
            baseCount++;
        }
        // Overlay tiles follow every base tile, so they are drawn over it.
        assertEquals(tiles.size(), 2 * baseCount);
        for (BitmapTile tile : tiles.subList(baseCount, tiles.size())) {
            assertEquals("1", tile.getKeyPrefix());
            assertTrue(tile.isDrawn() || tile.getZoom() != (int) map.getZoomLevel());
        }

        // Removing the layer redraws every tile once; later frames hand the renderer no new list.
        assertTrue(map.removeMapData(overlay));
        frame();
        frame();
        // After the redraw frame, the list the renderer holds is noted.
        Object drawn = ReflectionHelpers.getField(controller.getRenderer(), "pendingTiles");
        frame();
        // A frame with nothing changed leaves the renderer holding the same list object.
        assertSame(drawn, ReflectionHelpers.getField(controller.getRenderer(), "pendingTiles"));
    }

    @Test
    public void aTileIsDrawnOverItsOwnRectangle() {
        float[][] drawn = new float[1][];
        // Overrides the draw call to capture the matrix the tile passes, so no drawing takes
        // place.
        TileRenderer renderer = new TileRenderer(view.getContext(), null) {
            @Override
            public void drawTexturedQuad(int programId, int texId, float[] mvpMatrix, FloatBuffer vertices,
                    FloatBuffer textureCoords, CharBuffer indices, int vertexBuf, int textureBuf, int indexBuf,
                    float alpha) {
                drawn[0] = mvpMatrix.clone();
            }
        };
        BitmapTile tile = new BitmapTile(view.getContext(), 0, 0, 2, "0");
        tile.setTextureId(7);
        tile.setOffset(10, 20);
        tile.setSize(100, 50);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // An identity matrix and a 512 by 512 surface make the captured matrix the tile's own
        // placement.
        tile.drawTile(renderer, identity, 512, 512, null);
        // The quad's far corner lands 100 px right of its left edge and at the top of its 50 px.
        float[] corner = new float[4];
        // Maps the quad's unit corner (1, 1) through the captured matrix.
        Matrix.multiplyMV(corner, 0, drawn[0], 0, new float[] {1, 1, 0, 1}, 0);
        assertEquals(110, corner[0], 1e-3);
        // Y is measured from the bottom: the tile's top edge, 20 px below the top, is at 512 - 20
        // = 492.
        assertEquals(512 - 20, corner[1], 1e-3);
    }

    @Test
    public void aFailingServerIsRetriedAndTheBlankTileDrawn() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        // Binding and then closing yields a port on which nothing listens, so every connection is
        // refused.
        closed.close();
        MapSettings.getInstance().setSetting("TILE-HOST", "http://127.0.0.1:" + port);
        // Known id and token values let the log check find them if they appear.
        MapSettings.getInstance().setSetting("HERE-APP-ID", "the-id");
        MapSettings.getInstance().setSetting("HERE-APP-TOKEN", "the-code");
        ShadowLog.clear();
        frame();

        List<String> logged = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(50);
            logged.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.contains("127.0.0.1:" + port)) {
                    logged.add(item.msg);
                }
            }
        } while (logged.size() < 20 * controller.collectVisibleTiles().size()
                && System.currentTimeMillis() < end);
        // Each tile is tried the dispatcher's 20 times.
        assertEquals(20 * controller.collectVisibleTiles().size(), logged.size());
        for (String message : logged) {
            // No logged message contains the app id or token.
            assertFalse(message, message.contains("the-code") || message.contains("the-id"));
        }
        frame();
        for (BitmapTile tile : controller.collectVisibleTiles()) {
            // With no image, each tile keeps the -1 texture id yet is still drawn at the current
            // zoom.
            assertEquals(-1, tile.getTextureId());
            assertTrue(tile.isDrawn() || tile.getZoom() != (int) map.getZoomLevel());
        }
    }

    /** A request that notes each attempt, each parse and each time it is told it has finished. */
    private static class NotedRequest extends ServerRequest {
        /**
         * Synchronized, because dispatcher threads add entries while the test thread reads them.
         */
        final List<String> noted = Collections.synchronizedList(new ArrayList<String>());

        NotedRequest(String url) throws Exception {
            super(new URL(url), null);
            // Records the response code each time the listener is told the request has ended.
            setListener(request -> noted.add("finished " + getResponseCode()));
        }

        @Override
        public void setAttemptCount(int attemptCount) {
            noted.add("attempt " + attemptCount);
        }

        @Override
        public void parseResponse(InputStream stream) {
            noted.add("parsed");
        }

        List<String> waitFor(String entry) throws InterruptedException {
            // Waits up to 12 seconds, longer than the 5 second attempt timeout that the silent
            // request relies on.
            long end = System.currentTimeMillis() + 12000;
            while (!noted.contains(entry) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Returns a copy, so later entries do not change the list being checked.
            return new ArrayList<String>(noted);
        }
    }

    @Test
    public void eachRequestEndsAndItsListenerIsToldOnce() throws Exception {
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        String host = "http://127.0.0.1:" + socket.getLocalPort();
        List<Socket> accepted = Collections.synchronizedList(new ArrayList<Socket>());
        // Answers /cut with a 200 whose body breaks off, and /silent with nothing at all.
        Thread serving = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    accepted.add(client);
                    byte[] request = new byte[1024];
                    // Reads the first block of the request and looks only for "/cut" in it.
                    if (new String(request, 0, client.getInputStream().read(request)).contains("/cut")) {
                        // The chunk header 100 is hexadecimal and promises 256 bytes, but only 10
                        // are sent before the socket closes.
                        client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                                + "100\r\n0123456789").getBytes());
                        client.close();
                    }
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        serving.start();
        try {
            ServerRequestDispatcher dispatcher = ServerRequestDispatcher.getInstance(view.getContext());
            NotedRequest cut = new NotedRequest(host + "/cut");
            dispatcher.enqueue(cut);
            // A broken body ends after one attempt, with no parse, and the listener hears 500
            // once.
            assertEquals(Arrays.asList("attempt 1", "finished 500"), cut.waitFor("finished 500"));

            NotedRequest silent = new NotedRequest(host + "/silent");
            dispatcher.enqueue(silent);
            // Five seconds without an answer end the attempt, and the next one is made.
            assertTrue(silent.waitFor("attempt 2").contains("attempt 2"));
            // Cancelling stops further attempts of the silent request.
            silent.setCancelled(true);

            // A host that takes no connection is tried 20 times, then the listener is told once.
            socket.close();
            NotedRequest refused = new NotedRequest(host + "/refused");
            dispatcher.enqueue(refused);
            List<String> expected = new ArrayList<String>();
            for (int i = 1; i <= 20; i++) {
                expected.add("attempt " + i);
            }
            expected.add("finished 500");
            // Exactly 20 attempts, then a single finished entry with 500.
            assertEquals(expected, refused.waitFor("finished 500"));
        } finally {
            socket.close();
            for (Socket client : accepted) {
                client.close();
            }
        }
    }

    @Test
    public void tileUrlsFillEachPlaceholder() {
        MapSettings settings = MapSettings.getInstance();
        settings.setSetting("HERE-APP-ID", "id");
        settings.setSetting("HERE-APP-TOKEN", "code");
        // The query every base URL ends with, using the current id, token and geopolitical view.
        String query = "/png8?app_id=id&app_code=code&lg=eng&lg2=def&pview="
                + StringUtils.nullToEmpty(settings.getSetting("GEPOPLITICAL-VIEW"));
        MapDataItem base = new MapDataItem("", null, -1);
        base.setMapId(512);
        // Arguments run column, row, zoom: getTileUrl(3, 5, 4) gives the path 4/3/5, and the map
        // id 512 sets the size segment.
        assertEquals(server.host() + PREFIX + "normal.day/4/3/5/512" + query, base.getTileUrl(3, 5, 4));
        // Setting a width replaces the size segment with 256, and the new MAP-SCHEME setting
        // replaces the scheme.
        base.setWidth(256);
        settings.setSetting("MAP-SCHEME", "hybrid.day");
        assertEquals(server.host() + PREFIX + "hybrid.day/4/3/5/256" + query, base.getTileUrl(3, 5, 4));
        // Without a tile host the given hosts stay, and the server number runs 1 to 4.
        settings.setSetting("TILE-HOST", "");
        assertEquals("https://3.aerial.maps.api.here.com" + PREFIX + "hybrid.day/1/0/1/256" + query,
                base.getTileUrl(0, 1, 1));

        // A source's own template keeps its host and its own scheme.
        settings.setSetting("TILE-HOST", server.host());
        MapDataItem own = new MapDataItem("http://tiles.example/SERVER-NUMBER/MAP-SCHEME/ZOOM/COL/ROW",
                "terrain.day", -1);
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            // Five calls in a row show how the server number advances from call to call.
            urls.add(own.getTileUrl(1, 2, 3));
        }
        // The source keeps its own host and terrain.day scheme, although the MAP-SCHEME setting is
        // hybrid.day.
        assertEquals("http://tiles.example/1/terrain.day/3/1/2", urls.get(0));
        assertEquals("http://tiles.example/4/terrain.day/3/1/2", urls.get(3));
        // The server number runs 1, 2, 3, 4 and then starts again, so the fifth URL equals the
        // first.
        assertEquals(urls.get(0), urls.get(4));
    }
}
