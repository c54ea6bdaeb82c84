/*
 * Eagerly built single instance; getInstance is its only other member.
 */
package com.here.android.mpa.internal;

/**
 * Process-wide map configuration.
 */
public class MapConfig {
    private static final MapConfig instance = new MapConfig();

    public static MapConfig getInstance() {
        return instance;
    }
}
