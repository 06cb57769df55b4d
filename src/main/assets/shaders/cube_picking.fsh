precision mediump float;

// The piece's number in rgb; alpha gets the fragment's linear depth, 0 at the near plane and
// 1 at the far plane.
uniform vec4 u_Color;
uniform float u_NearPlane;
uniform float u_FarPlane;

void main() {
    float n = u_NearPlane;
    float f = u_FarPlane;
    float zNdc = gl_FragCoord.z * 2.0 - 1.0;
    float eyeDepth = 2.0 * n * f / (f + n - zNdc * (f - n));
    gl_FragColor = vec4(u_Color.rgb, (eyeDepth - n) / (f - n));
}
