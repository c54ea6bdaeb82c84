package com.here.android.mpa.internal;

import android.graphics.Bitmap;

import com.here.android.mpa.common.Image;

/**
 * Turns a public Image, such as a marker icon, into the Android bitmap that is drawn.
 */
public class IconBitmapFactory {

    private final Image image;

    private IconBitmapFactory(Image image) {
        this.image = image;
    }

    public static IconBitmapFactory from(Image image) {
        return new IconBitmapFactory(image);
    }

    /**
     * @return the image's bitmap, or null for an image without one.
     */
    public Bitmap getBitmap() {
        return image.getBitmap();
    }
}
