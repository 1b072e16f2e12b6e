/*
 * load marks a sequence as running by storing its number in mode and running and setting count to
 * 1. reset and stop both clear all three to 0, so an early exit looks the same as a finished
 * sequence. None of these methods touch currentSlot.
 */
package syronor.hitpoint.lumo;

/**
 * A guided sequence that a story event hands control to (script op 1069): the event slot waits
 * in currentSlot until the sequence ends. mode and running hold the sequence number (4 = the
 * home shop slots, 6 = the gacha) while it runs; count is above 0 until it ends.
 */
public final class ConfigStore {
    public int currentSlot;     // event slot that waits for the sequence
    public int mode;
    public int running;
    public int count;

    public void load(int sequence) {
        mode = sequence;
        running = sequence;
        count = 1;
    }

    // The sequence has done its part
    public void reset() {
        mode = 0;
        running = 0;
        count = 0;
    }

    // Left before the end (the player leaves the screen)
    public void stop() {
        reset();
    }
}
