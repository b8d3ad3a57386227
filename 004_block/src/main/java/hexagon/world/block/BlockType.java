package hexagon.world.block;

import hexagon.model.HexagonModel;

/**
 * Defines a type of block. Specifies the graphical appearance of the ground and
 * walls.
 */
public class BlockType {

	// List of all the blocks in the world. Initialized statically.
	public static final BlockType grass, sand;

	static {
		// Runs when BlockType is first used, so HexagonModel.theModel must already be set by then.
		int texID = HexagonModel.theModel.getTextureID();
		grass = new BlockType(texID, 0);
		// Both types share one texture and differ only in texture position.
		sand = new BlockType(texID, 1);

	}

	public int texID, texCoords;

	public BlockType(int textureID, int texturePosition) {
		this.texID = textureID;
		this.texCoords = texturePosition;
	}

}
