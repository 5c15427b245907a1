precision mediump float;
varying vec2 vTextureCoord;
varying vec4 vRSCRotation;
uniform sampler2D uTexture;
uniform sampler2D uSecondaryTexture;
uniform sampler2D uAlphaTexture;
uniform mat4 uTextureMatrix;
uniform mat4 uPreRotation;
uniform mat4 uPostRotation;
uniform mat4 uLeftRotMat;
uniform mat4 uRightRotMat;
uniform mat4 uLeftOffsetMatrix;
uniform mat4 uRightOffsetMatrix;
uniform mat4 uMapParams;
uniform float uWidth;
uniform float uHeight;
uniform int uLeftCircleMirror;
uniform int uAlphaRecalculate;
uniform int uDualTexture;
uniform int uOptimizeAlphaForWp;

const float PI = 3.14159265;

float lensMap(float deg) {
    return (((uMapParams[0][0] * deg + uMapParams[0][1]) * deg + uMapParams[0][2]) * deg
            + uMapParams[0][3]) * deg + uMapParams[1][0];
}

// Where direction dir falls in a lens whose circle is (centre x, centre y, radius) in pixels;
// angle is its angle from the lens axis.
vec2 lensCoord(vec3 dir, mat4 rotMat, mat4 offsetMat, vec3 circle, out float angle) {
    vec3 d = (offsetMat * (rotMat * vec4(dir, 0.0))).xyz;
    float blendWidth = uMapParams[1][2];
    angle = min(atan(length(d.xy), d.z), radians((blendWidth + 180.0) / 2.0 + 10.0));
    float r = lensMap(degrees(angle)) / lensMap(uMapParams[1][1] / 2.0) * circle.z;
    float beta = atan(d.y, d.x);
    return vec2((circle.x + r * cos(beta)) / uMapParams[1][3], (circle.y + r * sin(beta)) / uMapParams[2][0]);
}

vec3 rotateByQuaternion(vec3 v, vec4 q) {
    return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v);
}

void main() {
    float theta = (1.0 - vTextureCoord.y) * PI;
    float phi = (1.0 - vTextureCoord.x) * 2.0 * PI;
    vec3 dir = vec3(sin(theta) * cos(phi), sin(theta) * sin(phi), -cos(theta));
    dir = (uPostRotation * (uPreRotation * vec4(dir, 0.0))).xyz;
    dir = rotateByQuaternion(dir, vRSCRotation);
    float leftAngle;
    float rightAngle;
    vec2 left = lensCoord(dir, uLeftRotMat, uLeftOffsetMatrix, vec3(uMapParams[2][1], uMapParams[2][2], uMapParams[2][3]), leftAngle);
    vec2 right = lensCoord(dir, uRightRotMat, uRightOffsetMatrix, vec3(uMapParams[3][0], uMapParams[3][1], uMapParams[3][2]), rightAngle);
    if (uLeftCircleMirror == 1) {
        right.x = 0.5 - right.x;
    }
    float blendWidth = uMapParams[1][2];
    float alpha = clamp((blendWidth / 2.0 + 90.0 - degrees(leftAngle)) / blendWidth, 0.0, 1.0);
    if (uAlphaRecalculate == 1) {
        alpha = pow(alpha, 1.0 / 2.2);
    }
    vec4 leftColor = texture2D(uTexture, (uTextureMatrix * vec4(left, 0.0, 1.0)).xy);
    vec4 rightColor = uDualTexture == 1 ? texture2D(uSecondaryTexture, (uTextureMatrix * vec4(right, 0.0, 1.0)).xy)
            : texture2D(uTexture, (uTextureMatrix * vec4(right, 0.0, 1.0)).xy);
    if (uOptimizeAlphaForWp == 1) {
        float u = atan(dir.y, dir.x) / (2.0 * PI) + 0.5;
        float v = acos(clamp(dir.z, -1.0, 1.0)) / PI;
        leftColor.rgb *= 1.0 + texture2D(uAlphaTexture, vec2(u, v * 0.5)).r;
        rightColor.rgb *= 1.0 + texture2D(uAlphaTexture, vec2(u, 0.5 + v * 0.5)).r;
    }
    gl_FragColor = vec4((leftColor * alpha + rightColor * (1.0 - alpha)).rgb, 1.0);
}
