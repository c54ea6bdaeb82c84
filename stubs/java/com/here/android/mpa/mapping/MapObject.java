// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

/** An object an app puts on the map. */
public abstract class MapObject extends ViewObject {
    private boolean visible = true;

    @Override
    public Type getBaseType() {
        return Type.USER_OBJECT;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
