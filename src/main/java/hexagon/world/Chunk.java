/*
 * Keeps one 16 by 16 by 16 cube of blocks and fills it in the constructor, either from its save
 * file or from the world's landscape generator. Blocks come in through setBlock, which queues them
 * for update in the world and retires any block they replace. Removing a block, or the whole
 * chunk, first drops every render list entry named by the block's side bits, then calls the
 * block's onRemove. Saving and loading use the save and read buffers held by the World, with each
 * block stored as a 4 byte record.
 */
package hexagon.world;

import hexagon.world.block.BlockType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * A chunk is of size 16 * 16 * 16.
 */
public class Chunk{
	public static final int chunkSize = 16;
	public static final int ringSize = chunkSize * chunkSize;
	public static final int totalSize = chunkSize * chunkSize * chunkSize;
     

	protected World world;
	/**
	 * Stays null until the first setBlock; it is indexed by the short from encodeCoords, 0 to
	 * 4095.
	 */
	protected Block[] blocks;

	public final int x, y, z;
	
	public Chunk(final int x, final int y, final int z,
			final World world){
		this(x, y, z, world, false);
	}

	public Chunk(final int x, final int y, final int z,
			final World world, final boolean genNew){
		this.x = x;
		this.y = y;
		this.z = z;
		this.world = world;
		
		// A false result from loadFromFile, or genNew, makes the generator fill the chunk instead.
		if(!genNew && loadFromFile())
		return;
		world.landscapeGen.genChunk(this);
	}
	

	public Block getBlock(final short block){
		return (this.blocks != null ? this.blocks[block] : null);
	}
	/**
	 * Only the low 4 bits of each coordinate count, so x = 17 reads the same slot as x = 1.
	 */
	public Block getBlock(final int x, final int y, final int z){
		return (this.blocks != null ? this.blocks[encodeCoords(x, y, z)] : null); 
	}
	/**
	 * Adds the given block to the chunk.
	 * @param block
	 * @return The block added.
	 */
	public Block setBlock(final Block block) {
		// The block is queued for update under its world coordinates before it is stored.
		long coords = World.encodeBlockCoords(this.x, this.y, this.z, block.coords);
		
		world.addBlockToUpdateList(coords, block);
		
		if (this.blocks == null) this.blocks = new Block[totalSize];
		
		Block previous = this.blocks[block.coords];
		this.blocks[block.coords] = block;
		// A replaced block leaves the render lists as in removeBlock, and its neighbours update.
		if(previous != null) {
			// The replaced block sat at the same position, so its render list entries use the same
			// coords.
			for (int i = 0; i < 8; i++) if((previous.sidesToRender & (1 << i)) != 0) world.removeFromRenderList(i, coords);
			previous.onRemove(false);
		}
		
		return block;
	}
	/**
	 * Removes the block at the given position (relative to the chunk)
	 * @param x, y, z
	 * @return The block removed
	 */
	public Block removeBlock(int x, int y, int z){
		short coords = encodeCoords(x, y, z);
		long wCoords = World.encodeBlockCoords(this.x, this.y, this.z, coords);
		if(blocks == null || blocks[coords] == null) return null;
		Block b = blocks[coords];
		blocks[coords] = null;
		// Bit i of sidesToRender matches index i of Block.neighbourOffsets, and each set bit means
		// an entry in render list i.
		if(b.sidesToRender != 0) for (int i = 0; i < 8; i++) {
			if((b.sidesToRender & (1 << i)) != 0) world.removeFromRenderList(i, wCoords);
		}
		b.onRemove(false);
		return b;
	}

	/**
	 * Called when the chunk is removed from the world.
	 */
	public void onRemove(final boolean noUpdate){
		// This runs first because saveChunk reads world fields, and world is nulled at the end.
		saveChunk();
		if (this.blocks != null){
			long thisChunk = World.encodeCoords(x, y, z);
			for (short coords = 0; coords < this.blocks.length; coords++) {
				Block b; 
				if((b = this.blocks[coords]) != null) {
					if(b.sidesToRender != 0) for (int i = 0; i < 8; i++) {
						if((b.sidesToRender & (1 << i)) != 0) world.removeFromRenderList(i, World.encodeBlockCoords(thisChunk, coords));
					}
					b.onRemove(false);
				}
			}
			Arrays.fill(this.blocks, null);
		}
		this.world = null;
	}
	
