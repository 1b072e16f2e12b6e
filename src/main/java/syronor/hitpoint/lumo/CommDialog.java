/*
 * While the activity's communicating flag is set, draws a sprite box and then a fixed text label
 * through the screen's painter, after the screen's layout offset and colour scheme 2 are applied.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.GlCanvas;

public final class CommDialog {

    private GlCanvas textView;
    public String text;
    private GameScreen game;

    CommDialog(GameScreen game) {
        this.game = game;
        this.textView = game.painter;
    }

    public final void drawCommunicating() {
        if (game.activity.communicating) {
            game.drawSprite(380, 295, 200, 50);
            game.adjustLayoutOffset();
            game.setColorScheme(2);
            GlCanvas canvas = this.textView;
            canvas.drawText("通信中", 480.0F, 320.0F, 3);
        }

    }
}
