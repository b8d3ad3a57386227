package hexagon.util;

import static hexagon.model.HexagonModel.y60;
import static hexagon.world.Block.neighbourOffsets;

import hexagon.Camera;
import hexagon.world.Block;
import hexagon.world.World;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class MousePicker {
	private final Camera camera;
	private final Matrix4f inverseView = new Matrix4f();
	private final Vector4f ray = new Vector4f();
	private Block hoverBlock;
	private int hoverSide = -1;
	
	public MousePicker(Camera camera) {
		this.camera = camera;
	}
	
	/**
	 * Casts the ray through the mouse cursor, or through the screen's centre while the mouse
	 * moves the camera.
	 */
	public void update() {
		float x = 0, y = 0;
		if(!camera.moveWithMouse) {
			x = 2f*Mouse.getX()/Display.getWidth()-1;
			y = 2f*Mouse.getY()/Display.getHeight()-1;
		}
		float tan = (float) Math.tan(Math.toRadians(camera.fov)/2);
		Matrix4f.invert(camera.viewMatrix, inverseView);
		ray.set(x*tan*camera.aspect, y*tan, -1, 0);
		Matrix4f.transform(inverseView, ray, ray);
		ray.normalise();
	}
	
	/**
	 * Walks the ray from cell to cell, each time through the face that it leaves by, up to the
	 * first block within World.reachDistance.
	 */
	public void updateBlockPointedAt(World world) {
		hoverBlock = null;
		hoverSide = -1;
		Vector3f cell = new Vector3f();
		MathUtil.toBlockCoords(camera.position, cell, new Vector3f());
		int x = (int) cell.x, y = (int) cell.y, z = (int) cell.z;
		// The cell's z is wrapped onto the ring, so the camera's z is moved by whole turns to lie
		// beside it.
		float period = 8192*y60;
		float ox = camera.position.x, oy = camera.position.y, oz = camera.position.z;
		oz -= period*Math.round((oz-y60*(2*z+x))/period);
		int entered = -1;
		Block block = world.getBlock(x, y, z);
		while(block == null) {
			float cx = 1.5f*x, cy = y+0.5f, cz = y60*(2*z+x);
			float t = Float.MAX_VALUE;
			int exit = -1;
			for(int i = 0; i < 8; i++) {
				// The face toward neighbour i lies halfway to that neighbour's centre.
				float dx = 1.5f*neighbourOffsets[i][0], dy = neighbourOffsets[i][1];
				float dz = y60*(2*neighbourOffsets[i][2]+neighbourOffsets[i][0]);
				float dn = ray.x*dx+ray.y*dy+ray.z*dz;
				if(dn <= 0)
					continue;
				float ti = ((dx*dx+dy*dy+dz*dz)/2-((ox-cx)*dx+(oy-cy)*dy+(oz-cz)*dz))/dn;
				if(ti < t) {
					t = ti;
					exit = i;
				}
			}
			if(exit == -1 || t > World.reachDistance)
				return;
			x += neighbourOffsets[exit][0];
			y += neighbourOffsets[exit][1];
			z += neighbourOffsets[exit][2];
			entered = exit < 2 ? 1-exit : (exit+1)%6+2;
			block = world.getBlock(x, y, z);
		}
		hoverBlock = block;
		hoverSide = entered;
	}
	
	public Block getHoverBlock() {
		return hoverBlock;
	}
	
	/**
	 * The index into Block.neighbourOffsets of the face that the ray came in through, or -1 when
	 * the camera is inside the block.
	 */
	public int getHoverSide() {
		return hoverSide;
	}
}
