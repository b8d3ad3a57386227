package hexagon.world;

import hexagon.world.block.BlockType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class Chunk {
	public static final int clusterCircumference = 64;
	public static final int ringSize = 1024;
	public static final int totalSize = 16384;
	
	protected Cluster cluster;
	protected Block[] blocks;
	public final short coords;
	
	public Chunk(int x, int y, int z, Cluster cluster) {
		this(x, y, z, cluster, false);
	}
	
	public Chunk(int x, int y, int z, Cluster cluster, boolean genNew) {
		this.coords = encodeCoords(x, y, z);
		this.cluster = cluster;
		
		if (genNew || !loadFromFile()) cluster.world.landscapeGen.genChunk(this);
	}
	
	/**
	 * Returns the x component of this chunks local coordinates.
	 */
	public int localX() {
		return coords >> 8 & 0x0F;
	}

	/**
	 * Returns the y component of this chunks local coordinates.
	 */
	public int localY() {
		return coords >> 4 & 0x0F;
	}

	/**
	 * Returns the z component of this chunks local coordinates.
	 */
	public int localZ() {
		return coords & 0x0F;
	}
	
	public int x() {
		// World x is cluster x times 16 plus local x. For example, cluster 2 and local 5 give 37.
		return (cluster.x() << 4) | ((coords >> 8) & 0x0F);
	}
	
	public int y() {
		return (cluster.y() << 4) | ((coords >> 4) & 0x0F);
	}
	
	public int z() {
		return (cluster.z() << 4) | (coords & 0x0F);
	}
	
	/**
	 * Returns a numerical representation of this chunks world coordinates.
	 */
	public long worldCoords() {
		// Chunk coords are always 0..0xFFF, so the OR fills only the 12 bits freed by the shift.
		return (cluster.coords << 12) | coords;
	}
	
	/**
	 * Returns the block at a given coordinate.
	 */
	public Block getBlock(short block) {
		return blocks != null ? blocks[block] : null;
	}
	
	/**
	 * Returns the block at a given coordinate.
	 */
	public Block getBlock(int x, int y, int z) {
		return blocks != null ? blocks[encodeCoords(x, y, z)] : null;
	}
	
	/**
	 * Adds a block to this chunk, replacing any previous block.
	 */
	public Block setBlock(Block block) {
		long coords = World.encodeBlockCoords(cluster.coords, this.coords, block.coords);
		
		cluster.world.addBlockToUpdateList(coords, block);
		
		// The block array is allocated on the first set, and getBlock returns null until then.
		if (blocks == null) blocks = new Block[4096];
		Block previous = blocks[block.coords];
		blocks[block.coords] = block;
		
		// The old block leaves the render lists and is notified only after it is no longer
		// reachable from the array.
		if (previous != null) {
			for (int i = 0; i < 8; ++i) if ((previous.sidesToRender & (1 << i)) != 0) cluster.world.removeFromRenderList(i, coords);
			previous.onRemove(false);
		}
		
		return block;
	}
	
	/**
	 * Removes the block with the given coordinates from this chunk.
	 * 
	 * @return The removed block.
	 */
	public Block removeBlock(int x, int y, int z) {
		short coords = encodeCoords(x, y, z);
		long wCoords = World.encodeBlockCoords(cluster.coords, this.coords, coords);
		if (blocks == null || blocks[coords] == null) return null;
		
		Block removed = blocks[coords];
		blocks[coords] = null;
		
		if (removed.sidesToRender != 0) {
			// Each set bit i of sidesToRender means the block is in render list i.
			for (int i = 0; i < 8; ++i) {
				if ((removed.sidesToRender & (1 << i)) != 0) {
					cluster.world.removeFromRenderList(i, wCoords);
				}
			}
		}
		removed.onRemove(false);
		return removed;
	}
	
	public void onRemove(boolean noUpdate) {
		saveChunk();
		
		if (blocks != null) {
			for (short coords = 0; coords < blocks.length; ++coords) {
				Block block;
				if ((block = blocks[coords]) == null)
					continue;

				// Removed block from it's rendering list.
				if (block.sidesToRender != 0) {
					for (int i = 0; i < 8; ++i) {
						if ((block.sidesToRender & (1 << i)) != 0) {
							cluster.world.removeFromRenderList(i, World.encodeBlockCoords(cluster.coords, this.coords, coords));
						}
					}
				}

				block.onRemove(noUpdate);
			}
			Arrays.fill(blocks, null);
		}
		
		// Cleared last because the loop above needs cluster.world and cluster.coords.
		cluster = null;
	}

	/**
	 * Each axis keeps only its low 4 bits, so inputs wrap modulo 16: x goes to bits 8-11, y to
	 * bits 4-7 and z to bits 0-3. For example (1, 2, 3) gives 0x123 = 291. The result is always
	 * 0..4095, a valid index into the 4096-slot arrays.
	 */
	public static short encodeCoords(int x, int y, int z) {
		return (short) ((x & 0x0F) << 8 | (y & 0x0F) << 4 | z & 0x0F);
	}
	
	protected void saveChunk() {
	}
	
	private boolean loadFromFile() {
		if (cluster.world.saveFolder != null) {
			cluster.world.readBuffer.clear();
			File file = new File(cluster.world.saveFolder, "chunks/" + x() + "." + y() + "." + z() + ".dat");
			if (!file.exists()) return false;
			try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
				
				// Check file validity
				cluster.world.readBuffer.position(cluster.world.readBuffer.limit() - 4);
				channel.read(cluster.world.readBuffer);
				cluster.world.readBuffer.position(cluster.world.readBuffer.limit() - 4);
				if (cluster.world.readBuffer.get() == 'H' && cluster.world.readBuffer.get() == 'X') {
					short version = cluster.world.readBuffer.getShort();
					cluster.world.readBuffer.clear();

					// The major version sits in bits 8-11 and the minor version in bits 0-3.
					switch (version >> 8 & 0x0F) {
					case 0: // Major version: 0
						switch (version & 0x0F) {
						case 1: // Minor version: 1
							for (int len = channel.read(cluster.world.readBuffer); len > 0; len = channel.read(cluster.world.readBuffer)) {
								cluster.world.readBuffer.flip();
								// Each record is 4 bytes: a coords short followed by a block type
								// short.
								while (cluster.world.readBuffer.remaining() >= /* BlockCoords: */ 2 + /* BlockType: */ 2/* + File Header: Skipped before loop */) {
									short coords = cluster.world.readBuffer.getShort();
									if (coords < 0) System.out.println("Nooo!");
									short blockType = cluster.world.readBuffer.getShort();
									setBlock(new Block(coords, BlockType.blockTypes.get(blockType), this));
								}
								cluster.world.readBuffer.clear();
							}
							break;
						default: // Unknown minor version
							System.err.println("Chunkfile has an unsupported minor version: " + (version & 0x0F) + ".\n\tFilepath: " + file.getAbsolutePath());
						}
						break;
					default: // Unknown major version
						System.err.println("Chunkfile has an unsupported major version: " + (version >>> 8) + ".\n\tFilepath: " + file.getAbsolutePath());
					}
				} else /* File Invalid */{
					System.err.println("Chunkfile is not a valid chunkfile.\n\tFilepath: " + file.getAbsolutePath());
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			// True means a save folder was set and the file was read, even if its header was
			// rejected.
			return true;
		} else {
			return false;
		}
	}
}
