// Part of the native exporter stand-in: the GL context its render thread makes current before it
// calls the TextureFilter, as the native exporter does with EGL.
package com.melsatra.arvmedia.exporter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class GLThread {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final EGL10 mEgl = (EGL10) EGLContext.getEGL();
    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;

    /** Makes a GLES 2 context with a width x height off-screen surface current on this thread. */
    GLThread(int width, int height) {
        mDisplay = mEgl.eglGetDisplay(null);
        mEgl.eglInitialize(mDisplay, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        mEgl.eglChooseConfig(mDisplay, new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE}, configs, 1, new int[1]);
        mContext = mEgl.eglCreateContext(mDisplay, configs[0], null, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        mSurface = mEgl.eglCreatePbufferSurface(mDisplay, configs[0],
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    void release() {
        mEgl.eglMakeCurrent(mDisplay, null, null, null);
        mEgl.eglDestroySurface(mDisplay, mSurface);
        mEgl.eglDestroyContext(mDisplay, mContext);
        mEgl.eglTerminate(mDisplay);
    }
}
