/*
 * Builds a new PositionIndicator on each create call; the factory itself is constructed with a
 * map's context and MapDisplay.
 */
package com.here.android.mpa.internal;

import android.content.Context;

import com.here.android.mpa.mapping.PositionIndicator;

/**
 * Builds the position indicator of a map.
 */
public class PositionIndicatorFactory {
    private final Context context;
    private final MapDisplay map;

    public PositionIndicatorFactory(Context context, MapDisplay map) {
        this.context = context;
        this.map = map;
    }

    static PositionIndicator create(PositionIndicatorFactory factory) {
        return new PositionIndicator();
    }
}
