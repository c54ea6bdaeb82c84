package com.here.android.mpa.internal;

/**
 * Thrown when a server request cannot be queued or its response cannot be delivered.
 */
public class ServerRequestException extends RuntimeException {
}
