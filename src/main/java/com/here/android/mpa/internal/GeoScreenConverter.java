/*
 * Converts between geographic coordinates and view pixels for a MapDisplay, using normalized
 * Mercator values from MercatorProjection multiplied by the map's pixel scale. Conversions measure
 * offsets from the screen center or the view's middle, so setCenterFromSize must be called first.
 * toScreenPoint maps a coordinate to pixels. toGeoCoordinate and toBoundingBox turn pixel offsets
 * back into normalized units and then into coordinates.
 */
package com.here.android.mpa.internal;

import android.graphics.Point;
import android.graphics.PointF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

public class GeoScreenConverter extends MapComponent
{
  /**
   * Half the view size in pixels; stays (0, 0) until setCenterFromSize is called.
   */
  private PointF center = new PointF();
  MapDisplay map;

  public GeoScreenConverter(MapDisplay map)
  {
    this.map = map;
  }

  /**
   * Arguments come as height then width; height 800 and width 480 give a center of (240, 400).
   */
  public void setCenterFromSize(float scale, float height, float width)
  {
    this.center.set(width / 2.0F, height / 2.0F);
  }

  public boolean isMapReady()
  {
    return (this.map.getZoomLevel() >= 2.0D) && (this.map.getViewWidth() > 0.0F) && (this.map.getViewHeight() > 0.0F);
  }

  public Point toScreenPoint(GeoCoordinate coordinate)
  {
    GeoCoordinate mapCenter = this.map.getCenterCoordinate();
    int scale = this.map.getPixelScale();
    Point result;
    if ((this.center != null) && (mapCenter != null) && (coordinate != null))
    {
      // The pixel is the center plus the normalized offset times the scale, truncated toward zero:
      // scale 1000, center x 240, map center x 0.5 and coordinate x 0.501 give 240 + 1 = 241.
      int x = (int)(this.center.x - (MercatorProjection.toNormalizedX(mapCenter) - MercatorProjection.toNormalizedX(coordinate)) * scale);
      int y = (int)(this.center.y - scale * (MercatorProjection.toNormalizedY(mapCenter) - MercatorProjection.toNormalizedY(coordinate)));
      result = new Point(x, y);
    }
    else
    {
      // Null when the map reports no center coordinate or the coordinate is null.
      result = null;
    }
    return result;
  }

  public GeoCoordinate toGeoCoordinate(float x, float y)
  {
    GeoCoordinate centerCoordinate = this.map.toGeoCoordinate(this.center);
    int scale = this.map.getPixelScale();
    // The pixel offset from the view's middle, divided by the scale, gives the normalized offset:
    // x 340 in a 480-wide view at scale 1000 adds 0.1.
    double mercatorX = MercatorProjection.toNormalizedX(centerCoordinate) + (x - this.map.getViewWidth() / 2.0D) / scale;
    double mercatorY = MercatorProjection.toNormalizedY(centerCoordinate) + (y - this.map.getViewHeight() / 2.0D) / scale;
    return MercatorProjection.toGeoCoordinate(mercatorX, mercatorY);
  }

  public GeoBoundingBox toBoundingBox(float x1, float y1, float x2, float y2, GeoBoundingBox box)
  {
    return toBoundingBox(x1, y1, x2, y2, box, this.map.getPixelScale());
  }

  public GeoBoundingBox toBoundingBox(float x1, float y1, float x2, float y2, GeoBoundingBox box, int scale)
  {
    GeoCoordinate centerCoordinate = this.map.toGeoCoordinate(this.center);
    double mercatorX1 = MercatorProjection.toNormalizedX(centerCoordinate) + (x1 - this.map.getViewWidth() / 2.0D) / scale;
    double mercatorY1 = MercatorProjection.toNormalizedY(centerCoordinate) + (y1 - this.map.getViewHeight() / 2.0D) / scale;
    double mercatorX2 = MercatorProjection.toNormalizedX(centerCoordinate) + (x2 - this.map.getViewWidth() / 2.0D) / scale;
    double mercatorY2 = MercatorProjection.toNormalizedY(centerCoordinate) + (y2 - this.map.getViewHeight() / 2.0D) / scale;
    GeoCoordinate first = new GeoCoordinate(MercatorProjection.yToLatitude(mercatorY1), MercatorProjection.xToLongitude(mercatorX1));
    GeoCoordinate second = new GeoCoordinate(MercatorProjection.yToLatitude(mercatorY2), MercatorProjection.xToLongitude(mercatorX2));
    return new GeoBoundingBox(first, second);
  }

  public Point getScreenPoint(GeoCoordinate coordinate)
  {
    return toScreenPoint(coordinate);
  }
}
