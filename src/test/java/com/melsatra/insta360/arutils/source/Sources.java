package com.melsatra.insta360.arutils.source;

/** Sources for tests, made as the source factory makes them. */
public class Sources {
    public static ImageSource image(int width, int height, String offset) {
        return new ImageSource(width, height, offset, null);
    }

    /** A frame in a GL texture; an external (OES) one holds video. */
    public static TextureSource texture(int width, int height, String offset, boolean oes) {
        TextureSource source = new TextureSource(width, height);
        source.updateOffset(offset);
        source.setIsOESTexture(oes);
        return source;
    }
}
