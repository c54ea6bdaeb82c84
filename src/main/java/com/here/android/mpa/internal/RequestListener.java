package com.here.android.mpa.internal;

/**
 * The listener of a tile's RequestTask: a server request listener that a cancelled tile detaches.
 */
public interface RequestListener extends ServerRequestListener {
}
