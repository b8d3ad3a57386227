/*
 * Holds the loaded chunks of a world whose block z wraps at 4096 and drives them each tick: mouse
 * clicks remove or place blocks, queued block updates run in batches, and chunks load or unload
 * around the camera. Chunks live in a hash map keyed by packed 64-bit coordinates, and a block key
 * is that chunk key shifted up 12 bits with the in-chunk index below. For rendering it keeps eight
 * packed instance buffers, one per side bit, which updateBlock edits whenever a block's
 * sidesToRender mask changes, so render can submit each buffer whole.
 */
package hexagon.world;

import static hexagon.model.HexagonModel.y60;
import static hexagon.util.MathUtil.chunkCoordsToReal;
import static hexagon.util.MathUtil.fitChunkZ;
import static hexagon.util.MathUtil.realCoordsToChunk;
import static hexagon.util.MathUtil.superMod;
import static hexagon.world.Block.neighbourOffsets;
import static java.lang.Math.abs;
import static java.lang.Math.min;
import static org.lwjgl.opengl.GL11.GL_LINES;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL30.glBindVertexArray;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import hexagon.Camera;
import hexagon.Main;
import hexagon.graphics.BlockRenderer;
import hexagon.graphics.Shader;
import hexagon.world.gen.ChunkGen;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.function.Consumer;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL20;
import org.lwjgl.util.vector.Vector3f;

public class World {

	/**
	 * viewDistance bounds chunk loading in updateLoadedChunks: neighbours load within it, and
	 * loaded chunks unload only beyond viewDistance + 1.
	 */
	public static float viewDistance = 5, reachDistance = 8;
	public static final double angleHalfHexagon = Math.PI / 4096, radius = y60 / angleHalfHexagon;
	/**
	 * Squared distances are divided by this value squared before they are compared with
	 * viewDistance.
	 */
	public static final float blockToCoordRatio = y60 * 2;
	
	/**
	 * The seed is fixed, so that a world started again from its folder goes on with the same ground.
	 */
	public final ChunkGen landscapeGen = new ChunkGen(this, new Random(90));
	
	/**
	 * Keyed by encodeCoords(x, y, z); setNewChunk and getChunkForSure pass chunk z through
	 * fitChunkZ before building the key.
	 */
	private TLongObjectHashMap<Chunk> chunks = new TLongObjectHashMap<Chunk>();

	/**
	 * Double buffer of block keys: addBlockToUpdateList appends to blocksToUpdate, and
	 * updateBlocks swaps the two, so the batch being walked is never the list that new requests go
	 * into.
	 */
	private TLongArrayList blocksToUpdate = new TLongArrayList();
	private TLongArrayList blocksUpdating = new TLongArrayList();

	private Block hoverBlock;
	/**
	 * Ticks left before a held button repeats its action; set to 12 after each action and lowered
	 * by one every tick.
	 */
	private int rightClickCountdown = 0, leftClickCountdown = 0;
	private boolean leftDownPrev, rightDownPrev;

	/**
	 * Per side bit i (0-7): bytes per instance, the packed instance buffer, block key to slot, and
	 * slot to block key. Slots 0..size-1 are kept packed, and buffer capacity is kept equal to
	 * key-array length times stride.
	 */
	private int[] blockRenderStrides = new int[8];
	private ByteBuffer[] blockRenderBuffers = new ByteBuffer[8];
	private TLongIntHashMap[] blockToIndexMaps = new TLongIntHashMap[8];
	private long[][] indexToBlockLists = new long[8][10000];

	/**
	 * Lists 0 and 1 use the block renderer's instance size, 2-7 the side renderer's; each buffer
	 * starts with room for 10000 instances to match the 10000-slot key arrays.
	 */
	public World() {
		for (int i = 0; i < 8; ++i)
			blockRenderStrides[i] = i < 2 ? BlockRenderer.block.instanceSize : BlockRenderer.side.instanceSize;
		for (int i = 0; i < 8; ++i)
			blockRenderBuffers[i] = ByteBuffer.allocate(10000 * blockRenderStrides[i]).order(ByteOrder.nativeOrder());
		for (int i = 0; i < 8; ++i)
			blockToIndexMaps[i] = new TLongIntHashMap();
	}

	public void tick(Camera camera) {
		updateHoverBlock();

		updateBlocks();

	}

