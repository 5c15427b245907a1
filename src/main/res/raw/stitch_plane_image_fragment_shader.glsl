precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uTexture;
uniform mat4 uTextureMatrix;
uniform mat4 uPreRotation;
uniform mat4 uPostRotation;
uniform mat4 uRotMat;
uniform float uWidth;
uniform float uHeight;
uniform float uBlendAngle;
uniform int uLeftCircleMirror;
uniform int uAlphaRecalculate;

const float PI = 3.14159265;
const float HALF_FOV = 100.0;

vec2 circleCoord(vec3 d, float centerU, out float angle) {
    angle = atan(length(d.xy), d.z);
    float r = degrees(angle) / HALF_FOV * 0.25;
    float beta = atan(d.y, d.x);
    return vec2(centerU + r * cos(beta), 0.5 + 2.0 * r * sin(beta));
}

void main() {
    float theta = (1.0 - vTextureCoord.y) * PI;
    float phi = (1.0 - vTextureCoord.x) * 2.0 * PI;
    vec3 dir = vec3(sin(theta) * cos(phi), sin(theta) * sin(phi), -cos(theta));
    dir = (uPostRotation * (uPreRotation * vec4(dir, 0.0))).xyz;
    float leftAngle;
    float rightAngle;
    vec2 left = circleCoord((uRotMat * vec4(dir, 0.0)).xyz, 0.75, leftAngle);
    vec2 right = circleCoord((uRotMat * vec4(-dir.x, -dir.y, dir.z, 0.0)).xyz, 0.25, rightAngle);
    if (uLeftCircleMirror == 1) {
        right.x = 0.5 - right.x;
    }
    float alpha = clamp((uBlendAngle / 2.0 + 90.0 - degrees(leftAngle)) / uBlendAngle, 0.0, 1.0);
    if (uAlphaRecalculate == 1) {
        alpha = pow(alpha, 1.0 / 2.2);
    }
    vec4 color = texture2D(uTexture, (uTextureMatrix * vec4(left, 0.0, 1.0)).xy) * alpha
            + texture2D(uTexture, (uTextureMatrix * vec4(right, 0.0, 1.0)).xy) * (1.0 - alpha);
    gl_FragColor = vec4(color.rgb, 1.0);
}
