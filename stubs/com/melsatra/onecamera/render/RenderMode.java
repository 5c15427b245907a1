// Stand-in for the camera device SDK: whether frames are decoded straight to the targets or drawn by a GL renderer.
package com.melsatra.onecamera.render;

public class RenderMode {
    public final RenderMethod method;

    private RenderMode(RenderMethod method) {
        this.method = method;
    }

    public static RenderMode directDecoding() {
        return new RenderMode(null);
    }

    public static RenderMode withGlRenderer(RenderMethod method) {
        return new RenderMode(method);
    }
}
