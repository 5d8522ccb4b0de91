#version 150

uniform sampler2D Sampler0;
uniform float SkyAngle;

in vec3 viewDir;

out vec4 fragColor;

// The curtain shows the sky texture, turned by the sky's angle around the vertical axis.
void main() {
    vec3 dir = normalize(viewDir);
    float u = fract(atan(dir.z, dir.x) / 6.2831853 + SkyAngle);
    float v = 0.5 - asin(clamp(dir.y, -1.0, 1.0)) / 3.1415927;
    fragColor = texture(Sampler0, vec2(u, v));
}
