package com.here.android.mpa.internal;

/**
 * Told once when a request has finished: after its response was parsed, or after its last failed
 * attempt.
 */
public interface ServerRequestListener {

    void onRequestFinished(ServerRequest request);
}