	/**
	 * Blocks queued while this batch runs land in the swapped-in list and wait for the next tick.
	 * willUpdate is cleared only after the whole batch, so a block already in it is not queued
	 * again meanwhile.
	 */
	private void updateBlocks() {
		TLongArrayList temp = blocksUpdating;
		blocksUpdating = blocksToUpdate;

		blocksToUpdate = temp;

		TLongIterator it = blocksUpdating.iterator();
		while (it.hasNext()) {
			updateBlock(it.next());
		}
		TLongIterator it1 = blocksUpdating.iterator();
		while (it1.hasNext()) {
			Block block = getBlock(it1.next());
			if (block != null)
				block.willUpdate = false;
		}
		blocksUpdating.clear();
	}

	/**
	 * Loads at most one chunk per call when the chunk just below the camera is missing; otherwise
	 * it unloads far chunks and loads missing face neighbours of the rest, measuring from chunk
	 * centres with z taken the short way round the 512 * y60 ring.
	 */
	public void updateLoadedChunks(Camera camera) {
		Vector3f cVec = new Vector3f(), rVec = new Vector3f();
		// Check that the current chunk is loaded. If not, generate it
		float camX = rVec.x = camera.position.x / Chunk.chunkSize;
		float camY = rVec.y = camera.position.y / Chunk.chunkSize;
		float camZ = rVec.z = superMod(camera.position.z / Chunk.chunkSize, 512 * y60);
		realCoordsToChunk(rVec, cVec);
		// Returning right after creating this chunk leaves the rest of the pass to a later call.
		if (getChunk((int) Math.floor(cVec.x), (int) Math.floor(cVec.y) - 1, (int) Math.floor(cVec.z)) == null) {
			setNewChunk((int) Math.floor(cVec.x), (int) Math.floor(cVec.y) - 1, (int) Math.floor(cVec.z));
			return;
		}

		// Walks the raw key table; empty slots are skipped by the contains check
		for (long c : chunks._set) {
			if (chunks.contains(c)) {
				// Undoes encodeCoords by sign-extending each field: x from 20 bits, y from 12, z
				// from 20. For example x = -1 is stored as 0xfffff and comes back as -1.
				int cx = ((int) (c >> 32)) << 12 >> 12, cy = ((int) (c >> 20)) << 20 >> 20,
						cz = ((int) (c)) << 12 >> 12;
				cVec.x = cx + 0.5f;
				cVec.y = cy + 0.5f;
				cVec.z = cz + 0.5f;
				chunkCoordsToReal(cVec, rVec);
				float xx = rVec.x - camX;
				float yy = rVec.y - camY;
				float zz = abs(rVec.z - camZ);
				zz = min(zz, 512 * y60 - zz);
				float distSq = xx * xx + yy * yy + zz * zz;
				distSq = distSq / (blockToCoordRatio * blockToCoordRatio);
				// Unloading uses viewDistance + 1 while loading uses viewDistance, so a chunk near
				// the edge is not loaded and dropped on alternate calls; with viewDistance 5 the
				// limits are 25 and 36.
				if (distSq > (viewDistance + 1) * (viewDistance + 1)) {
					long cRem = encodeCoords(cx, cy, cz);
					Chunk ch = getChunk(cRem);
					if (ch != null)
						ch.onRemove(true);
					chunks.remove(cRem);
					continue;
				}

				// i = 0..5 gives offsets x-1, z-1, y-1, x+1, z+1, y+1; for i = 3 the x term is 3 /
				// 3 * 2 - 1 = +1, for i = 2 the y term is 3 / 3 * 2 - 3 = -1.
				for (int i = 0; i < 6; ++i) {
					int ix = cx + (i % 3 == 0 ? (i / 3 * 2 - 1) : 0);
					int iy = cy + ((i + 1) % 3 == 0 ? ((i + 1) / 3 * 2 - 3) : 0);
					int iz = cz + ((i + 2) % 3 == 0 ? ((i + 2) / 3 * 2 - 3) : 0);
					iz = fitChunkZ(iz);
					if (chunks.containsKey(encodeCoords(ix, iy, iz)))
						continue;
					cVec.x = ix + 0.5f;
					cVec.y = iy + 0.5f;
					cVec.z = iz + 0.5f;
					chunkCoordsToReal(cVec, rVec);
					xx = rVec.x - camX;
					yy = rVec.y - camY;
					zz = abs(rVec.z - camZ);
					zz = min(zz, 512 * y60 - zz);
					distSq = xx * xx + yy * yy + zz * zz;
					distSq = distSq / (blockToCoordRatio * blockToCoordRatio);
					if (distSq > viewDistance * viewDistance)
						continue;
					long cAdd = encodeCoords(ix, iy, iz);
					// Coordinates are read back out of the key, so the new chunk gets exactly the
					// values its 20/12/20-bit fields hold.
					setNewChunk((int) (cAdd >> 32) << 12 >> 12, (int) (cAdd >> 20) << 20 >> 20, (int) cAdd << 12 >> 12);
				}
			}
		}

	}

