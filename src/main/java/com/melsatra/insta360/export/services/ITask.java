package com.melsatra.insta360.export.services;

/**
 * An export task running one request.
 */
public interface ITask {
    Request getRequest();

    boolean isRunning();

    void cancel();
}
