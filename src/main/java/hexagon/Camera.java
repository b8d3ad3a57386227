/*
 * Moves a first-person camera each tick from keyboard and optional mouse input, and keeps the view
 * and projection matrices on the shaders in step with it. update() builds a velocity from the held
 * keys and caps its horizontal length at the current speed. In walk mode it adds gravity and stops
 * falling through the HexBox test, then advances the position by one 1/60 s step and turns the
 * camera. It finishes by recomputing the block coordinates and the view matrix and sending both
 * uniforms to every shader. The projection matrix is sent separately, per shader, through
 * loadProjMatrToShader.
 */
package hexagon;

import hexagon.graphics.Shader;
import hexagon.model.Loader;
import hexagon.model.RawModel;
import hexagon.util.MathUtil;
import hexagon.util.Vec3f;
import hexagon.world.World;

import java.util.function.Consumer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class Camera {
	/**
	 * camX and camY are plain copies of position.x and position.y, refreshed at the end of each
	 * update.
	 */
	public float fov, aspect, near, far, camX, camY;
	/**
	 * blockCoords and placeInBlock are derived from position only at the end of update, so the
	 * collision test inside update sees the values from the previous tick.
	 */
	public Vector3f position, rotation, blockCoords, placeInBlock;
	public Vec3f realPosition;
	public Matrix4f projectionMatrix, viewMatrix;
	private HexBox hexBox;
	public boolean fly = true, F_down;
	public boolean moveWithMouse = false;
	public Vector3f playerVelocity;
	private World world;
	public RawModel crosshair;
	
	/**
	 * Runs for every shader on each update; the projection matrix is not part of it and reaches a
	 * shader only through loadProjMatrToShader.
	 */
	private Consumer<Shader> updateUniforms = s -> {
		s.setUniformMat4("viewMatrix", viewMatrix);
		s.setUniform3f("cam", position.x, position.y, position.z);
	};
	private Consumer<Shader> setProjMatrix = s -> {
		s.setUniformMat4("projectionMatrix", projectionMatrix);
	};
	
	public Camera(float fov, float aspect, float near, float far, World world) {
		this.fov = fov;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
		this.world = world;
		position = new Vector3f();
		realPosition = new Vec3f();
		blockCoords = new Vector3f();
		placeInBlock = new Vector3f();
		rotation = new Vector3f();
		playerVelocity = new Vector3f();
		projectionMatrix = MathUtil.projectionMatrix(fov, aspect, this.near, this.far, null);
		viewMatrix = MathUtil.viewMatrix(this, null);
		// The y coordinates are multiplied by aspect, so the vertical arm of the crosshair is
		// scaled relative to the horizontal one.
		crosshair = Loader.theLoader.loadToVAO(new float[]{0, 0.02f*aspect, 0, -0.02f*aspect, -0.02f, 0, 0.02f, 0});
		// The -3.5 y offset is added to placeInBlock in willCollide, so the block that gets tested
		// lies below the camera.
		hexBox = new HexBox(0.5f, 3.8f, new Vector3f(0, -3.5f, 0));
	}
	
	public void update() {
		// Left control is checked first, so it wins when both control keys are held.
		float speed = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? 0.6f : (Keyboard.isKeyDown(Keyboard.KEY_RCONTROL) ? 60f : 6f);
		float rSpeed = 0.05f;
		
		// While flying, vertical velocity is cleared every tick, so the camera moves vertically
		// only while space or left shift is held; shift is applied later and so wins.
		if(fly)
			playerVelocity.y = 0;
		if(Keyboard.isKeyDown(Keyboard.KEY_W)) {
			playerVelocity.z += (float) (Math.cos(rotation.y)*speed);
			playerVelocity.x += (float) (Math.sin(rotation.y)*speed);
		}if(Keyboard.isKeyDown(Keyboard.KEY_S)) {
			playerVelocity.z -= (float) (Math.cos(rotation.y)*speed);
			playerVelocity.x -= (float) (Math.sin(rotation.y)*speed);
		}if(Keyboard.isKeyDown(Keyboard.KEY_D)) {
			playerVelocity.x += (float) (Math.cos(rotation.y)*speed);
			playerVelocity.z -= (float) (Math.sin(rotation.y)*speed);
		}if(Keyboard.isKeyDown(Keyboard.KEY_A)) {
			playerVelocity.x -= (float) (Math.cos(rotation.y)*speed);
			playerVelocity.z += (float) (Math.sin(rotation.y)*speed);
		}if(Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
			if(fly)
				playerVelocity.y = speed;
			else 
				if(playerVelocity.y == 0)
					playerVelocity.y = 7f;
		}if(Keyboard.isKeyDown(Keyboard.KEY_LSHIFT))
			if(fly)
				playerVelocity.y = -speed;
		// Caps horizontal speed without changing direction: with W and D held, yaw 0 and speed 6,
		// x = z = 6, the hypotenuse is 8.49 and the factor is 1.41, which leaves about 4.24 on
		// each axis.
		float velocityFactor = (float) Math.hypot(playerVelocity.x, playerVelocity.z)/speed;
		if(velocityFactor > 1) {
			playerVelocity.x /= velocityFactor;
			playerVelocity.z /= velocityFactor;
		}
		if(!fly) {
			// gravity per tick
			playerVelocity.y -= 0.32733333f;
			
			// A hit only cancels downward motion and snaps the camera height to blockCoords.y +
			// 0.5; upward and horizontal motion pass through unchanged.
			if(hexBox.willCollide(blockCoords, placeInBlock, playerVelocity, 1/60f, world))
				if(playerVelocity.y < 0) {
					playerVelocity.y = 0;
					position.y = blockCoords.y+0.5f;
				}
		}
		// Velocity is in units per second and each tick advances 1/60 s, matching the 60-tick loop
		// in Main.
		position.x += playerVelocity.x/60f;
		position.y += playerVelocity.y/60f;
		position.z += playerVelocity.z/60f;
		// Damping is applied after the move; with no keys held, horizontal speed falls to 0.75^n,
		// about 5.6% after 10 ticks.
		playerVelocity.x *= 0.75f;
		playerVelocity.z *= 0.75f;
		
		if(Keyboard.isKeyDown(Keyboard.KEY_UP)) {
			rotation.x -= rSpeed;
			// Pitch is clamped to [-π/2, π/2], while yaw and roll below are wrapped into [0, 2π].
			if(rotation.x < -Math.PI/2)
				rotation.x = -(float) Math.PI/2;
		}if(Keyboard.isKeyDown(Keyboard.KEY_DOWN)) {
			rotation.x += rSpeed;
			if(rotation.x > Math.PI/2)
				rotation.x = (float) Math.PI/2;
		}if(Keyboard.isKeyDown(Keyboard.KEY_LEFT)) {
			rotation.y -= rSpeed;
			if(rotation.y < 0)
				rotation.y += 2*(float) Math.PI;
		}if(Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) {
			rotation.y += rSpeed;
			if(rotation.y > 2*Math.PI)
				rotation.y -= 2*(float) Math.PI;
		}if(Keyboard.isKeyDown(Keyboard.KEY_PRIOR)) {
			rotation.z -= rSpeed;
			if(rotation.z < 0)
				rotation.z += 2*(float) Math.PI;
		}if(Keyboard.isKeyDown(Keyboard.KEY_NEXT)) {
			rotation.z += rSpeed;
			if(rotation.z > 2*Math.PI)
				rotation.z -= 2*(float) Math.PI;
		}
		
		if(moveWithMouse) {
			int dx = Mouse.getDX();
			int dy = Mouse.getDY();
			// Each mouse count turns the camera by 0.005 radians; the limits below are the same as
			// for the arrow keys.
			rotation.y += dx*rSpeed*0.1f;
			rotation.x -= dy*rSpeed*0.1f;
			if(rotation.x < -Math.PI/2) 
				rotation.x = -(float) Math.PI/2;
			else if(rotation.x > Math.PI/2)
				rotation.x = (float) Math.PI/2;
			if(rotation.y < 0)
				rotation.y += 2*(float) Math.PI;
			else if(rotation.y > 2*Math.PI)
				rotation.y -= 2*(float) Math.PI;
		}if(Keyboard.isKeyDown(Keyboard.KEY_F)) {
			// F_down makes the toggle fire once per press rather than once per tick.
			if(!F_down) {
				F_down = true;
				fly = !fly;
			}
		}else
			F_down = false;
		
		camX = position.x;
		camY = position.y;
		// Block coordinates must be refreshed before the view matrix is rebuilt and sent, because
		// the next update's collision test uses them.
		MathUtil.toBlockCoords(position, blockCoords, placeInBlock);
		MathUtil.viewMatrix(this, viewMatrix);
		Shader.forEachShader(updateUniforms);
	}
	
	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
		// Clearing velocity stops leftover momentum from carrying the camera away from the new
		// position.
		playerVelocity.set(0, 0, 0);
	}
	
	public void loadProjMatrToShader(Shader shader) {
		// The shader is enabled first so that the projection uniform is set on it.
		shader.enable();
		setProjMatrix.accept(shader);
	}
}
