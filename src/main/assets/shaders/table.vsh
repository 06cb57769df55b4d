uniform mat4 u_MatrixMVP;
uniform mat4 u_MatrixMV;
uniform mat4 u_MatrixNormal;

attribute vec3 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TexCoord0;

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoord0;

void main() {
    // Eye space, where the lights are given.
    v_Position = (u_MatrixMV * vec4(a_Position, 1.0)).xyz;
    v_Normal = (u_MatrixNormal * vec4(a_Normal, 0.0)).xyz;
    v_TexCoord0 = a_TexCoord0;
    gl_Position = u_MatrixMVP * vec4(a_Position, 1.0);
}
