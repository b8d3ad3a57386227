/*
 * Holds a 16x16x16 cube of blocks in a lazily allocated array indexed by 12-bit local coordinates,
 * and keeps the world's update and render lists in step as blocks are set or removed. On
 * construction it loads its file from the world's save folder or, failing that, generates terrain.
 * Saving and loading share the world's saveBuffer and readBuffer. A file holds 'H', 'X', a major
 * and a minor version byte, then one 4-byte record per block. onRemove saves the chunk before
 * clearing its blocks and its cluster link.
 */
package hexagon.world;

import hexagon.world.block.BlockType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class Chunk {
  
  public static final int ringSize  = 16 * 16;
  /**
   * Cells per chunk, also the length of a cluster's chunk array.
   */
  public static final int totalSize = 16 * 16 * 16;
  
  /**
   * Local position inside the cluster, packed by encodeCoords like block coordinates.
   */
  public final short coords;
  
  protected Cluster cluster;
  /**
   * Stays null until the first setBlock, so getters return null and saving is skipped for a chunk
   * that never held a block.
   */
  protected Block[] blocks; 
  
  public Chunk(int x, int y, int z, Cluster cluster) {
    this(x, y, z, cluster, false);
  }
  
  public Chunk(int x, int y, int z, Cluster cluster, boolean genNew) {
    coords = encodeCoords(x, y, z);
    this.cluster = cluster;
    
    // Terrain is generated only when asked or when no chunk file loads. An existing file counts
    // as loaded even if its header or version is rejected. At y == -1, local layers 10 to 13 are
    // full and layers 14 and 15 are filled at 90% and 80%. Each block is grass with 80% chance,
    // else sand.
    if (genNew || !loadFromFile()) {
      if (y == -1) {
        for (int i = 0; i < 16; i++) {
          for (int j = 0; j < 16; j++) {
            for (int k = 10; k < 14; k++) {
              setBlock(new Block(i, k, j, (Math.random() < 0.8) ? BlockType.grass : BlockType.sand, this));
            }
            if (Math.random() < 0.9) {
              setBlock(new Block(i, 14, j, (Math.random() < 0.8) ? BlockType.grass : BlockType.sand, this));
            }
            if (Math.random() < 0.8) {
              setBlock(new Block(i, 15, j, (Math.random() < 0.8) ? BlockType.grass : BlockType.sand, this));
            }
          }
        }
      }
    }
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
  
  public int x() {
    // Cluster x times 16 plus local x; Block.x() then multiplies this by 16 again.
    return ((cluster.x() << 4) | ((coords >> 8) & 0xF));
  }
  
  public int y() {
    return ((cluster.y() << 4) | ((coords >> 4) & 0xF));
  }
  
  public int z() {
    return ((cluster.z() << 4) | (coords & 0xF));
  }
  
  public Block getBlock(short block) {
    return (blocks == null) ? null : blocks[block];
  }
  
  public Block getBlock(int x, int y, int z) {
    return (blocks == null) ? null : blocks[encodeCoords(x, y, z)];
  }
  
  public Block setBlock(Block block) {
    // The new block is queued first. A replaced block leaves the render lists and is removed
    // afterwards, which queues its neighbours, including the new block.
    long coords = World.encodeBlockCoords(cluster.coords, this.coords, block.coords);
    cluster.world.addBlockToUpdateList(coords, block);
    if (blocks == null) {
      blocks = new Block[totalSize];
    }
    Block b = blocks[block.coords];
    blocks[block.coords] = block;
    if (b != null) {
      // Bit i of the old block's sidesToRender means it is in render list i under these coords.
      for (int i = 0; i < 8; i++) {
        if ((b.sidesToRender & (1 << i)) != 0) {
          cluster.world.removeFromRenderList(i, coords);
        }
      }
      b.onRemove(false);
    }
    return block;
  }
  
  public Block removeBlock(int x, int y, int z) {
    short coords = encodeCoords(x, y, z);
    long wCoords = World.encodeBlockCoords(cluster.coords, this.coords, coords);
    // Returns null with no list changes when the array is unallocated or the cell is empty.
    if (blocks == null || blocks[coords] == null) {
      return null;
    }
    Block b = blocks[coords];
    blocks[coords] = null;
    if (b.sidesToRender != 0) {
      for (int i = 0; i < 8; i++) {
        if ((b.sidesToRender & (1 << i)) != 0) {
          cluster.world.removeFromRenderList(i, wCoords);
        }
      }
    }
    b.onRemove(false);
    return b;
  }
  
  public void onRemove(boolean noUpdate) {
    // Saving runs first, while the blocks and the cluster link still exist.
    saveChunk();
    if (blocks != null) {
      for (short coords = 0; coords < blocks.length; coords++) {
        Block b;
        if ((b = blocks[coords]) != null) {
          if (b.sidesToRender != 0) {
            for (int i = 0; i < 8; i++) {
              if ((b.sidesToRender & (1 << i)) != 0) {
                cluster.world.removeFromRenderList(i, World.encodeBlockCoords(cluster.coords, this.coords, coords));
              }
            }
          }
          // noUpdate is passed on, so a bulk unload can skip queueing neighbours.
          b.onRemove(noUpdate);
        }
      }
      Arrays.fill(blocks, null);
    }
    cluster = null;
  }
  
  public static short encodeCoords(int x, int y, int z) {
    // Keeps the low 4 bits of each axis: (1, 2, 3) gives 0x123, and (17, -1, 0) wraps to 0x1F0.
    return (short) (((x & 0xF) << 8) | ((y & 0xF) << 4) | (z & 0xF));
  }
  
  protected void saveChunk() {
    // Nothing is written without a save folder or for a chunk whose block array was never
    // allocated, so an older file for such a chunk stays as it is.
    if (cluster.world.saveFolder != null && blocks != null) {
      cluster.world.saveBuffer.clear();
      try {
        File file = new File(cluster.world.saveFolder, "chunks");
        file.mkdirs();
        file = new File(file, x() + "." + y() + "." + z() + ".dat");
        // Deleting and recreating the file means no bytes from a longer earlier save remain after
        // the new data.
        if (file.exists()) {
          file.delete();
        }
        file.createNewFile();
        try (RandomAccessFile rFile = new RandomAccessFile(file, "rw")) {
          FileChannel fc = rFile.getChannel();
          // Header: 'H', 'X', major version 0, minor version 1.
          cluster.world.saveBuffer.put("HX".getBytes());
          cluster.world.saveBuffer.put((byte) 0);
          cluster.world.saveBuffer.put((byte) 1);
          for (Block b : blocks) {
            if (b != null) {
              b.saveBlock(cluster.world.saveBuffer, fc);
            }
          }
          // Called once more after the loop for the records written since the last call.
          cluster.world.saveBufferFull.accept(fc);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  private boolean loadFromFile() {
    if (cluster.world.saveFolder != null) {
      cluster.world.readBuffer.clear();
      File file = new File(cluster.world.saveFolder, "chunks/" + x() + "." + y() + "." + z() + ".dat");
      if (!file.exists()) {
        return false;
      }
      try (RandomAccessFile rFile = new RandomAccessFile(file, "r"); FileChannel fc = rFile.getChannel()) {
        // Starting 4 bytes before the limit makes the read fill at most the 4 header bytes, which
        // are then read back from the same place.
        cluster.world.readBuffer.position(cluster.world.readBuffer.limit() - 4);
        fc.read(cluster.world.readBuffer);
        cluster.world.readBuffer.position(cluster.world.readBuffer.limit() - 4);
        if (cluster.world.readBuffer.get() != 'H' || cluster.world.readBuffer.get() != 'X') {
          System.err.println("Chunkfile is not a valid chunkfile.\n\tFilepath: " + file.getAbsolutePath());
          return true;
        }
        // The two version bytes 0 and 1 form 0x0001, so the major version (bits 8-11) is 0 and the
        // minor version (bits 0-3) is 1.
        short version = cluster.world.readBuffer.getShort();
        // The channel now sits past the header, so the record loop starts at the first block
        // record.
        cluster.world.readBuffer.clear();
        switch (version >> 8 & 0xF) {
          case 0:
            switch (version & 0xF) {
              case 1:
                short coords, blockType;
                while (fc.read(cluster.world.readBuffer) > 0) {
                  cluster.world.readBuffer.flip();
                  // Each record is two shorts, coords then type id, and each block goes through
                  // setBlock, so it is queued for update.
                  while (cluster.world.readBuffer.remaining() >= 4) {
                    coords = cluster.world.readBuffer.getShort();
                    if (coords < 0) {
                      System.out.println("Nooo!");
                    }
                    blockType = cluster.world.readBuffer.getShort();
                    setBlock(new Block(coords, BlockType.blockTypes.get(blockType), this));
                  }
                  cluster.world.readBuffer.clear();
                }
                break;
              default:
                System.err.println("Chunkfile has an unsupported minor version: " + (version & 0xF) + ".\n\tFilepath: " + file.getAbsolutePath());
            }
            break;
          default: // unsupported version
            System.err.println("Chunkfile has an unsupported major version: " + (version >>> 8) + ".\n\tFilepath: " + file.getAbsolutePath());
        }
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    }
    return false;
  }
}
