package com.melsatra.insta360.arutils.source;

/**
 * A frame already in a GL texture. An external (OES) texture is fed by a video decoder, so it
 * counts as video; a plain texture holds a picture.
 */
public class TextureSource extends BaseSource {
    private boolean isOESTexture;
    private boolean dualStream;

    TextureSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setIsOESTexture(boolean isOESTexture) {
        this.isOESTexture = isOESTexture;
    }

    public void setDualStream(boolean dualStream) {
        this.dualStream = dualStream;
    }

    public boolean isDualStream() {
        return dualStream;
    }

    @Override
    public SOURCE_TYPE getType() {
        return isOESTexture ? SOURCE_TYPE.VIDEO : SOURCE_TYPE.IMAGE;
    }
}
