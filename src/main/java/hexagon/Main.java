/*
 * Opens an 854×480 OpenGL 3.3 window, sets up shaders, a world and a camera, and then runs a fixed
 * 60-ticks-per-second loop. Each tick handles debug key commands, then updates the camera, the
 * mouse picker and the world in that order. Every frame the world is rendered and the window title
 * shows fps, tick time and camera state. When the window closes, the world is saved before the
 * static destroy() releases GL resources and input devices.
 */
package hexagon;

import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.util.MousePicker;
import hexagon.world.Block;
import hexagon.world.World;
import hexagon.world.block.BlockType;

import java.io.File;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.PixelFormat;

public class Main {
	/**
	 * 854 / 1.777777 is 480.375, which truncates to a height of 480.
	 */
	public final static int width = 854, height = (int) (width/1.777777f);
	public static MousePicker mousePicker;
	public static Main main;
	private World world;
	public Camera camera;
	/**
	 * Each flag remembers that its key was already down, so a held key acts only once until it is
	 * released.
	 */
	private boolean F3_down = false, L_down = false, B_down = false, M_down = false, T_down, C_down;
	/**
	 * Bit mask built from keys 0 to 7 and shown in the title when not all eight bits are set.
	 */
	public static int sides = 0xff;
	public BlockType currentType;
	
	public Main() {
		main = this;
		initGL();
		initGame();
	}

	private void initGame() {
		HexagonModel.init();
        Shader.init();
        currentType = BlockType.grass;
        
        world = new World();
        world.setSaveFolder(getAppDataFile(".hexagon/saves/TempWorld/"));
        camera = new Camera(70, 16f/9, 0.02f, 1000, world);
        camera.position.y = 3.5f;
        camera.rotation.y = -(float) Math.PI/2;
        // The projection matrix and block-shader uniforms can only be sent after Shader.init has
        // created the shaders.
        camera.loadProjMatrToShader(Shader.block);
        Shader.block.setUniform1i("blocksPerRow", 8);
        Shader.block.setUniform1f("radius", World.radius);
        Shader.block.setUniform1f("totalSize", 128*128);
        mousePicker = new MousePicker(camera);
	}
	
	private void tick() {
		if(Keyboard.isKeyDown(Keyboard.KEY_F3)) {
			if(!F3_down) {
				F3_down = true;
	        	// Reloaded shaders start without the uniforms, so the same values initGame sends
	        	// are sent again here.
	        	Shader.init();
		        camera.loadProjMatrToShader(Shader.block);
		        Shader.block.setUniform1i("blocksPerRow", 8);
		        Shader.block.setUniform1f("radius", World.radius);
		        Shader.block.setUniform1f("totalSize", 128*128);
	        	Loader.theLoader.reloadTextures();
	        	System.out.println("Reloaded textures and shaders.");
	        }
        }else
        	F3_down = false;
		if(Keyboard.isKeyDown(Keyboard.KEY_DELETE)) {
			if(Keyboard.isKeyDown(Keyboard.KEY_P))
				camera.setPosition(0, 3.5f, 0);
			if(Keyboard.isKeyDown(Keyboard.KEY_R))
				camera.rotation.x = camera.rotation.y = camera.rotation.z = 0;
			if(Keyboard.isKeyDown(Keyboard.KEY_L)) {
				if(!L_down) {
					L_down = true;
					world.unloadWorld();
					world = new World();
					// A fresh camera is bound to the new world, and the mouse picker is rebuilt so
					// that it follows that camera.
					camera = new Camera(70, 16f/9, 0.02f, 1000, world);
			        camera.position.y = 3.5f;
			        camera.loadProjMatrToShader(Shader.block);
					mousePicker = new MousePicker(camera);
					world.setSaveFolder(getAppDataFile("Hexagon/saves/TempWorld/"));
				}
			}else
				L_down = false;
			if(Keyboard.isKeyDown(Keyboard.KEY_C)) {
				if(!C_down) {
					C_down = true;
					// Shifting right by 4 turns block coordinates into chunk coordinates, rounding
					// down: block 17 gives chunk 1 and block -1 gives chunk -1.
					world.setNewChunk((int)camera.blockCoords.x>>4, (int)camera.blockCoords.y>>4, (int)camera.blockCoords.z>>4, true);
				}
			}else
				C_down = false;
		}if(Keyboard.isKeyDown(Keyboard.KEY_B)) {
			if(!B_down) {
				B_down = true;
				int x = (int) camera.blockCoords.x;
				int y = (int) camera.blockCoords.y;
				int z = (int) camera.blockCoords.z;
				// The block goes at the camera's own block coordinates, in the chunk that contains
				// them.
				world.setBlock(new Block(x, y, z, currentType, world.getChunkForSure(x>>4, y>>4, z>>4)));
			}
		}else
			B_down = false;
		if(Keyboard.isKeyDown(Keyboard.KEY_T)) {
			if(!T_down) {
				T_down = true;
				if(currentType == BlockType.grass)
					currentType = BlockType.sand;
				else
					currentType = BlockType.grass;
			}
		}else
			T_down = false;
		if(Keyboard.isKeyDown(Keyboard.KEY_M)) {
			if(!M_down) {
				M_down = true;
				camera.moveWithMouse = !camera.moveWithMouse;
				// Grabbing the cursor while in mouse-look mode keeps Mouse.getDX/getDY reporting
				// movement.
				Mouse.setGrabbed(camera.moveWithMouse);
			}
		}else
			M_down = false;
		// Keys 0 to 7 only set bits; 8 sets all of them and 9 clears them all.
		if(Keyboard.isKeyDown(Keyboard.KEY_0))
			sides |= 1;
		if(Keyboard.isKeyDown(Keyboard.KEY_1))
			sides |= 2;
		if(Keyboard.isKeyDown(Keyboard.KEY_2))
			sides |= 4;
		if(Keyboard.isKeyDown(Keyboard.KEY_3))
			sides |= 8;
		if(Keyboard.isKeyDown(Keyboard.KEY_4))
			sides |= 16;
		if(Keyboard.isKeyDown(Keyboard.KEY_5))
			sides |= 32;
		if(Keyboard.isKeyDown(Keyboard.KEY_6))
			sides |= 64;
		if(Keyboard.isKeyDown(Keyboard.KEY_7))
			sides |= 128;
		if(Keyboard.isKeyDown(Keyboard.KEY_8))
			sides = 0xff;
		if(Keyboard.isKeyDown(Keyboard.KEY_9))
			sides = 0;
		// The view distance changes by 0.01 on every tick the key is held.
		if(Keyboard.isKeyDown(Keyboard.KEY_EQUALS))
			World.viewDistance += 0.01f;
		if(Keyboard.isKeyDown(Keyboard.KEY_MINUS))
			World.viewDistance -= 0.01f;
		
		// The camera must update first, because the picker and the world tick read its new
		// position.
		camera.update();
		mousePicker.update();
		world.tick(camera);
	}
	
