package syronor.hitpoint.lumo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.cymevan.library.HpLib_Activity;

// 起動アクティビティ: ゲーム画面を表示する
public final class GActivity extends HpLib_Activity {
    public GameScreen gameState;
    public WebView webView;             // ゲーム内で開くウェブページ
    public FrameLayout webContainer;    // ウェブページと閉じるボタン
    public String urlJa;
    public String urlEn;
    public boolean webShown;
    public WebCallback webCallback;     // ウェブページ側への通知先（無ければ null）
    public boolean communicating;       // 通信中

    // ウェブページへの通知
    public interface WebCallback {
        void update();

        void resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameState = new GameScreen(this);
        setContentView(gameState);
        webView = new WebView(this);
        webContainer = new FrameLayout(this);
        webContainer.addView(webView);
    }

    // ウェブページに閉じるボタンを付ける。閉じるとゲーム画面に戻る
    void addCloseButton() {
        if (webContainer.getChildCount() > 1) {
            return;
        }
        Button close = new Button(this);
        close.setBackgroundResource(R.drawable.close_tab);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webShown = false;
                setContentView(gameState);
            }
        });
        webContainer.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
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
