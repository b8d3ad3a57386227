#version 330

in vec2 passTextureCoords;

uniform sampler2D atlas;
uniform int side;
uniform float glow = 1.0;

out vec4 colour;

// Each face direction gets its own shade, so that blocks of one colour still show their shape.
const float light[8] = float[8](1.0, 0.45, 0.85, 0.75, 0.6, 0.55, 0.65, 0.8);

void main() {
	colour = vec4(texture(atlas, passTextureCoords).rgb * light[side] * glow, 1.0);
}
