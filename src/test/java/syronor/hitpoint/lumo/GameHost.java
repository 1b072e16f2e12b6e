package syronor.hitpoint.lumo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
        // Robolectric's media player plays any source silently for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(GActivity.class).setup();
        activity = controller.get();
        game = activity.gameState;
        SurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        game.surfaceCreated(holder);
        game.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        waitFrames(1);
    }

    // Runs posts to the UI thread while the game thread advances n frames.
    void waitFrames(int n) {
        int target = game.frameCount + n;
        long deadline = System.currentTimeMillis() + 10000 + 100L * n;
        while (game.frameCount < target) {
            if (System.currentTimeMillis() > deadline || !game.gameThread.isAlive()) {
                throw new IllegalStateException("game loop stalled at frame " + game.frameCount);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Holds the game loop between frames, then runs n frames of the game on this thread, so that
    // what a frame throws reaches the caller.
    void step(int n) throws InterruptedException {
        game.suspended = true;
        int frame;
        do {
            frame = game.frameCount;
            Thread.sleep(150);
        } while (frame != game.frameCount);
        try {
            for (int i = 0; i < n; i++) {
                game.onFrameBegin();
                game.onUpdate();
                game.onRender();
                game.onFrameEnd();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            game.suspended = false;
        }
    }

    void close() throws InterruptedException {
        game.running = false;
        game.gameThread.join(5000);
    }
}
