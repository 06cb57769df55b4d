uniform mat4 MVP;

attribute vec3 a_Position;

void main() {
    gl_Position = MVP * vec4(a_Position, 1.0);
}
