package syronor.hitpoint.lumo;

import android.os.Bundle;

import jp.co.cymevan.library.HpLib_Activity;

// 起動アクティビティ: ゲーム画面を表示する
public final class GActivity extends HpLib_Activity {
    public GameScreen gameState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameState = new GameScreen(this);
        setContentView(gameState);
    }

    // The game loop pauses itself (sound and textures released) and resumes with the Activity.
    @Override
    public void onPause() {
        super.onPause();
        gameState.pauseRequested = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        gameState.pauseRequested = false;
    }
}
