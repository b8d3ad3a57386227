package hexagon.util;

import static hexagon.model.HexagonModel.y60;

import hexagon.Camera;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class MathUtil {
	private static final Vector3f xAxis = new Vector3f(1, 0, 0), yAxis = new Vector3f(0, 1, 0), zAxis = new Vector3f(0, 0, 1);
	
	/**
	 * fov is the vertical field of view in degrees.
	 */
	public static Matrix4f projectionMatrix(float fov, float aspect, float near, float far, Matrix4f dest) {
		if(dest == null)
			dest = new Matrix4f();
		float f = (float) (1/Math.tan(Math.toRadians(fov)/2));
		dest.setZero();
		dest.m00 = f/aspect;
		dest.m11 = f;
		dest.m22 = -(far+near)/(far-near);
		dest.m23 = -1;
		dest.m32 = -2*far*near/(far-near);
		return dest;
	}
	
	/**
	 * Forward is (sin yaw, 0, cos yaw) and right is (cos yaw, 0, -sin yaw), so the view looks
	 * along +z before the last flip of z onto OpenGL's -z. A positive pitch looks down.
	 */
	public static Matrix4f viewMatrix(Camera camera, Matrix4f dest) {
		if(dest == null)
			dest = new Matrix4f();
		dest.setIdentity();
		dest.m22 = -1;
		dest.rotate(camera.rotation.z, zAxis);
		dest.rotate(-camera.rotation.x, xAxis);
		dest.rotate(-camera.rotation.y, yAxis);
		dest.translate(new Vector3f(-camera.position.x, -camera.position.y, -camera.position.z));
		return dest;
	}
	
	/**
	 * Finds the hexagon that holds the point by rounding its cube coordinates, and its layer.
	 * placeInBlock gets what is left, in block units. z is wrapped onto the ring's 4096 blocks.
	 */
	public static void toBlockCoords(Vector3f position, Vector3f blockCoords, Vector3f placeInBlock) {
		float x = position.x/1.5f, z = position.z/(2*y60)-x/2, s = -x-z;
		float rx = Math.round(x), rz = Math.round(z), rs = Math.round(s);
		float dx = Math.abs(rx-x), dz = Math.abs(rz-z), ds = Math.abs(rs-s);
		if(dx > dz && dx > ds)
			rx = -rz-rs;
		else if(dz > ds)
			rz = -rx-rs;
		float y = (float) Math.floor(position.y);
		placeInBlock.set(x-rx, position.y-y, z-rz);
		blockCoords.set(rx, y, superMod((int) rz, 4096));
	}
	
	/**
	 * The linear inverse of chunkCoordsToReal, with z wrapped onto the ring's 256 chunks.
	 */
	public static void realCoordsToChunk(Vector3f real, Vector3f chunk) {
		float x = real.x/1.5f;
		chunk.set(x, real.y, superMod(real.z/(2*y60)-x/2, 256));
	}
	
	public static void chunkCoordsToReal(Vector3f chunk, Vector3f real) {
		real.set(1.5f*chunk.x, chunk.y, y60*(2*chunk.z+chunk.x));
	}
	
	public static int fitChunkZ(int z) {
		return superMod(z, 256);
	}
	
	/**
	 * A modulo whose result is never negative, for example superMod(-1, 256) is 255.
	 */
	public static int superMod(int a, int b) {
		return (a%b+b)%b;
	}
	
	public static float superMod(float a, float b) {
		float m = a%b;
		return m < 0 ? (m+b)%b : m;
	}
}
