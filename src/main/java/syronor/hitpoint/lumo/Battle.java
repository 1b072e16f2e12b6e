/*
 * Shared battle fields with a few helpers. updateAllPositions sets memberCount to one past the
 * last filled slot, not to the number of filled slots. The drawing helpers draw through
 * GameScreen, and drawHighlight draws its glow before the button so the button ends up on top.
 */
package syronor.hitpoint.lumo;

/**
 * Battle state that story events and the menus read and set: the party in battle, the intro
 * animation of a shop, the phase timer and the command icons drawn over the class screens.
 */
public final class Battle {
    public int state;                               // set by script op 1065
    public int animIndex;                           // intro countdown in frames (ShopMenu)
    public int spriteIndex;                         // intro sprite
    public boolean introPending;                    // intro on show
    public int battleSpeed = 1;                     // set by script op 1067
    public int critCount;                           // entries of damageTable in use
    public int[] damageTable = new int[8];          // item ids dropped in the last battle (-1 = none)
    public String[] eventFiles = new String[7];     // event files of the battle (script op 254)
    public int memberCount;                         // party slots in use
    public int[] memberIds = new int[4];            // member in each slot (-1 = empty)
    public int phase;
    public int phaseTimer;

    // Phase 0, 1 or 2 starts again from its first frame
    public void setPhaseTimer(int phase) {
        this.phase = phase;
        phaseTimer = 0;
    }

    // Counts the party slots again after members join or leave
    public void updateAllPositions() {
        int count = 0;
        for (int i = 0; i < memberIds.length; i++) {
            if (memberIds[i] >= 0) {
                // Counts up to the last filled slot, so gaps are included: ids {3, -1, 5, -1} give
                // memberCount 3.
                count = i + 1;
            }
        }
        memberCount = count;
    }

    // Command icon (icon sheet 1) on a dark plate, top left at x, y
    public void showCommandButton(GameScreen screen, int x, int y, int icon) {
        screen.drawSprite(x, y, 72, 72);
        screen.adjustLayoutOffset();
        // The icon is centered on the 72 px plate, 36 px in from x and from y.
        screen.drawSprite(1, icon, x + 36, y + 36, 3);
    }

    // The command icon with a pulsing frame around it
    public void drawHighlight(GameScreen screen, int x, int y, int icon) {
        // Alpha grows by 8 for each step of the ping-pong value; for example a glow of 10 gives 60
        // + 80 = 140.
        int glow = (int) GameScreen.pingPong(15, screen.frameCount);
        screen.painter.setColor(255, 255, 255, 60 + glow * 8);
        // The glow square is 4 px larger on every side, 80 px around the 72 px plate.
        screen.painter.fillRect(x - 4, y - 4, 80, 80);
        screen.adjustLayoutOffset();
        showCommandButton(screen, x, y, icon);
    }
}
