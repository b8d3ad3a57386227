package hexagon.world.gen;

import hexagon.world.Block;
import hexagon.world.Chunk;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import java.util.Random;

public class ChunkGen {

	private NoiseGenOctaves gen;
	private World world;

	public ChunkGen(World world, Random random) {
		this.world = world;
		gen = new NoiseGenOctaves(random, 7);
	}

	public void genChunk(Chunk chunk) {
		int cx, cy, cz;

		cx = chunk.x * Chunk.chunkSize;
		cy = chunk.y * Chunk.chunkSize;
		cz = chunk.z * Chunk.chunkSize;

		for (int i = 0; i < Chunk.chunkSize; i++) {
			for (int j = 0; j < Chunk.chunkSize; j++) {
				double x, y, z;
				x = cx + i;
				z = cz + j + x / 2.0;
				// wrap the sheared z coordinate onto a circle so the terrain repeats every 1024 blocks
				y = Math.sin(2.0 * Math.PI * z / 1024) * 1024 / 4;
				z = Math.cos(2.0 * Math.PI * z / 1024) * 1024 / 4;
				double scale, magnitude;
				scale = 0.002;
				magnitude = 100;
				// Surface height relative to this chunk's base y; noise 0.5 with cy 32 gives 50 -
				// 32 = 18.
				int height = (int) (gen.genNoiseOctaves(x * scale, y * scale, z * scale) * magnitude) - cy;
				// Above 24, h would start past 16 and the loop would place nothing anyway.
				if (height > 24)
					continue;
				// Fills at most 8 blocks below the surface, clipped to 0..15, so height 18 fills
				// rows 10 to 15.
				int h = Math.max(height - 8, 0);
				int hLim = height < Chunk.chunkSize ? height : Chunk.chunkSize;
				for (; h < hLim; h++) {
					chunk.setBlock(new Block(i, h, j, Math.random() < 0.8 ? BlockType.grass : BlockType.sand, chunk));
				}
			}
		}

	}

}
