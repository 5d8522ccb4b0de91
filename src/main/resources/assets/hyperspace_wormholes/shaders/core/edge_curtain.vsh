#version 150

in vec3 Position;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 CornerOffset;

out vec3 viewDir;

void main() {
    vec3 pos = Position + CornerOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    viewDir = pos;
}
