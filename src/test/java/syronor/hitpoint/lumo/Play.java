package syronor.hitpoint.lumo;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

// The start: runs the game under Robolectric (its Android host) and takes commands from standard
// input, one a line: tap X Y (design coordinates), key NAME (a KeyEvent name), wait N (frames), quit.
@RunWith(RobolectricTestRunner.class)
public class Play {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Play.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        GameHost host = new GameHost();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                break;
            } else if (words[0].equals("tap")) {
                tap(host, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("key")) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1]);
                host.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                host.waitFrames(2);
                host.activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                host.waitFrames(2);
            } else if (words[0].equals("wait")) {
                host.waitFrames(Integer.parseInt(words[1]));
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown command: " + line);
                continue;
            }
            System.out.println(status(host.game));
        }
        host.close();
    }

    // A down, then an up, through the view's own touch handling.
    private static void tap(GameHost host, int x, int y) {
        float screenX = (x + host.game.painter.letterboxX) * host.game.painter.scale;
        float screenY = (y + host.game.painter.letterboxY) * host.game.painter.scale;
        long time = SystemClock.uptimeMillis();
        host.game.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        host.waitFrames(2);
        host.game.onTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, screenX, screenY, 0));
        host.waitFrames(2);
    }

    private static String status(GameScreen game) {
        ScreenState scene = game.currentScene;
        return "scene " + scene.getClass().getSimpleName() + " state " + scene.currentState
                + " money " + game.counters2[2] + " points " + game.points + " frame " + game.frameCount;
    }
}
