/*
 * Scene state that resets to state 0 on start, reports -2 on exit, and draws only a debug label at
 * the origin when debugging is built in and shown.
 */
package syronor.hitpoint.lumo;

/**
 * Church scene; it only draws its debug label.
 */
public final class ChurchScene extends ScreenState {

    @Override
    public final void onStart(boolean step) {
        setState(0);
    }

    @Override
    public final int onExit() {
        return -2;
    }

    @Override
    public final void onCleanup() {
    }

    @Override
    public final void onReady() {
        int current = currentState;
    }

    @Override
    public final void onExitStep() {
        int current = currentState;
        // Both flags must be set; otherwise this step draws nothing.
        if (BuildInfo.debugEnabled && screen.debugInfoVisible) {
            this.screen.drawMessage2("\u6559\u4f1a", 0, 0, 0);
        }
    }

    @Override
    public final void onEnterStep() {
    }
}
