/*
 * Drives the running game through Play: each test places a flying camera, holds keys, mouse state
 * or buttons for set numbers of ticks, then checks camera state, world blocks or pixels read back
 * from a drawn frame. All tests share one window and one world started once in start, so blocks
 * placed or removed by one test remain for the others.
 */
package hexagon;

import static org.junit.Assert.*;

import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.world.Block;
import hexagon.world.World;
import hexagon.world.WorldTest;
import hexagon.world.block.BlockType;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector4f;

public class GameTest {
	/**
	 * Set by place and read by seen.
	 */
	private static Camera camera;
	
	@BeforeClass
	public static void start() {
		Play.start();
		// 150 ticks, with loaded chunks refreshed every 10, before any test looks at the world.
		Play.ticks(150);
	}
	
	private static void place(float x, float y, float z, float pitch, float yaw) {
		camera = Play.main.camera;
		// Flying keeps the camera from falling during the settling ticks below.
		camera.fly = true;
		camera.setPosition(x, y, z);
		// x is pitch, y yaw and z roll; a positive pitch looks down.
		camera.rotation.set(pitch, yaw, 0);
		// Twenty ticks let the view matrix and loaded chunks follow the new position.
		Play.ticks(20);
	}
	
	/**
	 * Where a point lies in front of the camera: x right, y up, -z ahead.
	 */
	private static Vector4f seen(float dx, float dy, float dz) {
		// w 1 keeps the camera's translation in the transform, so the result is in eye space.
		Vector4f p = new Vector4f(camera.position.x+dx, camera.position.y+dy, camera.position.z+dz, 1);
		return Matrix4f.transform(camera.viewMatrix, p, p);
	}
	
	@Test
	public void startShowsTheWorldAcrossTheSeam() {
		assertEquals(854, Display.getWidth());
		assertEquals(480, Display.getHeight());
		// The camera starts on z 0; looking toward -z shows the blocks of z 4095 and below.
		place(0, 3.5f, 0, 0.4f, (float) Math.PI);
		ByteBuffer frame = Play.frame();
		// Frames are read from the bottom row up, so the lowest 120 rows are almost all covered
		// while the top ten rows stay black.
		assertTrue(Play.drawn(frame, 0, 120) > 0.99f);
		assertEquals(0, Play.drawn(frame, 470, 480), 0);
	}
	
	@Test
	public void keysFlyAndTurnTheCamera() {
		// Yaw 1 makes forward (sin 1, 0, cos 1).
		place(2, 10, 2, 0, 1);
		Play.hold(Keyboard.KEY_W, 10);
		// The displacement since place is checked in eye space: straight ahead has x 0 and
		// negative z.
		Vector4f ahead = seen(camera.position.x-2, 0, camera.position.z-2);
		assertEquals(0, ahead.x, 1e-3);
		assertTrue(ahead.z < -0.9f);
		Play.ticks(40);
		float x = camera.position.x, z = camera.position.z;
		Play.hold(Keyboard.KEY_D, 10);
		Play.ticks(40);
		Vector4f right = seen(camera.position.x-x, 0, camera.position.z-z);
		assertTrue(right.x > 1);
		assertEquals(0, right.z, 1e-3);
		// The z distance covered by ten ticks of D alone.
		float step = camera.position.z-z;
		Play.key(Keyboard.KEY_LCONTROL, true);
		Play.hold(Keyboard.KEY_D, 10);
		Play.ticks(40);
		Play.key(Keyboard.KEY_LCONTROL, false);
		// With left control held, the same ten ticks move z by a tenth of step.
		assertEquals(step/10, camera.position.z-z-step, 1e-4);
		Play.hold(Keyboard.KEY_SPACE, 10);
		// Ten ticks of space raise the eye from 10 to 11, and twenty of shift lower it by 2.
		assertEquals(11, camera.position.y, 1e-3);
		Play.hold(Keyboard.KEY_LSHIFT, 20);
		assertEquals(9, camera.position.y, 1e-3);
		
		// What was straight ahead shows left and below after turning right and looking up.
		Play.hold(Keyboard.KEY_RIGHT, 5);
		// Five ticks of up set pitch to -0.25, 0.05 per tick, and the old forward direction then
		// lies left of and below the view.
		Play.hold(Keyboard.KEY_UP, 5);
		Vector4f before = seen((float) Math.sin(1), 0, (float) Math.cos(1));
		assertTrue(before.x < -0.1f && before.y < -0.1f);
		assertEquals(-0.25f, camera.rotation.x, 1e-5);
		Play.hold(Keyboard.KEY_PRIOR, 5);
		// Page Up moves roll by -0.05 per tick, stored as 2π-0.25 rather than -0.25.
		assertEquals(2*Math.PI-0.25f, camera.rotation.z, 1e-5);
		
		Play.key(Keyboard.KEY_DELETE, true);
		Play.hold(Keyboard.KEY_P, 1);
		Play.hold(Keyboard.KEY_R, 1);
		Play.key(Keyboard.KEY_DELETE, false);
		// With Delete held, P and R put the camera back: x+z 0, eye at 3.5 and all rotation zero.
		assertEquals(0, camera.position.x+camera.position.z, 0);
		assertEquals(3.5f, camera.position.y, 0);
		assertEquals(0, camera.rotation.length(), 0);
	}
	
