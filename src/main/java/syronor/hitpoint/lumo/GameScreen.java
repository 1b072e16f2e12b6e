package syronor.hitpoint.lumo;

import syronor.hitpoint.lumo.advert.AdPopup;

import java.nio.ByteBuffer;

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
    public int[][] itemFlags = new int[3][32];          // 0: アイテム入手 1: アイテム図鑑 2: クラス入手（ビット）
    public HpStatus[] items = new HpStatus[ITEM_COUNT];         // アイテム表
    public EnemyTemplate[] enemies2;                            // クラスの型（成長・能力）
    public BattleStats[] enemies = new BattleStats[UNIT_COUNT]; // 持っているクラス
    public CharacterData[] characters = new CharacterData[4];   // パーティ
    public int[][] chapterTimes;        // キャラクターの初期値・成長値（CharacterData.setup）
    public String[] chapterTitles;      // キャラクターの名前
    public int[][] eventFlags;          // 経験値表（0: キャラクター 1～: クラスの成長の型）
    public int[] elementTable = { 0, 1, 2, 3 };   // 属性の番号
    public boolean storyCheckPending;   // ストーリーイベントの条件を調べ直す
    public SaveDataHandler backup;      // クラウドバックアップからの通知
    public int saveVersion;             // 0: セーブなし
    public boolean newSave;             // 始めたばかりのセーブ
    public int cardCount;
    public int currentPage;
    public int errorCode;               // 1: 新しい版のセーブは読めない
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
    static final int UNIT_COUNT = 100;
    static final int SAVE_SIZE = 0x10000;
    private static final int CHARACTER_SIZE = 150;      // 100: 能力 + 49: 名前
    private static final String SAVE_FILE = "save";
    private static final int[][] COLOR_SCHEMES = { { 255, 255, 255 }, { 255, 255, 0 }, { 80, 200, 255 } };

    public GameScreen(GActivity activity) {
        super(activity);
        this.activity = activity;
        loadTables();
        backup = new SaveDataHandler(this);
    }

    // ゲームの表（キャラクター・クラス・アイテム・経験値）
    private void loadTables() {
        chapterTitles = new StageData().labelNames;
        chapterTimes = new int[chapterTitles.length][29];
        for (int c = 0; c < chapterTimes.length; c++) {
            // 1～5: HP MP 攻撃 防御 魔法、6～13: 装備、14: 初期レベル、15～21 と 22～28: 能力の成長
            int[] row = chapterTimes[c];
            row[1] = 120 + 10 * c;
            row[2] = 30 + 5 * c;
            row[3] = 12 + c;
            row[4] = 10 + c;
            row[5] = 8 + 2 * c;
            row[6] = 1 + c % 3;
            row[14] = 1;
            for (int i = 0; i < 7; i++) {
                row[15 + i] = 20 + 3 * ((c + i) % 4);
                row[22 + i] = 4 + (c + i) % 3;
            }
        }
        String[] classNames = { "剣士", "魔法使い", "僧侶", "盗賊", "騎士", "狩人" };
        enemies2 = new EnemyTemplate[classNames.length];
        for (int k = 0; k < classNames.length; k++) {
            EnemyTemplate t = new EnemyTemplate();
            t.name = classNames[k];
            t.mpBase = (short) (k % 2);             // 成長の型（経験値表 mpBase + 1）
            t.magicBase = (short) (k % 4);          // 属性
            t.defenseBase = (short) (10 + k);       // 素早さ
            t.stealRate = (short) (5 + k);          // 会心率
            t.weakness = (short) (10 + 5 * k);      // 魔法の率
            t.resist = (short) (k + 1);             // スキル
            t.skillId = (short) (k + 2);
            t.spriteId = (short) (k % chapterTitles.length);
            t.magicDefenseBase = t.speedBase = t.luckBase = t.evasionBase = t.accuracyBase = 100;
            t.hpGrowth = t.mpGrowth = 100;
            t.attackGrowth = t.defenseGrowth = t.magicGrowth = t.speedGrowth = (short) (20 + 10 * k);
            t.magicDefenseGrowth = t.luckGrowth = t.accuracyGrowth = 30;
            t.evasionGrowth = t.rewardGold = t.rewardExp = t.dropRate = t.dropItem = (short) (100 + k);
            enemies2[k] = t;
        }
        // 99 段の経験値。最後の -1 でレベルが 99 で止まる
        eventFlags = new int[3][99];
        for (int t = 0; t < eventFlags.length; t++) {
            for (int lv = 0; lv < 98; lv++) {
                eventFlags[t][lv] = (t + 2) * 5 * lv * (lv + 1);
            }
            eventFlags[t][98] = -1;
        }
        String[] itemNames = { "なし", "木の剣", "鉄の剣", "銀の剣", "皮の鎧", "鉄の鎧", "薬草", "魔法の水" };
        for (int i = 0; i < ITEM_COUNT; i++) {
            HpStatus item = new HpStatus(i);
            item.nameLabel = itemNames[i % itemNames.length] + (i < itemNames.length ? "" : String.valueOf(i / itemNames.length));
            item.kind = (byte) (i % 4);
            item.gold = 100 * (i % itemNames.length + 1);    // 買値
            item.exp = item.gold / 2;                       // 売値
            java.util.Arrays.fill(item.statusTimers, (byte) -1);
            if (i % itemNames.length != 0) {
                item.statusTimers[0] = (byte) (i % 7);      // 効果の種類と値
                item.statusValues[0] = (short) (5 * (i % itemNames.length));
            }
            items[i] = item;
        }
        for (int i = 0; i < UNIT_COUNT; i++) {
            enemies[i] = new BattleStats();
        }
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new CharacterData();
        }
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
        loadGame();
        if (saveVersion == 0) {
            backup.onRestore();     // セーブが無い：始めからの設定で作る
        }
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

    // 0 → period → 0 と往復する値（周期 2 × period フレーム）
    public static float pingPong(int period, int frame) {
        int t = frame % (period * 2);
        return t < period ? t : period * 2 - t;
    }

    // クラスを入手した印
    public void checkFlag8(int classIndex) {
        bitFlag(2, 0, classIndex);
    }

    // 入手・成長の後、ストーリーイベントの条件を次のフレームで調べ直す
    public void updateStoryEvents() {
        storyCheckPending = true;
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

    // ---- セーブ ----

    // 全データを消して始めからの状態にする
    public void resetAllData() {
        saveVersion = 0;
        java.util.Arrays.fill(flags2, (byte) 0);
        java.util.Arrays.fill(itemStock, (byte) 0);
        for (int[] bits : itemFlags) {
            java.util.Arrays.fill(bits, 0);
        }
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new CharacterData();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new BattleStats();
        }
        newSave = false;
        cardCount = 0;
        currentPage = 0;
    }

    // 端末のセーブを読む（無ければ始めからの状態のまま）
    public void loadGame() {
        byte[] data = new byte[SAVE_SIZE];
        drawer.loadFileOrResource(SAVE_FILE, data);
        if (ByteBuffer.wrap(data).getInt() != 0) {
            loadSaveData(data);
        }
    }

    public void saveGame() {
        drawer.saveBytes(SAVE_FILE, saveToBytes());
    }

    public byte[] saveToBytes() {
        ByteBuffer out = ByteBuffer.allocate(SAVE_SIZE);
        out.putInt(saveVersion).put(flags2).put(itemStock);
        for (int[] bits : itemFlags) {
            for (int b : bits) {
                out.putInt(b);
            }
        }
        for (CharacterData c : characters) {
            byte[] record = new byte[CHARACTER_SIZE];
            c.serialize(true, record, 0);
            c.serializeName(true, record, 100);
            out.put(record);
        }
        for (BattleStats u : enemies) {
            out.put((byte) (u.active ? 1 : 0)).putInt(u.charIndex).putInt(u.exp).putInt(u.growthType).put((byte) (u.dead ? 1 : 0));
        }
        out.put((byte) (newSave ? 1 : 0)).putInt(cardCount).putInt(currentPage);
        return out.array();
    }

    public void loadSaveData(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        saveVersion = in.getInt();
        in.get(flags2).get(itemStock);
        for (int[] bits : itemFlags) {
            for (int i = 0; i < bits.length; i++) {
                bits[i] = in.getInt();
            }
        }
        for (CharacterData c : characters) {
            byte[] record = new byte[CHARACTER_SIZE];
            in.get(record);
            c.serialize(false, record, 0);
            c.serializeName(false, record, 100);
        }
        for (BattleStats u : enemies) {
            u.active = in.get() == 1;
            u.charIndex = in.getInt();
            u.exp = in.getInt();
            u.growthType = in.getInt();
            u.dead = in.get() == 1;
        }
        newSave = in.get() == 1;
        cardCount = in.getInt();
        currentPage = in.getInt();
        // 能力はセーブしない：経験値と表から計算し直す
        for (BattleStats u : enemies) {
            if (u.active) {
                u.recalculate(this);
            }
        }
        for (CharacterData c : characters) {
            if (c.visible) {
                c.recalculate(this);
            }
        }
        language = flags2[14];
    }

    // 時間のかかる処理の後、フレームの時間を測り直す
    public void resetFrameTimer() {
        setTargetFps(30);
    }

    // ---- ログ（出力しない） ----

    public static void reportL() {
    }

    public static void reportM() {
    }

    public static void reportO() {
    }
}
