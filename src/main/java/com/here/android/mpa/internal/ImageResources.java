package com.here.android.mpa.internal;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Images the renderer needs before any tile has arrived.
 */
public class ImageResources {

    private static byte[] blankTileImage;

    /**
     * @return a PNG of one light grey pixel, drawn stretched over tiles that have no image yet.
     */
    public static synchronized byte[] getBlankTileImage() {
        if (blankTileImage == null) {
            Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            pixel.eraseColor(0xFFE8E8E8);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            pixel.compress(Bitmap.CompressFormat.PNG, 100, png);
            blankTileImage = png.toByteArray();
        }
        return blankTileImage;
    }
}
