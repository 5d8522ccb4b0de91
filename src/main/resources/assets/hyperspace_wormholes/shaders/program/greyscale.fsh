#version 150

uniform sampler2D DiffuseSampler;
uniform sampler2D MaskSampler;
uniform sampler2D SkySampler;

// x: mask on, y: distance cap, z: mask size in texels, w: creep phase.
uniform vec4 MaskInfo;
uniform mat4 InverseView;
uniform vec3 MaskOrigin;
uniform float SkyAngle;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 colour = texture(DiffuseSampler, texCoord).rgb;
    vec3 grey = vec3(dot(colour, vec3(0.299, 0.587, 0.114)));
    if (MaskInfo.x > 0.5) {
        // The view ray through this pixel meets the ground plane; past the rim, the sky shows.
        vec4 far = InverseView * vec4(texCoord * 2.0 - 1.0, 1.0, 1.0);
        vec3 ray = normalize(far.xyz / far.w);
        if (ray.y < 0.0) {
            vec3 hit = ray * min(MaskOrigin.y / ray.y, MaskInfo.y);
            vec2 cell = (hit.xz - MaskOrigin.xz) / MaskInfo.z;
            float inside = texture(MaskSampler, cell).r;
            float u = fract(atan(ray.z, ray.x) / 6.2831853 + SkyAngle);
            vec3 sky = texture(SkySampler, vec2(u, 0.5 - asin(ray.y) / 3.1415927)).rgb;
            grey = mix(sky, grey, inside);
        }
    }
    fragColor = vec4(grey, 1.0);
}
