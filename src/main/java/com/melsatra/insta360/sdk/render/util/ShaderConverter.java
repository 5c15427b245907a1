package com.melsatra.insta360.sdk.render.util;

/**
 * Turns a fragment shader written for picture textures into one for video frames: the textures
 * the renderer feeds (uTexture and uSecondaryTexture) become external (OES) textures. Other
 * samplers, such as uAlphaTexture, stay plain 2D textures. The models call the one conversion
 * under three names.
 */
public class ShaderConverter {
    public static final String OES_EXTENSION = "#extension GL_OES_EGL_image_external : require\n";
    private static final String[] VIDEO_SAMPLERS = {"uTexture", "uSecondaryTexture"};

    public static String convertForVideo(String shader) {
        if (shader == null || shader.contains("samplerExternalOES")) {
            return shader;
        }
        String result = shader;
        for (String name : VIDEO_SAMPLERS) {
            result = result.replaceAll("sampler2D(\\s+" + name + "\\s*;)", "samplerExternalOES$1");
        }
        return OES_EXTENSION + result;
    }

    public static String convert(String shader) {
        return convertForVideo(shader);
    }

    public static String toVideoShader(String shader) {
        return convertForVideo(shader);
    }
}