	/**
	 * Left alone removes the pointed-at block, right alone places Main.main.currentType beside the
	 * picked side, both together do nothing. A fresh press acts at once; held, it repeats every 12
	 * ticks: act on tick 1, the countdown reaches 0 by the end of tick 12, act again on tick 13.
	 */
	private void updateHoverBlock() {
		Main.mousePicker.updateBlockPointedAt(this);
		hoverBlock = Main.mousePicker.getHoverBlock();
		if (hoverBlock != null) {
			boolean left = Mouse.isButtonDown(0), right = Mouse.isButtonDown(1);
			if (left) {
				if (!right)
					if (leftClickCountdown == 0 || !leftDownPrev) {
						removeBlock(hoverBlock.x(), hoverBlock.y(), hoverBlock.z());
						// Cleared so render draws no glow on the removed block.
						hoverBlock = null;
						leftClickCountdown = 12;
					}
			}
			else if (right)
				if (rightClickCountdown == 0 || !rightDownPrev) {
					int side = Main.mousePicker.getHoverSide();
					// -1 means no side was picked; the countdown is still reset below.
					if (side != -1) {
						int xx = hoverBlock.x() + neighbourOffsets[side][0];
						int yy = hoverBlock.y() + neighbourOffsets[side][1];
						int zz = hoverBlock.z() + neighbourOffsets[side][2];
						zz = superMod(zz, 4096);
						Block block = getBlock(xx, yy, zz);
						if (block == null) {
							// >> 4 floors negative coordinates, so x = -1 gives chunk -1;
							// getChunkForSure creates the chunk if it is not loaded.
							Chunk ch = getChunkForSure(xx >> 4, yy >> 4, zz >> 4);
							ch.setBlock(new Block(xx, yy, zz, Main.main.currentType, ch));
						}
					}
					rightClickCountdown = 12;
				}
			// Previous button state is recorded only while a block is hovered.
			leftDownPrev = left;
			rightDownPrev = right;
		}
		if (leftClickCountdown > 0)
			--leftClickCountdown;
		if (rightClickCountdown > 0)
			--rightClickCountdown;
	}

	/**
	 * Each side bit set in Main.sides submits its whole packed buffer; the hover block is then
	 * drawn again with glow 1.5 for the sides it shows, and while the camera follows the mouse the
	 * crosshair's four vertices are drawn as two lines with no shader program.
	 */
	public void render(Camera camera) {
		Shader.block.enable();

		for (int i = 0; i < 8; ++i)
			if ((Main.sides & (1 << i)) != 0) {
				Shader.block.setUniform1i("side", i);
				BlockRenderer<Block> b = i < 2 ? BlockRenderer.block : BlockRenderer.side;

				b.begin();
				b.submitPerVertexData(i);
				b.submit(blockRenderBuffers[i]);
			}

		if (hoverBlock != null) {
			Shader.block.setUniform1f("glow", 1.5f);
			for (int i = 0; i < 8; ++i) {
				Shader.block.setUniform1i("side", i);
				if ((Main.sides & (1 << i)) != 0 && (hoverBlock.sidesToRender & (1 << i)) != 0) {
					BlockRenderer<Block> b = i < 2 ? BlockRenderer.block : BlockRenderer.side;

					b.begin();
					b.submitPerVertexData(i);
					b.submit(hoverBlock);
					b.end();
					b.render();
				}
			}
			Shader.block.setUniform1f("glow", 1.0f);
		}

		if (Main.main.camera.moveWithMouse) {
			GL20.glUseProgram(0);
			glBindVertexArray(Main.main.camera.crosshair.getVaoID());
			glDrawArrays(GL_LINES, 0, 4);
		}
	}

