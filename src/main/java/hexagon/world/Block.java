package hexagon.world;

import hexagon.world.block.BlockType;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Block {
	public final short coords;
	protected Chunk chunk;
	public final BlockType blockType;

	/** A bitmask of the sides that the block will be rendered on. */
	protected byte sidesToRender;
	protected boolean willUpdate = false;
	
	public static final byte[][] neighbourOffsets = {//Offsets (x, y, z) to the eight neighbouring blocks
		{0, 1, 0}, //Top
		{0, -1, 0},//Bottom
		{1, 0, 0}, //Right
		{0, 0, 1}, //Front
		{-1, 0, 1},//Front Left
		{-1, 0, 0},//Left
		{0, 0, -1},//Back
		{1, 0, -1} //Back Right
	};

	public Block(int x, int y, int z, BlockType blockType, Chunk chunk){
		this(Chunk.encodeCoords(x, y, z), blockType, chunk);
	}

	public Block(short coordsInChunk, BlockType blockType, Chunk chunk){
		this.coords = coordsInChunk;
		this.blockType = blockType;
		this.chunk = chunk;
		this.sidesToRender = 0;
	}

	public int x() {
		// Coords hold local x in bits 8-11, y in bits 4-7 and z in bits 0-3. Example: coords 0x3A5
		// in chunk x 2 gives 32 | 3 = 35.
		return chunk.x << 4 | (coords >> 8) & 0xf;
	}
	public int y() {
		return chunk.y << 4 | (coords >> 4) & 0xf;
	}
	public int z() {
		return chunk.z << 4 | coords & 0xf;
	}
	
	public byte sidesToRender(){
		return sidesToRender;
	}
	
	/**
	 * Called when the block is removed from the world (and therefore also from any chunk it is added to).
	 * @param noUpdate if true, the neighbouring blocks are not added to the update list
	 */
	public void onRemove(final boolean noUpdate){
		if(!noUpdate){
			for (int i = 0; i < 8; i++) {
				long coords = World.encodeBlockCoords(x() + neighbourOffsets[i][0], y() + neighbourOffsets[i][1], z() + neighbourOffsets[i][2]);
				Block b = chunk.world.getBlock(coords);
					if(b != null){
						chunk.world.addBlockToUpdateList(coords, b);
				}
			}
		}
		// The chunk is cleared only after the loop, because x(), y() and z() read it.
		this.chunk = null;
	}

	/**
	 * Called at end of the frame that this block is added to the updateList.
	 */
	public void onUpdate(){
		byte sides = 0;
		for (int i = 0; i < 8; i++) {
			long coords = World.encodeBlockCoords(x() + neighbourOffsets[i][0], y() + neighbourOffsets[i][1], z() + neighbourOffsets[i][2]);
			Block b = chunk.world.getBlock(coords);
			if(b == null){//Need to render on this side
				sides |= (1 << i);
			}else if((b.sidesToRender & 1 << ((i < 2 ? 1-i: (((i-2+3) % 6) + 2)))) != 0){ //The block on this side is rendering on the side facing this one
				chunk.world.addBlockToUpdateList(coords, b);
			}
		}
		sidesToRender = sides;
	}

	protected void saveBlock(ByteBuffer to, FileChannel fc) {
		if(to.remaining() < 4){
			chunk.world.saveBufferFull.accept(fc);
		}
		to.putShort(coords);
		to.putShort(blockType.id);
	}
}
