/*
 * Checks toBlockCoords against each neighbour face of one hexagon and across the z seam of the
 * ring, then the chunk conversions, their wrap, and both superMod overloads.
 */
package hexagon.util;

import static hexagon.model.HexagonModel.y60;
import static org.junit.Assert.assertEquals;

import hexagon.world.Block;

import org.junit.Test;
import org.lwjgl.util.vector.Vector3f;

public class MathUtilTest {
	@Test
	public void toBlockCoordsFindsTheHexagonAndLayerThatHoldAPoint() {
		Vector3f block = new Vector3f(), place = new Vector3f();
		int x = -3, z = 2;
		for(byte[] o : Block.neighbourOffsets) {
			// Just short of the face toward each neighbour, and just past it.
			for(float f : new float[]{0.49f, 0.51f}) {
				// The centre of hexagon (x, z) in layer 2, from 1.5x and y60·(2z+x), moved a
				// fraction f toward neighbour o's centre.
				Vector3f point = new Vector3f(1.5f*(x+f*o[0]), 2.5f+f*o[1], y60*(2*(z+f*o[2])+x+f*o[0]));
				MathUtil.toBlockCoords(point, block, place);
				// At 0.49 the point stays in its own cell; at 0.51 it lies in the neighbour's.
				int n = f < 0.5f ? 0 : 1;
				assertEquals(new Vector3f(x+n*o[0], (float) Math.floor(point.y), z+n*o[2]), block);
			}
		}
		// The z term y60·(2·(-1)+x) is the centre of cell z -1, which wraps to 4095; 0.3 along x
		// is 0.2 in block units, and y -0.25 falls in layer -1 at 0.75.
		MathUtil.toBlockCoords(new Vector3f(1.5f*x+0.3f, -0.25f, y60*(-2+x)), block, place);
		assertEquals(new Vector3f(x, -1, 4095), block);
		assertEquals(0.75f, place.y, 1e-6);
		assertEquals(0.2f, place.x, 1e-6);
	}
	
	@Test
	public void chunkCoordsWrapOntoTheRing() {
		Vector3f real = new Vector3f(), chunk = new Vector3f();
		MathUtil.chunkCoordsToReal(new Vector3f(3.5f, -2.5f, 10.5f), real);
		MathUtil.realCoordsToChunk(real, chunk);
		assertEquals(3.5f, chunk.x, 1e-5);
		assertEquals(-2.5f, chunk.y, 1e-5);
		assertEquals(10.5f, chunk.z, 1e-4);
		MathUtil.realCoordsToChunk(new Vector3f(0, 0, -y60), chunk);
		// x 0 and real z -y60 give chunk z -0.5, wrapped to 255.5.
		assertEquals(255.5f, chunk.z, 1e-4);
		assertEquals(255, MathUtil.fitChunkZ(-1));
		assertEquals(0, MathUtil.fitChunkZ(256));
		// (-5 % 4096 + 4096) % 4096 is 4091.
		assertEquals(4091, MathUtil.superMod(-5, 4096));
		assertEquals(255.5f, MathUtil.superMod(-0.5f, 256), 0);
	}
}
