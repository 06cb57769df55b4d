uniform mat4 u_MatrixMVP;

attribute vec3 a_Position;

void main() {
    gl_Position = u_MatrixMVP * vec4(a_Position, 1.0);
}
