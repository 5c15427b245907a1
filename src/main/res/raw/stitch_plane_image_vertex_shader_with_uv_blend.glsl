uniform mat4 uMVPMatrix;
uniform int uUseRSC;
uniform int uOptimizeAlphaForWp;
attribute vec4 aPosition;
attribute vec2 aTextureCoord;
// Per-vertex rolling-shutter turn (a quaternion), read when uUseRSC is 1.
attribute vec4 aRSCRotation;
varying vec2 vTextureCoord;
varying vec4 vRSCRotation;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = aTextureCoord;
    vRSCRotation = uUseRSC == 1 ? aRSCRotation : vec4(0.0, 0.0, 0.0, 1.0);
}
