/*
 * Hosts the game on Android. onCreate builds the purchase bridge and the GameScreen, makes the
 * screen the content view, and gives it a push-notification checker and a battery receiver. It
 * also prepares a WebView inside a FrameLayout for in-game pages. Game code and the UI thread
 * share state through public fields such as webShown, communicating, pendingCode and result. The
 * activity's own pause and resume only raise or lower GameScreen.pauseRequested, and a web page is
 * shown or closed by swapping the content view between webContainer and gameState.
 */
package syronor.hitpoint.lumo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.cymevan.library.HpLib_Activity;
import syronor.hitpoint.lumo.kemcosupportlibraly.GcmChecker;

// 起動アクティビティ: ゲーム画面を表示する
public final class GActivity extends HpLib_Activity {
    public GameScreen gameState;
    public WebView webView;             // ゲーム内で開くウェブページ
    public FrameLayout webContainer;    // ウェブページと閉じるボタン
    public String urlJa = "http://www.appserver.example/news/ja/";     // お知らせのページ
    public String urlEn = "http://www.appserver.example/news/en/";
    public boolean webShown;
    public WebCallback webCallback;     // ウェブページ側への通知先（無ければ null）
    public boolean communicating;       // 通信中
    public GApplication application;    // アナリティクスの送り先（tracker）を持つ
    public String pendingCode;          // 入力したキャンペーンコード（ホームが一度だけ受け取る）
    public PurchaseMenu menu;           // クリスタルの購入画面への橋渡し
    public int result;                  // 購入の結果 0: なし 1: 購入した 2: やめた
    static final String SENDER_ID = "100000000000";    // プッシュ通知の送信者 ID

    // ウェブページへの通知
    public interface WebCallback {
        void update();

        void resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GameScreen の作成（AnalyticsSerializer）より先に
        application = (GApplication) getApplication();
        // menu is assigned before the GameScreen is built, so it already exists while the screen's
        // constructor runs.
        menu = new PurchaseMenu(this);
        gameState = new GameScreen(this);
        // The game surface is the first content view; the close button's listener puts it back the
        // same way.
        setContentView(gameState);
        // support is set only after the surface's constructor has finished, so that constructor
        // cannot use it; GameScreen.onLoad later calls checkRegistration on it.
        gameState.support = new GcmChecker(this, SENDER_ID);   // プッシュ通知の登録を始める
        registerReceiver(new BatteryReceiver(gameState), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The WebView becomes child 0 of webContainer, and addCloseButton's child count relies on
        // that.
        webView = new WebView(this);
        webContainer = new FrameLayout(this);
        webContainer.addView(webView);
    }

    // お知らせのウェブページを開く（UI スレッドで）
    public void startRequest() {
        // The setup task is posted to the UI thread because views and the WebView must be touched
        // there, while the game thread may be the caller.
        runOnUiThread(new WebViewSetupTask(this));
    }

    // ネットワークにつながっている
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no active network, so the method answers
        // false instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 進行の集計をアナリティクスに渡す
    public void logEvent(String category, String key, String action, long value) {
        application.tracker.incrementBy(category, key, action, value);
    }

    // ウェブページに閉じるボタンを付ける。閉じるとゲーム画面に戻る
    void addCloseButton() {
        // A second child means the close button was added already, so repeated calls never stack
        // more buttons.
        if (webContainer.getChildCount() > 1) {
            return;
        }
        Button close = new Button(this);
        close.setBackgroundResource(R.drawable.close_tab);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // webShown is cleared before the view swap, so game code sees the page as closed
                // by the time the surface is back.
                webShown = false;
                setContentView(gameState);
            }
        });
        // The button keeps its natural size and is pinned to the top end corner, over the WebView.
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
