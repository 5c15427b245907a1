// Stand-in for the native video exporter's per-frame GPU hook (arvmedia.exporter.TextureFilter).
package com.melsatra.arvmedia.exporter;

import java.nio.ByteBuffer;

/**
 * Called by the exporter on its GL thread: init once with the source and target sizes and the
 * target framebuffer, filter for each decoded frame, deinit at the end. The tailClear methods get
 * the decoded pixels before upload.
 */
public interface TextureFilter {

    int init(int width, int height, int targetWidth, int targetHeight, boolean isOesTexture, int targetFbo, boolean yRotated);

    int filter(Frame frame);

    DashBoardImage getDashboardData(long ptsMs);

    void deinit();

    void tailClearNV12(ByteBuffer dataY, ByteBuffer dataUV, int width, int height);

    void tailClearI420(ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV, int width, int height);

    void tailClearRGBA(ByteBuffer data, int width, int height);

    /** One decoded frame. */
    class Frame {
        public int textureId;
        public int secTextureId;
        public int blurIndex;
        public boolean renderTarget;
        public boolean waterMarkOff;
        public long rawPtsMs;
    }

    /** ARGB_8888 pixels of the dashboard overlay, width x height. */
    class DashBoardImage {
        private int width;
        private int height;
        private byte[] data;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }
}
