/*
 * Represents one block in a chunk by its 12-bit local coordinates and its type, and tracks which
 * of its eight sides face an empty cell. onUpdate recomputes those side bits from the world and
 * queues any neighbour whose facing side is still drawn. onRemove queues every existing neighbour.
 * saveBlock writes a 4-byte record into the world's shared save buffer.
 */
package hexagon.world;

import hexagon.world.block.BlockType;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Block {
  
  /**
   * Direction for each side bit: 0 and 1 are up and down, and 2 to 7 are six offsets in x and z,
   * ordered so that side k and side k + 3 point opposite ways.
   */
  public static final byte[][] neighbourOffsets = new byte[][] {{0 ,  1, 0},
                                                                {0 , -1, 0},
                                                                {1 ,  0, 0},
                                                                {0 ,  0, 1},
                                                                {-1,  0, 1},
                                                                {-1,  0, 0},
                                                                {0 ,  0, -1},
                                                                {1 ,  0, -1}};
  
  /**
   * x is in bits 8-11, y in bits 4-7 and z in bits 0-3, as Chunk.encodeCoords packs them.
   */
  public final short coords;
  protected Chunk chunk;
  public final BlockType blockType;
  
  /**
   * Bit i is set when the cell at neighbourOffsets[i] was empty at the last onUpdate.
   */
  protected byte sidesToRender;
  
  protected boolean willUpdate = false;
  
  public Block(int x, int y, int z, BlockType blockType, Chunk chunk) {
    this(Chunk.encodeCoords(x, y, z), blockType, chunk);
  }
  
  public Block(short coordsInChunk, BlockType blockType, Chunk chunk) {
    coords = coordsInChunk;
    this.blockType = blockType;
    this.chunk = chunk;
    
    sidesToRender = 0;
  }
  
  public int x() {
    // Chunk x times 16 plus local x, e.g. chunk x 2 and local x 5 give 37.
    return ((chunk.x() << 4) | ((coords >> 8) & 0xF));
  }
  
  public int y() {
    return ((chunk.y() << 4) | ((coords >> 4) & 0xF));
  }
  
  public int z() {
    return ((chunk.z() << 4) | (coords & 0xF));
  }
  
  public int localX() {
    return ((coords >> 8) & 0xF);
  }
  
  public int localY() {
    return ((coords >> 4) & 0xF);
  }
  
  public int localZ() {
    return (coords & 0xF);
  }
  
  public byte sidesToRender() {
    return sidesToRender;
  }
  
  public void onRemove(boolean noUpdate) {
    if (!noUpdate) {
      for (int i = 0; i < 8; i++) {
        long coords = World.encodeBlockCoords(x() + neighbourOffsets[i][0], y() + neighbourOffsets[i][1],
                                              z() + neighbourOffsets[i][2]);
        Block b = chunk.cluster.world.getBlock(coords);
        if (b != null) {
          chunk.cluster.world.addBlockToUpdateList(coords, b);
        }
      }
    }
    // Cleared only after the loop, because x(), y() and z() read the chunk.
    chunk = null;
  }
  
  public void onUpdate() {
    byte sides = 0;
    int i = 0;
    for (; i < 8; i++) {
      long coords = World.encodeBlockCoords(x() + neighbourOffsets[i][0], y() + neighbourOffsets[i][1],
                                            z() + neighbourOffsets[i][2]);
      Block b = chunk.cluster.world.getBlock(coords);
      if (b == null) { // No block there
        sides |= 1 << i;
      }
      // the neighbour still renders its side facing this block, so it needs an update
      else if ((b.sidesToRender & (1 << ((i < 2) ? 1 - i : ((i - 2 + 3) % 6) + 2))) != 0) {
        chunk.cluster.world.addBlockToUpdateList(coords, b);
      }
    }
    sidesToRender = sides;
  }
  
  protected void saveBlock(ByteBuffer to, FileChannel fc) {
    // Each record needs 4 bytes, so with fewer left saveBufferFull is called with the channel
    // before writing.
    if (to.remaining() < 4) {
      chunk.cluster.world.saveBufferFull.accept(fc);
    }
    to.putShort(coords);
    to.putShort(blockType.id);
  }
}
