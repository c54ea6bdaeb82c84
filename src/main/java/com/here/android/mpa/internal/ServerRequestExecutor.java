package com.here.android.mpa.internal;

/**
 * Runs server requests in the background and hands each result to the request's listener.
 */
public interface ServerRequestExecutor {

    void enqueue(ServerRequest request) throws ServerRequestException;
}
