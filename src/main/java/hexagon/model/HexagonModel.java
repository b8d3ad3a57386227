package hexagon.model;

/**
 * The hexagon prism that every block is drawn with: circumradius 1, corner k at 60°·k from +X
 * toward +Z, bottom at y 0 and top at y 1. Face i (an index into Block.neighbourOffsets) is drawn
 * as a triangle fan: 0 the top and 1 the bottom hexagon, 2 to 7 the side quads, side i lying
 * between the corners i-2 and i-1.
 */
public class HexagonModel {
	public static final float y60 = (float) Math.sin(Math.PI/3);
	public static HexagonModel theModel;
	
	private final RawModel[] faces = new RawModel[8];
	private final int textureID;
	
	public static void init() {
		theModel = new HexagonModel();
	}
	
	private HexagonModel() {
		textureID = Loader.theLoader.loadTexture("/textures/atlas.png");
		float[] cornerX = new float[7], cornerZ = new float[7];
		for(int k = 0; k < 7; k++) {
			cornerX[k] = (float) Math.cos(Math.PI/3*k);
			cornerZ[k] = (float) Math.sin(Math.PI/3*k);
		}
		for(int face = 0; face < 2; face++) {
			float[] positions = new float[18], textureCoords = new float[12];
			for(int k = 0; k < 6; k++) {
				positions[3*k] = cornerX[k];
				positions[3*k+1] = 1-face;
				positions[3*k+2] = cornerZ[k];
				textureCoords[2*k] = 0.5f+cornerX[k]/2;
				textureCoords[2*k+1] = 0.5f+cornerZ[k]/2;
			}
			faces[face] = Loader.theLoader.loadToVAO(positions, textureCoords);
		}
		for(int face = 2; face < 8; face++) {
			int a = face-2, b = face-1;
			faces[face] = Loader.theLoader.loadToVAO(new float[]{
					cornerX[a], 0, cornerZ[a], cornerX[b], 0, cornerZ[b], cornerX[b], 1, cornerZ[b], cornerX[a], 1, cornerZ[a]},
					new float[]{0, 1, 1, 1, 1, 0, 0, 0});
		}
	}
	
	public int getTextureID() {
		return textureID;
	}
	
	public RawModel getFace(int face) {
		return faces[face];
	}
}
