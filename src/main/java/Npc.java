import javax.microedition.lcdui.Graphics;

/**
 * A person on a map. Its data comes from the npc<id>.* keys of tactic.info: name, map (map id),
 * pos (tile x,y), ani (its look, a .ani that names its own image; absent = nobody is drawn and
 * the NPC blocks no tile) and hitBox (dx,dy,w,h in tiles around pos, the cells it blocks).
 */
public class Npc {
	public int id;
	public String name;
	public int mapId;
	public int tileX;
	public int tileY;
	public boolean active = true;
	public int distance;
	public Animation sprite;
	public int[] hitBox;

	public Npc(int id) {
		this.id = id;
		String key = "npc" + id;
		name = GameCanvasMain.tacticInfo.getString(key + ".name");
		mapId = GameCanvasMain.tacticInfo.getInt(key + ".map");
		int[] pos = GameCanvasMain.tacticInfo.getIntArray(key + ".pos");
		// pos is read as tile x then tile y.
		tileX = pos[0];
		tileY = pos[1];
		hitBox = GameCanvasMain.tacticInfo.getIntArray(key + ".hitBox");
		String ani = GameCanvasMain.tacticInfo.getString(key + ".ani");
		if (ani != null) {
			sprite = new Animation(ani);
			sprite.setSequence(0);
		}
	}

	/**
	 * Drawn only on its own map, at its tile's centre, like the party and the map enemies.
	 */
	public void draw(Graphics g) {
		if (sprite != null && mapId == TileMap.mapId) {
			// Tiles are 16px and +8 reaches the centre, so tileX 3 gives 56 before the camera
			// shift.
			sprite.drawAt(g, null, tileX * 16 + 8 - TileMap.cameraX, tileY * 16 + 8 - TileMap.cameraY + StageScene.scrollOffsetY);
		}
	}

	/**
	 * Its animation loops.
	 */
	public void update() {
		if (sprite != null) {
			sprite.tick();
			// A sequence of -1 means the played one has ended; restarting sequence 0 makes it
			// loop.
			if (sprite.sequence == -1)
				sprite.setSequence(0);
		}
	}
}