	private void loop() {
        long prevTime = System.nanoTime(), currentTime, realPrevTime = prevTime, realDeltaTime = 0;

        int ticks = 0, frames = 0, fps = 0;
        while(!Display.isCloseRequested()) {
        	currentTime = System.nanoTime();
        	// The number of whole ticks owed since prevTime: 40 ms elapsed gives 2.4, so 2 ticks
        	// run.
        	int delta = (int) ((currentTime-prevTime)*1e-9*60);
        	realPrevTime = currentTime;
    		
            for(int i=0; i<delta; i++) {
	        	if(ticks%10 == 0)
	            	world.updateLoadedChunks(camera);
	            tick();
	            
	            ticks++;
	            // Every 60 ticks (one second of game time) the frames counted since then become
	            // the fps shown.
	            if(ticks%60 == 0) {
	            	fps = frames;
	            	frames = 0;
	            }
	            // prevTime advances by exactly one tick per tick, so the fraction left over (6.7
	            // ms in the 40 ms case) carries into the next frame.
	            prevTime += 1e9/60;
            }
            
            // Measures only the time spent in this frame's ticks, because realPrevTime was set
            // just before them.
            realDeltaTime = System.nanoTime()-realPrevTime;
            
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            world.render(camera);
            int error;
            if((error = GL11.glGetError()) != 0)
            	System.out.println("OpenGL error: "+error);
            
            String debugInfo = "    P: ("+camera.position.x+", "+camera.position.y+", "+camera.position.z+")    C: ("+
            		((int)camera.blockCoords.x>>4)+", "+((int)camera.blockCoords.y>>4)+", "+((int)camera.blockCoords.z>>4)+")    R: ("+
					(float)(camera.rotation.x*180/Math.PI)+", "+(float)(camera.rotation.y*180/Math.PI)+", "+(float)(camera.rotation.z*180/Math.PI)+")"+
					"    v="+((int)(100*World.viewDistance))/100f+(sides != 0xff ? "    s="+Integer.toBinaryString(sides) : "");
            Display.update();
            frames++;
            // Tick milliseconds are padded to two digits with a leading zero when below 10.
            Display.setTitle(fps+" fps   ms: "+((int)(realDeltaTime*1e-6) < 10 ? "0" : "")+(int)(realDeltaTime*1e-6)+debugInfo);
            Display.sync(60);
        }
        world.saveWorld();
	}
	public File getAppDataFile(String path) {
		// On Windows the APPDATA environment directory is used as the base; on other systems it is
		// the user's home directory.
		String OS = System.getProperty("os.name").toLowerCase();
		String appdataDir;
		if(OS.contains("win"))
		   appdataDir = System.getenv("appdata");
		else if(OS.contains("mac"))
		   appdataDir = System.getProperty("user.home");
		else
		   appdataDir = System.getProperty("user.home");
		return new File(appdataDir, path);
	}
	
	private void initGL() {
		try {
			Display.setDisplayMode(new DisplayMode(width, height));
			// Requests 2x multisampling and a 24-bit depth buffer with a 3.3 compatibility-profile
			// context.
			Display.create(new PixelFormat().withSamples(2).withDepthBits(24), new ContextAttribs(3, 3).withProfileCompatibility(true));
			Keyboard.create();
			Mouse.create();
		}catch(Exception e) {throw new RuntimeException(e);}
		GL11.glClearColor(0, 0, 0, 1);
		GL11.glEnable(GL13.GL_MULTISAMPLE);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		// LEQUAL also lets fragments at exactly the stored depth pass.
		GL11.glDepthFunc(GL11.GL_LEQUAL);
	}
	
	public static void destroy() {
		Loader.theLoader.cleanUp();
		Shader.cleanUp();
		Keyboard.destroy();
		Mouse.destroy();
		Display.destroy();
	}
	
	public static void main(String[] args) {
		// lib/natives is preferred; otherwise a per-OS folder is chosen, and the path must be set
		// before LWJGL loads its native libraries.
		File file = new File("lib/natives");
		if(!file.exists())
			file = new File("lib/natives-"+(System.getProperty("os.name").toLowerCase().contains("win") ? "windows" : "linux"));
		System.setProperty("org.lwjgl.librarypath", file.getAbsolutePath());
		new Main().loop();
		// Runs after loop() returns, which is after the world has been saved.
		destroy();
	}
}
