// Stand-in for the native media previewer's texture info: what VideoTexture.updateTexture returns
// for the frame last drawn into the texture.
package com.melsatra.arvmedia.previewer;

public class TextureInfo {

    private final int textureId;
    private final long mediaTime;
    private final long originalPts;

    /**
     * @param textureId   the GL texture holding the frame, or -1 when no frame has been drawn
     * @param mediaTime   the frame's place on the previewer's timeline, in ms
     * @param originalPts the frame's presentation time in its source file, in ms
     */
    public TextureInfo(int textureId, long mediaTime, long originalPts) {
        this.textureId = textureId;
        this.mediaTime = mediaTime;
        this.originalPts = originalPts;
    }

    public int getTextureId() {
        return textureId;
    }

    public long getMediaTime() {
        return mediaTime;
    }

    public long getOriginalPts() {
        return originalPts;
    }
}
