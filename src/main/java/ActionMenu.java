/*
 * Keeps the battle's target list and three looping UI animations, and paints the battle header.
 * draw fills the screen clip with the battle background, has every unit in
 * BattleController.turnQueue paint itself, then clears each unit's firstIconDrawn flag. update
 * ticks the three animations each frame and restarts any that has ended. setTargets and close only
 * set or clear the units array.
 */
import javax.microedition.lcdui.Graphics;

public class ActionMenu {
    public Animation selectTargetAnim = new Animation("/selectTarget.ani");
    public Animation battleUpInAnim = new Animation("/uiBattleUpIconIn.ani");
    public Animation battleUpOutAnim = new Animation("/uiBattleUpIconOut.ani");
    public Unit[] units;

    public void draw(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (BattleController.battleUpBack != null) {
            BattleController.battleUpBack.drawAt(g, 0, 0, 0);
        }
        // Every unit in turnQueue is painted at y 2.
        for (int i = 0; i < BattleController.turnQueue.size(); i++)
            ((Unit) BattleController.turnQueue.elementAt(i)).paintAt(g, 2);
        // This reset runs only after every unit has painted, so a firstIconDrawn flag set during
        // one unit's paint still holds for the later units in the same frame, and each frame
        // starts with it false.
        for (int i = 0; i < BattleController.turnQueue.size(); i++)
            ((Unit) BattleController.turnQueue.elementAt(i)).firstIconDrawn = false;
    }

    public void setTargets(Unit[] result) {
        units = result;
    }

    public void close() {
        units = null;
    }

    public void update() {
        selectTargetAnim.tick();
        // A sequence of -1 after a tick means the animation has ended, so setting sequence 0 makes
        // it loop.
        if (selectTargetAnim.sequence == -1)
            selectTargetAnim.setSequence(0);
        // The two icon animations are public and may be set to null, unlike selectTargetAnim,
        // which is ticked without a check.
        if (battleUpInAnim != null) {
            battleUpInAnim.tick();
            if (battleUpInAnim.sequence == -1)
                battleUpInAnim.setSequence(0);
        }
        if (battleUpOutAnim != null) {
            battleUpOutAnim.tick();
            if (battleUpOutAnim.sequence == -1)
                battleUpOutAnim.setSequence(0);
        }
    }
}
