package com.here.android.mpa.internal;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The Android container of the map view. It keeps the context and the shared settings.
 */
public abstract class MapViewBase extends ViewGroup {
    protected Context context;
    protected MapSettings mapSettings;
    protected MapApplicationContext applicationContext;

    public MapViewBase(Context context) {
        super(context);
        this.context = context;
        // onDraw advances the gestures each frame.
        setWillNotDraw(false);
    }
}
