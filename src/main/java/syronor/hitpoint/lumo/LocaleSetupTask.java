/*
 * Creates the game's AdPopup in Japanese when language is 0 and in English otherwise.
 */
package syronor.hitpoint.lumo;

import syronor.hitpoint.lumo.advert.AdPopup;

final class LocaleSetupTask implements Runnable {
    final GameScreen game;

    LocaleSetupTask(GameScreen gameScreen) {
        game = gameScreen;
    }

    @Override
    public final void run() {
        if (game.language == 0) {
            game.adPopup = new AdPopup(game.activity, "ja");
        } else {
            game.adPopup = new AdPopup(game.activity, "en");
        }
        // The flag is cleared only after adPopup has been assigned.
        game.adPopupLoading = false;
    }
}
