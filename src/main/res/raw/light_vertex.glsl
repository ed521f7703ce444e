uniform mat4 u_MVP;
uniform mat4 u_MVMatrix;
uniform mat4 u_Model;
uniform vec3 u_LightPos;
uniform float u_LightScale;
uniform float u_IsFloor;

attribute vec4 a_Position;
attribute vec4 a_Color;
attribute vec3 a_Normal;
attribute vec2 a_TexCoordinate;

varying vec4 v_Color;
varying vec2 v_TexCoordinate;
varying float v_Light;

void main() {
  vec3 position = vec3(u_MVMatrix * a_Position);
  vec3 normal = normalize(vec3(u_MVMatrix * vec4(a_Normal, 0.0)));
  float diffuse = max(dot(normal, normalize(u_LightPos - position)), 0.0);
  v_Light = mix(diffuse * u_LightScale, 1.0, u_IsFloor);
  v_Color = a_Color;
  v_TexCoordinate = a_TexCoordinate;
  gl_Position = u_MVP * a_Position;
}
