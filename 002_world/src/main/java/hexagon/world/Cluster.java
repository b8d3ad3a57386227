/*
 * Holds up to 16x16x16 chunks in a lazily allocated array indexed by the same 12-bit packing as
 * Chunk, while its own position is packed into a long by World.encodeCoords. Replacing or removing
 * a chunk calls that chunk's onRemove, which saves it. onRemove here cascades to each non-null
 * chunk before dropping the world link.
 */
package hexagon.world;

import java.util.Arrays;

public class Cluster {
  
  public final long coords;
  
  protected World world;
  protected Chunk[] chunks;
  
  public Cluster(int x, int y, int z, World world) {
    coords = World.encodeCoords(x, y, z);
    this.world = world;
  }
  
  public int x() {
    // x is bits 24 to 39, y bits 16 to 23 and z bits 0 to 15, all sign-extended, so 0xFFFF or 0xFF
    // gives -1.
    return ((int) ((coords >> 24) & 0xFFFF)) << 16 >> 16;
  }
  
  public int y() {
    return ((int) ((coords >> 16) & 0xFF)) << 24 >> 24;
  }
  
  public int z() {
    return ((int) (coords & 0xFFFF)) << 16 >> 16;
  }
  
  public Chunk getChunk(int chunk) {
    // Masking with 0xFFF keeps any int inside the 4096-entry array.
    return (chunks == null) ? null : chunks[chunk & 0xFFF];
  }
  
  public Chunk getChunk(int x, int y, int z) {
    return (chunks == null) ? null : chunks[encodeCoords(x, y, z)];
  }
  
  public Chunk setChunk(Chunk chunk) {
    int coords = chunk.coords;
    if (chunks == null) {
      chunks = new Chunk[Chunk.totalSize];
    }
    Chunk c = chunks[coords];
    chunks[coords] = chunk;
    if (c != null) {
      // The replaced chunk is saved and unlinked by its own onRemove.
      c.onRemove(false);
    }
    return chunk;
  }
  
  public Chunk removeChunk(int x, int y, int z) {
    int coords = encodeCoords(x, y, z);
    Chunk c = chunks[coords];
    chunks[coords] = null;
    if (c != null) {
      c.onRemove(false);
    }
    return c;
  }
  
  public void onRemove(boolean noUpdate) {
    if (chunks != null) {
      for (Chunk c : chunks) {
        if (c != null) {
          c.onRemove(noUpdate);
        }
      }
      Arrays.fill(chunks, null);
    }
    world = null;
  }
  
  public static short encodeCoords(int x, int y, int z) {
    return (short) (((x & 0xF) << 8) | ((y & 0xF) << 4) | (z & 0xF));
  }
  
  protected void saveChunks() {
    for (Chunk c : chunks) {
      if (c != null) {
        c.saveChunk();
      }
    }
  }
}
