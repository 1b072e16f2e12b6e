package syronor.hitpoint.lumo;

import syronor.hitpoint.lumo.advert.AdPopup;

import jp.co.cymevan.library.GameSurfaceView;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.SoundManager;
import jp.co.cymevan.library.SpriteManager;

// ゲーム本体: フレームループから各画面を動かす
public class GameScreen extends GameSurfaceView {
    public GActivity activity;
    public GlCanvas painter;
    public SpriteManager drawer;
    public SoundManager soundPlayer;
    public int frameCount;
    public byte language;               // 0: 日本語 1: English (= flags2[14])
    public byte[] flags2 = new byte[64]; // 設定・進行の値（セーブされる）
    public boolean debugInfoVisible;
    public byte[] itemStock = new byte[ITEM_COUNT];     // アイテムの所持数（0～99）
    public int[][] itemFlags = new int[2][32];          // 0: 入手済み 1: 図鑑に載った（ビット）
    public int[] gauges = new int[10];  // 電池の状態（BatteryReceiver）
    public AdPopup adPopup;
    public boolean adPopupLoading;
    public boolean chargeFlagB;         // 広告を表示中
    public boolean chargeBusy;          // 広告の表示・非表示の切り替え中
    public boolean needsResume;         // ウェブページに再開を伝える
    public boolean returnFromWeb;       // ウェブページから戻った
    public ColoredTextWindow battleUi;  // 会話ウィンドウ
    public CommDialog commDialog;       // 通信中の表示
    private final int[] requestResults = new int[7];    // >0: 通信中 0: 完了 <0: 失敗
    public final String[] responses = new String[7];    // 通信の応答
    static final int ITEM_COUNT = 100;
    private static final int[][] COLOR_SCHEMES = { { 255, 255, 255 }, { 255, 255, 0 }, { 80, 200, 255 } };

    public GameScreen(GActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onLoad() {
        painter = getScene();
        drawer = getInput();
        soundPlayer = getResourceManager();
        soundPlayer.setActivity(activity);
        painter.loadDrawGraphic();
        battleUi = new ColoredTextWindow(this);
        commDialog = new CommDialog(this);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onFrameBegin() {
        frameCount++;
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onRender() {
    }

    @Override
    public void onFrameEnd() {
    }

    @Override
    public void onRelease() {
    }

    // ---- 画面の上に重なる部品（会話ウィンドウ・通信中表示） ----

    // 毎フレームの更新。会話を表示中は true（画面の入力を止める）
    public boolean updateSlots2() {
        return battleUi.active && battleUi.visible;
    }

    // 画面を描いた後に重ねて描く
    public void drawSlots() {
        if (battleUi.active) {
            battleUi.draw();
        }
        commDialog.drawCommunicating();
    }

    // 会話を進める入力（タップか決定キー）
    public boolean destroyEgl() {
        return drawer.anyTapped() || isFirstPressed();
    }

    // 会話ウィンドウの枠
    public void drawMenuButtons() {
        drawSprite(battleUi.originX - 20, battleUi.originY - 20, battleUi.boxWidth + 40,
                battleUi.lineSpacing * battleUi.pageCount + 40);
        adjustLayoutOffset();
    }

    // 会話ウィンドウの見出し（話者名の枠）
    public void drawHeaderText() {
        if (!battleUi.messageText.equals("")) {
            drawSprite(battleUi.originX - 50, battleUi.originY - 48, painter.measureTextWidth(battleUi.messageText) + 20, 40);
            adjustLayoutOffset();
        }
    }

    // ---- 描画の補助 ----

    public void drawMessage2(String text, int x, int y, int align) {
        painter.drawText(text, x, y, align);
    }

    // 半透明の黒い枠
    public void drawSprite(int x, int y, int w, int h) {
        painter.setColor(0, 0, 0, 192);
        painter.fillRect(x, y, w, h);
    }

    // 色・透明度を元に戻す
    public void adjustLayoutOffset() {
        painter.setColorRgb(1.0f, 1.0f, 1.0f);
        painter.setColor(255, 255, 255, 255);
    }

    // 文字色（0: 白 1: 黄 2: 水色）
    public void setColorScheme(int scheme) {
        painter.setRgbKeepAlpha(COLOR_SCHEMES[scheme][0], COLOR_SCHEMES[scheme][1], COLOR_SCHEMES[scheme][2]);
    }

    // ---- アイテム ----

    // アイテムの所持数（99で満杯）
    public int lookupStat(int item) {
        return itemStock[item];
    }

    // ビット表 table のビット index を立てる（op が 0 以外なら降ろす）
    public void bitFlag(int table, int op, int index) {
        if (op == 0) {
            itemFlags[table][index / 32] |= 1 << (index % 32);
        } else {
            itemFlags[table][index / 32] &= ~(1 << (index % 32));
        }
    }

    // ---- サーバーとの通信（HttpRequestTask） ----

    public String getVersionText() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    void onRequestStarted(int kind) {
        requestResults[kind] = 1;
        responses[kind] = null;
    }

    void onRequestFinished(int kind, String body) {
        responses[kind] = body;
        requestResults[kind] = body != null ? 0 : -1;
    }

    // >0: 通信中 0: 完了 <0: 失敗
    public int getRequestResult(int kind) {
        return requestResults[kind];
    }

    // ---- ログ（出力しない） ----

    public static void reportL() {
    }
}
