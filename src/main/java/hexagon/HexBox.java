/*
 * Tests whether the box stands on a block. It adds the offset to the position within the block,
 * moves any whole-block overflow into a copy of blockCoords, and checks the world block one step
 * below.
 */
package hexagon;

import hexagon.world.World;

import org.lwjgl.util.vector.Vector3f;

public class HexBox {
	
	private final float radius, height;
	private final Vector3f offset;
	
	public HexBox(float radius, float height, Vector3f offset) {
		this.radius = radius;
		this.height = height;
		this.offset = offset;
	}
	
	public boolean willCollide(Vector3f _blockCoords, Vector3f _placeInBlock, Vector3f velocity, float timeStep, World world) {
		Vector3f placeInBlock = Vector3f.add(_placeInBlock, offset, null);
		Vector3f blockCoords = new Vector3f(_blockCoords);
		float diff = (int) (placeInBlock.x+0.5f);
		blockCoords.x += diff;
		placeInBlock.x -= diff;
		// Y uses Math.round: with placeInBlock.y 0.2 and offset -3.5 the sum is -3.3, so
		// blockCoords.y drops by 3 and -0.3 remains.
		diff = Math.round(placeInBlock.y);
		blockCoords.y += diff;
		placeInBlock.y -= diff;
		diff = (int) (placeInBlock.z+0.5f);
		blockCoords.z += diff;
		placeInBlock.z -= diff;
		
		if(world.getBlock((int)blockCoords.x, (int)blockCoords.y-1, (int)blockCoords.z) != null)
			return true;
		
		return false;
	}
}
