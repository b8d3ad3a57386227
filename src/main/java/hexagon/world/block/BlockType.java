/*
 * Keeps each constructed block type in a shared static map keyed by its short id, and builds grass
 * and sand once during class initialization.
 */
package hexagon.world.block;

import gnu.trove.map.hash.TShortObjectHashMap;

import hexagon.model.HexagonModel;

public class BlockType {
	public static TShortObjectHashMap<BlockType> blockTypes = new TShortObjectHashMap<BlockType>();
	
	public short id;
	public int texID;
	public int texCoords;
	
	public BlockType(int id, int texID, int texCoords) {
		this.id = (short) id;
		this.texID = texID;
		this.texCoords = texCoords;
		
		// A repeated id replaces the earlier entry in the map.
		blockTypes.put(this.id, this);
	}
	
	public static final BlockType grass;
	public static final BlockType sand;
	
	static {
		// all block types share the model's texture
		int texID = HexagonModel.theModel.getTextureID();
		// This runs after blockTypes is assigned because static initializers run in textual order.
		grass = new BlockType(1, texID, 0);
		sand = new BlockType(2, texID, 1 << 16);
	}
}
