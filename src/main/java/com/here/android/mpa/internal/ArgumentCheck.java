package com.here.android.mpa.internal;

public class ArgumentCheck {
    /** Throws IllegalArgumentException with the message for a null argument. */
    public static void notNull(Object argument, String message) {
        if (argument == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
