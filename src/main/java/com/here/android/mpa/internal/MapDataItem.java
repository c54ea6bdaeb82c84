package com.here.android.mpa.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One tile source, drawn by one TileLayer. An empty URL template means the map's own tiles, whose
 * template comes from MapSettings.getTileUrl; otherwise the template is the source's own and uses
 * the same placeholders.
 */
public class MapDataItem {

    /**
     * Placeholders that, like MAP-SCHEME, take the value of the MapSettings key of the same name;
     * an absent key gives an empty value.
     */
    private static final String[] SETTING_KEYS = {"PRIMARY-LANGUAGE", "SECONDARY-LANGUAGE",
            "GEPOPLITICAL-VIEW", "HERE-APP-ID", "HERE-APP-TOKEN"};

    /**
     * MapSettings key whose value (scheme://host[:port]) replaces the scheme and host of the map's
     * own tile URL; absent or empty keeps the given hosts.
     */
    private static final String TILE_HOST_KEY = "TILE-HOST";

    private final String urlTemplate;
    private final String scheme;
    private int mapId;
    private Integer width;
    private final AtomicInteger serverNumber = new AtomicInteger();

    /**
     * @param urlTemplate tile URL with placeholders, or "" for the map's own tiles.
     * @param scheme the scheme this source always shows, or null for the map's current scheme.
     * @param mapId the map's base tile size, -1 until setMapId.
     */
    public MapDataItem(String urlTemplate, String scheme, int mapId) {
        this.urlTemplate = urlTemplate;
        this.scheme = scheme;
        this.mapId = mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    /**
     * @param width tile size to ask for, overriding the map id's; null keeps the map id's.
     */
    public void setWidth(Integer width) {
        this.width = width;
    }

    /**
     * Builds the URL of one tile. SERVER-NUMBER cycles through 1 to 4 from one call to the next.
     *
     * @return the template with every placeholder filled.
     */
    public String getTileUrl(int col, int row, int zoom) {
        MapSettings settings = MapSettings.getInstance();
        String tileScheme = scheme != null ? scheme : settings.getSetting("MAP-SCHEME");
        String url = urlTemplate;
        if (url.isEmpty()) {
            url = MapSettings.getTileUrl(tileScheme, width != null ? width : mapId);
            String host = settings.getSetting(TILE_HOST_KEY);
            if (StringUtils.isNotEmpty(host)) {
                url = url.replaceFirst("^[a-z]+://[^/]+", host);
            }
        }
        // The tile numbers go in first, so no setting value is taken for a placeholder.
        url = url.replace("SERVER-NUMBER", Integer.toString(serverNumber.getAndIncrement() % 4 + 1))
                .replace("ZOOM", Integer.toString(zoom))
                .replace("COL", Integer.toString(col))
                .replace("ROW", Integer.toString(row));
        for (String key : SETTING_KEYS) {
            url = url.replace(key, StringUtils.nullToEmpty(settings.getSetting(key)));
        }
        return url.replace("MAP-SCHEME", StringUtils.nullToEmpty(tileScheme));
    }
}
