// Stand-in for the camera device SDK: how the GL renderer lays out the stream.
package com.melsatra.onecamera.render;

public enum RenderMethod {
    PlanarKeep
}
