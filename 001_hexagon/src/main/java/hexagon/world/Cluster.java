/*
 * Holds up to 4096 chunks in an array allocated on first insert and indexed by a 12-bit local
 * position, four bits per axis. Replacing or removing a chunk calls that chunk's onRemove, and
 * onRemove here cascades to each held chunk before dropping the world reference.
 */
package hexagon.world;

import java.util.Arrays;

public class Cluster {
	protected World world;
	protected Chunk[] chunks;
	private int chunkCount = 0;
	public final long coords;
	
	public Cluster(int x, int y, int z, World world) {
		this.coords = World.encodeCoords(x, y, z);
		this.world = world;
	}
	
	public int x() {
		// x is 16 bits at bits 24-39, y is 8 bits at bits 16-23 and z the low 16 bits, all
		// sign-extended.
		return (int) (coords >> 24 & 0xFFFF) << 16 >> 16;
	}
	
	public int y() {
		return (int) (coords >> 16 & 0xFF) << 24 >> 24;
	}
	
	public int z() {
		return (int) (coords & 0xFFFF) << 16 >> 16;
	}
	
	public int size() {
		return chunkCount;
	}
	
	public Chunk getChunk(int chunk) {
		// Masking with 0xFFF keeps the index in 0..4095, so a value such as 0x12345 selects slot
		// 0x345.
		return chunks != null ? chunks[chunk & 0xFFF] : null;
	}
	
	public Chunk getChunk(int x, int y, int z) {
		return chunks != null ? chunks[encodeCoords(x, y, z)] : null;
	}
	
	public Chunk setChunk(Chunk chunk) {
		int coords = chunk.coords;
		
		if (chunks == null) chunks = new Chunk[4096];
		Chunk previous = chunks[coords];
		chunks[coords] = chunk;
		
		// chunkCount grows only when the slot was empty, so replacing a chunk leaves the count
		// unchanged.
		if (previous != null) previous.onRemove(false);
		else ++chunkCount;
		
		return chunk;
	}
	
	public Chunk removeChunk(int x, int y, int z) {
		int coords = encodeCoords(x, y, z);
		
		Chunk removed = chunks[coords];
		chunks[coords] = null;
		
		if (removed != null)  {
			removed.onRemove(false);
			--chunkCount;
		}
		
		return removed;
	}
	
	public void onRemove(boolean noUpdate) {
		if (chunks != null) {
			for (Chunk c : chunks) if (c != null) c.onRemove(noUpdate);
			Arrays.fill(chunks, null);
		}
		world = null;
	}

	/**
	 * Each axis wraps to 0..15; for example (1, 2, 17) encodes to 0x121, which is 289.
	 */
	public static short encodeCoords(int x, int y, int z) {
		return (short) ((x & 0x0F) << 8 | (y & 0x0F) << 4 | z & 0x0F);
	}
	
	protected void saveChunks() {
		for (Chunk c : chunks) if (c != null) c.saveChunk();
	}
}
