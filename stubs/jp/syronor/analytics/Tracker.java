// Stand-in for the publisher's analytics tracker (an outside service): it takes the events and counters it is handed
// and keeps none (no code reads them back).
package jp.syronor.analytics;

public final class Tracker {
    public void sendEvent(String category, String action, String label, long value) {
    }

    public void incrementBy(String category, String key, String action, long value) {
    }
}
