precision mediump float;

uniform sampler2D u_Texture;
uniform float u_AmbientLight;

varying vec4 v_Color;
varying vec2 v_TexCoordinate;
varying float v_Light;

void main() {
  vec4 texel = texture2D(u_Texture, v_TexCoordinate);
  float light = clamp(v_Light + u_AmbientLight, 0.0, 1.0);
  gl_FragColor = vec4(texel.rgb * v_Color.rgb * light, texel.a * v_Color.a);
}
