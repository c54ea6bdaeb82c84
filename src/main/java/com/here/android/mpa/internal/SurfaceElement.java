package com.here.android.mpa.internal;

/**
 * Something placed on the GL surface, with a pixel offset from the top-left corner and a pixel
 * size.
 */
public class SurfaceElement {
    protected int offsetX;
    protected int offsetY;
    protected int width;
    protected int height;
    protected int unusedOffset;
}
