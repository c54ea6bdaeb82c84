package com.here.android.mpa.internal;

/**
 * A request that is told when it was cancelled before its response was delivered.
 */
public interface CancellableServerRequest {

    void onCancelled();
}
