// Stand-in for the publisher's analytics tracker (an outside service): it records the events and counters it is handed.
package jp.syronor.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    /** Every event sent, as "category/action/label=value", in order. */
    public final List<String> events = new ArrayList<String>();
    /** Running totals of incrementBy, keyed "category/key/action". */
    public final Map<String, Long> counters = new HashMap<String, Long>();

    public synchronized void sendEvent(String category, String action, String label, long value) {
        events.add(category + "/" + action + "/" + label + "=" + value);
    }

    public synchronized void incrementBy(String category, String key, String action, long value) {
        String name = category + "/" + key + "/" + action;
        Long total = counters.get(name);
        counters.put(name, (total == null ? 0L : total) + value);
    }
}
