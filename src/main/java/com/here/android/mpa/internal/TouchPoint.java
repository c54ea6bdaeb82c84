/*
 * Holds one touch pointer's id and a mutable position that setValues lets a caller reuse, and
 * compares touch points by position alone.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;

class TouchPoint
{
  int pointerId;
  private PointF point = new PointF();

  public TouchPoint(float x, float y, int pointerId)
  {
    this.point.x = x;
    this.point.y = y;
    this.pointerId = pointerId;
  }

  public void setValues(float x, float y, int pointerId)
  {
    this.point.x = x;
    this.point.y = y;
    this.pointerId = pointerId;
  }

  /**
   * Returns the internal PointF, so changes to it move this touch point.
   */
  public PointF getPoint()
  {
    return this.point;
  }

  public int getPointerId()
  {
    return this.pointerId;
  }

  /**
   * Euclidean distance: points (0, 0) and (3, 4) give 5.0.
   */
  public double distanceTo(TouchPoint other)
  {
    float dx = other.point.x - this.point.x;
    float dy = other.point.y - this.point.y;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Equality ignores pointerId, so two pointers at the same position are equal.
   */
  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof TouchPoint))
      return false;
    TouchPoint touchPoint = (TouchPoint)other;
    return (this.point.x == touchPoint.point.x) && (this.point.y == touchPoint.point.y);
  }

  @Override
  public int hashCode()
  {
    int xBits = Float.floatToIntBits(this.point.x);
    int yBits = Float.floatToIntBits(this.point.y);
    return (xBits + 259) * 37 + yBits;
  }

  @Override
  public String toString()
  {
    return "TouchPoint x: " + this.point.x + " y:" + this.point.y;
  }
}
