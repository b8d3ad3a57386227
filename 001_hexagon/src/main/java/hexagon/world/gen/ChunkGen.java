/*
 * Fills each 16 by 16 column of a chunk with a surface layer: octave noise at a skewed position
 * wrapped onto a circle gives the height, and the top three blocks of it that land inside the
 * chunk become grass, or sand about one time in five.
 */
package hexagon.world.gen;

import hexagon.world.Block;
import hexagon.world.Chunk;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import java.util.Random;

public class ChunkGen {
    private NoiseGenOctaves gen;
    private World           world;

    public ChunkGen(World world, Random random) {
        this.world = world;
        this.gen = new NoiseGenOctaves(random, 7);
    }

    public void genChunk(Chunk chunk) {
        int chunkX = chunk.x() * 16;
        int chunkY = chunk.y() * 16;
        int chunkZ = chunk.z() * 16;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                double x = chunkX + i;
                // skewed z is wrapped onto a circle, so the terrain repeats every 1024 units of it
                double zTemp = chunkZ + j + x / 2.0;
                // The skewed coordinate becomes a point on a circle of radius 256 in the y and z
                // plane of the noise.
                double y = ((Math.sin(zTemp * 2 * Math.PI / 1024.0) * 1024.0) / 4.0);
                double z = ((Math.cos(zTemp * 2 * Math.PI / 1024.0) * 1024.0) / 4.0);
                double scale = 0.002;
                double amplitude = 100;

                // Truncated toward zero, then made chunk-local: with chunkY 16 and a scaled value
                // of 20.7 the height is 4, so blocks go at local y 4, 3 and 2.
                int height = (int) (gen.genNoiseOctaves(x * scale, y * scale, z * scale) * amplitude) - chunkY;

                // top three layers of the column, where they fall inside this chunk
                if (height >= 0 && height < 16)
                    chunk.setBlock(new Block(i, height, j, Math.random() < 0.8 ? BlockType.grass : BlockType.sand, chunk));
                if (height - 1 >= 0 && height - 1 < 16)
                    chunk.setBlock(new Block(i, height - 1, j, Math.random() < 0.8 ? BlockType.grass : BlockType.sand, chunk));
                if (height - 2 >= 0 && height - 2< 16)
                    chunk.setBlock(new Block(i, height - 2, j, Math.random() < 0.8 ? BlockType.grass : BlockType.sand, chunk));
            }
        }
    }
}
