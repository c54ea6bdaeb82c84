package com.here.android.mpa.internal;

import java.io.InputStream;
import java.net.URL;

/**
 * One HTTP request run by ServerRequestDispatcher. It is a GET unless getContent() returns a body;
 * the body of a successful answer goes to parseResponse on a delivery thread, before the listener
 * is told.
 */
public abstract class ServerRequest {

    private final URL url;
    private volatile ServerRequestListener listener;
    private volatile boolean cancelled = false;
    private int responseCode = -1;
    private int attemptCount;
    private long requestTime;
    private long responseTime;

    protected ServerRequest(URL url, ServerRequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public URL getUrl() {
        return url;
    }

    public ServerRequestListener getListener() {
        return listener;
    }

    public void setListener(ServerRequestListener listener) {
        this.listener = listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * @return the body to POST; the library's requests are GETs and send none.
     */
    public byte[] getContent() {
        return null;
    }

    public boolean useEmptyContentType() {
        return false;
    }

    public String getContentType() {
        return null;
    }

    public abstract void parseResponse(InputStream stream);

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
}
