/*
 * Tests World by driving a running game through Play. The class setup starts the game once. Each
 * test then moves the flying camera with goTo and lets ticks stream chunks around it. World's
 * private chunk map, face index maps, block lists and render buffers are read by reflection
 * through Play.get. All tests share one game and its static viewDistance, so edits and settings
 * carry between them, and the delete+L test swaps in a new world.
 */
package hexagon.world;

import static org.junit.Assert.*;

import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import hexagon.Camera;
import hexagon.Play;
import hexagon.model.HexagonModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.input.Keyboard;

public class WorldTest {
	@BeforeClass
	public static void start() {
		// Starts the game once for the whole class and lets 150 ticks pass before any test reads
		// its world.
		Play.start();
		Play.ticks(150);
	}
	
	@SuppressWarnings("unchecked")
	private static TLongObjectHashMap<Chunk> chunks(World world) {
		return (TLongObjectHashMap<Chunk>) Play.get(World.class, "chunks", world);
	}
	
	/**
	 * The y of the highest block of the column, searched from y 100 down.
	 */
	public static int top(World world, int x, int z) {
		// Keeps looping while getBlock returns null, so a column with no block at or below y 100
		// gives no answer; if blocks fill y 0 to 5, it returns 5.
		int y = 100;
		while(world.getBlock(x, y, z) == null)
			y--;
		return y;
	}
	
	/**
	 * Every face of a loaded block that is open to air, and no other, stands in its render list,
	 * with the block's entry at its index.
	 */
	public static void assertFacesMatch(World world) {
		TLongIntHashMap[] indexes = (TLongIntHashMap[]) Play.get(World.class, "blockToIndexMaps", world);
		long[][] lists = (long[][]) Play.get(World.class, "indexToBlockLists", world);
		ByteBuffer[] buffers = (ByteBuffer[]) Play.get(World.class, "blockRenderBuffers", world);
		// One count per side, matching the eight entries of neighbourOffsets.
		int[] faces = new int[8];
		for(Chunk chunk : chunks(world).valueCollection())
			for(Block b : chunk.blocks == null ? new Block[0] : chunk.blocks)
				for(int i = 0; b != null && i < 8; i++) {
					byte[] o = Block.neighbourOffsets[i];
					// Asking the world rather than the chunk lets neighbours across chunk borders
					// count.
					boolean open = world.getBlock(b.x()+o[0], b.y()+o[1], b.z()+o[2]) == null;
					assertEquals(open, (b.sidesToRender & 1 << i) != 0);
					long key = World.encodeBlockCoords(b.x(), b.y(), b.z());
					assertEquals(open, indexes[i].containsKey(key));
					if(open) {
						int index = indexes[i].get(key);
						assertEquals(key, lists[i][index]);
						// Each face entry is 16 bytes, with z at byte 8 and texCoords at byte 12,
						// so index 3 reads bytes 56 and 60.
						assertEquals(b.z(), buffers[i].getInt(index*16+8));
						assertEquals(b.blockType.texCoords, buffers[i].getInt(index*16+12));
						faces[i]++;
					}
				}
		for(int i = 0; i < 8; i++) {
			// Equal sizes show no stale entries remain, and a buffer position of 16 bytes per face
			// shows nothing extra was written.
			assertEquals(faces[i], indexes[i].size());
			assertEquals(faces[i]*16, buffers[i].position());
		}
	}
	
	private static Camera goTo(float x, float y, float z) {
		Camera camera = Play.main.camera;
		camera.fly = true;
		camera.setPosition(x, y, z);
		// 100 ticks let chunks load and unload around the new position before anything is checked.
		Play.ticks(100);
		return camera;
	}
	
	@Test
	public void onlyFacesOpenToAirAreDrawn() {
		goTo(0, 3.5f, 0);
		World world = Play.world();
		assertFacesMatch(world);
		int top = top(world, 3, 3);
		world.removeBlock(3, top, 3);
		// Removing where nothing stands leaves the world as it is.
		assertNull(world.getChunk(0, top >> 4, 0).removeBlock(3, top, 3));
		Play.ticks(10);
		// After 10 ticks, bit 0 of the block beneath must be set, so the removal reopened that
		// side.
		assertEquals(1, world.getBlock(3, top-1, 3).sidesToRender & 1);
		assertFacesMatch(world);
	}
	
	@Test
	public void chunksStreamAroundTheCameraAndAcrossTheSeam() {
		goTo(0, 3.5f, 0);
		World world = Play.world();
		// Chunks at z 255 and x -1 load beside the origin, so the neighbourhood wraps across the z
		// seam.
		for(int[] c : new int[][]{{0, -1, 0}, {0, -1, 255}, {-1, -1, 255}, {0, -1, 1}, {-1, -1, 0}, {1, -1, 0}, {0, 0, 0}})
			assertNotNull(world.getChunk(c[0], c[1], c[2]));
		int loaded = chunks(world).size();
		// Holding equals raises viewDistance to 6, and more chunks load; holding minus afterwards
		// lowers it below the start.
		Play.hold(Keyboard.KEY_EQUALS, 100);
		assertEquals(6, World.viewDistance, 1e-3);
		goTo(0, 3.5f, 0);
		assertTrue(chunks(world).size() > loaded);
		Play.hold(Keyboard.KEY_MINUS, 300);
		goTo(0, 3.5f, 0);
		assertTrue(chunks(world).size() < loaded);
		// Reset by hand, since the field is static and other tests share it.
		World.viewDistance = 5;
		
		Chunk chunk = world.getChunk(0, -1, 0);
		// At x 600, chunk 0,-1,0 is unloaded and written to chunks/0.-1.0.dat.
		goTo(600, 3.5f, 0);
		assertNull(world.getChunk(0, -1, 0));
		assertTrue(new File(world.saveFolder, "chunks/0.-1.0.dat").exists());
		goTo(0, 3.5f, 0);
		// Coming back builds a new Chunk object that has blocks, rather than keeping the old one.
		assertNotSame(chunk, world.getChunk(0, -1, 0));
		assertNotNull(world.getChunk(0, -1, 0).blocks);
	}
	
