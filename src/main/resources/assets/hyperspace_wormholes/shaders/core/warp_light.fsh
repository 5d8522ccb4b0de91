#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// No alpha cut-off: a colour with alpha 0 still adds light.
void main() {
    fragColor = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
}
