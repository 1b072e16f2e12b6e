/*
 * Shows the ad popup near the bottom-left of the screen, sets chargeFlagB, and clears chargeBusy.
 */
package syronor.hitpoint.lumo;

final class ViewportShowTask implements Runnable {
    final GameScreen game;

    ViewportShowTask(GameScreen gameScreen) {
        game = gameScreen;
    }

    @Override
    public final void run() {
        int x = (int)(20.0f * game.painter.scale);
        // 60 above the bottom of a 640-high layout, shifted by twice letterboxY and then scaled.
        // For example, letterboxY 0 and scale 1.5 give y = 870 and x = 30.
        int y = (int)((game.painter.letterboxY * 2 + 640 - 60) * game.painter.scale);
        game.adPopup.show(x, y, false);
        game.chargeFlagB = true;
        game.chargeBusy = false;
    }
}
