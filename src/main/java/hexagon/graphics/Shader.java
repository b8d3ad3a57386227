/*
 * Compiles and links GLSL programs from classpath resources and keeps a static list of every
 * program built, so init can delete them all before building them again. Uniforms go through one
 * helper that switches to this program for the call and then restores whichever program was in
 * use, so callers need not enable a shader first. Compile and link problems are printed to stderr
 * and do not stop construction; only an unreadable source throws.
 */
package hexagon.graphics;

import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL20.*;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Matrix4f;

public class Shader {
	/**
	 * Replaced by a new instance on each init, whose first step deletes the program that any
	 * earlier reference still points at.
	 */
	public static Shader block;
	/**
	 * Every program constructed, in order; cleanUp deletes each one and empties the list.
	 */
	private static ArrayList<Shader> shaders = new ArrayList<Shader>();
	/**
	 * One shared 16-float buffer, refilled by every setUniformMat4 call.
	 */
	private static FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
	
	private final int program;
	
	/**
	 * Makes the shaders anew from their files, deleting the old ones.
	 */
	public static void init() {
		// Deleting first means a second init, as on a reload, does not leave the previous programs
		// alive.
		cleanUp();
		block = new Shader("/shaders/block.vert", "/shaders/block.frag");
	}
	
	private Shader(String vertexFile, String fragmentFile) {
		program = glCreateProgram();
		int vertexShader = compile(GL_VERTEX_SHADER, vertexFile), fragmentShader = compile(GL_FRAGMENT_SHADER, fragmentFile);
		glAttachShader(program, vertexShader);
		glAttachShader(program, fragmentShader);
		glLinkProgram(program);
		// Only logged: the object is still registered and used, with up to 10000 characters of the
		// info log printed.
		if(glGetProgrami(program, GL_LINK_STATUS) == 0)
			System.err.println("Could not link "+vertexFile+" and "+fragmentFile+":\n"+glGetProgramInfoLog(program, 10000));
		// Once linked, the program keeps what it needs; the shader objects are only flagged here
		// and freed when no program holds them.
		glDeleteShader(vertexShader);
		glDeleteShader(fragmentShader);
		shaders.add(this);
	}
	
	private static int compile(int type, String file) {
		String source;
		try(InputStream in = Shader.class.getResourceAsStream(file); Scanner scanner = new Scanner(in, "UTF-8")) {
			// With the start-of-input delimiter "\A", next() returns the whole stream as one
			// token; an empty file or a missing resource throws inside the try and surfaces as the
			// RuntimeException below.
			source = scanner.useDelimiter("\\A").next();
		}catch(Exception e) {
			throw new RuntimeException("Could not read the shader "+file, e);
		}
		int shader = glCreateShader(type);
		glShaderSource(shader, source);
		glCompileShader(shader);
		if(glGetShaderi(shader, GL_COMPILE_STATUS) == 0)
			System.err.println("Could not compile "+file+":\n"+glGetShaderInfoLog(shader, 10000));
		return shader;
	}
	
	public static void forEachShader(Consumer<Shader> consumer) {
		shaders.forEach(consumer);
	}
	
	public void enable() {
		glUseProgram(program);
	}
	
	/**
	 * Sets a uniform of this program, whichever program is bound, and binds that one again.
	 */
	private void setUniform(String name, IntConsumer setter) {
		// In OpenGL 2.0, glUniform* writes to the program in use, so this one is bound for the
		// call and the caller's program is put back after it.
		int bound = glGetInteger(GL_CURRENT_PROGRAM);
		glUseProgram(program);
		setter.accept(glGetUniformLocation(program, name));
		glUseProgram(bound);
	}
	
	public void setUniform1i(String name, int value) {
		setUniform(name, location -> glUniform1i(location, value));
	}
	
	public void setUniform1f(String name, double value) {
		setUniform(name, location -> glUniform1f(location, (float) value));
	}
	
	public void setUniform3f(String name, float x, float y, float z) {
		setUniform(name, location -> glUniform3f(location, x, y, z));
	}
	
	public void setUniformMat4(String name, Matrix4f matrix) {
		// store writes the 16 floats in column order, which is why transpose is false below; flip
		// sets position 0 and limit 16 for the upload.
		matrix.store(matrixBuffer);
		matrixBuffer.flip();
		setUniform(name, location -> glUniformMatrix4(location, false, matrixBuffer));
	}
	
	public static void cleanUp() {
		// Nothing may be left in use while the programs are deleted.
		glUseProgram(0);
		for(Shader shader : shaders)
			glDeleteProgram(shader.program);
		shaders.clear();
	}
}
