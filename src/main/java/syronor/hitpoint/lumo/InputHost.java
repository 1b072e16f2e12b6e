/*
 * enteredName is volatile so a name set on the UI thread is seen by the game thread.
 */
package syronor.hitpoint.lumo;

/**
 * Results handed back from the Android UI thread: the name typed into the name input dialog
 * (null until one is confirmed), and the extra-content service shown on the mission screen.
 */
public final class InputHost {
    public volatile String enteredName;
    public final ExtraService service = new ExtraService();
}
