package unnamed;

/**
 * Receives the x and y of a tile that was hit.
 */
public interface TileListener {
	void onTileHit(int x, int y);
}
