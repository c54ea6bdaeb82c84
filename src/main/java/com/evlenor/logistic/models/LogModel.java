/*
 * Immutable log entry whose toString gives the line that is written to the log file.
 */
package com.evlenor.logistic.models;

/**
 * One entry of the app's local diagnostic log.
 */
public class LogModel {
    public final String time;
    public final String message;
    public final String detail;

    public LogModel(String time, String message, String detail) {
        this.time = time;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public String toString() {
        // A null detail leaves the last part empty, e.g. "t | GPS | ".
        return time + " | " + message + " | " + (detail != null ? detail : "");
    }
}
