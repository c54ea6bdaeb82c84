package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * The map's copyright logo and its offset from the map's bottom-right corner.
 */
public class CopyrightView {
    ImageView logoView;
    private View map;

    public CopyrightView(Context context) {
        logoView = new ImageView(context);
        // placeholder logo: a dark grey bar
        GradientDrawable logo = new GradientDrawable();
        logo.setColor(0x99333333);
        logo.setSize(96, 24);
        logoView.setImageDrawable(logo);
    }

    public void attach(View map) {
        this.map = map;
    }

    /** Eight density-independent pixels in from the corner. */
    public Point getOffset() {
        int inset = -(int) (8 * map.getResources().getDisplayMetrics().density);
        return new Point(inset, inset);
    }
}
