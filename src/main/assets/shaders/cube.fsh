precision mediump float;

// Four point lights in eye space (w = 1).
uniform vec4 u_Light1Pos[4];
uniform sampler2D u_Texture;
uniform vec4 u_TintColour;

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoord0;

void main() {
    vec3 normal = normalize(v_Normal);
    float light = 0.35;
    for (int i = 0; i < 4; i++) {
        vec3 toLight = normalize(u_Light1Pos[i].xyz - v_Position);
        light += 0.3 * max(dot(normal, toLight), 0.0);
    }
    vec4 colour = texture2D(u_Texture, v_TexCoord0) * u_TintColour;
    gl_FragColor = vec4(colour.rgb * min(light, 1.0), colour.a);
}
