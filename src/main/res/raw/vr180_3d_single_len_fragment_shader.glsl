precision mediump float;
varying vec2 vTextureCoord;
varying vec2 vSecondTextureCoord;
varying vec2 vAlpha;
varying vec3 vWpAlphaCoord;
uniform sampler2D uTexture;
uniform sampler2D uSecondaryTexture;
uniform sampler2D uAlphaTexture;
uniform mat4 uTextureMatrix;
uniform mat4 uPreRotation;
uniform mat4 uPostRotation;
uniform mat4 uRotMat;
uniform float uBlendAngle;
uniform float uWidth;
uniform float uHeight;
uniform float uOptimizeAlphaForWp;
uniform int uAlphaRecalculate;
uniform int uIsPlanarModel;
uniform int uDualTexture;
uniform float uLenFov;
uniform float uMiddle;

const float PI = 3.14159265;

// uv through the texture's own transform.
vec2 frameCoord(vec2 uv) {
    return (uTextureMatrix * vec4(uv, 0.0, 1.0)).xy;
}

// The left lens is in uTexture; the right one too, or in uSecondaryTexture for a dual stream.
vec4 leftColor(vec2 uv) {
    return texture2D(uTexture, frameCoord(uv));
}

vec4 rightColor(vec2 uv) {
    // Legacy (version 5) offsets mirror the right lens's u, which can leave 0..1.
    if (uAlphaRecalculate == 1) {
        uv.x = fract(uv.x);
    }
    if (uDualTexture == 1) {
        return texture2D(uSecondaryTexture, frameCoord(uv));
    }
    return texture2D(uTexture, frameCoord(uv));
}

// The waterproof colour gains (stored as gain - 1) of the left (upper half) and right (lower
// half) lens at the direction vWpAlphaCoord.
vec2 wpGains() {
    vec3 d = normalize(vWpAlphaCoord);
    float u = atan(d.y, d.x) / (2.0 * PI) + 0.5;
    float v = acos(clamp(d.z, -1.0, 1.0)) / PI;
    return vec2(1.0 + texture2D(uAlphaTexture, vec2(u, v * 0.5)).r,
                1.0 + texture2D(uAlphaTexture, vec2(u, 0.5 + v * 0.5)).r);
}

vec4 blend(vec4 left, vec4 right, vec2 weights) {
    if (uOptimizeAlphaForWp > 0.5) {
        vec2 gains = wpGains();
        left.rgb *= gains.x;
        right.rgb *= gains.y;
    }
    vec4 color = left * weights.x + right * weights.y;
    color.a = 1.0;
    return color;
}

void main() {
    vec4 color = blend(leftColor(vTextureCoord), vec4(0.0), vec2(vAlpha.x, 0.0));
    gl_FragColor = vec4(color.rgb, 1.0);
}
