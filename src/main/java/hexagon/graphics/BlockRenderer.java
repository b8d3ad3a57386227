package hexagon.graphics;

import static org.lwjgl.opengl.GL11.GL_INT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TRIANGLE_FAN;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glVertexAttribIPointer;
import static org.lwjgl.opengl.GL31.glDrawArraysInstanced;
import static org.lwjgl.opengl.GL33.glVertexAttribDivisor;

import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.model.RawModel;
import hexagon.world.Block;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

import org.lwjgl.BufferUtils;

/**
 * Draws one face of the hexagon prism once for every instance: an entry of int x, y, z and
 * texCoords in native order, as World keeps them in its render lists.
 */
public class BlockRenderer<T> {
	private static final BiConsumer<Block, ByteBuffer> blockEntry = (b, buffer) ->
		buffer.putInt(b.x()).putInt(b.y()).putInt(b.z()).putInt(b.blockType.texCoords);
	/**
	 * block draws the top and bottom hexagons (faces 0 and 1), side the side quads (2 to 7).
	 */
	public static final BlockRenderer<Block> block = new BlockRenderer<Block>(16, blockEntry), side = new BlockRenderer<Block>(16, blockEntry);
	
	public final int instanceSize;
	private final BiConsumer<T, ByteBuffer> entry;
	private final int instanceVBO = Loader.theLoader.createVBO();
	private ByteBuffer instances = BufferUtils.createByteBuffer(1024);
	private RawModel face;
	
	public BlockRenderer(int instanceSize, BiConsumer<T, ByteBuffer> entry) {
		this.instanceSize = instanceSize;
		this.entry = entry;
	}
	
	public void begin() {
		instances.clear();
		glBindTexture(GL_TEXTURE_2D, HexagonModel.theModel.getTextureID());
	}
	
	public void submitPerVertexData(int face) {
		this.face = HexagonModel.theModel.getFace(face);
		glBindVertexArray(this.face.getVaoID());
		glBindBuffer(GL_ARRAY_BUFFER, instanceVBO);
		glVertexAttribIPointer(2, 3, GL_INT, instanceSize, 0);
		glVertexAttribIPointer(3, 1, GL_INT, instanceSize, 12);
		glVertexAttribDivisor(2, 1);
		glVertexAttribDivisor(3, 1);
		glEnableVertexAttribArray(2);
		glEnableVertexAttribArray(3);
	}
	
	/**
	 * Draws the buffer's entries from 0 up to its position, which stays where it is.
	 */
	public void submit(ByteBuffer buffer) {
		ByteBuffer entries = buffer.duplicate();
		entries.flip();
		ensureRoom(entries.remaining());
		instances.put(entries);
		end();
		render();
	}
	
	public void submit(T t) {
		ensureRoom(instanceSize);
		entry.accept(t, instances);
	}
	
	public void end() {
		instances.flip();
		glBindBuffer(GL_ARRAY_BUFFER, instanceVBO);
		glBufferData(GL_ARRAY_BUFFER, instances, GL_STREAM_DRAW);
	}
	
	public void render() {
		glDrawArraysInstanced(GL_TRIANGLE_FAN, 0, face.getVertexCount(), instances.limit()/instanceSize);
	}
	
	private void ensureRoom(int bytes) {
		if(instances.remaining() < bytes) {
			instances.flip();
			instances = BufferUtils.createByteBuffer(Math.max(2*instances.capacity(), instances.limit()+bytes)).put(instances);
		}
	}
}
