package com.here.android.mpa.internal;

/**
 * A named base map, provider or overlay, such as "normal.day" or "traffic". Two events with the
 * same name are equal.
 */
public class MapEvent {

    private final String name;

    public MapEvent(String name) {
        this.name = name;
    }

    /**
     * @return the name, used as the renderer's key.
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MapEvent && name.equals(((MapEvent) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