	@Test
	public void walkingFallsLandsAndJumps() {
		place(0, 12, 0, 0, 0);
		Play.hold(Keyboard.KEY_F, 1);
		assertFalse(camera.fly);
		Play.ticks(120);
		float landed = camera.position.y;
		assertTrue(landed < 12);
		// The eye lands 3.5 above the top of the ground, the height it starts at.
		assertEquals(WorldTest.top(Play.world(), 0, 0)+4.5f, landed, 0);
		Play.ticks(30);
		// Thirty more ticks leave the height exactly unchanged once landed.
		assertEquals(landed, camera.position.y, 0);
		Play.hold(Keyboard.KEY_SPACE, 1);
		Play.ticks(10);
		assertTrue(camera.position.y > landed+0.5f);
		Play.ticks(120);
		// A one-tick jump lifts the eye over half a block within ten ticks and returns it exactly
		// to the landed height.
		assertEquals(landed, camera.position.y, 0);
		Play.hold(Keyboard.KEY_F, 1);
		assertTrue(camera.fly);
	}
	
	@Test
	public void mouseLooksAndShowsTheCrosshair() {
		place(0, 6, 0, 0, 0);
		Play.hold(Keyboard.KEY_M, 1);
		assertTrue(camera.moveWithMouse && Mouse.isGrabbed());
		Play.mouse(0, 0, 100);
		Play.ticks(1);
		// A grabbed mouse moving 100 pixels in one tick turns yaw by 0.5, 0.005 per pixel.
		assertEquals(0.5f, camera.rotation.y, 1e-5);
		ByteBuffer frame = Play.frame();
		int white = 0;
		// A 20 by 20 box around the centre (427, 240) of the 854 by 480 frame; -1 is a pixel whose
		// four bytes are all 0xff.
		for(int y = 230; y < 250; y++)
			for(int x = 417; x < 437; x++)
				if(frame.getInt((y*Main.width+x)*4) == -1)
					white++;
		assertTrue(white > 10);
		Play.hold(Keyboard.KEY_M, 1);
		assertFalse(camera.moveWithMouse || Mouse.isGrabbed());
	}
	
