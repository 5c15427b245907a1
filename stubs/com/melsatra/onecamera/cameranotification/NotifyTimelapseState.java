// Stand-in for the camera device SDK: interval shooting progress (notification 81).
package com.melsatra.onecamera.cameranotification;

public class NotifyTimelapseState {
    private final int interval_count;

    public NotifyTimelapseState(int intervalCount) {
        this.interval_count = intervalCount;
    }

    public int getInterval_count() {
        return interval_count;
    }
}
