/*
 * Each run forwards one update() call to the activity's webCallback.
 */
package syronor.hitpoint.lumo;

final class FrameUpdateTask implements Runnable {
    final GameScreen game;

    FrameUpdateTask(GameScreen gameScreen) {
        game = gameScreen;
    }

    @Override
    public final void run() {
        game.activity.webCallback.update();
    }
}
