/*
 * Roaming map enemy that wanders one tile at a time. After a random wait it picks a walkable
 * neighbouring tile; update then slides its pixel position there in 4-pixel steps while ticking
 * its animation, and draw places it relative to the camera. startAnim switches to sequence 1, and
 * once that sequence ends update hides the enemy, which stops both drawing and movement.
 */
import javax.microedition.lcdui.Graphics;

public class EnemyOnMap {
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int targetTileX;
    public int targetTileY;
    private long moveDelayMs;
    private long lastMoveMs;
    private static int minDelay = 1000;
    private static int maxDelay = 2000;
    private Animation anim;
    private CachedImage image;
    public boolean visible;
    private int speed = 4;
    public int animState;

    public EnemyOnMap(int tileX, int tileY) {
        if (anim == null) {
            anim = new Animation("/enemyOnMap.ani");
            image = CachedImage.loadCustom("/enemyOnMap.png", true);
        }

        this.tileX = tileX;
        this.tileY = tileY;
        targetTileX = this.tileX;
        targetTileY = this.tileY;
        pixelX = this.tileX * 16 + 8; // 8 = half-tile offset for centering
        pixelY = this.tileY * 16 + 8;
        visible = true;
        anim.setSequence(0);
        anim.randomizeFrame();
    }

    private void pickNewTarget() {
        // Picks one of four neighbouring tiles; an unwalkable choice leaves the target unchanged
        // but still restarts the wait, so the enemy idles for that period.
        int dir = Draw.randomInRange(0, 4);
        int targetX = tileX;
        int targetY = tileY;
        switch (dir) {
            case 0:
                targetX = tileX - 1;
                break;
            case 1:
                targetX = tileX + 1;
                break;
            case 2:
                targetY = tileY - 1;
                break;
            case 3:
                targetY = tileY + 1;
        }

        if (TileMap.isWalkable(targetX * 16 + 8, targetY * 16 + 8)) {
            targetTileX = targetX;
            targetTileY = targetY;
        }
        // The delay runs from 1000 to 2000 ms.
        moveDelayMs = Draw.randomInRange(minDelay, maxDelay);
        lastMoveMs = System.currentTimeMillis();
    }

    public void draw(Graphics g) {
        if (visible) {
            anim.drawAt(g, image.getImage(), pixelX - TileMap.cameraX, pixelY - TileMap.cameraY + StageScene.scrollOffsetY);
        }

    }

    public void startAnim() {
        anim.setSequence(1);
        animState = 1;
    }

    public void update() {
        if (visible) {
            anim.tick();
            // Sequence -1 means the current sequence has finished; after startAnim that hides the
            // enemy, otherwise the walk sequence 0 restarts.
            if (animState == 1 && anim.sequence == -1) {
                visible = false;
            } else {
                if (anim.sequence == -1) {
                    anim.setSequence(0);
                }
                int targetPixelX = targetTileX * 16 + 8;
                int targetPixelY = targetTileY * 16 + 8;

                // Moves speed pixels per update and snaps once within speed of the target, e.g.
                // from pixel 8 to 24 in four updates of 4.
                if (pixelX <= targetPixelX - speed) {
                    pixelX += speed;
                } else if (pixelX >= targetPixelX + speed) {
                    pixelX -= speed;
                } else {
                    pixelX = targetPixelX;
                }

                if (pixelY <= targetPixelY - speed) {
                    pixelY += speed;
                } else if (pixelY >= targetPixelY + speed) {
                    pixelY -= speed;
                } else {
                    pixelY = targetPixelY;
                }
                // The tile follows the pixel, so it changes halfway through a step: pixel 16
                // already counts as tile 1.
                tileX = pixelX / 16;
                tileY = pixelY / 16;
                // moveDelayMs and lastMoveMs start at 0, so the first update picks a target at
                // once.
                if (System.currentTimeMillis() - lastMoveMs >= moveDelayMs) {
                    pickNewTarget();
                }
            }
        }
    }
}
