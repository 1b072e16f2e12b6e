/*
 * open is volatile so the game thread sees changes made on the UI thread.
 */
package syronor.hitpoint.lumo;

/**
 * Number of Android dialogs open over the game (the name input); the back key is left to them.
 */
public final class Popups {
    public volatile int open;

    public int count() {
        return open;
    }
}