	@Test
	public void clicksRemoveAndPlaceTheBlockPointedAt() {
		int top = WorldTest.top(Play.world(), 20, 7);
		// x 30 is 1.5·20 and the z uses the centre formula y60·(2z+x), so the camera is right
		// above hexagon (20, 7); pitch 1.5 looks nearly straight down.
		place(30, top+3.5f, HexagonModel.y60*(2*7+20), 1.5f, 0);
		Play.mouse(Main.width/2, Main.height/2, 0);
		Play.ticks(1);
		Block hover = Main.mousePicker.getHoverBlock();
		// Side 0 is the top face, so the ray came down onto the block.
		assertEquals(0, Main.mousePicker.getHoverSide());
		int x = hover.x(), y = hover.y(), z = hover.z();
		// The glow brightens the hover block at the cursor beyond the tile's own colour.
		assertTrue((Play.frame().get((240*Main.width+427)*4+1) & 0xff) > 0xe0);
		
		Play.button(1, true);
		Play.ticks(1);
		Play.button(1, false);
		Block placed = Play.world().getBlock(x, y+1, z);
		// The right button places the current type on the hovered face's side, here one layer up.
		assertSame(Play.main.currentType, placed.blockType);
		Play.ticks(1);
		// One tick later the picker hovers the new block.
		assertSame(placed, Main.mousePicker.getHoverBlock());
		// Two left clicks, each pressed and released a tick apart, remove the placed block and
		// then the one below it.
		for(int i = 0; i < 2; i++) {
			Play.button(0, true);
			Play.ticks(1);
			Play.button(0, false);
			Play.ticks(1);
		}
		assertNull(Play.world().getBlock(x, y+1, z));
		assertNull(Play.world().getBlock(x, y, z));
		Play.ticks(10);
		WorldTest.assertFacesMatch(Play.world());
	}
	
	@Test
	public void bPutsABlockAtTheCameraTwiceAndTSwitchesItsType() {
		place(-20, 5.5f, 0, 0, 0);
		BlockType type = Play.main.currentType;
		Play.hold(Keyboard.KEY_B, 1);
		Play.hold(Keyboard.KEY_T, 1);
		assertNotSame(type, Play.main.currentType);
		// A second B on the same cell puts a block of the switched type there.
		Play.hold(Keyboard.KEY_B, 1);
		Play.ticks(10);
		World world = Play.world();
		int x = (int) camera.blockCoords.x, y = (int) camera.blockCoords.y, z = (int) camera.blockCoords.z;
		assertSame(Play.main.currentType, world.getBlock(x, y, z).blockType);
		WorldTest.assertFacesMatch(world);
		Play.hold(Keyboard.KEY_T, 1);
		// Two presses of T bring back the first type.
		assertSame(type, Play.main.currentType);
		
		// The camera stands inside the block, so the mouse points at it.
		Play.button(0, true);
		Play.ticks(1);
		Play.button(0, false);
		assertNull(world.getBlock(x, y, z));
		Play.ticks(10);
		WorldTest.assertFacesMatch(world);
	}
	
	@Test
	public void numberKeysChooseTheSidesDrawn() {
		place(0, 3.5f, 0, 0.4f, 0);
		Play.hold(Keyboard.KEY_9, 1);
		// Key 9 sets sides to 0, and then nothing at all is drawn.
		assertEquals(0, Main.sides);
		assertEquals(0, Play.drawn(Play.frame(), 0, 480), 0);
		Play.hold(Keyboard.KEY_0, 1);
		Play.hold(Keyboard.KEY_7, 1);
		// Keys 0 then 7 give 0x81, which still covers more than half of the lowest 120 rows.
		assertEquals(0x81, Main.sides);
		assertTrue(Play.drawn(Play.frame(), 0, 120) > 0.5f);
		Play.hold(Keyboard.KEY_8, 1);
		assertEquals(0xff, Main.sides);
	}
	
	@Test
	public void f3ReloadsShadersAndTextures() {
		place(0, 3.5f, 0, 0.4f, 0);
		Shader before = Shader.block;
		Play.hold(Keyboard.KEY_F3, 1);
		// F3 replaces Shader.block with a new instance, and the next frame is still fully drawn.
		assertNotSame(before, Shader.block);
		assertTrue(Play.drawn(Play.frame(), 0, 120) > 0.99f);
	}
}
