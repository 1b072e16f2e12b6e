/*
 * Keeps no count itself: both methods work directly on screen.itemFlags[2][31], so each addSecond
 * adds exactly one and the caller decides when a second has passed.
 */
package syronor.hitpoint.lumo;

/**
 * Seconds spent in the appearance editor, kept in the saved flag table (itemFlags[2][31]) so it survives
 * restarts. The game's play time is GameScreen.playTimeMillis.
 */
public final class PlayTimer {
    private final GameScreen screen;

    public PlayTimer(GameScreen screen) {
        this.screen = screen;
    }

    public void addSecond() {
        screen.itemFlags[2][31]++;
    }

    public int getTotalSeconds() {
        return screen.itemFlags[2][31];
    }
}