	@Test
	public void newChunksGetHillyTerrainAndDeleteCMakesTheCameraChunkAnew() {
		// No other test edits chunk x 2, z 2.
		goTo(60, 3.5f, 120*HexagonModel.y60);
		World world = Play.world();
		int top = top(world, 40, 40);
		// The eight blocks below the top are solid and the ninth is empty, so the ground here is
		// eight blocks thick.
		for(int y = top; y > top-8; y--)
			assertNotNull(world.getBlock(40, y, 40));
		assertNull(world.getBlock(40, top-8, 40));
		assertNotEquals(top, top(world, 70, 40));
		
		Camera camera = goTo(60, top+0.5f, 120*HexagonModel.y60);
		Chunk chunk = world.getChunk(2, top >> 4, 2);
		boolean[] ground = new boolean[4096];
		// 4096 is 16 cubed, one index for each cell of the chunk.
		for(short s = 0; s < 4096; s++)
			ground[s] = chunk.getBlock(s) != null;
		world.removeBlock(40, top, 40);
		world.removeBlock(40, top-1, 40);
		Play.ticks(10);
		// The camera must stand in this chunk, because delete+C remakes the camera's chunk.
		assertEquals(chunk, world.getChunk((int) camera.blockCoords.x >> 4, (int) camera.blockCoords.y >> 4, (int) camera.blockCoords.z >> 4));
		// The remade chunk must match the ground recorded before the two removals, cell by cell.
		Play.key(Keyboard.KEY_DELETE, true);
		Play.hold(Keyboard.KEY_C, 1);
		Play.key(Keyboard.KEY_DELETE, false);
		Chunk anew = world.getChunk(2, top >> 4, 2);
		assertNotSame(chunk, anew);
		for(short s = 0; s < 4096; s++)
			assertEquals(ground[s], anew.getBlock(s) != null);
		Play.ticks(10);
		assertFacesMatch(world);
	}
	
	@Test
	public void chunksAreReadBackAfterARestartAndOtherFilesLeftAlone() throws Exception {
		goTo(0, 3.5f, 0);
		World world = Play.world();
		world.removeBlock(2, top(world, 2, 2), 2);
		world.saveWorld();
		// Saving first lets a second World on the same folder read the chunk back from its file.
		World again = new World();
		again.setSaveFolder(world.saveFolder);
		Chunk chunk = world.getChunk(0, -1, 0), read = again.getChunkForSure(0, -1, 0);
		for(short s = 0; s < 4096; s++)
			if(chunk.getBlock(s) == null)
				assertNull(read.getBlock(s));
			else
				assertSame(chunk.getBlock(s).blockType, read.getBlock(s).blockType);
		
		File other = new File(world.saveFolder, "chunks/5.5.5.dat");
		// A file with a chunk name but junk content is reported on System.err, and saveWorld must
		// leave it untouched.
		Files.write(other.toPath(), "not a chunk".getBytes());
		PrintStream err = System.err;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setErr(new PrintStream(said));
		again.getChunkForSure(5, 5, 5);
		System.setErr(err);
		assertTrue(said.toString().contains("not a valid chunkfile"));
		again.saveWorld();
		assertEquals("not a chunk", new String(Files.readAllBytes(other.toPath())));
		
		// A chunk file that can't be read gets new ground.
		File unreadable = new File(world.saveFolder, "chunks/1.-1.0.dat");
		// Turning the saved file into a directory makes it unreadable, yet getChunkForSure still
		// returns a chunk with blocks.
		assertTrue(unreadable.delete() && unreadable.mkdir());
		assertNotNull(again.getChunkForSure(1, -1, 0).blocks);
	}
	
	@Test
	public void deleteLSavesTheWorldAndStartsOneInTheHexagonFolder() {
		World old = Play.world();
		Play.key(Keyboard.KEY_DELETE, true);
		Play.hold(Keyboard.KEY_L, 1);
		Play.key(Keyboard.KEY_DELETE, false);
		World world = Play.world();
		assertNotSame(old, world);
		assertTrue(new File(old.saveFolder, "chunks/0.-1.0.dat").exists());
		// The new world saves under user.home, in Hexagon/saves/TempWorld.
		assertEquals(new File(System.getProperty("user.home"), "Hexagon/saves/TempWorld"), world.saveFolder);
		goTo(0, 3.5f, 0);
		world.saveWorld();
		assertTrue(new File(world.saveFolder, "chunks/0.-1.0.dat").exists());
	}
}
