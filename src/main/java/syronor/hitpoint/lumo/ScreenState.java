/*
 * Base for screen phases with a fixed lifecycle. start() attaches the view, input and screen and
 * calls onStart; each tick runEnter() advances currentState and runs the enter hooks, and
 * runExit() runs the exit hook and draws. stop() runs onCleanup and detaches. Hooks run only while
 * all three references are non-null and the matching flag is set.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.SpriteManager;

public abstract class ScreenState {

    public boolean running;
    public boolean pending;
    GlCanvas view;
    SpriteManager input;
    GameScreen screen;
    public int nextState;
    public int currentState;
    public byte savedN;

    public ScreenState() {
        this.running = false;
        this.pending = false;
        this.view = null;
        this.input = null;
        this.screen = null;
        setState(0);
    }

    /**
     * Clearing the references makes a second stop() do nothing.
     */
    public final void stop() {
        if (this.running || this.pending) {
            this.running = false;
            this.pending = false;
            if (this.view != null && this.input != null && this.screen != null) {
                onCleanup();
                this.view = null;
                this.input = null;
                this.screen = null;
            }
        }
    }

    /**
     * Setting both means no transition is pending.
     */
    public final void setState(int newState) {
        this.currentState = newState;
        this.nextState = newState;
    }

    public abstract void onStart(boolean isEntering);

    /**
     * Passing active false leaves both flags clear, so tryExit, runEnter, runExit and stop skip
     * their hooks.
     */
    public final void start(boolean active, GlCanvas view, SpriteManager input, GameScreen screen) {
        this.running = active;
        this.pending = active;
        this.view = view;
        this.input = input;
        this.screen = screen;
        if (this.screen != null) {
            this.savedN = this.screen.language;
        }
        onStart(active);
    }

    /**
     * Returns -2 when onExit ran (its result is discarded) and -3 otherwise.
     */
    public final int tryExit() {
        if ((this.running || this.pending) && this.view != null && this.input != null && this.screen != null) {
            onExit();
            return -2;
        }
        return -3;
    }

    public final void runEnter() {
        if (this.running && this.view != null && this.input != null && this.screen != null) {
            this.savedN = this.screen.language;
            // A nextState set during this tick takes effect at the next runEnter.
            this.currentState = this.nextState;
            boolean busy = this.screen.updateSlots2();
            onEnterStep();
            // onReady runs only on ticks where updateSlots2 returns false.
            if (!busy) {
                onReady();
            }
        }
    }

    public final void runExit() {
        // Gated on pending rather than running.
        if (this.pending && this.view != null && this.input != null && this.screen != null) {
            onExitStep();
            this.screen.drawSlots();
            if (BuildInfo.debugEnabled && this.screen.debugInfoVisible) {
                GameScreen session = this.screen;
                String message = "now:" + this.currentState + " next:" + this.nextState;
                session.drawMessage2(message, 0, 80, 0);
            }
        }
    }

    public abstract int onExit();

    public abstract void onCleanup();

    public abstract void onReady();

    public abstract void onExitStep();

    public abstract void onEnterStep();
}
