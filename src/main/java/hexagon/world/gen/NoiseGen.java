package hexagon.world.gen;

import java.util.Random;

/**
 * Smooth gradient noise in three dimensions: each lattice point gets one of twelve gradients
 * through a table shuffled by the Random, and the values in between are blended with a smooth
 * curve. Values lie about between -1 and 1.
 */
public class NoiseGen {
	private static final int[][] gradients = {{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
			{1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};
	
	private final int[] table = new int[512];
	/**
	 * Moves each generator's lattice, so that octaves don't all meet 0 at the same points.
	 */
	private final double offsetX, offsetY, offsetZ;
	
	public NoiseGen(Random random) {
		offsetX = random.nextDouble()*256;
		offsetY = random.nextDouble()*256;
		offsetZ = random.nextDouble()*256;
		for(int i = 0; i < 256; i++)
			table[i] = i;
		for(int i = 255; i > 0; i--) {
			int j = random.nextInt(i+1), t = table[i];
			table[i] = table[j];
			table[j] = t;
		}
		System.arraycopy(table, 0, table, 256, 256);
	}
	
	public double noise(double x, double y, double z) {
		x += offsetX;
		y += offsetY;
		z += offsetZ;
		double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
		int X = (int) fx & 255, Y = (int) fy & 255, Z = (int) fz & 255;
		x -= fx;
		y -= fy;
		z -= fz;
		double u = fade(x), v = fade(y), w = fade(z);
		int a = table[X]+Y, aa = table[a]+Z, ab = table[a+1]+Z, b = table[X+1]+Y, ba = table[b]+Z, bb = table[b+1]+Z;
		return lerp(w, lerp(v, lerp(u, grad(table[aa], x, y, z), grad(table[ba], x-1, y, z)),
				lerp(u, grad(table[ab], x, y-1, z), grad(table[bb], x-1, y-1, z))),
				lerp(v, lerp(u, grad(table[aa+1], x, y, z-1), grad(table[ba+1], x-1, y, z-1)),
				lerp(u, grad(table[ab+1], x, y-1, z-1), grad(table[bb+1], x-1, y-1, z-1))));
	}
	
	private static double fade(double t) {
		return t*t*t*(t*(t*6-15)+10);
	}
	
	private static double lerp(double t, double a, double b) {
		return a+t*(b-a);
	}
	
	private static double grad(int hash, double x, double y, double z) {
		int[] g = gradients[hash%12];
		return g[0]*x+g[1]*y+g[2]*z;
	}
}
