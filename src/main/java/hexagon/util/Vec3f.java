/*
 * A mutable triple of floats with public fields and no behaviour.
 */
package hexagon.util;

public class Vec3f {
	public float x, y, z;
}
