package com.here.android.mpa.internal;

/**
 * Told when a request has finished: after its response was parsed, and also after each failed
 * attempt, so possibly several times for one request.
 */
public interface ServerRequestListener {

    void onRequestFinished(ServerRequest request);
}
