/*
 * next only adds one; the class itself never resets or bounds step.
 */
package syronor.hitpoint.lumo;

/**
 * Step counter of the character setup sequence (CharacterMenuScene in screenMode 1 or 2): each
 * confirmed pair of members moves it on by one.
 */
public final class Sequencer {
    public int step;

    public void next() {
        step++;
    }
}
