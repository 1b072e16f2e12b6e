/*
 * Starts GActivity under Robolectric and runs its game loop for the tests. The constructor creates
 * the activity, hands the game view a fake surface at the design size of 960 by 640 and, by
 * default, taps through the active opening events. Taps and keys go through the view's and the
 * activity's own handlers, with frames waited between down and up. waitFrames drains the main
 * looper while the game thread runs. hold and step stop that thread between frames, so frames can
 * instead run on the test thread. close stops the loop and joins the thread, so every test calls
 * it in finally.
 */
package syronor.hitpoint.lumo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

// The host's part of the start under Robolectric: builds GActivity, gives the game view a surface
// (Robolectric's holder never calls the callbacks) and steps the game thread by frames.
final class GameHost {
    static final int WIDTH = 960;
    static final int HEIGHT = 640;

    final ActivityController<GActivity> controller;
    final GActivity activity;
    final GameScreen game;

    GameHost() {
        this(true);
    }

    // throughOpening: a new game's opening event is tapped through (its members have joined), as the tests start
    GameHost(boolean throughOpening) {
        // Robolectric's media player plays any source silently for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() takes the activity through create, start and resume before the surface is handed
        // over.
        controller = Robolectric.buildActivity(GActivity.class).setup();
        activity = controller.get();
        game = activity.gameState;
        SurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        // The callbacks are made by hand in the order a real surface reports them: created, then
        // changed with the design size.
        game.surfaceCreated(holder);
        game.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        waitFrames(1);
        // Each round waits five frames and taps the screen centre, until countActiveEvents reports
        // no active event.
        while (throughOpening && game.hud.countActiveEvents() > 0) {
            waitFrames(5);
            tap(WIDTH / 2, HEIGHT / 2);
        }
    }

    // Runs posts to the UI thread while the game thread advances n frames (or until the web page shown over the
    // game suspends the loop, or the game waits behind a screen it started).
    void waitFrames(int n) {
        int target = game.frameCount + n;
        // The deadline grows with n: ten seconds plus 100 ms per frame, so 10.5 s for five frames.
        long deadline = System.currentTimeMillis() + 10000 + 100L * n;
        // The wait also ends early when a web page is shown or a pause is requested, so waiting on
        // a paused game returns instead of timing out.
        while (game.frameCount < target && !activity.webShown && !game.pauseRequested) {
            // A dead game thread fails at once, naming the frame it reached.
            if (System.currentTimeMillis() > deadline || !game.gameThread.isAlive()) {
                throw new IllegalStateException("game loop stalled at frame " + game.frameCount);
            }
            // The main looper only runs when idled, so posts the game thread makes to the UI
            // thread would otherwise never execute.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait is abandoned without an error.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last drain runs the posts queued by the final frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A down, then an up, at design coordinates, through the view's own touch handling.
    void tap(int x, int y) {
        press(x, y);
        waitFrames(3);
    }

    // A down, then an up, without waiting after it (for a tap that suspends the game).
    void press(int x, int y) {
        // Design coordinates become screen coordinates as (x + letterboxX) * scale. For example, x
        // 480 with letterbox 0 and scale 2 gives 960.
        float screenX = (x + game.painter.letterboxX) * game.painter.scale;
        float screenY = (y + game.painter.letterboxY) * game.painter.scale;
        long time = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        // Two frames pass between down and up, so the game sees the press in a frame before it
        // sees the release.
        waitFrames(2);
        // The up event is stamped 60 ms after the down event.
        game.onTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, screenX, screenY, 0));
    }

    // Runs posts to the UI thread until done holds (at most ten seconds).
    void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The wait is bounded at 1000 rounds of 10 ms. When time runs out it returns silently, so
        // the caller must check done itself.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // Taps the centre of a button sprite.
    void tap(ActorSprite button) {
        tap(button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
    }

    // Taps cell k of a list (no scroll), as PagedGrid lays its cells out.
    void tap(jp.co.cymevan.library.PagedGrid list, int k) {
        press(list, k);
        waitFrames(3);
    }

    // The same without waiting after it (for a tap that opens a screen the game waits behind).
    void press(jp.co.cymevan.library.PagedGrid list, int k) {
        // Cell k sits in column k % columns and row k / columns. With 2 columns, for example, k 3
        // is column 1, row 1, and its centre is one cell-plus-gap step from the origin each way
        // plus half a cell.
        press(list.originX + (list.cellWidth + list.gapX) * (k % list.columns) + list.cellWidth / 2,
                list.originY + (list.cellHeight + list.gapY) * (k / list.columns) + list.cellHeight / 2);
    }

    // A press and release through the Activity's key handling.
    void key(int code) {
        // The key handlers are called directly on the activity, two frames apart, as a real press
        // would be.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        waitFrames(2);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        waitFrames(3);
    }

    // Holds the game loop between frames (game.suspended = false lets it go on).
    void hold() throws InterruptedException {
        // Sets suspended, then samples frameCount every 150 ms until two samples agree, so the
        // loop is known to have stopped advancing.
        game.suspended = true;
        int frame;
        do {
            frame = game.frameCount;
            Thread.sleep(150);
        } while (frame != game.frameCount);
    }

    // Holds the game loop between frames, then runs n frames of the game on this thread, so that
    // what a frame throws reaches the caller.
    void step(int n) throws InterruptedException {
        hold();
        try {
            for (int i = 0; i < n; i++) {
                // These four calls run one frame on the test thread. Draining the main looper
                // after each frame lets that frame's posts run before the next one.
                game.onFrameBegin();
                game.onUpdate();
                game.onRender();
                game.onFrameEnd();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // The loop is released in finally, so a frame that throws does not leave the game
            // held.
            game.suspended = false;
        }
    }

    void close() throws InterruptedException {
        // Clearing running ends the loop, and the join waits up to five seconds for the thread to
        // finish.
        game.running = false;
        game.gameThread.join(5000);
    }
}