	public static short encodeCoords(final int x, final int y, final int z){
		// For example, x = 3, y = 5, z = 10 gives 768 + 80 + 10 = 858.
		return (short)(((x & 0xf) << 8) | ((y & 0xf) << 4) | (z & 0xf));
	}
	
	protected void saveChunk(){
		// With no save folder or no blocks, nothing is written and any old file stays.
		if(world.saveFolder == null || this.blocks == null) return;
		world.saveBuffer.clear();
		
		   try {
			   File file = new File(world.saveFolder, "chunks");
			   file.mkdirs();
			   file = new File(file, x + "." + y + "." + z + ".dat");
			   // Deleting and recreating the file drops any trailing bytes left by a longer
			   // earlier save.
			   if(file.exists())
			      file.delete();
			   file.createNewFile();
			   try(RandomAccessFile rFile = new RandomAccessFile(file, "rw")) {
				FileChannel fc = rFile.getChannel();
				
				//Header
				world.saveBuffer.put("HX".getBytes());//Magic bytes
				world.saveBuffer.put((byte) 0);//Major chunkfile version
				world.saveBuffer.put((byte) 1);//Minor chunkfile version
				
				
				// Each stored block adds its coords and type id; saveBlock flushes the buffer when
				// fewer than 4 bytes remain.
				for (Block b : blocks) if(b != null) b.saveBlock(world.saveBuffer, fc);
				
				 //Output contents of buffer
				world.saveBufferFull.accept(fc);
			   }
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	private boolean loadFromFile() {
		if(world.saveFolder == null) return false;
		world.readBuffer.clear();
		File file = new File(world.saveFolder, "chunks/" + x + "." + y + "." + z + ".dat");
		if(!file.exists()) return false;
		try(RandomAccessFile rFile = new RandomAccessFile(file, "r"); FileChannel fc = rFile.getChannel()) {
			
			
			// The 4 header bytes are read into the last 4 positions of the buffer, then reread
			// from there.
			world.readBuffer.position(world.readBuffer.limit() - 4);
			fc.read(world.readBuffer);
			world.readBuffer.position(world.readBuffer.limit() - 4);
			if(world.readBuffer.get() == 'H' && world.readBuffer.get() == 'X'){//magic HX?
				// Byte 0 becomes the high half (major) and byte 1 the low half (minor), so the
				// saved header gives 0x0001.
				short version = world.readBuffer.getShort();

				// Clearing lets the block records fill the whole buffer.
				world.readBuffer.clear();
				
				switch((version >> 8) & 0xf){//Major version
					default:System.err.println("Chunkfile has an unsupported major version: " + (version >>> 8) + ".\n\tFilepath: " + file.getAbsolutePath());
						break;
					case 0:
						switch(version & 0xf){//Minor version
							default: System.err.println("Chunkfile has an unsupported minor version: " + (version & 0xf) + ".\n\tFilepath: " + file.getAbsolutePath());
							break;
							case 1:
								// Each read is flipped and parsed as whole 4 byte records, and
								// clear then discards the bytes left over.
								while(fc.read(world.readBuffer) > 0){
									world.readBuffer.flip();
									while(world.readBuffer.remaining() >= 4){
										final short coords = world.readBuffer.getShort();
										if(coords < 0) System.out.println("Nooo!");
										final short blockType = world.readBuffer.getShort();
										// Loading goes through setBlock, so every loaded block is
										// also queued for update.
										setBlock(new Block(coords, BlockType.blockTypes.get(blockType), this));
									}
									world.readBuffer.clear();
								}
							 break;
						}
					break;
				}

			}else{
				System.err.println("Chunkfile is not a valid chunkfile.\n\tFilepath: " + file.getAbsolutePath());
			}
		} catch (IOException e) {
			// A file that can't be read gives the chunk new ground, as a missing one does.
			e.printStackTrace();
			return false;
		}
		// True whenever the file opened without an IOException, even with a bad header or version,
		// so the generator is then skipped.
		return true;
	}
}
