// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.common;

/** Anything on the map that a pick at a screen point can return. */
public abstract class ViewObject {
    public enum Type {
        USER_OBJECT
    }

    public abstract Type getBaseType();
}
