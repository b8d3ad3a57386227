/*
 * Sums independent noise layers into fractal noise: layer i is weighted by 2 to the power minus i
 * and sampled at 2 to the power i times the input frequency, so seven layers have weights
 * totalling 127/64.
 */
package hexagon.world.gen;

import java.util.Random;

public class NoiseGenOctaves {
    private final int       octaves;
    private final NoiseGen[] noises;

    public NoiseGenOctaves(Random random, int octaves) {
        this.octaves = octaves;
        this.noises = new NoiseGen[octaves];
        for (int i = 0; i < octaves; i++)
            noises[i] = new NoiseGen(random);
    }

    public double genNoiseOctaves(double x, double y, double z) {
        double amplitude = 1.0;
        double result = 0.0;
        for(int i = 0; i < octaves; i ++) {
            result += amplitude * noises[i].noise(x / amplitude, y / amplitude, z / amplitude);
            amplitude /= 2.0;
        }
        return result;
    }
}