	/**
	 * Writes one 16-byte instance: x, y, z and the type's texCoords as ints. A null block still
	 * advances 16 bytes so later slots keep their offsets.
	 */
	public void submitBlock(Block b, ByteBuffer buffer) {
		if (b == null) {
			buffer.position(buffer.position() + 16);
			return;
		}
		buffer.putInt(b.x()).putInt(b.y()).putInt(b.z());
		buffer.putInt(b.blockType.texCoords);
	}

	/**
	 * Appends at slot N, the current size, writing the instance at the buffer's position. When the
	 * key array is full, it and the buffer grow by half, e.g. 10000 slots become 15000, keeping
	 * old bytes and the write position.
	 */
	protected void addToRenderList(int list, long block) {
		int N = blockToIndexMaps[list].size();
		blockToIndexMaps[list].put(block, N);
		if (N == indexToBlockLists[list].length) {
			long[] newArr = new long[N * 3 / 2];

			System.arraycopy(indexToBlockLists[list], 0, newArr, 0, N);

			indexToBlockLists[list] = newArr;

			ByteBuffer newBuffer = ByteBuffer.allocate(indexToBlockLists[list].length * blockRenderStrides[list])
					.order(ByteOrder.nativeOrder());

			System.arraycopy(blockRenderBuffers[list].array(), 0, newBuffer.array(), 0,
					blockRenderBuffers[list].capacity());

			newBuffer.position(blockRenderBuffers[list].position());

			blockRenderBuffers[list] = newBuffer;

		}
		indexToBlockLists[list][N] = block;
		if (indexToBlockLists[list].length * blockRenderStrides[list] != blockRenderBuffers[list].capacity())
			System.out.println((indexToBlockLists[list].length * blockRenderStrides[list]) + "\t"
					+ blockRenderBuffers[list].capacity() + "\tA");
		submitBlock(getBlock(block), blockRenderBuffers[list]);
	}

