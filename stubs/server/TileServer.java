/*
 * Stand-in for the map tile service that the map library's tile URL template names
 * (MapSettings.getTileUrl). The real service needs the map maker's servers and credentials, so
 * this small server makes each tile itself: a PNG of the asked size in a colour per scheme, shaded
 * by the tile's position, with a grid and no text. It answers 404 for a tile outside the world and
 * records every path it was asked for, so tests can read them back. It listens on 127.0.0.1 only.
 * Run alone: java stubs/server/TileServer.java PORT (0 picks a free port).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class TileServer {
    private static final String PREFIX = "/maptile/2.1/maptile/newest/";
    private final HttpServer server;
    private final List<String> paths = new ArrayList<>();

    private TileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
    }

    public static TileServer start(int port) {
        try {
            TileServer tileServer = new TileServer(port);
            tileServer.server.start();
            return tileServer;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The scheme and host that point the map's tiles here. */
    public String host() {
        return "http://127.0.0.1:" + port();
    }

    /** Every path asked for so far, in order, without the query. */
    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            paths.add(path);
        }
        byte[] png = tile(path.substring(PREFIX.length()).split("/"));
        if (png == null) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, png.length);
            exchange.getResponseBody().write(png);
        }
        exchange.close();
    }

    /** Makes the tile for scheme/zoom/col/row/size/png8, or null when there is no such tile. */
    private static byte[] tile(String[] parts) throws IOException {
        if (parts.length != 6 || !parts[5].equals("png8")) return null;
        int zoom, col, row, size;
        try {
            zoom = Integer.parseInt(parts[1]);
            col = Integer.parseInt(parts[2]);
            row = Integer.parseInt(parts[3]);
            size = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (zoom < 0 || zoom > 20 || col < 0 || row < 0 || col >= 1 << zoom || row >= 1 << zoom
                || size < 1 || size > 1024) return null;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color base = color(parts[0]);
        // Neighbouring tiles differ in shade, so tile edges show.
        g.setColor((col + row) % 2 == 0 ? base : base.darker());
        g.fillRect(0, 0, size, size);
        g.setColor(base.darker().darker());
        for (int line = 0; line < size; line += Math.max(1, size / 8)) {
            g.drawLine(line, 0, line, size - 1);
            g.drawLine(0, line, size - 1, line);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Color color(String scheme) {
        switch (scheme) {
            case "normal.day": return new Color(0xF2EFE9);
            case "normal.day.grey": return new Color(0xD0D0D0);
            case "terrain.day": return new Color(0xB8D8A0);
            case "satellite.day": return new Color(0x3A5F3A);
            case "hybrid.day": return new Color(0x6B5B3E);
            default: return new Color(scheme.hashCode() & 0xFFFFFF);
        }
    }

    public static void main(String[] args) {
        TileServer tileServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TileServer listening on " + tileServer.host() + PREFIX);
    }
}
