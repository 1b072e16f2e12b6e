/*
 * Runs script text through ScriptRunner with a twelve-colour palette and adds GameScreen drawing
 * around the base window: menu buttons, a white message line and an optional header. isReady
 * handles the "F" token before it defers to the base class.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.scene.ScriptRunner;

public final class ColoredTextWindow extends ScriptRunner {
    private int blinkCounter;
    /**
     * Plain RGB values with no alpha; the constructor ORs in 0xFF000000 so that every colorTable
     * entry is fully opaque.
     */
    public int[] colors = {0x000000, 0xFFFFFF, 0xFF0000, 0x0000FF, 0x00FF00, 0xFFFF00, 0x00B4FF, 0xFF0AF0, 0xF064F0, 0xF00AF0, 0x808080, 0x82264D};
    private GameScreen game;

    ColoredTextWindow(GameScreen gameScreen) {
        super(gameScreen.painter, gameScreen.soundPlayer);
        game = gameScreen;
        textMode = 1;
        // The bound 11 covers all twelve colors entries, so colorTable must hold at least twelve
        // slots.
        for (int i = 0; i <= 11; i++) {
            colorTable[i] = 0xFF000000 | colors[i];
        }
    }

    @Override
    public final void setText(String first, String second) {
        super.setText(first, second);
    }

    @Override
    public final boolean isReady(boolean has64k) {
        // On an "F" token, a skipping runner reports ready at once. Otherwise blinkCounter is
        // reset only when destroyEgl() returns true, and the base class then decides.
        if (currentToken.equals("F")) {
            if (skipping) {
                return true;
            }
            if (game.destroyEgl()) {
                blinkCounter = 0;
            }
        }
        return super.isReady(has64k);
    }

    @Override
    public final void draw() {
        // Menu buttons are drawn first and the header last, so the base window falls between them
        // in drawing order.
        if (visible) {
            game.drawMenuButtons();
            super.draw();
            renderer.setFontSize(28);
            // An empty message is skipped; otherwise it is drawn at size 28, 40 left of and 8
            // above the origin.
            if (!messageText.equals("")) {
                renderer.setColorRgb(255, 255, 255);
                renderer.drawText(messageText, originX - 40, originY - 8, 8);
            }
            if (headerVisible) {
                game.drawHeaderText();
            }
        }
    }
}
