#version 150

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// Mixes the copied frame toward its grey by the vertex alpha; blending is off, so alpha stays 1.
void main() {
    vec3 colour = texture(Sampler0, texCoord0).rgb;
    float grey = dot(colour, vec3(0.299, 0.587, 0.114));
    fragColor = vec4(mix(colour, vec3(grey), vertexColor.a), 1.0);
}
