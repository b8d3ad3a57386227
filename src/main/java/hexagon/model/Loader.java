/*
 * Creates GL vertex arrays, buffers and textures and records every id, so cleanUp can delete them
 * all in one pass. loadToVAO binds a fresh VAO, then fills one static VBO per attribute into it,
 * and leaves that VAO bound. Textures are decoded with ImageIO into RGBA bytes; each id keeps its
 * resource path, so reloadTextures can upload new pixels into the same id and ids held elsewhere
 * stay valid.
 */
package hexagon.model;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.*;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

public class Loader {
	/**
	 * The instance is made at class load, but its methods call GL and so need a current context.
	 */
	public static final Loader theLoader = new Loader();
	
	/**
	 * Ids in creation order, including the VBOs handed out by createVBO to callers such as
	 * instance buffers.
	 */
	private TIntArrayList vaos = new TIntArrayList(), vbos = new TIntArrayList();
	/**
	 * The resource that each texture id was read from, so that it can be read again into the same
	 * id.
	 */
	private TIntObjectHashMap<String> textures = new TIntObjectHashMap<String>();
	
	/**
	 * Puts 2-D points into attribute 0 of a new VAO.
	 */
	public RawModel loadToVAO(float[] positions) {
		int vao = createVAO();
		storeDataInAttributeList(0, 2, positions);
		// Two floats per vertex; an odd trailing float is dropped by the integer division.
		return new RawModel(vao, positions.length/2);
	}
	
	/**
	 * Puts 3-D positions into attribute 0 and texture coordinates into attribute 1 of a new VAO.
	 */
	public RawModel loadToVAO(float[] positions, float[] textureCoords) {
		int vao = createVAO();
		storeDataInAttributeList(0, 3, positions);
		storeDataInAttributeList(1, 2, textureCoords);
		// The count comes from positions alone, three floats per vertex: a hexagon face of 18
		// floats gives 6 vertices.
		return new RawModel(vao, positions.length/3);
	}
	
	public int loadTexture(String resource) {
		int id = glGenTextures();
		// Recorded before reading, so an id whose image fails to load is still deleted by cleanUp.
		textures.put(id, resource);
		readTexture(id, resource);
		return id;
	}
	
	public void reloadTextures() {
		textures.forEachEntry((id, resource) -> {
			readTexture(id, resource);
			// Returning true makes the Trove iteration go on to the next entry.
			return true;
		});
	}
	
	public void cleanUp() {
		for(int vao : vaos.toArray())
			glDeleteVertexArrays(vao);
		for(int vbo : vbos.toArray())
			glDeleteBuffers(vbo);
		for(int texture : textures.keys())
			glDeleteTextures(texture);
		vaos.clear();
		vbos.clear();
		textures.clear();
	}
	
	private int createVAO() {
		int vao = glGenVertexArrays();
		vaos.add(vao);
		// Binding here is what makes the following storeDataInAttributeList calls record into this
		// VAO.
		glBindVertexArray(vao);
		return vao;
	}
	
	public int createVBO() {
		int vbo = glGenBuffers();
		vbos.add(vbo);
		return vbo;
	}
	
	private void storeDataInAttributeList(int attribute, int size, float[] data) {
		int vbo = createVBO();
		FloatBuffer buffer = BufferUtils.createFloatBuffer(data.length);
		buffer.put(data).flip();
		glBindBuffer(GL_ARRAY_BUFFER, vbo);
		glBufferData(GL_ARRAY_BUFFER, buffer, GL_STATIC_DRAW);
		// Stride 0 means tightly packed; the pointer captures the VBO bound just above into the
		// bound VAO.
		glVertexAttribPointer(attribute, size, GL_FLOAT, false, 0, 0);
		glEnableVertexAttribArray(attribute);
	}
	
	private void readTexture(int id, String resource) {
		BufferedImage image;
		try(InputStream in = Loader.class.getResourceAsStream(resource)) {
			image = ImageIO.read(in);
		}catch(IOException e) {
			throw new RuntimeException("Could not read the texture "+resource, e);
		}
		int width = image.getWidth(), height = image.getHeight();
		ByteBuffer pixels = BufferUtils.createByteBuffer(width*height*4);
		for(int argb : image.getRGB(0, 0, width, height, null, 0, width))
			pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >> 24));
		pixels.flip();
		glBindTexture(GL_TEXTURE_2D, id);
		// The default minification filter expects mipmaps, which are never made here, so both
		// filters are set to nearest.
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
	}
}
