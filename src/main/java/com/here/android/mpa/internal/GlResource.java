package com.here.android.mpa.internal;

/**
 * A GL object id waiting to be deleted on the GL thread.
 */
public class GlResource {
    public enum GlResourceType {
        VBO, TEXTURE
    }

    private final int id;
    private final GlResourceType type;

    public GlResource(int id, GlResourceType type) {
        this.id = id;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public GlResourceType getType() {
        return type;
    }
}
