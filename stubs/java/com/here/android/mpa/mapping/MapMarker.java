// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.internal.MapObjectHelper;
import com.here.android.mpa.internal.MarkerInfoBubble;

/** An icon at a coordinate. */
public class MapMarker extends MapObject {
    private GeoCoordinate coordinate;
    private Image icon;

    public MapMarker(GeoCoordinate coordinate, Image icon) {
        this.coordinate = coordinate;
        this.icon = icon;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    /** One marker at a time has its info bubble open. */
    public boolean isInfoBubbleVisible() {
        return MarkerInfoBubble.getMarker() == this;
    }

    public void showInfoBubble() {
        MarkerInfoBubble.setMarker(this);
        MapObjectHelper.getImpl(this).setInfoBubbleVisible(true);
    }

    public void hideInfoBubble() {
        if (isInfoBubbleVisible()) {
            MarkerInfoBubble.setMarker(null);
            MapObjectHelper.getImpl(this).setInfoBubbleVisible(false);
        }
    }
}
