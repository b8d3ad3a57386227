#version 330

layout(location = 0) in vec3 vertex;
layout(location = 1) in vec2 textureCoords;
layout(location = 2) in ivec3 block;
layout(location = 3) in int texCoords;

uniform mat4 projectionMatrix;
uniform mat4 viewMatrix;
uniform vec3 cam;
uniform int blocksPerRow;
uniform float radius;
uniform float totalSize;

out vec2 passTextureCoords;

const float y60 = 0.8660254;

void main() {
	vec3 position = vec3(1.5 * block.x, block.y, y60 * float(2 * block.z + block.x)) + vertex;
	// The ring: z is taken the short way round from the camera and bent around a circle of the
	// ring's radius, whose axis lies radius above the camera, so the ground curves up ahead.
	float turn = 6.2831853 * radius;
	float dz = position.z - cam.z;
	dz -= turn * floor(dz / turn + 0.5);
	float distance = radius + cam.y - position.y;
	position.y = cam.y + radius - distance * cos(dz / radius);
	position.z = cam.z + distance * sin(dz / radius);
	gl_Position = projectionMatrix * viewMatrix * vec4(position, 1.0);

	// The tile's column is in the low 16 bits of texCoords and its row in the high ones. Half a
	// texel is left out at the tile's edges, so its neighbours never show.
	vec2 tile = vec2(texCoords & 0xffff, texCoords >> 16);
	float inset = 0.5 * blocksPerRow / sqrt(totalSize);
	passTextureCoords = (tile + inset + textureCoords * (1.0 - 2.0 * inset)) / blocksPerRow;
}
