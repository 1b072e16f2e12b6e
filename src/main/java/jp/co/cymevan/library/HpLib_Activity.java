/*
 * Routes hardware key presses and releases to a SpriteManager once one is attached, and otherwise
 * falls back to the platform default handling. On creation it makes the volume keys adjust the
 * music stream. When the manager's deviceClass is 2, the gamepad buttons A, B, X and Y are first
 * remapped to back, enter, L1 and R1. A fixed whitelist then decides which codes are handed to the
 * manager and consumed. Key input reaches the game only after a subclass has called
 * attachGameView.
 */
package jp.co.cymevan.library;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

//------------------------------------
// [Activity or Scene]
//------------------------------------
public class HpLib_Activity extends Activity {
    private GameSurfaceView surfaceView;
    /**
     * Stays null until attachGameView runs, and both key handlers test it before touching the
     * manager.
     */
    private SpriteManager spriteManager;

    // スプライト・マネージャーとビューを保持する
    protected final void attachGameView(GameSurfaceView surface, SpriteManager s) {
        // Only spriteManager is read by the key handlers in this class, so this assignment is what
        // switches key routing on.
        spriteManager = s;
        surfaceView = surface;
    }

    // 開始
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 音量キーでメディア・ボリュームを調整する
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // 完全な休止
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ポーズ
    @Override
    public void onPause() {
        super.onPause();
    }

    // 再開
    @Override
    public void onRestart() {
        super.onRestart();
    }

    // 再開
    @Override
    public void onResume() {
        super.onResume();
    }

    // 停止
    @Override
    public void onStop() {
        super.onStop();
    }

    //------------------------------------
    // キー入力
    // SpriteManagerが無い場合は標準処理
    //------------------------------------
    // キーを押したとき
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a manager every key keeps the default Activity behaviour.
        if (spriteManager == null) return super.onKeyDown(keyCode, event);
        // The remap runs before the whitelist switch. Under deviceClass 2 the BUTTON_A to BUTTON_Y
        // cases below are therefore never reached, and, for example, BUTTON_X arrives at the
        // manager as BUTTON_L1.
        if (spriteManager.deviceClass == 2) {	// ゲームパッドのボタンを置き換える
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    keyCode = KeyEvent.KEYCODE_BACK;
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    keyCode = KeyEvent.KEYCODE_ENTER;
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                    break;
            }
        }
        // Returning true consumes the event, so the platform's own handling of these codes,
        // including BACK, does not run while a manager is attached.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R2:
                spriteManager.onKeyDown(keyCode);
                return true;
            default:
                // Codes outside the list, such as the volume keys, go to the default handler.
                return super.onKeyDown(keyCode, event);
        }
    }

    // キーを離したとき
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // This repeats the remap in onKeyDown and must stay identical, so that a press and its
        // release reach the manager under the same code.
        if (spriteManager == null) return super.onKeyUp(keyCode, event);
        if (spriteManager.deviceClass == 2) {	// ゲームパッドのボタンを置き換える
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    keyCode = KeyEvent.KEYCODE_BACK;
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    keyCode = KeyEvent.KEYCODE_ENTER;
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                    break;
            }
        }
        // The whitelist matches onKeyDown, so each consumed press has a matching consumed release.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R2:
                spriteManager.onKeyUp(keyCode);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

}
