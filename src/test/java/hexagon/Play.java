package hexagon;

import hexagon.world.World;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Runs the game as Main does, one JVM-wide window, and holds keys and mouse buttons down as a
 * player would: in the state that LWJGL's Keyboard and Mouse read them from.
 */
public class Play {
	public static Main main;
	
	public static Main start() {
		if(main == null) {
			// The game saves under the home folder: the tests' is a new one under target.
			File home = new File("target/home").getAbsoluteFile();
			deleteAll(home);
			System.setProperty("user.home", home.getPath());
			main = new Main();
		}
		return main;
	}
	
	private static void deleteAll(File file) {
		File[] files = file.listFiles();
		if(files != null)
			for(File f : files)
				deleteAll(f);
		file.delete();
	}
	
	public static World world() {
		return (World) get(Main.class, "world", main);
	}
	
	public static Object get(Class<?> type, String name, Object of) {
		try {
			return field(type, name).get(of);
		}catch(ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Moves the mouse as LWJGL's Mouse last read it: the cursor to x, y, or by dx while grabbed.
	 */
	public static void mouse(int x, int y, int dx) {
		try {
			field(Mouse.class, "x").setInt(null, x);
			field(Mouse.class, "y").setInt(null, y);
			field(Mouse.class, "dx").setInt(null, dx);
		}catch(ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
	
	public static void key(int key, boolean down) {
		((ByteBuffer) get(Keyboard.class, "keyDownBuffer", null)).put(key, (byte) (down ? 1 : 0));
	}
	
	public static void button(int button, boolean down) {
		((ByteBuffer) get(Mouse.class, "buttons", null)).put(button, (byte) (down ? 1 : 0));
	}
	
	/**
	 * Runs ticks as Main.loop does, which refreshes the loaded chunks every 10 ticks.
	 */
	public static void ticks(int n) {
		try {
			Method tick = Main.class.getDeclaredMethod("tick");
			tick.setAccessible(true);
			for(int i = 0; i < n; i++) {
				if(i%10 == 0)
					world().updateLoadedChunks(main.camera);
				tick.invoke(main);
			}
		}catch(ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Holds the key down for the given ticks, then lets it go.
	 */
	public static void hold(int key, int ticks) {
		key(key, true);
		ticks(ticks);
		key(key, false);
	}
	
	/**
	 * Draws a frame as Main.loop does and reads its pixels, RGBA, from the bottom row up.
	 */
	public static ByteBuffer frame() {
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		world().render(main.camera);
		ByteBuffer pixels = BufferUtils.createByteBuffer(Main.width*Main.height*4);
		GL11.glReadPixels(0, 0, Main.width, Main.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		return pixels;
	}
	
	/**
	 * The share of pixels in the rows from y0 up to y1 that are not black.
	 */
	public static float drawn(ByteBuffer frame, int y0, int y1) {
		int drawn = 0;
		for(int i = y0*Main.width*4; i < y1*Main.width*4; i += 4)
			if(frame.get(i) != 0 || frame.get(i+1) != 0 || frame.get(i+2) != 0)
				drawn++;
		return drawn/(float) (Main.width*(y1-y0));
	}
}
