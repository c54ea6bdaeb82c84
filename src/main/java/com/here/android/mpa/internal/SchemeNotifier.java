package com.here.android.mpa.internal;

/**
 * The map engine's side of the scheme: the scheme it renders and whether it renders tiles.
 */
public class SchemeNotifier {
    private volatile String scheme;
    private volatile boolean tileRenderingEnabled;

    /** The scheme changed. */
    void onSchemeChanged(String oldScheme, String newScheme) {
        scheme = newScheme;
    }

    /** A tile source outside here.com now serves this scheme. */
    void onExternalTileSource(String scheme) {
        this.scheme = scheme;
    }

    void setTileRenderingEnabled(boolean enabled, String scheme) {
        tileRenderingEnabled = enabled;
        this.scheme = scheme;
    }
}
