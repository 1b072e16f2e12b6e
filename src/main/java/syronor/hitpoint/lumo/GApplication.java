/*
 * Application subclass holding one analytics Tracker for the whole process; GActivity.logEvent
 * forwards increments to it.
 */
package syronor.hitpoint.lumo;

import android.app.Application;

import jp.syronor.analytics.Tracker;

/**
 * The application object: holds the analytics tracker the game hands its events to.
 */
public final class GApplication extends Application {
    public final Tracker tracker = new Tracker();
}
