/*
 * Pairs a vertex array id with the number of vertices drawn from it; immutable.
 */
package hexagon.model;

public class RawModel {
	private final int vaoID, vertexCount;
	
	public RawModel(int vaoID, int vertexCount) {
		this.vaoID = vaoID;
		this.vertexCount = vertexCount;
	}
	
	public int getVaoID() {
		return vaoID;
	}
	
	public int getVertexCount() {
		return vertexCount;
	}
}
