/*
 * Calls reportL, resumes the activity's webCallback, and then clears needsResume once the resume
 * call has been made.
 */
package syronor.hitpoint.lumo;

final class ResumeTask implements Runnable {
    final GameScreen game;

    ResumeTask(GameScreen gameScreen) {
        game = gameScreen;
    }

    @Override
    public final void run() {
        GameScreen.reportL();
        game.activity.webCallback.resume();
        game.needsResume = false;
    }
}
