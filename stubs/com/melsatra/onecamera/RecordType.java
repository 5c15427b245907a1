// Stand-in for the camera device SDK: what a recording came from.
package com.melsatra.onecamera;

public enum RecordType {
    Camera
}
