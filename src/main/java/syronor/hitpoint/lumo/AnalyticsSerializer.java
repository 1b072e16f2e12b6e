/*
 * Turns game moments into tracker events with fixed category and action strings: review prompt
 * steps with value 1, story flags, and shop or crystal purchases with the bought count as the
 * value. The application object is taken once from the session's activity when the serializer is
 * built. serialize gives the highest visible party level, and encode turns a level into its
 * ten-level key.
 */
package syronor.hitpoint.lumo;

/**
 * Hands the game's analytics events to the tracker of the application object: story flags,
 * purchases, the review prompt, and progress counters keyed by the player's progress stage.
 */
public final class AnalyticsSerializer {
    public final GameScreen session;
    public final GApplication app;

    public AnalyticsSerializer(GameScreen session) {
        this.session = session;
        this.app = session.activity.application;
    }

    // The review prompt was shown
    public final void begin() {
        app.tracker.sendEvent("lumo_review", "review", "show", 1L);
    }

    // The review prompt was closed without writing
    public final void cancel() {
        app.tracker.sendEvent("lumo_review", "review", "cancel", 1L);
    }

    // The player went on to write a review
    public final void finish() {
        app.tracker.sendEvent("lumo_review", "review", "write", 1L);
    }

    // A story event flag was set
    public final void record(int eventId) {
        app.tracker.sendEvent("lumo_event", "flag", String.valueOf(eventId), 1L);
    }

    // Items bought in a town shop
    public final void record(int itemId, int count) {
        // The count is widened to long and sent as the event value.
        app.tracker.sendEvent("lumo_trend", "item", "buy_" + itemId, count);
    }

    // Items bought with crystals
    public final void logPurchase(int itemId, int count) {
        app.tracker.sendEvent("lumo_trend", "crystal", "buy_" + itemId, count);
    }

    // Progress counters are grouped by ten levels: 0-9 gives "lv_0", 23 gives "lv_20"
    public static String toProgressKey(int stage) {
        // Integer division truncates before the multiply, so 37 gives 37 / 10 * 10 = 30, and a
        // negative stage such as -5 gives lv_0 because division rounds toward zero.
        return "lv_" + stage / 10 * 10;
    }

    // The progress stage is the highest level in the party
    public final int getProgressStage() {
        int stage = 0;
        for (CharacterData c : session.characters) {
            // Null slots and members that are not visible are skipped, so with no counted member
            // the stage stays 0.
            if (c != null && c.visible && c.levelValue > stage) {
                stage = c.levelValue;
            }
        }
        return stage;
    }

    public static String encode(int stage) {
        return toProgressKey(stage);
    }

    public final int serialize() {
        return getProgressStage();
    }
}
