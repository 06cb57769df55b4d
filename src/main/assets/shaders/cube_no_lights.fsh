precision mediump float;

// Without lights: the texture, shaded by how much the face turns towards the viewer.
uniform sampler2D u_Texture;

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoord0;

void main() {
    vec4 colour = texture2D(u_Texture, v_TexCoord0);
    gl_FragColor = vec4(colour.rgb * (0.6 + 0.4 * abs(normalize(v_Normal).z)), colour.a);
}
