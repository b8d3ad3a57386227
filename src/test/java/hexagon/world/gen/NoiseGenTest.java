/*
 * Checks NoiseGen at 2000 random points in a cube of side 20. Values stay within about -1 to 1 and
 * span more than 1. A step of 0.001 changes them by less than 0.01. Equal seeds agree exactly, and
 * another seed differs at more than 1900 points.
 */
package hexagon.world.gen;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class NoiseGenTest {
	@Test
	public void noiseIsSmoothBoundedAndFollowsTheSeed() {
		NoiseGen noise = new NoiseGen(new Random(5)), same = new NoiseGen(new Random(5)), other = new NoiseGen(new Random(6));
		Random points = new Random(1);
		double min = 0, max = 0;
		int differ = 0;
		for(int i = 0; i < 2000; i++) {
			double x = points.nextDouble()*20-10, y = points.nextDouble()*20-10, z = points.nextDouble()*20-10;
			double v = noise.noise(x, y, z);
			min = Math.min(min, v);
			max = Math.max(max, v);
			assertEquals(v, noise.noise(x+1e-3, y-1e-3, z+1e-3), 1e-2);
			assertEquals(v, same.noise(x, y, z), 0);
			if(v != other.noise(x, y, z))
				differ++;
		}
		assertTrue(min > -1.1 && max < 1.1 && max-min > 1);
		assertTrue(differ > 1900);
	}
}
