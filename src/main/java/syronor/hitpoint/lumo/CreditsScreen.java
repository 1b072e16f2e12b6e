/*
 * Holds the credits scroll offset, and reset returns it to the top.
 */
package syronor.hitpoint.lumo;

/**
 * Credits roll: how far it has scrolled.
 */
public final class CreditsScreen {
    public int scroll;

    public void reset() {
        scroll = 0;
    }
}
