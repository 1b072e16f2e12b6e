/*
 * Dismisses the ad popup and clears chargeFlagB and chargeBusy. adPopup must already exist, as
 * LocaleSetupTask creates it.
 */
package syronor.hitpoint.lumo;

final class ViewportHideTask implements Runnable {
    final GameScreen game;

    ViewportHideTask(GameScreen gameScreen) {
        game = gameScreen;
    }

    @Override
    public final void run() {
        game.adPopup.dismiss();
        game.chargeFlagB = false;
        game.chargeBusy = false;
    }
}
