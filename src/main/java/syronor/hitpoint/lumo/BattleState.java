/*
 * Overlay flag for story events; handleBattleEvent records the event and derives visibility from
 * the event number alone.
 */
package syronor.hitpoint.lumo;

/**
 * Battle overlay: while visible the story event layer dims the screen behind a monster.
 */
public final class BattleState {
    public boolean visible;
    public int event;           // last battle event a script sent (0 = none)

    // Script op 249: event 0 closes the overlay, any other opens it
    public void handleBattleEvent(GameScreen screen, int event) {
        this.event = event;
        visible = event != 0;
    }
}