	/**
	 * Swap-remove: the last entry's key and bytes move into the freed slot and the buffer position
	 * drops one stride, e.g. with slots 0-4, removing slot 1 moves slot 4 into slot 1.
	 */
	protected void removeFromRenderList(int list, long block) {
		if (indexToBlockLists[list].length * blockRenderStrides[list] != blockRenderBuffers[list].capacity())
			System.out.println((indexToBlockLists[list].length * blockRenderStrides[list]) + "\t"
					+ blockRenderBuffers[list].capacity());

		int index = blockToIndexMaps[list].remove(block);
		// After the removal the size equals the old last slot index.
		int lastIndex = blockToIndexMaps[list].size();
		long last = indexToBlockLists[list][lastIndex];

		int stride = blockRenderStrides[list];

		// Move the last entry into the freed slot to keep the list packed
		if (index != lastIndex) {
			indexToBlockLists[list][index] = last;

			blockToIndexMaps[list].put(last, index);
			byte[] arr = blockRenderBuffers[list].array();
			try {
				System.arraycopy(arr, lastIndex * stride, arr, index * stride, stride);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		blockRenderBuffers[list].position(blockRenderBuffers[list].position() - stride);
	}

	public void updateBlock(int x, int y, int z) {
		updateBlock(encodeBlockCoords(x, y, z));
	}

	/**
	 * Diffs sidesToRender across onUpdate and edits only lists whose bit changed: old 0b0011, new
	 * 0b0101 gives 0b0110, so list 1 removes the block and list 2 adds it.
	 */
	public void updateBlock(long coords) {
		Block b = getBlock(coords);
		if (b == null)
			return;
		int diff = b.sidesToRender;
		b.onUpdate();
		diff ^= b.sidesToRender;
		if (diff == 0)
			return;

		for (int i = 0; i < 8; ++i) {
			if ((diff & (1 << i)) != 0) {
				if ((b.sidesToRender & (1 << i)) != 0)
					addToRenderList(i, coords);
				else
					removeFromRenderList(i, coords);
			}
		}
	}

	/**
	 * The low 12 bits are the in-chunk index; >>> keeps the chunk key from sign-filling.
	 */
	public Block getBlock(long block) {
		Chunk c = getChunk(block >>> 12);
		return c == null ? null : c.getBlock((short) (block & 0xfffL));
	}

	public Block getBlock(int x, int y, int z) {
		z = superMod(z, 4096);
		Chunk chunk = getChunk(x >> 4, y >> 4, z >> 4);
		return chunk == null ? null : chunk.getBlock(x, y, z);
	}

	public void setBlock(Block block) {
		block.chunk.setBlock(block);
	}

	public void removeBlock(int x, int y, int z) {
		z = superMod(z, 4096);

		int cx = Math.floorDiv(x, Chunk.chunkSize), cy = Math.floorDiv(y, Chunk.chunkSize), cz = z / Chunk.chunkSize;

		Chunk chunk = getChunk(cx, cy, cz);
		if (chunk != null)
			chunk.removeBlock(x, y, z);

	}

	public Chunk getChunk(long chunk) {
		return chunks.get(chunk);
	}

	public Chunk getChunk(int x, int y, int z) {
		return chunks.get(encodeCoords(x, y, z));
	}

	/**
	 * Unlike setNewChunk, a loaded chunk is returned as is and never replaced.
	 */
	public Chunk getChunkForSure(int x, int y, int z) {
		z = fitChunkZ(z);
		Chunk chunk = chunks.get(encodeCoords(x, y, z));
		if (chunk == null) {
			chunk = new Chunk(x, y, z, this);
			Chunk prev = chunks.put(encodeCoords(x, y, z), chunk);
			if (prev != null)
				prev.onRemove(false);
		}
		return chunk;
	}

	public Chunk setNewChunk(int x, int y, int z) {
		return setNewChunk(x, y, z, false);
	}

	/**
	 * Always replaces: a chunk already at the key gets onRemove(false). The three-argument form
	 * passes genNew false.
	 */
	public Chunk setNewChunk(int x, int y, int z, boolean genNew) {
		z = fitChunkZ(z);
		Chunk chunk = new Chunk(x, y, z, this, genNew);
		Chunk prev = chunks.put(encodeCoords(x, y, z), chunk);
		if (prev != null)
			prev.onRemove(false);
		return chunk;
	}

	// x in bits 32-51, y in bits 20-31, z in bits 0-19
	public static long encodeCoords(int x, int y, int z) {
		// Each value is masked to its width, so out-of-range values wrap; y = -1 is stored as
		// 0xfff.
		return ((x & 0xfffffL) << 32) | ((y & 0xfffL) << 20) | (z & 0xfffffL);
	}

	public static long encodeBlockCoords(int x, int y, int z, short blockCoords) {
		return (encodeCoords(x, y, z) << 12) | blockCoords;
	}

	public static long encodeBlockCoords(long chunk, short blockCoords) {
		return (chunk << 12) | blockCoords;
	}

	public static long encodeBlockCoords(int x, int y, int z) {
		// Chunk coordinates come from >> 4 with z wrapped by 4096 first, matching getBlock(int,
		// int, int).
		return encodeBlockCoords(x >> 4, y >> 4, superMod(z, 4096) >> 4, Chunk.encodeCoords(x, y, z));
	}

	public void addBlockToUpdateList(long coords, Block b) {
		if (b.willUpdate)
			return;
		blocksToUpdate.add(coords);
		b.willUpdate = true;
	}

	protected File saveFolder;

	/**
	 * 1024-byte scratch buffers; saveBufferFull writes saveBuffer's contents to the channel and
	 * clears it for refilling, printing any IOException.
	 */
	protected ByteBuffer saveBuffer = ByteBuffer.allocate(1024);
	protected ByteBuffer readBuffer = ByteBuffer.allocate(1024);

	protected Consumer<FileChannel> saveBufferFull = fc -> {
		try {
			saveBuffer.flip();
			fc.write(saveBuffer);
			saveBuffer.clear();
		} catch (IOException e) {
			e.printStackTrace();
		}
	};

	public void setSaveFolder(File folder) {
		if (!folder.exists())
			folder.mkdir();
		this.saveFolder = folder;
	}

	/**
	 * Does nothing until setSaveFolder has been called.
	 */
	public void saveWorld() {
		if (saveFolder != null)
			chunks.forEachValue(c -> {
				c.saveChunk();
				return true;
			});
	}

	/**
	 * Drains one last update batch before every chunk gets onRemove(true); afterwards chunks and
	 * blocksToUpdate are null, so the world must not be ticked or queried again.
	 */
	public void unloadWorld() {
		this.updateBlocks();
		chunks.forEachValue(c -> {
			c.onRemove(true);
			return true;
		});
		blocksToUpdate.clear();
		blocksToUpdate = null;
		hoverBlock = null;
		chunks = null;
	}

}
