// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.common;

import android.graphics.Bitmap;

/** A marker icon. */
public class Image {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
