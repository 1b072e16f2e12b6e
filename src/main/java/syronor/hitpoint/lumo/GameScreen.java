/*
 * Runs the game on a GameSurfaceView. Each frame, onFrameBegin advances the clocks and key flags,
 * onUpdate drives the title menu or the current town scene, and onRender draws it. The scenes call
 * back into this class for drawing helpers, tables and game state. All persistent state (flags2,
 * item stock and bits, the party, class souls, quests, fever, development levels and counters)
 * lives in public fields shared with the scenes; saveToBytes writes it and loadSaveData reads it
 * in one fixed order. Server requests record a per-kind status in requestResults, which the home
 * screen polls frame by frame. Tables are built in the constructor, and images, sounds, windows
 * and the save are loaded in onLoad, which must run before any scene starts.
 */
package syronor.hitpoint.lumo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.BitmapCache;
import jp.co.cymevan.library.GameSurfaceView;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.IntTable;
import jp.co.cymevan.library.MapData;
import jp.co.cymevan.library.PagedGrid;
import jp.co.cymevan.library.ScrollCamera;
import jp.co.cymevan.library.SoundManager;
import jp.co.cymevan.library.SpriteManager;
import jp.co.cymevan.library.SwfAnimation;
import jp.co.cymevan.library.TileLayer;
import jp.co.cymevan.scene.Actor;
import jp.syronor.backup.CloudBackupHelper;
import syronor.hitpoint.lumo.advert.AdPopup;
import syronor.hitpoint.lumo.kemcosupportlibraly.GcmChecker;

// ゲーム本体: フレームループから各画面を動かす
public class GameScreen extends GameSurfaceView {
    public GActivity activity;
    public GlCanvas painter;
    public SpriteManager drawer;
    public SoundManager soundPlayer;
    public int frameCount;
    public byte language;               // 0: 日本語 1: English (= flags2[14])
    /**
     * Indexes read in this class: 3 and 4 are the BGM and SE volumes, 14 the language, 19 whether
     * the review question was already asked.
     */
    public byte[] flags2 = new byte[64]; // 設定・進行の値（セーブされる）
    public boolean debugInfoVisible;
    /**
     * Held as bytes; the buy paths keep a stock at 99 or less (STOCK_MAX, isItemAvailable,
     * applyBonus).
     */
    public byte[] itemStock = new byte[ITEM_COUNT];     // アイテムの所持数（0～99）
    /**
     * Three tables of 48 ints give 1536 bits each. Table 2 also carries the menu bits from 512 on,
     * plus plain ints at words 30 and 31.
     */
    public int[][] itemFlags = new int[3][48];          // 0: アイテム入手 1: アイテム図鑑 2: クラス入手（ビット）
    public HpStatus[] items = new HpStatus[ITEM_COUNT];         // アイテム表
    /**
     * Six templates built in loadTables, indexed by class id; several fields are reused with the
     * meanings noted there.
     */
    public EnemyTemplate[] enemies2;                            // クラスの型（成長・能力）
    /**
     * Fixed UNIT_COUNT slots. An inactive slot is free, and activateSlot and unlockPairs fill the
     * first free one.
     */
    public BattleStats[] enemies = new BattleStats[UNIT_COUNT]; // 持っているクラス
    public CharacterData[] characters = new CharacterData[13];  // パーティ（0～3）と物語で加わる者（id + 6）
    /**
     * One row of 29 ints per label name of StageData, filled in loadTables.
     */
    public int[][] chapterTimes;        // キャラクターの初期値・成長値（CharacterData.setup）
    public String[] chapterTitles;      // キャラクターの名前
    /**
     * Three rows of 99 thresholds; a soul's row comes from BattleStats.getTableIndex (see
     * expTableOf).
     */
    public int[][] eventFlags;          // 経験値表（0: キャラクター 1～: クラスの成長の型）
    public int[] elementTable = { 0, 1, 2, 3 };   // 属性の番号
    public boolean storyCheckPending;   // ストーリーイベントの条件を調べ直す
    public SaveDataHandler backup;      // クラウドバックアップからの通知
    /**
     * loadGame reads this as the first int of the save; 0 there means no save is applied.
     */
    public int saveVersion;             // 0: セーブなし
    public boolean newSave;             // 始めたばかりのセーブ
    public int cardCount;
    public int currentPage;
    public int errorCode;               // 1: セーブを読めない（新しい版か壊れたデータ）
    public int[] gauges = new int[10];  // 電池の状態（BatteryReceiver）
    public AdPopup adPopup;
    public boolean adPopupLoading;
    public boolean chargeFlagB;         // 広告を表示中
    public boolean chargeBusy;          // 広告の表示・非表示の切り替え中
    public boolean needsResume;         // ウェブページに再開を伝える
    public boolean returnFromWeb;       // ウェブページから戻った
    public ColoredTextWindow battleUi;  // 会話ウィンドウ
    public CommDialog commDialog;       // 通信中の表示
    /**
     * Indexed by request kind: 0 server time, 1 and 2 the package and data version checks, 3 user
     * id, 4 present list, 5 present report, 6 campaign code.
     */
    private final int[] requestResults = new int[7];    // >0: 通信中 0: 完了 <0: 失敗
    public final String[] responses = new String[7];    // 通信の応答
    static final int ITEM_COUNT = 1300;     // クリスタルショップの品の番号（～1269）まで
    static final int UNIT_COUNT = 450;     // クラスソウルの枠（DebugMenu は 0～449 を回る）
    /**
     * Every save is one fixed buffer of 65536 bytes; if saveToBytes writes more than that,
     * ByteBuffer throws BufferOverflowException.
     */
    static final int SAVE_SIZE = 0x10000;
    private static final String[] SE_NAMES = new String[33];    // 効果音 se_00～se_32（playSe の番号順）
    static {
        // Names are built from the index, so SE_NAMES[i] and playSe(i) refer to the same sound in
        // load order.
        for (int i = 0; i < SE_NAMES.length; i++) {
            SE_NAMES[i] = "se_" + SpriteManager.zeroPad2(i);
        }
    }
    /**
     * Every party record takes exactly this many bytes in the save, so changing it shifts every
     * later field of the layout.
     */
    private static final int CHARACTER_SIZE = 150;      // 100: 能力 + 49: 名前
    private static final String SAVE_FILE = "save";
    /**
     * Rows are indexed by setColorScheme's scheme; any index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[][] COLOR_SCHEMES = { { 255, 255, 255 }, { 255, 255, 0 }, { 80, 200, 255 } };

    /**
     * Order matters: tables first, then SaveDataHandler and AnalyticsSerializer, which receive
     * this screen. painter, drawer and the sound player stay null until onLoad.
     */
    public GameScreen(GActivity activity) {
        super(activity);
        this.activity = activity;
        loadTables();
        backup = new SaveDataHandler(this);
        analyticsSerializer = new AnalyticsSerializer(this);
    }

    // ゲームの表（キャラクター・クラス・アイテム・経験値）
    private void loadTables() {
        // The number of character rows follows StageData's label names, one 29-value row per name.
        chapterTitles = new StageData().labelNames;
        chapterTimes = new int[chapterTitles.length][29];
        for (int c = 0; c < chapterTimes.length; c++) {
            // 1～5: 見た目（髪の前・後ろ・横、顔、目：GameScreen.hairIdOf/eyeIdOf の番号）、6～13: 装備、
            // 14: 初期レベル、15～21 と 22～28: 能力の成長
            int[] row = chapterTimes[c];
            // c % 8 cycles through hair styles 0 to 7 in colour 0; for example, c = 9 gives
            // hairIdOf(1, 0) = 5.
            row[1] = hairIdOf(c % 8, 0);
            // Front, back and side hair all start with the same id.
            row[2] = row[1];
            row[3] = row[1];
            row[4] = 1;
            // Eye styles cycle through 0 to 4; for example, c = 7 gives eyeIdOf(2, 0) = 9.
            row[5] = eyeIdOf(c % 5, 0);
            // The first equipment column cycles 1, 2, 3 across the rows.
            row[6] = 1 + c % 3;
            row[14] = 1;
            for (int i = 0; i < 7; i++) {
                // Adding c to i makes every row different: for c = 0 and i = 1 the pair is 20 + 3
                // = 23 and 4 + 1 = 5.
                row[15 + i] = 20 + 3 * ((c + i) % 4);
                row[22 + i] = 4 + (c + i) % 3;
            }
        }
        // Six classes; every per-class value below is derived from the index k.
        String[] classNames = { "剣士", "魔法使い", "僧侶", "盗賊", "騎士", "狩人" };
        enemies2 = new EnemyTemplate[classNames.length];
        for (int k = 0; k < classNames.length; k++) {
            EnemyTemplate t = new EnemyTemplate();
            t.name = classNames[k];
            t.mpBase = (short) (k % 2);             // 成長の型（経験値表 mpBase + 1）
            t.magicBase = (short) (k % 4);          // 属性
            t.defenseBase = (short) (10 + k);       // 素早さ
            t.stealRate = 0;                        // 紋章：アイコンの組（drawSprite）
            t.weakness = (short) (30 + k);          // 紋章：その組のアイコンの番号
            t.resist = (short) (k + 1);             // スキル
            t.skillId = (short) (k + 2);
            // Classes 0 to 3 point to classes 2 to 5; canPurchase treats a value above 0 as having
            // a next class.
            t.spriteId = (short) (k < 4 ? k + 2 : 0);   // 次のクラス（0: なし）
            t.width = (short) (MATERIAL_BASE + k % 5);  // クラスチェンジに要る素材
            // Class change cost rises by 1000 per class: class 0 costs 1000 and class 5 costs
            // 6000.
            t.flags = 1000 * (k + 1);               // クラスチェンジのキラリ
            t.attackBase = (short) (k % 3);         // クラスタイプ
            t.exp = 10 * (k + 1);                   // 素材としての経験値の率
            // All other base stats are 100 for every class.
            t.magicDefenseBase = t.speedBase = t.luckBase = t.evasionBase = t.accuracyBase = 100;
            t.hpGrowth = t.mpGrowth = 100;
            // Growth goes 20, 30 … 70 for classes 0 to 5.
            t.attackGrowth = t.defenseGrowth = t.magicGrowth = t.speedGrowth = (short) (20 + 10 * k);
            t.magicDefenseGrowth = t.luckGrowth = t.accuracyGrowth = 30;
            // These fields all share 100 + k; class 5 gets 105 in each of them.
            t.evasionGrowth = t.rewardGold = t.rewardExp = t.dropRate = t.dropItem = (short) (100 + k);
            enemies2[k] = t;
        }
        // 99 段の経験値。キャラクターの表は最後の -1 でレベルが 99 で止まる（クラスは 99 段目まで値）
        eventFlags = new int[3][99];
        for (int t = 0; t < eventFlags.length; t++) {
            for (int lv = 0; lv < 99; lv++) {
                // Threshold (t + 2) * 5 * lv * (lv + 1). Table 0 at lv = 2 gives 2 * 5 * 2 * 3 =
                // 60, and table 1 at lv = 2 gives 90. Every row starts at 0 for lv = 0.
                eventFlags[t][lv] = (t + 2) * 5 * lv * (lv + 1);
            }
        }
        eventFlags[0][98] = -1;
        // 種類 kind：0～5 武器（型）、6 防具、7 装飾品、8 道具、9 素材（30～34）。0 番は「なし」
        String[] kindNames = { "剣", "弓", "銃", "拳", "杖", "槌", "鎧", "指輪", "薬", "素材" };
        // 使う番号：装備 1～24、道具 25～29、素材、クリスタルショップの品。ほかは区切りの名の空き行（一覧は飛ばす）
        boolean[] used = new boolean[ITEM_COUNT];
        // Items 0 to 29 (none, equipment 1 to 24, tools 25 to 29) always get real entries.
        java.util.Arrays.fill(used, 0, 30, true);
        // The five materials 30 to 34 are real entries.
        java.util.Arrays.fill(used, MATERIAL_BASE, MATERIAL_BASE + 5, true);
        // Every item the crystal shop sells gets a real entry too; each such id must be below
        // ITEM_COUNT, or this indexing throws.
        for (int[] row : battleEngine.itemTable) {
            used[row[0]] = true;
        }
        for (int i = 0; i < ITEM_COUNT; i++) {
            // Every index gets an object, so code reading items[i] for i below ITEM_COUNT never
            // meets null.
            HpStatus item = new HpStatus(i);
            items[i] = item;
            // statusTimers holds effect kinds, and -1 marks an empty slot; drawItemSlot,
            // countCollectedEquips and drawUnitStatsCompare all test for it.
            java.util.Arrays.fill(item.statusTimers, (byte) -1);
            // Ids that are not in use become filler rows of kind 8 and keep no effect.
            if (!used[i]) {
                item.nameLabel = "-----------------";
                item.kind = 8;
                continue;
            }
            // クリスタルショップの装備（ShopData の購入名）：86～91 武器（型 0～5）、331 防具、601～604 装飾品。
            // 等級は 7 から（武器屋・防具屋が並べるのは 6 まで）
            int kind = i >= MATERIAL_BASE && i < MATERIAL_BASE + 5 ? 9 : i >= 86 && i <= 91 ? i - 86 : i == 331 ? 6
                    : i >= 601 && i <= 604 ? 7 : i > 24 ? 8 : i > 18 ? 7 : i > 12 ? 6 : (i + 5) % 6;
            // Worked cases for the kind above and this grade. i = 7 is kind (7 + 5) % 6 = 0 and
            // grade (7 + 5) / 6 = 2. i = 15 is armour (kind 6), grade (15 - 13) % 6 + 1 = 3. i =
            // 32 is a material (kind 9), grade 3. i = 603 is kind 7, grade 7 + 2 = 9. i = 88 is
            // kind 2, grade 7, because max(88 - 601, 0) is 0.
            int grade = kind == 9 ? i - MATERIAL_BASE + 1 : kind <= 7 && i > 29 ? 7 + Math.max(i - 601, 0)
                    : i <= 12 ? (i + 5) / 6 : (i - 13) % 6 + 1;
            // The name is the kind's name followed by the grade number; item 0 keeps its own name.
            item.nameLabel = i == 0 ? "なし" : kindNames[kind] + grade;
            item.kind = (byte) kind;
            item.level = (byte) grade;          // 等級：武器屋・防具屋は発展レベル + 1 までを並べる
            // Equipment costs three times tools: a grade-2 weapon costs 100 * 2 * 3 = 600 and
            // sells for 300, while a grade-3 tool costs 300.
            item.gold = i == 0 ? 0 : 100 * grade * (kind <= 7 ? 3 : 1);    // 買値
            item.exp = item.gold / 2;                                       // 売値
            if (i != 0 && kind <= 7) {
                // Effect kind 4 for weapons, 5 for armour and 6 for accessories, as indexes into
                // EFFECT_LABELS; the value is 5 per grade, so grade 3 gives 15.
                item.statusTimers[0] = (byte) (kind <= 5 ? 4 : kind == 6 ? 5 : 6);  // 効果の種類と値
                item.statusValues[0] = (short) (5 * grade);
            }
        }
        // All slots get objects up front, so later code can read their fields without null checks
        // and loadSaveData can fill them in place.
        for (int i = 0; i < UNIT_COUNT; i++) {
            enemies[i] = new BattleStats();
        }
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new CharacterData();
        }
        // animFrames is a field initialised before the constructor body, so it already has its 40
        // slots here.
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = new ActorSprite();
        }
    }

    @Override
    public void onLoad() {
        // The surface's canvas, input and resource objects are only fetched here, so anything that
        // draws or loads must wait for onLoad.
        painter = getScene();
        drawer = getInput();
        soundPlayer = getResourceManager();
        soundPlayer.setActivity(activity);
        // The SE table is sized and loaded before any scene can call playSe.
        soundPlayer.initSe(SE_NAMES.length);
        soundPlayer.loadSe(SE_NAMES, 0, SE_NAMES.length);
        painter.loadDrawGraphic();
        SwfAnimation.registerSwfFormat(drawer);
        // All img_ui parts go into images before any window or scene that draws them is created.
        loadImages();
        battleUi = new ColoredTextWindow(this);
        commDialog = new CommDialog(this);
        hud = new ScriptEventHandler(this);
        // loadData runs before loadGame, so questTable exists when the save's quest states are
        // read into its shortTable.
        loadData();
        loadGame();
        if (saveVersion == 0) {
            backup.onRestore();     // セーブが無い：始めからの設定で作る
        }
        // The flag is raised here, before the UI-thread tasks are posted, so it is already set
        // whatever order those tasks run in.
        adPopupLoading = true;
        activity.runOnUiThread(new LocaleSetupTask(this));     // 広告：版を確かめて
        activity.runOnUiThread(new ViewportShowTask(this));    // ホームの下に出す
        if (BuildInfo.debugEnabled) {
            debugMenu = new DebugMenu(this);
        }
        // support is assigned by GActivity.onCreate; it must be set before onLoad reaches this
        // call.
        support.checkRegistration();    // プッシュ通知：初回は許可を尋ねる
        // currentScene is still null at this point, so setMapIndex stops nothing and only starts
        // scene 0.
        setMapIndex(0);             // ホームから始める
        if (newSave) {
            hud.loadEvent("ev_story", "opening");   // 新しいセーブ：始まりの物語（終わるまで newSave のまま）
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
        // frameCount drives pingPong and the blinking and swinging parts.
        frameCount++;
        long now = System.currentTimeMillis();
        // A gap of 1000 ms or more, or a clock that went backwards, is not added, so a long pause
        // costs no play time. On the first frame nowMillis is 0, so that huge gap is skipped too.
        if (now > nowMillis && now - nowMillis < 1000) {
            playTimeMillis += now - nowMillis;      // 遊んだ時間（止まっていた間は数えない）
        }
        nowMillis = now;
        // Each counter stops at 0; isMissionActive reads 0 as finished.
        for (int k = 0; k < counters.length; k++) {
            if (counters[k] > 0) {
                counters[k]--;
            }
        }
        drawer.enable();
        // The previous frame's key bits are kept, so the *Pressed checks can tell a fresh press
        // from a held key.
        previousFlags = flags;
        flags = drawer.takeKeyFlags();
    }

    @Override
    public void onUpdate() {
        // The unreadable-save notice is shown once as a toast on the UI thread, and errorCode is
        // cleared first so it does not repeat on later frames.
        if (errorCode == 1) {
            errorCode = 0;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(activity, jp.syronor.backup.StringIds.newerSaveMessage, android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }
        if (debugMenu != null) {
            debugMenu.updateMenu(this);     // 開いている間は画面の入力を止める
        }
        // While the title screen takes the frame (update returns true), the town scene does not
        // run at all.
        if (titleScreen.update(this)) {
            return;
        }
        // Back goes home only when the character menu is in state 0, no popup is counted, no story
        // sequence runs and the back key was pressed this frame.
        if (currentScene == scenes[9] && currentScene.nextState == 0 && popups.count() <= 0 && !isSequencing() && isBackPressed()) {
            setMapIndex(0);     // キャラクターメニューの一番上で戻る：ホームへ（ガチャ・クリスタルショップと同じ）
            return;
        }
        // The current scene runs its frame only after all of these checks.
        currentScene.runEnter();
    }

    @Override
    public void onRender() {
        // The colour is set to black before beginDraw and to white after it, so every scene starts
        // drawing in opaque white.
        painter.setColor(0, 0, 0, 255);
        painter.beginDraw();
        painter.setColor(255, 255, 255, 255);
        // The title menu, when present, replaces the scene's drawing entirely; the debug menu is
        // drawn over either one.
        if (titleScreen.menu != null) {
            titleScreen.menu.draw();
        } else {
            currentScene.runExit();
        }
        if (debugMenu != null) {
            debugMenu.drawMenu(this);
        }
    }

    @Override
    public void onFrameEnd() {
    }

    @Override
    public void onRelease() {
    }

    // ---- 画面の上に重なる部品（会話ウィンドウ・通信中表示） ----

    // 毎フレームの更新（ストーリーイベント・演出・お知らせ）。イベントか演出の最中は true（画面の入力を止める）
    public boolean updateSlots2() {
        // keyWait, battleUi not active and a tap or confirm press must all hold together before
        // the window is cleared.
        if (battleUi.keyWait && !battleUi.active && destroyEgl()) {
            battleUi.clearAll();    // 全文が出てタップを待つ会話：タップか決定キーで閉じ、イベントが先へ進む
        }
        hud.langIndex = language;   // イベントの文字列は遊ぶ言語の列（0 日本語、1 英語）
        // The event interpreter steps once per frame, here, before the checks that read its
        // active-event count.
        hud.updateFrame(true);
        if (newSave && hud.countActiveEvents() <= 0) {
            newSave = false;        // 始まりの物語が終わった（仲間が加わった）：一度だけ
            saveGame();
        }
        // Field actors and the camera move every frame, even when no event is running.
        updateSlots();
        clock2.update(this, animations);
        animator.update();
        messageLog.advance();
        // The panel wait only counts down while positive, and the panel closes on the frame it
        // reaches 0, for example 60 frames after initTextPanel(text, true).
        if (textPanelWait > 0 && --textPanelWait == 0) {
            textPanelOpen = false;
        }
        // The shop window updates while it is active or open, so it can finish closing.
        if (shopMenu.active || shopMenu.open) {
            shopMenu.update(this);
        }
        // Each term stands for something that must hold scene input: a running event, a running
        // cutscene, a visible message window, or an open shop window.
        return hud.countActiveEvents() > 0 || animator.running || (battleUi.active && battleUi.visible) || shopMenu.open;
    }

    // 画面を描いた後に重ねて描く
    public void drawSlots() {
        // Draw order sets the stacking: effects, event layers, the confirm window, shop windows,
        // the gym dialog, the notice panel, the cutscene, and the communication indicator last, on
        // top.
        clock2.draw(this, 0, 0, 0);
        hud.renderFrame();
        // The fade is reset right after the event layers are drawn, so it affects nothing drawn
        // later.
        hud.resetFade();
        if (confirmWindow != null) {
            confirmWindow.draw();
        }
        if (shopMenu.open) {
            for (SelectableListMenu m : shopMenu.slots) {
                if (m != null) {
                    m.draw();
                }
            }
            // The selection and confirm windows are drawn after the slot lists, so they appear
            // above them.
            for (SelectableListMenu m : new SelectableListMenu[] { shopMenu.selectWindow, confirmDialog }) {
                if (m != null) {
                    m.draw();
                }
            }
        }
        if (dialog != null) {
            dialog.draw();
        }
        if (textPanelOpen) {
            drawDialog(textPanelText, 24);
        }
        animator.draw();
        commDialog.drawCommunicating();
    }

    // 会話を進める入力（タップか決定キー）
    public boolean destroyEgl() {
        return drawer.anyTapped() || isFirstPressed();
    }

    // 会話ウィンドウの枠
    public void drawMenuButtons() {
        // The box reaches 20 px past the text area on every side. With boxWidth 600, 3 pages of 40
        // px and origin (100, 100), it covers (80, 80) to 640 × 160.
        drawSprite(battleUi.originX - 20, battleUi.originY - 20, battleUi.boxWidth + 40,
                battleUi.lineSpacing * battleUi.pageCount + 40);
        // Colour and tint go back to opaque white, so the text that follows is not drawn in the
        // box's translucent black.
        adjustLayoutOffset();
    }

    // 会話ウィンドウの見出し（話者名の枠）
    public void drawHeaderText() {
        // With no speaker name, no header box is drawn.
        if (!battleUi.messageText.equals("")) {
            // The box width follows the name's measured width plus 20 px, and it sits 48 px above
            // the window's origin.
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
        // Alpha 192 gives the translucent black that dialogs and frames use.
        painter.setColor(0, 0, 0, 192);
        painter.fillRect(x, y, w, h);
    }

    // 色・透明度を元に戻す
    public void adjustLayoutOffset() {
        // Both the RGB tint and the colour are reset, because helpers here change either one; most
        // drawing helpers call this after changing colour.
        painter.setColorRgb(1.0f, 1.0f, 1.0f);
        painter.setColor(255, 255, 255, 255);
    }

    // 文字色（0: 白 1: 黄 2: 水色）
    public void setColorScheme(int scheme) {
        // Only RGB changes; alpha is kept, so a fade set earlier still applies to the text.
        painter.setRgbKeepAlpha(COLOR_SCHEMES[scheme][0], COLOR_SCHEMES[scheme][1], COLOR_SCHEMES[scheme][2]);
    }

    // 0 → period → 0 と往復する値（周期 2 × period フレーム）
    public static float pingPong(int period, int frame) {
        // For period 30: frame 10 gives 10, frame 40 gives 60 - 40 = 20, and frame 60 gives 0
        // again.
        int t = frame % (period * 2);
        return t < period ? t : period * 2 - t;
    }

    // クラスを入手した印
    public void checkFlag8(int classIndex) {
        // Sets the class's bit in table 2; op 0 means set.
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
            // index / 32 picks the word and index % 32 the bit: index 70 sets bit 6 of word 2.
            itemFlags[table][index / 32] |= 1 << (index % 32);
        } else {
            // Any nonzero op clears the bit.
            itemFlags[table][index / 32] &= ~(1 << (index % 32));
        }
    }

    // ---- サーバーとの通信（HttpRequestTask） ----

    public String getVersionText() {
        // Any failure to read the package information returns an empty string instead of throwing.
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    void onRequestStarted(int kind) {
        // 1 marks the kind as in progress, and the old response is dropped so nothing reads the
        // previous answer while the new one is pending.
        requestResults[kind] = 1;
        responses[kind] = null;
    }

    // キャンペーンコード（6）は応答の数が結果：0 受け付けた、負 受け付けない理由
    void onRequestFinished(int kind, String body) {
        responses[kind] = body;
        try {
            // No body means failure (-1). For kind 6 the body's own number is the result, and
            // every other kind counts as done (0). Kind 6 with body " -3 " gives -3; with a body
            // that is not a number, the catch turns it into -1.
            requestResults[kind] = body == null ? -1 : kind == 6 ? Integer.parseInt(body.trim()) : 0;
        } catch (NumberFormatException e) {
            requestResults[kind] = -1;
        }
    }

    // >0: 通信中 0: 完了 <0: 失敗
    public int getRequestResult(int kind) {
        return requestResults[kind];
    }

    // ---- セーブ ----

    // 全データを消して始めからの状態にする
    public void resetAllData() {
        // saveVersion 0 marks the state as unsaved, the same meaning a first int of 0 has in
        // loadGame.
        saveVersion = 0;
        java.util.Arrays.fill(flags2, (byte) 0);
        java.util.Arrays.fill(itemStock, (byte) 0);
        for (int[] bits : itemFlags) {
            java.util.Arrays.fill(bits, 0);
        }
        // New objects replace the party and the souls instead of cleared fields, so no old value
        // can survive.
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new CharacterData();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new BattleStats();
        }
        newSave = false;
        cardCount = 0;
        currentPage = 0;
        // These arrays are zeroed in place, so the same array objects stay in use.
        for (int[] values : new int[][] { counters2, flagBits, itemCounts, goodsCounts, masteredClasses, records, enemyBook }) {
            java.util.Arrays.fill(values, 0);
        }
        points = 0;
        playTimeMillis = 0;
        java.util.Arrays.fill(attackCounts, (byte) 0);
        gameDataVersion = 0;
        feverEndMillis = 0;
        feverStock = 0;
        feverTickets = 0;
        // Quest states, gift timers and the gacha random generators are reset through their
        // owners.
        questTable.clearShortTable();
        // 24 zero bytes passed to loadTimers reset the gift timers the same way a save load would.
        giftBoxMenu.loadTimers(new byte[24], 0);
        gridMenu.initRandoms();
    }

    // 端末のセーブを読む（無ければ始めからの状態のまま）
    public void loadGame() {
        // The array starts zeroed, and a first int of 0 is read as "no save", in which case
        // loadSaveData is skipped and the start-up state stays.
        byte[] data = new byte[SAVE_SIZE];
        drawer.loadFileOrResource(SAVE_FILE, data);
        if (ByteBuffer.wrap(data).getInt() != 0) {
            loadSaveData(data);
        }
    }

    public void saveGame() {
        // The whole fixed-size buffer is written each time.
        drawer.saveBytes(SAVE_FILE, saveToBytes());
    }

    public byte[] saveToBytes() {
        // The field order here must match loadSaveData exactly. A new field has to go at the same
        // position in both, and any later field moves, so saves written with the old layout will
        // be read wrongly.
        ByteBuffer out = ByteBuffer.allocate(SAVE_SIZE);
        // The layout starts with saveVersion (4 bytes), flags2 (64 bytes) and itemStock (1300
        // bytes).
        out.putInt(saveVersion).put(flags2).put(itemStock);
        // The three bit tables take 3 × 48 ints, which is 576 bytes.
        for (int[] bits : itemFlags) {
            for (int b : bits) {
                out.putInt(b);
            }
        }
        for (CharacterData c : characters) {
            // Each member is one 150-byte record: the data from offset 0 and the name from offset
            // 100.
            byte[] record = new byte[CHARACTER_SIZE];
            c.serialize(true, record, 0);
            c.serializeName(true, record, 100);
            out.put(record);
        }
        for (BattleStats u : enemies) {
            // Each soul takes 14 bytes (active, class, exp, growth type, dead flag), 6300 bytes
            // for all 450; level and stats are not stored.
            out.put((byte) (u.active ? 1 : 0)).putInt(u.charIndex).putInt(u.exp).putInt(u.growthType).put((byte) (u.dead ? 1 : 0));
        }
        out.put((byte) (newSave ? 1 : 0)).putInt(cardCount).putInt(currentPage);
        putInts(out, counters2);
        putInts(out, flagBits);
        putInts(out, itemCounts);
        putInts(out, goodsCounts);
        putInts(out, masteredClasses);
        out.putInt(points).put(attackCounts).putInt(gameDataVersion);
        // The fever state is saved so a running fever and the daily refill day survive a restart.
        out.putLong(feverEndMillis).putInt(feverStock).putInt(feverTickets).putInt(feverDay);
        for (short[] row : questTable.shortTable) {
            for (short v : row) {
                out.putShort(v);
            }
        }
        // giftBoxMenu writes its timers straight into the backing array and returns the end of its
        // data, which becomes the buffer's position.
        out.position(giftBoxMenu.saveTimers(out.array(), out.position()));
        // Four state ints per gacha generator are saved, so each sequence continues after a reload
        // instead of starting again.
        for (XorShiftRandom r : gridMenu.randoms) {
            out.putInt(r.stateA).putInt(r.stateB).putInt(r.stateC).putInt(r.stateD);
        }
        putInts(out, records);
        putInts(out, enemyBook);
        out.putLong(playTimeMillis);
        // The whole 65536-byte array is returned, unused tail included.
        return out.array();
    }

    public void loadSaveData(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        // Reads follow saveToBytes field by field.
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
            // false selects reading: the record's bytes fill the member.
            c.serialize(false, record, 0);
            c.serializeName(false, record, 100);
        }
        for (BattleStats u : enemies) {
            // Only a stored 1 counts as true.
            u.active = in.get() == 1;
            u.charIndex = in.getInt();
            u.exp = in.getInt();
            u.growthType = in.getInt();
            u.dead = in.get() == 1;
        }
        newSave = in.get() == 1;
        cardCount = in.getInt();
        currentPage = in.getInt();
        getInts(in, counters2);
        getInts(in, flagBits);
        getInts(in, itemCounts);
        getInts(in, goodsCounts);
        getInts(in, masteredClasses);
        points = in.getInt();
        in.get(attackCounts);
        gameDataVersion = in.getInt();
        feverEndMillis = in.getLong();
        feverStock = in.getInt();
        feverTickets = in.getInt();
        feverDay = in.getInt();
        for (short[] row : questTable.shortTable) {
            for (int i = 0; i < row.length; i++) {
                row[i] = in.getShort();
            }
        }
        // giftBoxMenu reads its timers from the raw array at the current position and returns
        // where its data ends.
        in.position(giftBoxMenu.loadTimers(data, in.position()));
        for (XorShiftRandom r : gridMenu.randoms) {
            r.stateA = in.getInt();
            r.stateB = in.getInt();
            r.stateC = in.getInt();
            r.stateD = in.getInt();
        }
        getInts(in, records);
        getInts(in, enemyBook);
        playTimeMillis = in.getLong();
        // 能力はセーブしない：経験値と表から計算し直す
        for (BattleStats u : enemies) {
            if (u.active) {
                // Recalculation uses the freshly read exp and growth type together with the tables
                // built in loadTables.
                u.recalculate(this);
            }
        }
        for (CharacterData c : characters) {
            if (c.visible) {
                c.recalculate(this);
            }
        }
        // language has no save field of its own; it comes back from flags2[14].
        language = flags2[14];
    }

    private static void putInts(ByteBuffer out, int[] values) {
        // ByteBuffer writes in its default big-endian order, so every int in the save is
        // big-endian.
        for (int v : values) {
            out.putInt(v);
        }
    }

    private static void getInts(ByteBuffer in, int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.getInt();
        }
    }

    // 時間のかかる処理の後、フレームの時間を測り直す
    public void resetFrameTimer() {
        // Resets the loop to 30 frames per second.
        setTargetFps(30);
    }

    // ---- ログ（出力しない） ----

    public static void reportL() {
    }

    public static void reportM() {
    }

    public static void reportO() {
    }

    // ---- cutscene cluster begin
    // Frame banks of the packed image files (SpriteManager.loadFrames; bank 13 holds the swf data)
    public static final int ICON_BANK = 20;      // icon sheets 0 to 3: "img_icon_0" to "img_icon_3"
    /**
     * Icon sheets 0 to 3 use banks 20 to 23, so the effect banks start after them.
     */
    public static final int EFFECT_BANK = 24;    // "img_effect": images of normal effect chips
    public static final int EFFECT_EX_BANK = 25; // "img_effect_ex": images of extended-motion chips
    public static final int SOUL_BANK = 26;      // "img_soul": the part image of each class soul
    public static final int CUTSCENE_BANK = 27;  // "img_cutscene": the 17 cutscene images
    /**
     * One shared generator for random().
     */
    private static final Random RANDOM = new Random();

    /**
     * Every img_ui part, filled by loadImages.
     */
    public BitmapBuffer[] images;
    // The effect maps sit from index 88 on (EffectManager adds 88 to an entry's reference)
    public MapData[] animations;
    // Story events and their flags
    public ScriptEventHandler hud;
    /**
     * Cutscene images 0 to 16, filled by loadStageEffects and set back to null by
     * releaseStageEffects.
     */
    public BitmapBuffer[] configButtons = new BitmapBuffer[17];
    /**
     * Cache of normal effect chips by image index; an index of 400 or more throws.
     */
    public BitmapBuffer[] effectImages = new BitmapBuffer[400];
    /**
     * Cache of extended-motion chips by image index, filled lazily by drawTransformed.
     */
    public BitmapBuffer[] barSprites = new BitmapBuffer[400];
    /**
     * One array per icon sheet, sized from the sheet's frame count on first use.
     */
    public BitmapBuffer[][] iconParts = new BitmapBuffer[4][];
    // Animated class souls and their part images; slot 4 is the soul on show
    public SwfAnimation[] actors = new SwfAnimation[16];
    /**
     * The parts of each animation slot; part 0 holds the soul image.
     */
    public BitmapCache[] characterSprites = new BitmapCache[16];

    public static void reportN() {
    }

    // 0 to range - 1
    public static float random(int range) {
        // Returns an int as a float; range must be above 0, or nextInt throws.
        return RANDOM.nextInt(range);
    }

    // Class soul icons sit in icon sheet 3 in class order
    public static int toIndex(int classId) {
        // Icon index and class id are the same number.
        return classId;
    }

    // x of the left edge (0), the centre (1) or the right edge (4) of the screen, letterbox included
    public int computeX(int align) {
        // The right edge is logicalWidth minus the letterbox offset, and the left edge is
        // -letterboxX, so drawing reaches into the letterbox: letterboxX 40 puts the left edge at
        // -40.
        if ((align & 4) != 0) {
            return painter.logicalWidth - painter.letterboxX;
        }
        // The centre uses designWidth, not the logical width.
        if ((align & 1) != 0) {
            return painter.designWidth / 2;
        }
        return -painter.letterboxX;
    }

    // y of the top edge (0), the centre (2) or the bottom edge (8) of the screen, letterbox included
    public int getColumnX(int align) {
        // Same rule as computeX, vertically: bottom is logicalHeight minus letterboxY, top is
        // -letterboxY.
        if ((align & 8) != 0) {
            return painter.logicalHeight - painter.letterboxY;
        }
        if ((align & 2) != 0) {
            return painter.designHeight / 2;
        }
        return -painter.letterboxY;
    }

    public void drawFrame18() {
        painter.setFontSize(18);
    }

    public void drawFrame20() {
        painter.setFontSize(20);
    }

    // The text in the current colour over a black copy 2 pixels down and right
    public void drawTextShadow(String text, int x, int y, int align) {
        // The current colour is read first, so the shadow keeps its alpha and the text can be
        // drawn again in the original colour.
        int[] rgba = new int[4];
        painter.getColorInts(rgba);
        painter.setColor(0, 0, 0, rgba[3]);
        painter.drawText(text, x + 2, y + 2, align);
        painter.setColor(rgba[0], rgba[1], rgba[2], rgba[3]);
        painter.drawText(text, x, y, align);
    }

    // Part index of icon sheet 0 to 3, each part decoded once
    public BitmapBuffer loadIcon(int sheet, int index) {
        // The sheet is loaded and its array sized on first use, and each part is fetched once and
        // reused afterwards.
        if (iconParts[sheet] == null) {
            drawer.loadFrames(ICON_BANK + sheet, "img_icon_" + sheet);
            iconParts[sheet] = new BitmapBuffer[drawer.frameCount[ICON_BANK + sheet]];
        }
        if (iconParts[sheet][index] == null) {
            iconParts[sheet][index] = drawer.getSprite(ICON_BANK + sheet, index);
        }
        return iconParts[sheet][index];
    }

    // An emblem: icon index of icon sheet set
    public void drawSprite(int set, int index, int x, int y, int align) {
        painter.drawTextureAt(loadIcon(set, index), x, y, align);
    }

    // Rank badges are the parts of icon sheet 2
    public void drawRankBadge(int rank, int x, int y, int align, float scale) {
        BitmapBuffer badge = loadIcon(2, rank);
        // The badge is drawn at its own size times scale: 0.5 halves both sides.
        painter.drawTexture(badge, x, y, badge.width * scale, badge.height * scale, align);
    }

    public void playSe(int index) {
        soundPlayer.playSeIndex(index);
    }

    // Track n is the BGM "bgm_" + two digits
    public void playTrack(int n) {
        // Track 3 plays the BGM named from the number padded by zeroPad2.
        soundPlayer.playBgm("bgm_" + SpriteManager.zeroPad2(n));
    }

    // Fades in the named BGM; no name keeps the music off
    public void playMusic(String name, int frames) {
        // null is passed on as a one-space name.
        soundPlayer.playBgmFade(name == null ? " " : name, frames);
    }

    // The images the cutscenes draw
    public void loadStageEffects() {
        // The cutscene bank loads once, and only empty slots are fetched, so repeated calls cost
        // nothing.
        if (drawer.frameData[CUTSCENE_BANK] == null) {
            drawer.loadFrames(CUTSCENE_BANK, "img_cutscene");
        }
        for (int i = 0; i < configButtons.length; i++) {
            if (configButtons[i] == null) {
                configButtons[i] = drawer.getSprite(CUTSCENE_BANK, i);
            }
        }
    }

    public void releaseStageEffects() {
        // Every slot is set to null, so the next loadStageEffects fetches it again.
        for (int i = 0; i < configButtons.length; i++) {
            drawer.releaseSprite(configButtons[i]);
            configButtons[i] = null;
        }
    }

    // Puts class soul classId on show in slot 4: animation record animId of the swf data, its
    // part image from "img_soul"
    public void resetSlot(int classId) {
        // Slot 4's animation and part cache are made on first use and kept.
        if (actors[4] == null) {
            actors[4] = new SwfAnimation(drawer);
            characterSprites[4] = new BitmapCache();
        }
        if (drawer.frameData[SOUL_BANK] == null) {
            drawer.loadFrames(SOUL_BANK, "img_soul");
        }
        // The previous soul image in part 0 is released before the new one goes in.
        drawer.releaseSprite(characterSprites[4].getSlot(0));
        characterSprites[4].putSlot(0, drawer.getSprite(SOUL_BANK, classId), classId);
        // The animation record comes from the class template's animId.
        actors[4].loadFromResource(enemies2[classId].animId);
        actors[4].selectFrame(0);
    }

    // The animation of slot at alpha 0 to 1
    public void drawMonsterAlpha3(int slot, GlCanvas canvas, BitmapCache parts, int x, int y, float alpha) {
        // setAlpha returns the earlier alpha, which is put back after drawing; alpha 0.5 gives
        // 127.
        int previous = canvas.setAlpha((int) (alpha * 255.0f));
        actors[slot].draw(canvas, parts, x, y);
        canvas.setAlpha(previous);
    }

    // Tick tick of animation anim of effect map ref + 88, at alpha 0 to 255; a chip spawned this
    // tick (tick -1) is not drawn yet
    public void drawAnimation(int image, int ref, int x, int y, int anim, int tick, float scale, float alpha, int mirror) {
        if (tick < 0) {
            return;
        }
        // The chip is loaded on first use, and the bank itself only once.
        if (effectImages[image] == null) {
            if (drawer.frameData[EFFECT_BANK] == null) {
                drawer.loadFrames(EFFECT_BANK, "img_effect");
            }
            effectImages[image] = drawer.getSprite(EFFECT_BANK, image);
        }
        // alpha arrives as 0 to 255 and is truncated to an int.
        int previous = painter.setAlpha((int) alpha);
        MapData.drawFrame(painter, effectImages[image], x, y, animations[ref + 88], scale, anim, tick, mirror);
        painter.setAlpha(previous);
    }

    // An extended-motion chip image centred on (x, y), turned about x, y and z, at alpha 0 to
    // 255; a mirrored chip is flipped left to right and turns the other way
    public void drawTransformed(int image, int x, int y, float rx, float ry, float rz, float scaleX, float scaleY, float alpha, int mirror) {
        if (barSprites[image] == null) {
            if (drawer.frameData[EFFECT_EX_BANK] == null) {
                drawer.loadFrames(EFFECT_EX_BANK, "img_effect_ex");
            }
            // The bank is loaded only if missing, and each chip image once.
            barSprites[image] = drawer.getSprite(EFFECT_EX_BANK, image);
        }
        BitmapBuffer tex = barSprites[image];
        int previous = painter.setAlpha((int) alpha);
        if (mirror != 0) {
            // Alignment 3 combines the horizontal (1) and vertical (2) centre bits, as computeX
            // and getColumnX read them.
            painter.drawTextureRotated(tex, tex.width, tex.height, x, y, 3, rx, ry, -rz, -scaleX, scaleY);
        } else {
            painter.drawTextureRotated(tex, tex.width, tex.height, x, y, 3, rx, ry, rz, scaleX, scaleY);
        }
        painter.setAlpha(previous);
    }
    // ---- cutscene cluster end

    // ---- core begin
    public SlotState[] slotStates = { new SlotState(), new SlotState(), new SlotState(), new SlotState() };

    // 戦闘のメニューに入るとき：パーティの各人の行動をまっさらにする
    public void resetSlotStates() {
        // One state per party position; all four are reset.
        for (SlotState s : slotStates) {
            s.reset();
        }
    }

    // 設定の値（セーブされる）
    public void setConfig(int index, byte value) {
        // No bounds check: index must be 0 to 63.
        flags2[index] = value;
    }

    // 文を共有する（共有先のアプリを選ぶ画面）
    public void shareOnTwitter(String text, String title, String owner) {
        // The intent is built on the calling thread; only startActivity runs on the UI thread.
        final android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text)
                .putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A chooser lets the user pick the app that receives the text.
                activity.startActivity(android.content.Intent.createChooser(send, null));
            }
        });
    }

    // 町の画面（setMapIndex の番号順）。リストの描画を受け持つ画面は別名でも持つ
    public KirariCollectScene giftBoxMenu = new KirariCollectScene();   // 0: ホーム
    public DungeonScene listMenu = new DungeonScene();                  // 1: ダンジョン
    public ClassEnhanceScene classMenu = new ClassEnhanceScene();       // 4: 訓練所
    public MuseumScene encyclopediaMenu = new MuseumScene();            // 6: 博物館
    public GachaScene gridMenu = new GachaScene();                      // 7: ガチャ
    public CrystalShop rowMenu = new CrystalShop();                     // 8: クリスタルショップ
    public CharacterMenuScene infoMenu = new CharacterMenuScene();      // 9: メニュー
    public ExpansionScene developmentMenu = new ExpansionScene();       // 10: 開発
    /**
     * The array index is the number passed to setMapIndex; slots 2, 3 and 5 are reached only
     * through this array.
     */
    public ScreenState[] scenes = { giftBoxMenu, listMenu, new ShopScene(), new ArmorShop(), classMenu,
            new ChurchScene(), encyclopediaMenu, gridMenu, rowMenu, infoMenu, developmentMenu };
    public ScreenState currentScene;    // 動いている画面
    /**
     * -1 until the first setMapIndex.
     */
    public int mapIndex = -1;

    // 画面を切り替える：前の画面を止め、番号の画面を始める
    public void setMapIndex(int index) {
        // The old scene is stopped before the new one starts, so the two never run together.
        if (currentScene != null) {
            currentScene.stop();
        }
        mapIndex = index;
        currentScene = scenes[index];
        // start receives painter and drawer, so this must not run before onLoad has set them.
        currentScene.start(true, painter, drawer, this);
    }
    // ---- core end

    // ---- slm
    // The list menu (SelectableListMenu) draws its rows through these.

    // Skill table (list type 10 shows a skill's icon, name, level and description)
    public SkillData[] skills = buildSkills();
    // Party bonus texts (list type 57): name and the reward text, one row per party bonus
    public Quest[] quests = {
            new Quest("剣の心得", "攻撃力+5%"),
            new Quest("鉄壁の守り", "防御力+5%"),
            new Quest("魔道の極み", "魔力+5%"),
            new Quest("疾風の足", "素早さ+5%"),
            new Quest("幸運の星", "運+5%"),
            new Quest("歴戦の勇士", "攻撃力+10%\n防御力+10%"),
            new Quest("賢者の知恵", "魔力+10%\n魔法防御+10%"),
            new Quest("冒険者の絆", "獲得経験値+10%"),
    };
    // Party bonus k has been opened in the bonus list (markPartyBonusRead sets it)
    public boolean[] partyBonusRead = new boolean[quests.length];
    // 0: the sprite animFrames[12] is drawn over the dimmed type-29 list
    public int stateCode;
    // Dungeon in progress: [1] is its kind (0 to 2 while a dungeon runs, -1 in town)
    public int[] dungeonInfo = { -1, -1, -1, -1 };
    // Enemy book: [e][1] sort key, [e][2] rank, [e][33] image part of "swfimg_parts_00enemy",
    // [e][34] icon of icon sheet 1, [e][35] size class (0 small, 1 middle, 2 large)
    public int[][] enemyParams = buildEnemyParams();
    // Enemies met in battle, one bit per enemy (see markEnemyDiscovered)
    public int[] enemyBook = new int[16];
    // Parts of "swfimg_parts_00enemy" (bank 30), decoded once per part and sample division
    public static final int ENEMY_PART_BANK = 30;
    /**
     * Created on the first loadPart and sized from the bank's frame count.
     */
    private BitmapBuffer[] enemyParts;
    /**
     * The sample division each cached part was decoded with.
     */
    private int[] enemyPartModes;
    /**
     * Indexed by an item's effect kind from statusTimers.
     */
    private static final String[] EFFECT_LABELS = { "HP", "MP", "ATK", "DEF", "MAG", "SPD", "LUK" };
    private static final int REVIVE_CRYSTALS = 1;

    /**
     * Eight skills whose values derive from the index: skill 4 has power 180, formula 1, effect 1
     * and action gauge 40.
     */
    private static SkillData[] buildSkills() {
        String[] names = { "斬撃", "強打", "ファイア", "ブリザード", "ヒール", "プロテクト", "疾風突き", "烈風斬" };
        String[] texts = { "敵単体に物理攻撃", "敵単体に強力な物理攻撃", "敵単体に炎の魔法攻撃", "敵全体に氷の魔法攻撃",
                "味方単体のHPを回復", "味方全体の防御力を上げる", "敵単体に素早い物理攻撃", "敵全体に物理攻撃" };
        SkillData[] table = new SkillData[names.length];
        for (int i = 0; i < names.length; i++) {
            SkillData s = new SkillData(names[i], texts[i]);
            s.physicalPower = 100 + 20 * i;
            s.formula = i % 3;
            s.attribute = i % 4;
            s.effectTarget = i % 2;
            s.effectRange = i % 2;
            s.aiWeight = 10;
            s.effectId = i;
            s.displayRange = i % 2;
            s.effect = i == 4 ? 1 : 0;
            s.effectSuccessRate = 100;
            // -1 means no status effect; extraSkill uses -1 the same way.
            s.statusEffect = -1;
            s.criticalRate = 5;
            s.hitRate = 95;
            s.extraSkill = -1;
            s.powerStars = 1 + i % 3;
            s.attackMovement = i % 2;
            s.actionGauge = 30 + 10 * (i % 3);
            table[i] = s;
        }
        return table;
    }

    private static int[][] buildEnemyParams() {
        // 500 rows of 36 ints. Only enemies 0 to 7 get values here; loadData later adds the boss
        // columns for the named ones.
        int[][] table = new int[500][36];
        for (int e = 0; e < 8; e++) {
            table[e][1] = e;
            table[e][2] = e % 3;
            table[e][33] = e;
            table[e][34] = e % 4;
            table[e][35] = e % 3;
        }
        return table;
    }

    public void drawText(String text, int x, int y, int align) {
        painter.drawText(text, x, y, align);
    }

    /**
     * Font sizes: default 20, small 16, caption 18, heading 24, number 28, detail 17.
     */
    public void setDefaultFont() {
        painter.setFontSize(20);
    }

    public void setSmallFont() {
        painter.setFontSize(16);
    }

    public void setCaptionFont() {
        painter.setFontSize(18);
    }

    public void setHeadingFont() {
        painter.setFontSize(24);
    }

    public void setNumberFont() {
        painter.setFontSize(28);
    }

    public void setDetailFont() {
        painter.setFontSize(17);
    }

    // Keys (SpriteManager key flags): left 0x10000, up 0x20000, right 0x40000, down 0x80000,
    // decide 0x100000, menu 0x2000000. Held = down now; pressed = down now, not last frame.
    public boolean isLeftHeld() {
        // The held checks delegate to the base class's numbered keys: fourth is left, fifth right,
        // second up, third down.
        return isFourthHeld();
    }

    public boolean isRightHeld() {
        return isFifthHeld();
    }

    public boolean isUpHeld() {
        return isSecondHeld();
    }

    public boolean isDownHeld() {
        return isThirdHeld();
    }

    public boolean isLeftPressed() {
        // True only on the frame the bit appears: set in flags, clear in previousFlags.
        return (flags & 0x10000) != 0 && (previousFlags & 0x10000) == 0;
    }

    public boolean isRightPressed() {
        return (flags & 0x40000) != 0 && (previousFlags & 0x40000) == 0;
    }

    public boolean isUpPressed() {
        return (flags & 0x20000) != 0 && (previousFlags & 0x20000) == 0;
    }

    public boolean isDownPressed() {
        return (flags & 0x80000) != 0 && (previousFlags & 0x80000) == 0;
    }

    public boolean isConfirmPressed() {
        // Confirm is the base class's first key.
        return isFirstPressed();
    }

    // The menu key (MENU, Y, R1)
    public boolean isResetPressed() {
        // Fresh press of the 0x2000000 bit only.
        return (flags & 0x2000000) != 0 && (previousFlags & 0x2000000) == 0;
    }

    // A 2-pixel separator line of width w
    public void drawFrame(int x, int y, int w) {
        painter.setColor(255, 255, 255, 160);
        // The line is centred on y: 2 px tall, starting at y - 1.
        painter.fillRect(x, y - 1, w, 2);
        adjustLayoutOffset();
    }

    // The border drawn over a list after its rows
    public void drawWindowFrame(int x, int y, int w, int h) {
        painter.setColor(255, 255, 255, 255);
        // drawRect draws the outline only; the colour is reset afterwards.
        painter.drawRect(x, y, w, h);
        adjustLayoutOffset();
    }

    // Scroll bar thumb at x, from y + position, length long (the alpha set by the caller stays)
    public void drawScrollBar(int x, int y, int position, int length) {
        // Only RGB is set, so the caller's alpha (a fade, say) reaches the thumb; the width is
        // fixed at 6 px.
        painter.setRgbKeepAlpha(255, 255, 255);
        painter.fillRect(x, y + position, 6, length);
    }

    // image stretched from (x1, y1) to (x2, y2); align places it across the line
    public void drawImageLine(BitmapBuffer image, int x1, int y1, int x2, int y2, int align) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // The longer axis decides. A mostly horizontal line stretches the width to dx and keeps
        // the image height; a vertical one stretches the height. A tie counts as horizontal.
        if (dx >= dy) {
            // align & ~5 clears the horizontal bits (1 and 4), since x is already the left end.
            painter.drawTexture(image, Math.min(x1, x2), y1, dx, image.height, align & ~5);
        } else {
            // align & ~10 clears the vertical bits (2 and 8), since y is already the top end.
            painter.drawTexture(image, x1, Math.min(y1, y2), image.width, dy, align & ~10);
        }
    }

    // The cursor light over an icon cell centred on (x, y) at the cell's zoom
    public void drawSpriteAlpha(int x, int y, float zoom) {
        // The 72-px cell scales with zoom: zoom 1.5 gives a 108-px square.
        int size = (int) (72 * zoom);
        int previous = painter.getAlpha();
        painter.setColor(255, 255, 255, 80);
        painter.fillRect(x - size / 2, y - size / 2, size, size);
        // The old alpha is restored together with white, so the caller's RGB becomes white
        // afterwards.
        painter.setColor(255, 255, 255, previous);
    }

    // Picture imageId (icon sheet 0) centred on (x, y) at zoom, tinted by the current colour
    public void drawMonsterAlpha(int imageId, int x, int y, float zoom, int align) {
        BitmapBuffer image = loadIcon(0, imageId);
        painter.drawTexture(image, x, y, image.width * zoom, image.height * zoom, align);
    }

    // The same picture in its own colours
    public void drawMonster(int imageId, int x, int y, float zoom, int align) {
        // saveColor and restoreColor bracket the white tint, so the caller's colour survives.
        painter.saveColor();
        painter.setColorRgb(1.0f, 1.0f, 1.0f);
        drawMonsterAlpha(imageId, x, y, zoom, align);
        painter.restoreColor();
    }

    // A number in style 0 (white), 1 (yellow), 2 (light blue) or 3 (count on an icon: "x" n, white)
    public void drawEffect(int style, int value, int x, int y, int align) {
        drawNumber(style, value, x, y, align);
    }

    public void drawNumber(int style, int value, int x, int y, int align) {
        // Style 3 draws "x" + value at size 16 in white; styles 0 to 2 draw the bare number at
        // size 20 in their scheme. Style 3 with value 5 gives "x5".
        painter.setFontSize(style == 3 ? 16 : 20);
        setColorScheme(style == 3 ? 0 : style);
        painter.drawText(style == 3 ? "x" + value : "" + value, x, y, align);
        // The text colour goes back to white for later draws.
        setColorScheme(0);
    }

    // A count: "x" n
    public void drawCountNumber(int style, int value, int x, int y, int align) {
        // Always draws "x" + value, whatever the style, at the current font size.
        setColorScheme(style == 3 ? 0 : style);
        painter.drawText("x" + value, x, y, align);
        setColorScheme(0);
    }

    // "name x amount", left edge at x, centred on y
    public void drawNamedAmount(String name, int amount, int x, int y) {
        // Alignment 2 centres vertically on y and keeps x as the left edge.
        painter.drawText(name + " x" + amount, x, y, 2);
    }

    // An 80 x 80 class soul cell: the soul's icon and its level
    public void drawUnit(BattleStats unit, int x, int y) {
        drawEntryImage(unit.charIndex, x, y);
        painter.setFontSize(16);
        // The level sits at the cell's bottom-right corner; alignment 12 is right (4) plus bottom
        // (8).
        drawTextShadow("Lv" + unit.level, x + 78, y + 78, 12);
        setDefaultFont();
    }

    // Class souls owned
    public int getUnitCount() {
        int count = 0;
        for (BattleStats unit : enemies) {
            if (unit.active) {
                count++;
            }
        }
        return count;
    }

    // The party member whose class is class soul unitIndex, or -1
    public int getTitleIndex(int unitIndex) {
        for (int i = 0; i < characters.length; i++) {
            // Members that are not visible are skipped, even if their raceId matches; the first
            // match wins.
            if (characters[i].visible && characters[i].raceId == unitIndex) {
                return i;
            }
        }
        return -1;
    }

    // Skill window line: icon (icon sheet 1), name with level, grade badge, description below
    public void drawSkillInfo(int iconId, String title, String description, int gradeId, int x, int y) {
        painter.drawTextureAt(loadIcon(1, iconId), x, y, 2);
        setDefaultFont();
        setColorScheme(0);
        painter.drawText(title, x + 44, y, 2);
        // The grade badge follows the measured title width plus 10 px, at half scale.
        drawRankBadge(gradeId, x + 44 + painter.getTextWidth(title) + 10, y, 2, 0.5f);
        setSmallFont();
        // Description lines start 30 px below the title, 20 px apart, in the small font.
        drawWrappedText(description, x, y + 30, 20, 0);
        setDefaultFont();
    }

    // The item's icon centred on (x, y)
    public void drawItemIcon(HpStatus item, int x, int y) {
        painter.drawTextureAt(getItemIcon(item.index), x, y, 3);
    }

    // Equipment kind symbol (icon sheet 1, by kind) centred on (x, y)
    public void drawItemSymbol(HpStatus item, int x, int y) {
        painter.drawTextureAt(loadIcon(1, item.kind), x, y, 3);
    }

    // Effect slot of an item: "ATK+5", left edge at x, centred on y; an empty slot draws nothing
    public void drawItemSlot(HpStatus item, int slot, int x, int y) {
        int kind = item.statusTimers[slot];
        // Kind -1 (empty) and kinds outside EFFECT_LABELS draw nothing.
        if (kind >= 0 && kind < EFFECT_LABELS.length) {
            int value = item.statusValues[slot];
            // Kind 2 with value 5 gives "ATK+5"; a negative value keeps its own minus sign.
            painter.drawText(EFFECT_LABELS[kind] + (value >= 0 ? "+" : "") + value, x, y, 2);
        }
    }

    // Owned: in stock plus equipped by the party
    public int getStoredItemCount(int itemId) {
        // Stock plus every equipment slot of a visible member that holds the item.
        int count = itemStock[itemId];
        for (CharacterData c : characters) {
            if (c.visible) {
                for (int id : c.equipmentIds) {
                    // Item 0 never adds, since empty slots hold 0.
                    if (id == itemId && itemId != 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    // In the item book (table 1 of itemFlags)
    public boolean isItemDiscovered(int itemId) {
        // Tests bit itemId of table 1, in the same layout bitFlag writes.
        return (itemFlags[1][itemId / 32] & (1 << (itemId % 32))) != 0;
    }

    // Class soul obtained at least once (table 2 of itemFlags)
    public boolean isEntryUnlocked(int classId) {
        return (itemFlags[2][classId / 32] & (1 << (classId % 32))) != 0;
    }

    // An 80 x 80 cell: the class soul's icon (icon sheet 3) centred
    public void drawEntryImage(int classId, int x, int y) {
        // +40 centres the icon in the 80-px cell.
        painter.drawTextureAt(loadIcon(3, toIndex(classId)), x + 40, y + 40, 3);
    }

    public boolean isEnemyDiscovered(int enemyId) {
        // One bit per enemy in enemyBook, the same layout as markEnemyDiscovered writes.
        return (enemyBook[enemyId / 32] & (1 << (enemyId % 32))) != 0;
    }

    // Battle code records an enemy met
    public void markEnemyDiscovered(int enemyId) {
        enemyBook[enemyId / 32] |= 1 << (enemyId % 32);
    }

    // The enemy's kind icon (icon sheet 1) at x, y
    public void drawEnemyIcon(int enemyId, int x, int y) {
        // Column 34 of the enemy's row chooses the icon.
        painter.drawTextureAt(loadIcon(1, enemyParams[enemyId][34]), x, y, 0);
    }

    // Part id of a parts file (bank 30), decoded at 1/mode size; kept until the file changes
    public static BitmapBuffer loadPart(GameScreen gs, String name, int id, int mode) {
        SpriteManager sm = gs.drawer;
        // The bank is loaded the first time a part is asked for, and the arrays are sized from its
        // frame count.
        if (gs.enemyParts == null) {
            sm.loadFrames(ENEMY_PART_BANK, name);
            gs.enemyParts = new BitmapBuffer[sm.frameCount[ENEMY_PART_BANK]];
            gs.enemyPartModes = new int[gs.enemyParts.length];
        }
        // A part is decoded again only when it is missing or asked for at another division, and
        // the old copy is released first. Part 3 at mode 1, then at mode 2, is released and
        // sampled again.
        if (gs.enemyParts[id] == null || gs.enemyPartModes[id] != mode) {
            if (gs.enemyParts[id] != null) {
                sm.releaseSprite(gs.enemyParts[id]);
            }
            int[] rect = sm.frameRects[ENEMY_PART_BANK][id];
            gs.enemyParts[id] = sm.createSampledSprite(sm.frameData[ENEMY_PART_BANK], rect[0], rect[1], mode);
            gs.enemyPartModes[id] = mode;
        }
        return gs.enemyParts[id];
    }

    // A special's name: specials are skills of the skill table (as getSpecialSkillName reads it)
    public String getBadgeName(int special) {
        return skills[special].name;
    }

    // Party bonus k still carries the new mark
    public boolean hasQuestMark(int k) {
        // New means every needed class is owned and the details were not opened yet.
        return isPartyBonusUnlocked(k) && !partyBonusRead[k];
    }

    // Mission reached its goal (reward open or taken)
    public boolean isMissionComplete(int k) {
        // Reached and waiting, or reward already taken.
        return isMissionClearable(k) || isMissionDone(k);
    }

    // Lines of text ('\n'), lineHeight apart from y down
    public void drawWrappedText(String text, int x, int y, int lineHeight, int align) {
        // String.split drops trailing empty parts, so a final '\n' adds no blank line.
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            painter.drawText(lines[i], x, y + i * lineHeight, align);
        }
    }

    public static int countLines(String text) {
        // "a\n" counts 1, and an empty text counts 1 too.
        return text.split("\n").length;
    }

    // Party member row: name and level, centred on the row of height h
    public void drawPartyEntry(int member, int x, int y, int h) {
        CharacterData c = characters[member];
        setDefaultFont();
        painter.drawText(c.playerName, x + 10, y + h / 2, 2);
        // The level is right-aligned at x + 170; alignment 6 is right (4) plus vertical centre
        // (2).
        painter.drawText("Lv" + c.levelValue, x + 170, y + h / 2, 6);
    }

    // Stock row: item name and count
    public void drawStockEntry(int itemId, int x, int y, int h) {
        setDefaultFont();
        painter.drawText(items[itemId].nameLabel, x + 10, y + h / 2, 2);
        // The count is right-aligned in the same column as the party level.
        painter.drawText("x" + itemStock[itemId], x + 170, y + h / 2, 6);
    }

    // Item itemId with an amount
    public void drawPairEntry(int itemId, int amount, int x, int y) {
        painter.drawTextureAt(getItemIcon(itemId), x, y, 0);
        // The name sits 50 px right of the icon and is centred 20 px below its top.
        drawNamedAmount(items[itemId].nameLabel, amount, x + 50, y + 20);
    }

    // Plain row of a list: the row's text on a row plate
    public void drawMenuRow(SelectableListMenu list, int x, int y, int w, int h, int row) {
        // Style 3 plates are 64 px tall (getItemHeight), drawn before the text.
        drawGauge(3, x, y, w);
        setDefaultFont();
        painter.drawText(list.getItemText(row), x + 20, y + h / 2, 2);
    }

    // Row with its value: text and column 1 on an inner plate
    public void drawMenuRowDetail(SelectableListMenu list, int x, int y, int w, int h, int row) {
        drawGauge(0, x, y, w);
        setDefaultFont();
        painter.drawText(list.getItemText(row), x + 20, y + h / 2, 2);
        // Column 1 holds the value shown at the right edge, 20 px in.
        painter.drawText("" + list.getValue(row, 1), x + w - 20, y + h / 2, 6);
    }

    // Party status brought up to date (classes, equipment)
    public void refreshStatus() {
        // Only visible members are recalculated.
        for (CharacterData c : characters) {
            if (c.visible) {
                c.recalculate(this);
            }
        }
    }

    public static int getYear(long millis) {
        // Each of these reads the device's default calendar and time zone.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(java.util.Calendar.YEAR);
    }

    public static int getMonth(long millis) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Calendar.MONTH is 0-based, so 1 is added.
        return cal.get(java.util.Calendar.MONTH) + 1;
    }

    public static int getDay(long millis) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(java.util.Calendar.DAY_OF_MONTH);
    }

    // "2016/4/1 11:00"
    public static String formatDate(long millis) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Minutes are padded to two digits and hours are not, so nine hours five minutes shows as
        // 9:05.
        return getYear(millis) + "/" + getMonth(millis) + "/" + getDay(millis) + " "
                + cal.get(java.util.Calendar.HOUR_OF_DAY) + ":" + SpriteManager.zeroPad2(cal.get(java.util.Calendar.MINUTE));
    }

    // Crystals a revive takes
    public static int getReviveCount() {
        return REVIVE_CRYSTALS;
    }

    // Nothing is cached for the specials rows: they read the tables directly
    public static void prepareSharedState() {
    }

    // Nothing is cached for the quest button: it reads the flags directly
    public static void updateQuestState() {
    }

    // ---- script
    // Story events (hud = ScriptEventHandler): the variables, flags, windows, layers and actors its
    // interpreter works on. hud needs drawer and battleUi: build it in onLoad after battleUi.
    public int[] itemCounts = new int[100];                     // event int variables
    /**
     * Index 2 is the Kirari balance that addReward keeps between 0 and 99999999.
     */
    public int[] counters2 = new int[256];                      // event value variables: [2] Kirari, [3]-[5] party actor slots, [76] world map
    /**
     * 1024 ints hold 32768 flags.
     */
    public int[] flagBits = new int[1024];                      // event flags, 32 to an int
    /**
     * Slots are freed with releaseIfPresent; clearMissionItems empties 0 to 2.
     */
    public SelectableListMenu[] dialogs = new SelectableListMenu[8];    // [0] script choice, [1] review/confirm
    public TileLayer[] mapImages = new TileLayer[4];            // event scroll layers
    public Actor[] sprites = new Actor[8];                      // event actors
    public Battle battle = new Battle();
    public BattleLogic battleLogic = new BattleLogic();
    public BattleState battleState = new BattleState();
    public ConfigStore configStore = new ConfigStore();
    public CreditsScreen creditsScreen = new CreditsScreen();
    public TitleScreen titleScreen = new TitleScreen();
    public EffectManager clock2 = new EffectManager();
    public GcmChecker support;                                  // made by the launcher with the sender id
    public int currentScreen;               // top-level screen (9 = battle menu)
    /**
     * Read back through destroyResources.
     */
    private int topState;                   // top-level state (20 = world map, 23)
    public int chapterStep;                 // screen to go back to after the chapter
    public int currentChapter;
    public int prevState;
    public int fadeSteps;
    public int eventTicks;
    public int lastFlag;
    public int[] expectedState = new int[5];
    public int[] currentState = new int[5];
    public int[] hpStep = new int[5];
    public int[] fadeKinds = new int[5];
    // Field actors: 0 is the player (actor id 1000), 1 to 30 placed objects, 31 the script's spawn
    public CharacterMover[] cachedBlocks = new CharacterMover[32];
    /**
     * findSlot maps this id straight to slot 0.
     */
    private static final int PLAYER_ID = 1000;
    /**
     * The last slot: placeObject falls back to it when slots 1 to 30 are all in use.
     */
    private static final int SPAWN_SLOT = 31;
    public int scrollX;                     // field camera, field pixels
    public int scrollY;
    /**
     * Where the camera is heading; updateSlots moves the scroll a quarter of the way there each
     * frame.
     */
    private int viewTargetX;
    private int viewTargetY;
    /**
     * -1 means the camera follows no actor.
     */
    public int focusedActor = -1;
    public int encounterStep;
    public int nextArea = -1;               // field map change asked for (-1 = none)
    public int nextAreaX;
    public int nextAreaY;
    public int nextAreaDirection;
    public byte[][] faceBytes = new byte[120][9];       // app-data section 16
    public int[][] faceShorts = new int[120][7];        // treasures: [0] flag, [5] kind, [6] value
    public String saveBgmName;
    public int slotRoll;
    public int[] statValues = new int[4];
    public int[] eventValues = new int[3];
    public int[] scriptValues = new int[3];
    public int[] effectParams = new int[5];
    /**
     * A copy of counters2 made by copyTempToSaved; null until the first copy.
     */
    private int[] savedCounters;
    public int backgroundId = -1;
    public int backgroundVariant;
    public String message = "";
    public int[] equipSlots = new int[8];
    public String[] labelTexts = new String[4];
    public boolean pausedByScript;          // a script's choice window holds the field input
    public int eventCursor;
    public boolean textPanelOpen;
    public int textPanelWait;               // frames left; the frame driver counts it down
    public String textPanelText = "";
    public MessageQueue messageLog = new MessageQueue();
    /**
     * The last text logged, so showMessage can skip a repeat.
     */
    private String lastLogged;
    public boolean reviewRequested;
    public int reviewResult;
    public boolean locked;
    public int reviewMode;                  // 1: never ask for a review
    public boolean isDone;
    public int overlayLevel;
    public Object currentMonster;
    public int sceneId;
    public boolean busy;                    // conversation skip
    /**
     * Filled with numbered names by the initialiser below.
     */
    public String[] recipeNames = new String[100];
    // DebugMenu switches
    public DebugMenu debugMenu;             // debug builds only (BuildInfo.debugEnabled)
    public boolean flagC;                   // autosave off
    public boolean confirmed;               // tamper check off
    public boolean canSave;                 // touch areas shown
    public boolean bgmPlaying;
    public boolean hasHold;                 // battle debug
    public boolean busy2;                   // item drop 100%
    public boolean battleActive;            // Gold, exp and CP x100
    public boolean debugGridVisible;        // back key changes the frame rate
    public boolean flagA;
    public boolean debugImagesVisible;      // image loads shown
    public boolean flagG;
    public boolean flagD;
    public boolean active2;                 // battle damage 10
    public int cursor;                      // screen ratio 0 to 4
    public long playTimeMillis;             // 総プレイ時間
    private static final String DATA_VERSION_URL = "http://versions.example/app/lumo/get_version.php";

    {
        // The instance initialiser and all field initialisers run before the constructor body. So
        // every actor slot, recipe name, battleEngine and animFrames exist by the time loadTables
        // runs.
        for (int i = 0; i < cachedBlocks.length; i++) {
            cachedBlocks[i] = new CharacterMover();
        }
        for (int i = 0; i < recipeNames.length; i++) {
            // Numbered from 1.
            recipeNames[i] = "レシピ" + (i + 1);
        }
    }

    // ---- top level

    public void changeScreen(int screen) {
        currentScreen = screen;
    }

    public void enterState(int state) {
        topState = state;
    }

    // The top-level state (a script waits while it is 20 or 23)
    public int destroyResources() {
        return topState;
    }

    // ---- field actors

    // Slot of an actor id: 1000 is the player, others the placed object with that id (-1 = none)
    public int findSlot(int actorId) {
        // The player id answers slot 0 without checking active.
        if (actorId == PLAYER_ID) {
            return 0;
        }
        // The search starts at 1, so the player slot never matches a placed id; the first active
        // match wins.
        for (int i = 1; i < cachedBlocks.length; i++) {
            if (cachedBlocks[i].active && cachedBlocks[i].spawnId == actorId) {
                return i;
            }
        }
        return -1;
    }

    // The slot the script's spawned actor uses
    public static int getDefaultMode() {
        // Same as SPAWN_SLOT.
        return SPAWN_SLOT;
    }

    public void resetSlots(int slot) {
        cachedBlocks[slot].reset();
    }

    public void resetAllSlots() {
        for (CharacterMover mover : cachedBlocks) {
            mover.reset();
        }
    }

    // Every frame: actors move and animate, the camera eases to its target
    public void updateSlots() {
        // All 32 slots get a step, inactive ones included; processQueue skips those itself.
        for (int i = 0; i < cachedBlocks.length; i++) {
            processQueue(i);
        }
        // Easing by a quarter of the remaining distance each frame: from 0 toward 400 the camera
        // goes 100, 175, 231 and on. Integer division stops it up to 3 px short of the target.
        scrollX += (viewTargetX - scrollX) / 4;
        scrollY += (viewTargetY - scrollY) / 4;
        // The focused actor resets the target after the easing step, so the camera follows one
        // step behind.
        if (focusedActor >= 0) {
            setViewPosition((int) cachedBlocks[focusedActor].posX, (int) cachedBlocks[focusedActor].posY);
        }
    }

    // One step of actor slot now
    public void processQueue(int slot) {
        CharacterMover mover = cachedBlocks[slot];
        // Only active slots move; animation waits until animations is loaded.
        if (mover.active) {
            mover.move();
            if (animations != null) {
                mover.update(animations);
            }
        }
    }

    // A field object in the first free slot (the spawn slot when all are taken); returns the slot
    public int placeObject(int id, int page, int x, int y, int direction, int animId, String label, int width, int height, int layer) {
        int slot = SPAWN_SLOT;
        // Slot 0 (the player) is never chosen; the first free slot from 1 wins.
        for (int i = 1; i < SPAWN_SLOT; i++) {
            if (!cachedBlocks[i].active) {
                slot = i;
                break;
            }
        }
        CharacterMover mover = cachedBlocks[slot];
        // reset clears the old occupant before the new values are written.
        mover.reset();
        mover.spawnId = id;
        mover.setPosition(x, y);
        mover.direction = (byte) direction;
        mover.animId = animId;
        mover.label = label;
        mover.boundW = width;
        mover.boundH = height;
        mover.spriteIndex = layer;
        // active is set last, after every other field.
        mover.active = true;
        return slot;
    }

    // The camera follows actor slot
    public void focusActor(int slot) {
        focusedActor = slot;
    }

    // The camera eases until x, y is in the middle of the 480 x 320 field view
    public void setViewPosition(int x, int y) {
        // The view is 480 × 320, so subtracting half of each size centres x, y: (500, 400) targets
        // (260, 240).
        viewTargetX = x - 240;
        viewTargetY = y - 160;
    }

    // The camera is at once over x, y
    public void syncViewPosition(int x, int y) {
        setViewPosition(x, y);
        // Both scroll and target are set, so the next updateSlots has nothing left to ease.
        scrollX = viewTargetX;
        scrollY = viewTargetY;
    }

    // Steps toward an encounter start again for actor slot (-1: all)
    public void resetEncounter(int slot) {
        for (int i = 0; i < cachedBlocks.length; i++) {
            // Any negative slot resets every actor's counter.
            if (slot < 0 || i == slot) {
                cachedBlocks[i].counter = 0;
            }
        }
    }

    // Map change: the field moves to map area at x, y facing direction
    public void enterAreaWithEffect(int area, int x, int y, int direction) {
        // Only the request is recorded here; the four values stay until they are replaced.
        nextArea = area;
        nextAreaX = x;
        nextAreaY = y;
        nextAreaDirection = direction;
    }

    public void loadBackground(int id, int variant) {
        backgroundId = id;
        backgroundVariant = variant;
    }

    public void releaseMapImage() {
        // -1 marks no background.
        backgroundId = -1;
    }

    // ---- script data and values

    // App-data sections other than 16 and 26: this game's scripts carry none
    public void readSection(int section) {
        // Only the empty log call runs for these sections.
        reportL();
    }

    public static void prepare() {
    }

    public static void reset() {
    }

    public static void getMinRank() {
    }

    public static void emptyHook() {
    }

    // The game data version that getStage() answers
    public void setStage(int version) {
        gameDataVersion = version;
    }

    public void setStat(int stat, int index, int value, int extra) {
        statValues[0] = stat;
        statValues[1] = index;
        statValues[2] = value;
        statValues[3] = extra;
    }

    public void setEventValues(int a, int b, int c) {
        eventValues[0] = a;
        eventValues[1] = b;
        eventValues[2] = c;
    }

    public void applyScriptValues(int kind, int a, int b) {
        scriptValues[0] = kind;
        scriptValues[1] = a;
        scriptValues[2] = b;
    }

    public void setEffectParams(int a, int b, int c, int d, int e) {
        effectParams[0] = a;
        effectParams[1] = b;
        effectParams[2] = c;
        effectParams[3] = d;
        effectParams[4] = e;
    }

    public void rollSlotTable() {
        // random(100) gives 0 to 99.
        slotRoll = (int) random(100);
    }

    public void copyTempToSaved() {
        // clone makes an independent copy, so later changes to counters2 do not touch it.
        savedCounters = counters2.clone();
    }

    public void restoreTempCounts() {
        // Without an earlier copy, nothing is restored.
        if (savedCounters != null) {
            // The values are copied back into the existing counters2 array, not into a new one.
            System.arraycopy(savedCounters, 0, counters2, 0, counters2.length);
        }
    }

    public void setCursor(int value) {
        eventCursor = value;
    }

    // (set, table, id): set 1 marks id in collection table (0 items owned, 1 item book)
    public void drawAt(int set, int table, int id) {
        // set 1 sets the bit (op 0); any other value clears it.
        bitFlag(table, set == 1 ? 0 : 1, id);
    }

    // An item book entry
    public void registerEntry(int id) {
        // Sets the item's bit in table 1.
        bitFlag(1, 0, id);
    }

    // Text speed and the frames a message waits before it goes on by itself
    public void setSpeed(int textSpeed, int waitFrames) {
        battleUi.msgSpeed = textSpeed;
        // The wait frames are handed to the message window.
        battleUi.setWaitFrames(waitFrames);
    }

    // ---- party

    public void addCharacter(int member) {
        // characterIndex below 0 marks a member that was never set up; a member who joins again
        // keeps the saved record and only becomes visible.
        if (characters[member].characterIndex < 0) {
            characters[member].setup(this, member, 0);     // first join: its record from the character table
        }
        characters[member].visible = true;
    }

    public void removeCharacter(int member) {
        characters[member].visible = false;
    }

    public void updateCharacterStates() {
        for (CharacterData member : characters) {
            if (member.visible) {
                member.recalculate(this);
            }
        }
    }

    // Member 6 joins for the first time: its record from the character table (it stays joined)
    public void setupExtraMember() {
        // Index 12 is the last slot of characters; it is set up from character-table row 6.
        characters[6 + 6].setup(this, 6, 0);
        characters[6 + 6].visible = true;
    }

    // ---- messages

    // The message goes into the field message log once, a line per %r
    public void showMessage(String text) {
        // A repeated text is skipped only while earlier lines are still unread; once the log has
        // been read out, the same text can be logged again.
        if (text.equals(lastLogged) && !isQueueEmpty()) {
            return;
        }
        lastLogged = text;
        for (String line : text.split("%r")) {
            // writeIndex modulo the buffer length makes pendingLines a ring, so more unread lines
            // than its length overwrite the oldest.
            messageLog.pendingLines[messageLog.writeIndex % messageLog.pendingLines.length] = line;
            messageLog.writeIndex++;
        }
    }

    // Every line of the log is on show
    public boolean isQueueEmpty() {
        // The log is read out once readIndex has caught up with writeIndex.
        return messageLog.readIndex >= messageLog.writeIndex;
    }

    // A notice over the screen for 60 frames (30 when wait is false)
    public void initTextPanel(String text, boolean wait) {
        textPanelText = text;
        textPanelOpen = true;
        // The frame driver in updateSlots2 counts this down and closes the panel at 0.
        textPanelWait = wait ? 60 : 30;
    }

    // Width of the widest %r line
    public int measureMaxWidth(String text) {
        int width = 0;
        for (String line : text.split("%r")) {
            // The widest line decides the width, so a long second line still sizes the window.
            width = Math.max(width, painter.measureTextWidth(line));
        }
        return width;
    }

    // English text: %r line breaks added between words so each line fits the message window
    public String formatMessage(String text) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps empty parts, so existing %r breaks, consecutive ones included,
        // survive the rebuild.
        String[] lines = text.split("%r", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append("%r");
            }
            String current = "";
            for (String word : lines[i].split(" ")) {
                String next = current.length() == 0 ? word : current + " " + word;
                // A word moves to a new line only when the current line already has text, so one
                // word wider than the box stays on a line of its own. If "a b" is too wide, the
                // result is "a%rb".
                if (current.length() > 0 && painter.measureTextWidth(next) > battleUi.boxWidth) {
                    out.append(current).append("%r");
                    current = word;
                } else {
                    current = next;
                }
            }
            // The last line of each part is added without a trailing break.
            out.append(current);
        }
        return out.toString();
    }

    // ---- review prompt

    public int getReviewMode() {
        return reviewMode;
    }

    // The review was asked for already, the prompt is locked or reviews are off
    public boolean shouldSkipPrompt() {
        // Any one of the three skips the prompt.
        return flags2[19] != 0 || locked || getReviewMode() == 1;
    }

    // The review question is not asked again
    public void enableAllFlags() {
        // flags2 is saved, so the question stays off after a restart.
        flags2[19] = 1;
    }

    public void openMarketPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opens the market details page for this package; if no app handles it, the
                    // exception is caught and nothing else happens.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (android.content.ActivityNotFoundException e) {
                    reportL();
                }
            }
        });
    }

    // ---- system

    // Full screen again (navigation and status bars hidden)
    public void hideSystemUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Immersive sticky mode with the layout flags keeps the game full screen after
                // system bars are swiped in.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });
    }

    // Music and sound effects stop
    public void pauseResources() {
        // Both the BGM and every sound effect stop.
        soundPlayer.stopBgm();
        soundPlayer.stopAllSe();
    }

    // ---- story event flags

    public void clearFlag(int flag) {
        hud.clearFlag(flag);
    }

    public void setFlagBit(boolean on, int flag) {
        // true sets the flag and false clears it.
        if (on) {
            hud.setFlag(flag);
        } else {
            hud.clearFlag(flag);
        }
    }

    // ---- game data version (server)

    // Version answered by package check request 1 + i (-1 = none yet)
    public int getTimerValue(int i) {
        // Request kinds start at 1: i = 0 reads kind 1. A request not finished, failed, with no
        // body or a body that is not a number gives -1; a body of "12\n" gives 12.
        String body = responses[1 + i];
        if (getRequestResult(1 + i) != 0 || body == null) {
            return -1;
        }
        try {
            return Integer.parseInt(body.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // The server has a newer data version and the check was not cancelled (event flag 1)
    public boolean isUpdatePending() {
        // -1 (no answer yet) is never greater than a stored version of 0 or more, so no update
        // shows before the check answers.
        return getTimerValue(0) > getStage() && !isFlagSet(1);
    }

    public void applyPendingUpdate() {
        // The answered version becomes gameDataVersion.
        setStage(getTimerValue(0));
    }

    // Package and data version check against url (request kinds 1 and 2)
    public void postMessage(String url) {
        // The request is posted to the UI thread.
        activity.runOnUiThread(new PackageCheckRequest(this, this, url));
    }

    public void checkDataReleaseNum() {
        postMessage(DATA_VERSION_URL);
    }

    // ---- server time (debug)

    // The fetched server time in seconds (-1: none)
    public long getSessionKey() {
        // isTimerRunning first takes up any newly arrived answer; the base is in ms, so dividing
        // by 1000 gives seconds.
        return isTimerRunning() ? serverTimeBase / 1000L : -1;
    }

    // The running server clock
    public String formatCurrentDateTime() {
        if (!isTimerRunning()) {
            return "-";
        }
        // Formats in the device's default locale and time zone.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(currentElapsedTime()));
    }

    // The fetched server time is forgotten
    public void clearSessionHandlers() {
        // Finishing kind 0 with no body marks it failed (-1), so syncServerTime takes up nothing
        // until a new request finishes.
        onRequestFinished(0, null);
        timerRunning = false;
    }

    // The server time answer becomes a faulty (empty) one: no time is held
    public void resetTimerStart() {
        onRequestFinished(0, "");
        timerRunning = false;
    }

    public void tryStartBonusB() {
        // The fetch task runs on the UI thread.
        activity.runOnUiThread(new DateTestFetchTask(this, this));
    }

    // The user id is forgotten: the next request asks the server for a new one
    public void resetTimerState() {
        // Kind 3 is marked failed and its response dropped, so userId() cannot pick the old id up
        // again.
        onRequestFinished(3, null);
        userId = null;
    }

    // ---- cloud backup (debug)

    public void saveToCloud(final boolean normal) {
        // The save is serialised on the calling thread, so the upload gets the state as it was at
        // the call.
        final byte[] data = saveToBytes();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (normal) {
                    // normal chooses the regular upload; otherwise the device-change upload runs.
                    CloudBackupHelper.startNormalUpload(data, activity, backup);
                } else {
                    CloudBackupHelper.startDeviceChangeUpload(data, activity, backup);
                }
            }
        });
    }

    public void backupData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Login runs on the UI thread with the backup handler as its listener.
                CloudBackupHelper.startLogin(activity, backup);
            }
        });
    }

    // ---- debug cheats

    // The owned class souls worked out again
    public void updateAllSlots() {
        // Only active souls are recalculated.
        for (BattleStats unit : enemies) {
            if (unit.active) {
                unit.recalculate(this);
            }
        }
    }

    // 0 normal, 1 16:9, 2 3:2, 3 4:3
    public void applyScreenRatio(int ratio) {
        setScreenMode(ratio);
    }

    // A new class soul (class, level, growth type) in the first free slot; -1 when none is free
    public int activateSlot(int classId, int level, int growthType) {
        // Scans from slot 0; the first inactive slot receives the soul through assign, and the
        // method returns -1 when all 450 are in use.
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].active) {
                enemies[i].assign(this, classId, level, growthType, false, true);
                return i;
            }
        }
        return -1;
    }

    public boolean isOccupied(int slot) {
        return enemies[slot].active;
    }

    // Development record index: free brings its category up to the record's level, else it is paid
    public void buyItem(int index, boolean free) {
        if (!free) {
            // The paid path goes through isAvailable2, which checks, pays and saves.
            isAvailable2(index);
            return;
        }
        CharacterRecord record = encounters[index];
        int category = getCategoryIndex(record);
        // The level only goes up: Math.max keeps a current level higher than the record's.
        attackCounts[category] = (byte) Math.max(attackCounts[category], itemValue(record));
    }

    // Fever time ends now
    public void resetTimers() {
        // Only a fever with an end time is touched; updateFever resets it to 0 on its next run.
        if (feverEndMillis != 0) {
            feverEndMillis = System.currentTimeMillis();
        }
    }

    // Fever time 3 minutes nearer its end
    public void applyTimePenalty() {
        if (feverEndMillis != 0) {
            // 3 minutes is 180000 ms.
            feverEndMillis -= 3 * 60 * 1000L;
        }
    }

    // Crystals held set to n
    public void startStage(int n) {
        points = n;
    }

    // Kirari held set to 0
    public void resetCounter2() {
        counters2[2] = 0;
    }

    public void setStateClosing() {
        // Sets the save version to 2.
        saveVersion = 2;
    }

    // Collection reset: 0 items owned, 1 item book, 7 classes obtained, 8 enemy book
    public void clearGrid(int table) {
        // Table 8 is the enemy book; table 7 is the class part of table 2.
        if (table == 8) {
            java.util.Arrays.fill(enemyBook, 0);
        } else if (table == 7) {
            // Only words 0 to 15 (bits 0 to 511) are cleared, so the style, mission and bonus bits
            // from 512 up and the ints at words 30 and 31 stay.
            java.util.Arrays.fill(itemFlags[2], 0, HAIR_BITS / 32, 0);     // the class bits, below the styles
        } else {
            // Any other number clears that whole itemFlags table; only 0 to 2 exist.
            java.util.Arrays.fill(itemFlags[table], 0);
        }
    }

    // The notice text alone (message box style 2)
    public void drawText(String text) {
        // Centred (alignment 3) on the point (480, 240).
        painter.drawText(text, 480.0f, 240.0f, 3);
    }

    // Achievements (flags2[20..22]) changed
    public void updateMenuChoice() {
        // Saved at once, like other changes to flags2.
        saveGame();
    }

    // ---- home
    // ---- ホーム（キラリ回収・プレゼント・キャンペーンコード・お知らせ・ヘルプ）と発展 ----
    public static final int UI_BANK = 28;      // "img_ui": 画面部品（images）
    public static final int TOWN_BANK = 29;    // "img_town": ホームの建物（townImages）
    /**
     * Cap for Kirari and crystals in addReward and addPoints.
     */
    private static final int GOLD_MAX = 99999999;
    /**
     * The most of one item a present may bring the stock to.
     */
    private static final int STOCK_MAX = 99;
    private static final int BASE_CAPACITY = 30;            // 保管庫 Lv0 のクラスソウル保管数
    private static final int MATERIAL_BASE = 30;            // 発展とクラスチェンジの素材（アイテム 30～34）
    /**
     * Indexed by drawGauge's style modulo 5.
     */
    private static final int[][] BAR_COLORS = {             // 帯の色（0: 戻る・普通 1: 横 2: 決定 3: 行 4: 見出し）
            { 40, 60, 120 }, { 80, 80, 80 }, { 170, 100, 20 }, { 70, 50, 30 }, { 120, 30, 30 } };

    public AnalyticsSerializer analyticsSerializer;
    /**
     * Filled in loadTables, so every slot exists before any scene starts.
     */
    public ActorSprite[] animFrames = new ActorSprite[40];  // 画面のボタン（各画面が onStart で用意する）
    public BitmapBuffer[] iconImages;   // = images
    public BitmapBuffer[] townImages;   // ホームの建物
    public int activeSlot;              // ヘルプの階層（0: 項目 1: 話題 2: 本文）
    public int cursorIndex;             // ヘルプで選んだ項目
    public int cursorX;                 // ヘルプで選んだ話題
    public int cursorY;
    public int frameCounter;            // ログ用のフレーム数
    public boolean debugMode;           // デバッグ表示
    public SelectableListMenu confirmWindow;    // はい/いいえの窓
    public String message2;             // 選択窓・お知らせの文（null: 無し）
    public int messageIndex;            // その枠の種類
    public int points;                  // クリスタル
    /**
     * Indexed by development category 0 to 10; only categories 0 to 2 and 5 to 9 have records.
     */
    public byte[] attackCounts = new byte[11];              // 発展の種類ごとのレベル
    /**
     * Built once from the development tables; enterTown changes its texts to the current language.
     */
    public CharacterRecord[] encounters = buildDevelopments();
    private final GameHelpText helpText = new GameHelpText();
    public MenuText menuText = new MenuText(helpText);

    // プレゼント（get_post_list の 1 行が 1 件）
    public int entryCount;
    public String[] entryKeys = new String[0];   // 受け取れる件の題名（受け取り済みは null）
    public String[] giftTitles = new String[0];
    public int[] giftTypes = new int[0];         // 0: キラリ 1: アイテム 2: ポイント
    public int[] giftIds = new int[0];           // アイテムの番号
    public int[] giftAmounts = new int[0];
    public long[] giftDates = new long[0];       // 受け取れるようになった時刻（ms）
    public long[] giftExpiry = new long[0];      // 期限（ms）
    /**
     * Server post ids, parallel to the gift arrays.
     */
    private String[] postIds = new String[0];
    private final ArrayList<String> unreported = new ArrayList<String>();  // 受け取ってまだ伝えていない件
    private ArrayList<String> reporting;        // 伝えている最中の件
    /**
     * Cached from kind 3's answer by userId().
     */
    private String userId;
    /**
     * What the activity was last told about communication.
     */
    private boolean communicationShown;

    // サーバー時刻の時計と、フレームを数える待ち時間
    private boolean timerRunning;
    /**
     * Server time in ms at the moment clockBase was taken.
     */
    private long serverTimeBase;
    /**
     * elapsedRealtime when the server time arrived; the clock advances with it, so changes to the
     * device's wall clock do not affect it.
     */
    private long clockBase;
    /**
     * The response already parsed, so each answer is taken up once.
     */
    private String syncedTimeBody;
    /**
     * Start times for getElapsedTime; 0 means not started.
     */
    private final long[] markTimes = new long[4];
    /**
     * Frame countdowns, stepped down in onFrameBegin.
     */
    private final int[] counters = new int[4];
    /**
     * The window position last set by setViewport.
     */
    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowHeight;

    // ---- 発展の表 ----
    // 種類 0～2: 建物（武器屋・防具屋・教会）、5～8: 教会の加護（毒・眠り・沈黙・呪い）、9: 保管庫。
    // 種類ごとに Lv0 から順に並ぶ
    private static final int[] DEVELOPMENT_CATEGORIES = { 0, 1, 2, 5, 6, 7, 8, 9 };
    /**
     * Parallel to DEVELOPMENT_CATEGORIES: buildings go to 5, blessings to 3, the vault to 10.
     */
    private static final int[] DEVELOPMENT_MAX_LEVELS = { 5, 5, 5, 3, 3, 3, 3, 10 };
    /**
     * Indexed [language][position in DEVELOPMENT_CATEGORIES].
     */
    private static final String[][] DEVELOPMENT_TITLES = {
            { "武器屋", "防具屋", "教会", "耐毒の加護", "耐眠の加護", "耐黙の加護", "耐呪の加護", "保管庫" },
            { "Weapon Shop", "Armor Shop", "Temple", "Anti-Poison Blessing", "Anti-Sleep Blessing",
                    "Anti-Silence Blessing", "Anti-Curse Blessing", "Vault" } };
    private static final String[][] DEVELOPMENT_TEXTS = {
            { "武器の品ぞろえが増える", "防具の品ぞろえが増える", "戦闘中にHPが回復する", "毒を防ぐ", "眠りを防ぐ",
                    "沈黙を防ぐ", "呪いを防ぐ", "クラスソウルの保管数が3増える※保管庫のレベルで増える" },
            { "More weapons for sale", "More armor for sale", "Regenerates HP in battle", "Protects from poison",
                    "Protects from sleep", "Protects from silence", "Protects from curses",
                    "Class Soul storage +3※grows with the vault level" } };

    /**
     * One record per level from 0 to the maximum for each category, in category order: 6 + 6 + 6 +
     * 4 × 4 + 11 = 45 records.
     */
    private static CharacterRecord[] buildDevelopments() {
        int n = 0;
        for (int max : DEVELOPMENT_MAX_LEVELS) {
            n += max + 1;
        }
        CharacterRecord[] table = new CharacterRecord[n];
        int k = 0;
        for (int c = 0; c < DEVELOPMENT_CATEGORIES.length; c++) {
            int category = DEVELOPMENT_CATEGORIES[c];
            for (int level = 0; level <= DEVELOPMENT_MAX_LEVELS[c]; level++) {
                CharacterRecord r = new CharacterRecord();
                r.category = category;
                r.index = level;
                java.util.Arrays.fill(r.slotItems, -1);     // 0 以外: 素材の行なし
                if (category == 9) {
                    // The vault costs 5 crystals per level: level 4 costs 20.
                    r.slotCounts[0] = 5 * level;            // クリスタルの費用
                } else {
                    // Buildings cost 1000 Kirari per level and blessings 500: temple level 3 costs
                    // 3000.
                    r.cost = r.speed = (category <= 2 ? 1000 : 500) * level;   // キラリの費用
                    r.count = category <= 2 ? 50 * level : 0;                // 回収量
                    // The temple gives 5 % per level and the others 20 %: weapon shop level 2
                    // gives 40.
                    r.rate = category == 2 ? 5 * level : 20 * level;        // 効果（%）
                    if (level > 0) {
                        r.slotItems[0] = 0;
                        // The material is item 30 + category % 4: weapon shop 30, armour shop 31,
                        // temple 32, the poison blessing (5) 31, the curse blessing (8) 30. Each
                        // level asks for that many.
                        r.slotLevels[0] = MATERIAL_BASE + category % 4;
                        r.slotCounts[0] = level;
                    }
                    // From level 3 a second material, item 34, is needed, level - 2 of it, so
                    // level 5 asks for 3.
                    if (level >= 3) {
                        r.slotItems[1] = 0;
                        r.slotLevels[1] = MATERIAL_BASE + 4;
                        r.slotCounts[1] = level - 2;
                    }
                }
                table[k++] = r;
            }
        }
        // Texts start in Japanese; enterTown switches them.
        setDevelopmentTexts(table, 0);
        return table;
    }

    private static void setDevelopmentTexts(CharacterRecord[] table, int lang) {
        for (CharacterRecord r : table) {
            int c = 0;
            // Finds the category's position in the tables; a record's category always comes from
            // DEVELOPMENT_CATEGORIES, so the search ends.
            while (DEVELOPMENT_CATEGORIES[c] != r.category) {
                c++;
            }
            r.title = DEVELOPMENT_TITLES[lang][c];
            r.description = DEVELOPMENT_TEXTS[lang][c];
        }
    }

    public static int getCategoryIndex(CharacterRecord record) {
        return record.category;
    }

    // 記録のレベル
    public static int itemValue(CharacterRecord record) {
        return record.index;
    }

    // 素材の番号はそのままアイテムの番号
    public static int toBaseIndex(int material) {
        return material;
    }

    // 種類 category の今のレベル（ミッションの報酬画面は保管庫を 10 と呼ぶ）
    public int getAdjustedValue(int category) {
        // Category 10 is read as 9, the vault.
        return attackCounts[category == 10 ? 9 : category];
    }

    // 種類 category の今のレベルの記録（無ければ -1）
    private int findRecord(int category, int level) {
        // Linear search; -1 when no record has that category and level.
        for (int i = 0; i < encounters.length; i++) {
            if (encounters[i].category == category && encounters[i].index == level) {
                return i;
            }
        }
        return -1;
    }

    private int maxLevelOf(int category) {
        // A category with no records gives 0.
        int max = 0;
        for (CharacterRecord r : encounters) {
            if (r.category == category && r.index > max) {
                max = r.index;
            }
        }
        return max;
    }

    // 種類 category の今の効果（%）
    public int getBaseValue(int category) {
        // The effect of the current level's record: temple at level 2 gives 10; a category with no
        // records gives 0.
        int i = findRecord(category, attackCounts[category]);
        return i < 0 ? 0 : encounters[i].rate;
    }

    // 1 回の回収で手に入るキラリ（建物ごとの回収量の合計）
    public int sumItemValues() {
        int sum = 0;
        // All 11 categories are visited. Those without records (3, 4, 10) add nothing, and only
        // buildings have a count, so levels 2, 1 and 0 give 100 + 50 + 0 = 150.
        for (int category = 0; category < attackCounts.length; category++) {
            int i = findRecord(category, attackCounts[category]);
            if (i >= 0) {
                sum += encounters[i].count;
            }
        }
        return sum;
    }

    // クラスソウルの保管数：保管庫のレベルごとに 3 増える
    public int getSlotCapacity() {
        // Vault level 4 gives 30 + 12 = 42.
        return BASE_CAPACITY + 3 * attackCounts[9];
    }

    // 種類が開いている（建物と加護はホームの建物が出ている間）
    public boolean isUnlocked2(int i) {
        int category = encounters[i].category;
        // The vault is always open; other records depend on event flag 460 being clear.
        return category == 9 || !isFlagSet(460);
    }

    // 一覧に出す記録：次のレベル。最大レベルの種類はその記録を発展できない行として出す
    public boolean isUpgradeReady(int i) {
        CharacterRecord r = encounters[i];
        int level = attackCounts[r.category];
        // The next level's record is listed, and at the maximum the current record is listed as
        // finished. Weapon shop at level 2 lists record 3; at level 5 (its maximum) it lists
        // record 5.
        return r.index == level + 1 || (r.index == level && level == maxLevelOf(r.category) && level > 0);
    }

    // 一覧の行の状態：10 発展済み（開けない） 9 保管庫 それ以外は種類
    public int getSlotIndex(int i) {
        CharacterRecord r = encounters[i];
        // A record at or below the current level is done (10); the rest answer their category.
        if (r.index <= attackCounts[r.category]) {
            return 10;
        }
        return r.category == 9 ? 9 : r.category;
    }

    // 同じ種類の今のレベルの記録の番号
    public int findSlotIndex(int i) {
        return findRecord(encounters[i].category, attackCounts[encounters[i].category]);
    }

    public CharacterRecord getSlotItem(int i) {
        int k = findSlotIndex(i);
        return k < 0 ? null : encounters[k];
    }

    // 保管庫の次のレベルの記録（最大なら最大の記録）
    public CharacterRecord findFirstEnabledMission() {
        int level = attackCounts[9];
        int i = findRecord(9, level + 1);
        // At the maximum the next level has no record, so the current record is returned.
        return i >= 0 ? encounters[i] : encounters[findRecord(9, level)];
    }

    // 発展できる：次のレベルで、費用と素材が足りる
    public boolean canActivate(int i) {
        CharacterRecord r = encounters[i];
        // Only the very next level can be bought.
        if (r.index != attackCounts[r.category] + 1) {
            return false;
        }
        if (r.category == 9) {
            // The vault costs crystals (slotCounts[0]); the other categories cost Kirari and
            // materials.
            return isPointsAtLeast(r.slotCounts[0]);
        }
        if (counters2[2] < r.cost) {
            return false;
        }
        for (int s = 0; s < 4; s++) {
            // slotItems 0 marks a material need: item slotLevels[s], count slotCounts[s].
            if (r.slotItems[s] == 0 && itemStock[toBaseIndex(r.slotLevels[s])] < r.slotCounts[s]) {
                return false;
            }
        }
        return true;
    }

    // 発展する：費用と素材を払い、レベルを上げてセーブする
    public void isAvailable2(int i) {
        // The check runs again before paying, so a stale press cannot pay without meeting the
        // cost.
        if (!canActivate(i)) {
            return;
        }
        CharacterRecord r = encounters[i];
        if (r.category == 9) {
            addPoints(-r.slotCounts[0]);
        } else {
            counters2[2] -= r.cost;
            for (int s = 0; s < 4; s++) {
                if (r.slotItems[s] == 0) {
                    itemStock[toBaseIndex(r.slotLevels[s])] -= r.slotCounts[s];
                }
            }
        }
        // The category's level becomes the record's level.
        attackCounts[r.category] = (byte) r.index;
        // Saved at once.
        markDirtyNormal();
    }

    // アイテム i のアイコン
    public BitmapBuffer getItemIcon(int i) {
        // Item icons are sheet 0 parts by item id.
        return loadIcon(0, i);
    }

    public BitmapBuffer getMaterialIcon(int n) {
        // These index images directly with the part number.
        return images[n];
    }

    public BitmapBuffer getButtonImage(int n) {
        return images[n];
    }

    public int getItemWidth(int n) {
        return images[n].width;
    }

    public BitmapBuffer getPartSpriteAt(int sheet, int index) {
        return images[index];
    }

    // ---- 画像 ----

    // 画面部品をすべて読む（iconImages も同じ配列）
    public void loadImages() {
        // The whole UI bank is decoded at once.
        drawer.loadFrames(UI_BANK, "img_ui");
        images = new BitmapBuffer[drawer.frameCount[UI_BANK]];
        for (int i = 0; i < images.length; i++) {
            images[i] = drawer.getSprite(UI_BANK, i);
        }
        // iconImages points at the same array.
        iconImages = images;
    }

    public void loadTownImages() {
        // The UI parts are loaded first if they are still missing.
        if (images == null) {
            loadImages();
        }
        drawer.loadFrames(TOWN_BANK, "img_town");
        townImages = new BitmapBuffer[drawer.frameCount[TOWN_BANK]];
        for (int i = 0; i < townImages.length; i++) {
            townImages[i] = drawer.getSprite(TOWN_BANK, i);
        }
    }

    public void releaseTownImages() {
        if (townImages != null) {
            for (BitmapBuffer b : townImages) {
                drawer.releaseSprite(b);
            }
            townImages = null;
        }
        // The bank is cleared even when no images were loaded.
        drawer.clearFrames(TOWN_BANK);
    }

    // ---- ホーム ----

    // ホームに入る：ホームの曲、発展の表の文を今の言語に
    public void enterTown() {
        // Development texts follow the current language each time home is entered.
        setDevelopmentTexts(encounters, language);
        playTrack(0);
    }

    // タイトルへ戻る：セーブしてタイトルの一覧（TitleScreen）を開く
    public void returnToTitle() {
        // Saved before the title list opens.
        saveGame();
        titleScreen.changeState(10);
    }

    // タイトルの一覧：行の値は開く画面（setMapIndex の番号）
    public SelectableListMenu buildTitleMenu() {
        SelectableListMenu m = new SelectableListMenu(this, painter);
        fillTextList(m, language == 0 ? new String[] { "ホーム", "ダンジョン", "ガチャ", "ショップ", "メニュー" }
                : new String[] { "Home", "Dungeon", "Slots", "Shop", "Menu" }, 0, 64);
        // Row values are scene numbers for setMapIndex: Home 0, Dungeon 1, Slots 7, Shop 8, Menu
        // 9.
        int[] scenes = { 0, 1, 7, 8, 9 };
        for (int i = 0; i < scenes.length; i++) {
            m.setValue(i, 0, scenes[i]);
        }
        m.enable();
        return m;
    }

    // 購入・回収の後すぐにセーブする
    public void markDirtyNormal() {
        saveGame();
    }

    // 回収したキラリ
    public void addReward(int n) {
        // The sum is formed in long, so a large n cannot wrap, and the result is clamped to 0 to
        // 99999999: 99999990 + 20 gives 99999999 and 10 - 50 gives 0.
        counters2[2] = (int) Math.max(0, Math.min(GOLD_MAX, (long) counters2[2] + n));
    }

    public void addPoints(int n) {
        // Same clamp as addReward, for crystals.
        points = (int) Math.max(0, Math.min(GOLD_MAX, (long) points + n));
    }

    public boolean isPointsAtLeast(int n) {
        return points >= n;
    }

    // 画面の上(0)・中央(2)・下(8)の端の y（上下の余白を含む）
    public int computeY(int align) {
        // Same as getColumnX.
        return getColumnX(align);
    }

    // 物語のイベントの旗
    public boolean isFlagSet(int i) {
        return hud.isFlagSet(i);
    }

    // 物語のイベントが動いている
    public boolean hasParty() {
        return hud.countActiveEvents() > 0;
    }

    public boolean isSequencing() {
        return hud.countActiveEvents() > 0;
    }

    // 戻るキー（ホームはタイトルへの確認、発展は一覧・ホームへ）
    public boolean isBackPressed() {
        // Back is the base class's sixth key.
        return isSixthPressed();
    }

    public boolean checkLimit() {
        return isBackPressed();
    }

    public boolean hasPendingEvent() {
        return isBackPressed();
    }

    public boolean initEgl() {
        return isBackPressed();
    }

    // フレームを数える待ち時間：k 番を n フレームに
    public void setCounter(int k, int n) {
        counters[k] = n;
    }

    // k 番の待ち時間が終わった
    public boolean isMissionActive(int k) {
        // A counter never set is 0, so it reads as finished.
        return counters[k] <= 0;
    }

    // お知らせのウェブページから戻った（一度だけ true）
    public boolean isPendingNotice() {
        // Reading clears it, so only one caller sees true.
        if (returnFromWeb) {
            returnFromWeb = false;
            return true;
        }
        return false;
    }

    // 毎フレーム（ホーム）：通信中の表示を出し入れする
    public void checkTimerTransitions() {
        frameCounter++;
        // Only request kinds 3 to 6 count as busy.
        boolean busy = getNetworkState() == 1;
        // The activity is told while busy and once more when it stops, not on every idle frame.
        if (busy || communicationShown) {
            activity.communicating = busy;
            communicationShown = busy;
        }
    }

    // ---- サーバー時刻の時計 ----

    // 時計を始める：サーバー時刻（get_date、本文は Unix 秒）を取りに行く
    public void startTimer() {
        // Kind 0 is marked in progress before the task is posted.
        postRequest(0, new DateFetchTask(this, this));
    }

    public boolean isTimerRunning() {
        // syncServerTime runs first, so an answer that just arrived counts.
        syncServerTime();
        return timerRunning;
    }

    // サーバー時刻（ms）。受け取るまでは端末の時刻
    public long currentElapsedTime() {
        syncServerTime();
        if (!timerRunning) {
            return System.currentTimeMillis();
        }
        // Base plus the time since it arrived: a base of 1,000,000 ms and 5,000 ms later gives
        // 1,005,000.
        return serverTimeBase + (SystemClock.elapsedRealtime() - clockBase);
    }

    private void syncServerTime() {
        String body = responses[0];
        // Only a finished answer that is not the same object parsed last time is taken up.
        if (getRequestResult(0) == 0 && body != null && body != syncedTimeBody) {
            syncedTimeBody = body;
            try {
                // The body is Unix seconds, multiplied by 1000 for ms. A body that is not a number
                // leaves the clock as it was.
                serverTimeBase = Long.parseLong(body.trim()) * 1000L;
                clockBase = SystemClock.elapsedRealtime();
                timerRunning = true;
            } catch (NumberFormatException e) {
                reportO();
            }
        }
    }

    public void markStartTime(int slot) {
        // elapsedRealtime is used, so wall-clock changes do not move the mark.
        markTimes[slot] = SystemClock.elapsedRealtime();
    }

    // markStartTime からの時間（ms）。まだ測り始めていなければ 0
    public long getElapsedTime(int slot) {
        // An unmarked slot gives 0.
        if (markTimes[slot] == 0L) {
            return 0L;
        }
        return SystemClock.elapsedRealtime() - markTimes[slot];
    }

    // ---- プレゼントとキャンペーンコード ----

    private void postRequest(int kind, Runnable request) {
        onRequestStarted(kind);         // 次のフレームから通信中と分かるように先に印を付ける
        activity.runOnUiThread(request);
    }

    private String userId() {
        // The id is taken from kind 3's finished answer once and then kept.
        if (userId == null && getRequestResult(3) == 0 && responses[3] != null) {
            userId = responses[3].trim();
        }
        return userId;
    }

    // プレゼントの相手：ユーザー ID を受け取るまで -1
    public int getCurrentTimerValue() {
        // 0 once a user id exists.
        return userId() == null ? -1 : 0;
    }

    // ユーザー ID（get_userid、本文が ID）を取りに行く
    public void requestServerTime() {
        postRequest(3, new UserIdRequest(this, this));
    }

    public void requestPresentList() {
        // userId() may still be null here if kind 3 has not answered.
        postRequest(4, new PostListRequest(this, userId(), this));
    }

    // 受け取った件をサーバーに伝える（postid はカンマ区切り）
    public void requestPresentDetails() {
        // A snapshot of unreported is sent; ids added while the request runs stay for the next
        // report.
        reporting = new ArrayList<String>(unreported);
        StringBuilder ids = new StringBuilder();
        for (String id : reporting) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        postRequest(5, new PostDataRequest(this, userId(), ids.toString(), this));
    }

    // 受け取ってまだ伝えていない件の数
    public int getPendingRequestCount() {
        // When kind 5 finishes, the reported ids leave unreported. A failed report keeps
        // reporting, and the next requestPresentDetails takes a new snapshot.
        if (reporting != null && getRequestResult(5) == 0) {
            unreported.removeAll(reporting);
            reporting = null;
        }
        return unreported.size();
    }

    public void submitCampaignCode(String code) {
        postRequest(6, new CampaignRequest(this, userId(), code, this));
    }

    // 1: プレゼントかコードの通信中
    public int getNetworkState() {
        // Kinds 0 to 2 are not counted here.
        for (int kind = 3; kind <= 6; kind++) {
            if (getRequestResult(kind) > 0) {
                return 1;
            }
        }
        return 0;
    }

    // 一覧の本文：1 行 1 件「postid,種類,番号,数,受け取れる時刻,期限,題名」（時刻は Unix 秒）
    public void parsePost() {
        String body = responses[4];
        // No body gives an empty list.
        String[] lines = body == null ? new String[0] : body.split("\n");
        int n = lines.length;
        entryKeys = new String[n];
        giftTitles = new String[n];
        giftTypes = new int[n];
        giftIds = new int[n];
        giftAmounts = new int[n];
        giftDates = new long[n];
        giftExpiry = new long[n];
        postIds = new String[n];
        int count = 0;
        for (String line : lines) {
            // The limit of 7 keeps commas inside the title: "p1,0,0,100,1,2,A, B" has the title
            // "A, B".
            String[] f = line.trim().split(",", 7);
            // Lines with fewer than seven fields, or with a bad number, are skipped, and count
            // only advances for good lines, so the arrays may end with unused slots.
            if (f.length < 7) {
                continue;
            }
            try {
                giftTypes[count] = Integer.parseInt(f[1].trim());
                giftIds[count] = Integer.parseInt(f[2].trim());
                giftAmounts[count] = Integer.parseInt(f[3].trim());
                // Seconds are multiplied into ms.
                giftDates[count] = Long.parseLong(f[4].trim()) * 1000L;
                giftExpiry[count] = Long.parseLong(f[5].trim()) * 1000L;
            } catch (NumberFormatException e) {
                reportO();
                continue;
            }
            postIds[count] = f[0].trim();
            giftTitles[count] = f[6];
            // 受け取ってまだ伝えていない件は出さない
            entryKeys[count] = unreported.contains(postIds[count]) ? null : f[6];
            count++;
        }
        entryCount = count;
    }

    // 受け取れる期間の中
    public boolean isInTimeWindow(int i) {
        long now = currentElapsedTime();
        // The start is inclusive and the expiry exclusive, measured on the server clock once
        // known.
        return giftDates[i] <= now && now < giftExpiry[i];
    }

    // 受け取っても上限を超えない
    public boolean hasCapacityForItem(int i) {
        switch (giftTypes[i]) {
            case 0:
                // Summed in long, so the check itself cannot wrap.
                return (long) counters2[2] + giftAmounts[i] <= GOLD_MAX;
            case 1:
                // The stock may reach 99 exactly.
                return itemStock[giftIds[i]] + giftAmounts[i] <= STOCK_MAX;
            case 2:
                return (long) points + giftAmounts[i] <= GOLD_MAX;
            default:
                // Unknown types are never blocked.
                return true;
        }
    }

    public void receivePresent(int i) {
        switch (giftTypes[i]) {
            case 0:
                addReward(giftAmounts[i]);
                break;
            case 1:
                // Item presents go through HpStatus.addHp.
                HpStatus.addHp(this, giftIds[i], giftAmounts[i]);
                break;
            case 2:
                addPoints(giftAmounts[i]);
                break;
            default:
                break;
        }
        // The entry leaves the list at once, and its id waits in unreported until a report
        // finishes.
        entryKeys[i] = null;
        unreported.add(postIds[i]);
        // Saved after every single present.
        markDirtyNormal();
    }

    // 期間の中で上限を超えない件をすべて受け取る
    public void receiveAllPresents() {
        for (int i = 0; i < entryCount; i++) {
            // Received entries have null keys, so they are skipped.
            if (isNonEmpty(entryKeys[i]) && isInTimeWindow(i) && hasCapacityForItem(i)) {
                receivePresent(i);
            }
        }
    }

    // コードの入力欄（最大 maxLength 文字）。決定した文は activity.pendingCode に渡す
    public void showInputDialog(final String text, final int maxLength) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built on the UI thread; the game thread only reads pendingCode
                // later.
                final EditText edit = new EditText(activity);
                edit.setSingleLine();
                edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
                if (text != null) {
                    edit.setText(text);
                }
                new AlertDialog.Builder(activity)
                        .setView(edit)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK stores the text; cancel leaves pendingCode as it was.
                                activity.pendingCode = edit.getText().toString();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    // ---- 窓とリスト ----

    // リストを作る：番号ごとの中身は layout<番号>(リスト) が入れる
    public SelectableListMenu buildLayout(int id) {
        SelectableListMenu m = new SelectableListMenu(this, painter);
        switch (id) {
            case 7: layout7(m); break;
            case 13: layout13(m); break;
            case 14: layout14(m); break;
            case 15: layout15(m); break;
            case 16: layout16(m); break;
            case 17: layout17(m); break;
            case 29: layout29(m); break;
            case 30: layout30(m); break;
            case 31: layout31(m); break;
            case 33: layout33(m); break;
            case 35: layout35(m); break;
            case 39: layout39(m); break;
            case 45: layout45(m); break;
            case 50: layout50(m); break;
            case 51: layout51(m); break;
            case 52: layout52(m); break;
            case 53: layout53(m); break;
            case 54: layout54(m); break;
            case 55: layout55(m); break;
            case 56: layout56(m); break;
            case 64: layout64(m); break;
            case 65: layout65(m); break;
            case 66: layout66(m); break;
            // Unknown ids get an empty one-column list.
            default: m.initialize(0, 1); break;
        }
        // Every list is enabled before it is returned.
        m.enable();
        return m;
    }

    // ヘルプの文字のリスト（type 0: 項目、16: 見出し付きの本文）
    private void fillTextList(SelectableListMenu m, String[] rows, int type, int rowHeight) {
        m.initialize(rows.length, 1);
        m.setMenuType(type);
        m.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        // Visible rows are 420 / rowHeight, capped at the row count: height 56 gives 7 rows.
        m.setGrid(Math.min(rows.length, 420 / rowHeight), 1);
        m.setOrigin(180, 100);
        m.setCellSize(600, rowHeight);
        m.setGap(0, 4);
        for (int i = 0; i < rows.length; i++) {
            // Column 0 holds the row's position, so the selected value equals its index.
            m.setValue(m.addItem(rows[i]), 0, i);
        }
        m.setSelectedIndex(0);
    }

    // ヘルプの項目
    public void layout29(SelectableListMenu m) {
        fillTextList(m, language == 0 ? helpText.jaSectionTitles : helpText.enSectionTitles, 0, 56);
    }

    // ヘルプの話題（項目 cursorIndex）
    public void layout30(SelectableListMenu m) {
        fillTextList(m, (language == 0 ? helpText.jaTopicTitles : helpText.enTopicTitles)[cursorIndex], 0, 56);
    }

    // ヘルプの本文（項目 cursorIndex の話題 cursorX）：先頭が話題の題
    public void layout31(SelectableListMenu m) {
        String title = (language == 0 ? helpText.jaTopicTitles : helpText.enTopicTitles)[cursorIndex][cursorX];
        String[] body = (language == 0 ? helpText.jaTopicBodies : helpText.enTopicBodies)[cursorIndex][cursorX];
        // The topic's title becomes row 0 and the body lines follow it.
        String[] rows = new String[body.length + 1];
        rows[0] = title;
        System.arraycopy(body, 0, rows, 1, body.length);
        fillTextList(m, rows, 16, 34);
    }

    // 発展の一覧（type 40、値は発展の表の番号）
    public void layout45(SelectableListMenu m) {
        int[] indices = developmentMenu.itemIndices;
        m.initialize(indices.length, 1);
        m.setMenuType(40);
        m.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        m.setGrid(5, 1);
        // The 900-px list is centred on the design width.
        m.setOrigin((painter.designWidth - 900) / 2, 90);
        m.setCellSize(900, 84);
        m.setGap(0, 6);
        for (int k = 0; k < indices.length; k++) {
            // Column 0 holds the development table index, not the row's position.
            m.setValue(m.addItem(encounters[indices[k]].title), 0, indices[k]);
        }
        m.setSelectedIndex(0);
    }

    // プレゼントの一覧と、その横の受け取るボタンの列
    public void layout64(SelectableListMenu m) {
        giftBoxMenu.drawPresentPanel(m);
    }

    public void layout65(SelectableListMenu m) {
        giftBoxMenu.drawGiftPanel(m);
    }

    // 上の窓を閉じたい：戻るキーか、リストの枠の外を押した
    public boolean isCloseRequested(SelectableListMenu m, int k) {
        if (isBackPressed()) {
            return true;
        }
        // The area around the list extends 10 px past it on every side; a tap inside it keeps the
        // window open.
        return drawer.anyTapped() && !drawer.isTappedIn(m.originX - 10, m.originY - 10, m.contentWidth + 20, m.contentHeight + 20);
    }

    // デバッグ：アイテムの一覧（値はアイテムの番号）
    public void layout39(SelectableListMenu m) {
        // Every item becomes a row, filler rows included.
        String[] rows = new String[items.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = items[i].nameLabel;
        }
        fillTextList(m, rows, 0, 40);
    }

    // 選択肢 choices 個の窓：問いの文は message2 の枠に出す。選択肢の文は呼び出し側が入れる
    public SelectableListMenu createDialog(int style, String text, int choices) {
        SelectableListMenu m = buildTextWindow(style, text);
        // Two choices reuse buildTextWindow's ready rows; any other count rebuilds the list with
        // values 0 to choices - 1.
        if (choices != 2) {
            m.initialize(choices, 1);
            m.setGrid(1, choices);
            for (int i = 0; i < choices; i++) {
                m.setValue(m.addItem(""), 0, i);
            }
            m.setSelectedIndex(0);
        }
        return m;
    }

    // はい/いいえの窓：問いの文は message2 の枠に出す。選択肢は呼び出し側が 0 と 1 に入れる
    public SelectableListMenu buildTextWindow(int style, String text) {
        message2 = text;
        messageIndex = style;
        SelectableListMenu m = new SelectableListMenu(this, painter);
        m.initialize(2, 1);
        m.setMenuType(0);
        m.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        m.setGrid(1, 2);
        m.setCellSize(200, 56);
        m.setGap(40, 0);
        // Two 200-px cells with a 40-px gap span 440 px, so x = 260 centres them on 480.
        m.setOrigin(480 - 220, 300);
        m.setValue(m.addItem(""), 0, 1);       // 行 0（いいえ・キャンセル）の値 1、行 1（はい・決定）の値 0：値 0 で進む
        m.setValue(m.addItem(""), 0, 0);
        m.setSelectedIndex(0);
        m.enable();
        return m;
    }

    public void closeTextWindow() {
        // The list's data is cleared before the reference is dropped.
        if (confirmWindow != null) {
            confirmWindow.clearData();
            confirmWindow = null;
        }
        // Clearing message2 removes the question text as well.
        message2 = null;
    }

    // ホームを離れるとき：ヘルプの窓を閉じる
    public void clearMissionItems() {
        for (int k = 0; k < 3; k++) {
            // Dialog slots 0 to 2 hold the help lists.
            releaseIfPresent(dialogs, k);
        }
        activeSlot = 0;
    }

    public static void releaseIfPresent(SelectableListMenu[] menus, int i) {
        // The list's data is cleared and the slot emptied.
        if (menus[i] != null) {
            menus[i].clearData();
            menus[i] = null;
        }
    }

    // 先頭から n 個のリストを閉じる
    public static void releaseAll(SelectableListMenu[] menus, int n) {
        if (menus == null) {
            return;
        }
        for (int i = 0; i < n; i++) {
            releaseIfPresent(menus, i);
        }
    }

    public static void restoreScroll(SelectableListMenu m, int row) {
        m.scrollToRow(row);
    }

    // 作り直したリストで前の位置を選び直す（項目が減っていれば最後の項目）
    public static void shuffleInto(SelectableListMenu m, int index) {
        // The index is clamped to 0..last: 7 in a 5-item list selects 4. An empty list has last -1
        // and selects 0.
        int last = m.getItemCount() - 1;
        int i = Math.max(0, Math.min(index, last));
        m.setSelectedIndex(i);
        // Scrolls to the row holding the item, index / columns.
        m.scrollToRow(i / m.columns);
    }

    public static boolean isNonEmpty(String s) {
        return s != null && s.length() > 0;
    }

    // 会話ウィンドウにお知らせを出す（%r で改行）。wait: タップを待つ
    public void showMessage(String text, boolean wait) {
        // No speaker name is set, so drawHeaderText draws no header box.
        battleUi.setText("", text);
        battleUi.keyWait = wait;
    }

    // ---- 描画 ----

    // 帯の高さ
    public int getItemHeight(int style) {
        // Styles 0 to 3 are 64 px tall, the others 48.
        return style <= 3 ? 64 : 48;
    }

    // 帯（ボタンの面・行）：今の色合い（押した明るさ）のまま塗る。高さを返す
    public int drawGauge(int style, int x, int y, int w) {
        int h = getItemHeight(style);
        // style % 5 keeps the index inside BAR_COLORS.
        int[] c = BAR_COLORS[style % BAR_COLORS.length];
        painter.setColor(c[0], c[1], c[2], 230);
        painter.fillRect(x, y, w, h);
        // A 3-px top line, 80 brighter per channel and capped at 255: heading colour (120, 30, 30)
        // gives (200, 110, 110).
        painter.setColor(Math.min(255, c[0] + 80), Math.min(255, c[1] + 80), Math.min(255, c[2] + 80), 230);
        painter.fillRect(x, y, w, 3);
        // Ends in opaque white.
        painter.setColor(255, 255, 255, 255);
        return h;
    }

    // 見出しの札：帯に文字を中央寄せで
    public void drawLabel(String text, int style, int x, int y, int w) {
        // The caller's font size is kept and restored after the 24-px label.
        int size = painter.fontSize;
        int h = drawGauge(style, x, y, w);
        adjustLayoutOffset();
        painter.setFontSize(24);
        // The text is centred on the plate.
        drawTextShadow(text, x + w / 2, y + h / 2, 3);
        painter.setFontSize(size);
    }

    // 窓：半透明の黒に縁
    public void drawSpriteAt(int x, int y, int w, int h) {
        drawSprite(x, y, w, h);
        // A 2-px border on the translucent box.
        drawBorder(x, y, w, h, 200, 180, 120);
        adjustLayoutOffset();
    }

    private void drawBorder(int x, int y, int w, int h, int r, int g, int b) {
        painter.setColor(r, g, b, 255);
        painter.fillRect(x, y, w, 2);
        painter.fillRect(x, y + h - 2, w, 2);
        painter.fillRect(x, y, 2, h);
        painter.fillRect(x + w - 2, y, 2, h);
    }

    // 開いている窓の位置（drawSpriteAt の後に）
    public void setViewport(int x, int y, int w, int h) {
        windowX = x;
        windowY = y;
        windowWidth = w;
        windowHeight = h;
    }

    // 枠付きの箱（入力欄など）
    public void drawTiledFrame(int style, int x, int y, int w, int h) {
        if (style == 1) {
            painter.setColor(20, 20, 40, 200);
        } else {
            painter.setColor(0, 0, 0, 160);
        }
        painter.fillRect(x, y, w, h);
        drawBorder(x, y, w, h, 160, 160, 160);
        // Ends in opaque white.
        painter.setColor(255, 255, 255, 255);
    }

    // 画面中央のお知らせ（文字の大きさ size）
    public void drawDialog(String text, int size) {
        painter.setFontSize(size);
        // The box is the text width + 80 wide and size + 50 tall, centred on the design centre.
        int w = painter.measureTextWidth(text) + 80;
        int h = size + 50;
        int cx = painter.designWidth / 2;
        int cy = painter.designHeight / 2;
        drawSpriteAt(cx - w / 2, cy - h / 2, w, h);
        painter.drawText(text, cx, cy, 3);
        // Leaves font size 20 and white, not the caller's size.
        resetTextStyle();
    }

    // style 0: 数（値, x, y, 揃え） 1: 枠（x, y, 幅, 高さ）
    public void drawPanel(int style, int a, int b, int c, int d) {
        // The meaning of a, b, c, d depends on style: style 1 reads them as a box, any other style
        // as a number and its position.
        if (style == 1) {
            drawTiledFrame(0, a, b, c, d);
        } else {
            drawTextShadow(String.valueOf(a), b, c, d);
        }
    }

    // style 0: 値段（値, x, y, 揃え）
    public void drawAt(int style, int value, int x, int y, int align) {
        // style is not read; the value is drawn as shadowed text.
        drawTextShadow(String.valueOf(value), x, y, align);
    }

    public void drawFrame22() {
        painter.setFontSize(22);
    }

    // 文字を始めの大きさと白に
    public void resetTextStyle() {
        painter.setFontSize(20);
        adjustLayoutOffset();
    }

    public void drawLevelText(int level, int x, int y, int align) {
        drawTextShadow("Lv" + level, x, y, align);
    }

    public void drawLevelIcon(int level, int x, int y, int align) {
        // The caller's size comes back after the 24-px text.
        int size = painter.fontSize;
        painter.setFontSize(24);
        drawTextShadow("Lv." + level, x, y, align);
        painter.setFontSize(size);
    }

    // 持っているポイント
    public void drawPointBalance(int x) {
        // The text's language follows language.
        String text = language == 0 ? "所持ポイント：" + points : "Points: " + points;
        adjustLayoutOffset();
        drawTextShadow(text, x, 300, 3);
    }

    // 明滅する枠
    public void drawBlinkFrame(int x, int y, int w, int h) {
        // Alpha swings between 100 and 250 over 60 frames: pingPong(30) gives 0 to 30, times 5.
        int alpha = 100 + (int) (5.0f * pingPong(30, frameCount));
        painter.setColor(255, 255, 160, alpha);
        painter.fillRect(x - 4, y - 4, w + 8, 4);
        painter.fillRect(x - 4, y + h, w + 8, 4);
        painter.fillRect(x - 4, y, 4, h);
        painter.fillRect(x + w, y, 4, h);
        painter.setColor(255, 255, 255, 255);
    }

    // ホームの上のボタン：画像 image を x, y に。ボタン i をその上に置き、押した明るさで塗る
    public void drawSpriteBox(ActorSprite[] a, int i, int image, int x, int y) {
        BitmapBuffer img = images[image];
        // The button is created if it is missing.
        if (!isValid(a, i)) {
            ensureAndReset(a, i);
        }
        // It is placed at the image's size only while idle, so taps follow the image.
        if (isIdle(a, i)) {
            showSpriteAt(a[i], img.width, img.height, x, y);
        }
        a[i].applyScale(painter);
        painter.drawTextureAt(img, x, y, 0);
        painter.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    // 時間を進める購入ボタン（17 番、x, 361、幅 200）と値段
    public void drawPurchaseButton(ActorSprite[] a, int x, int cost) {
        // The button is re-placed on every call.
        resetCounter(a, 17);
        if (!isValid(a, 17)) {
            ensureAndReset(a, 17);
        }
        if (isIdle(a, 17)) {
            showSpriteFromArray(a, 17, 200, 64, x, 361);
        }
        drawPanelText(a[17], language == 0 ? "購入" : "Buy", 2);
        // The price is right-aligned at x + 185 and centred on the 64-px button's middle.
        drawPanel(0, cost, x + 185, 361 + 32, 6);
        painter.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    public boolean isButtonTapped(ActorSprite[] a, int i) {
        return canUseItem(a, i);
    }

    // ---- ログ（出力しない） ----

    public static void debugLog() {
    }

    public static void infoLog() {
    }

    public static void traceItem() {
    }

    public static void traceStorage() {
    }

    public static void isDemoMode() {
    }

    public static void isTrialMode() {
    }

    // ---- shops
    // ---- 共有のボタン（ActorSprite[] の i 番）: 作る・配置・有効/無効・入力 ----

    // i 番のボタンがある
    public static boolean isValid(ActorSprite[] a, int i) {
        // Slot i holds a button.
        return a[i] != null;
    }

    public static boolean hasFlagC(ActorSprite[] a, int i) {
        return isValid(a, i);
    }

    public static boolean isPrepared(ActorSprite[] a, int i) {
        return isValid(a, i);
    }

    public static boolean isCreated(ActorSprite[] a, int i) {
        return isValid(a, i);
    }

    // 無ければ作り、あれば始めの状態に戻す（配置はまだ）
    public static void ensureAndReset(ActorSprite[] a, int i) {
        // A missing button is created, an existing one reset.
        if (a[i] == null) {
            a[i] = new ActorSprite();
        } else {
            a[i].reset();
        }
    }

    public static void clearGrid(ActorSprite[] a, int i) {
        ensureAndReset(a, i);
    }

    // 画面を始めるとき n 個のボタンを用意する
    public static void updateSlot(ActorSprite[] a, int n) {
        // Prepares slots 0 to n - 1.
        for (int i = 0; i < n; i++) {
            ensureAndReset(a, i);
        }
    }

    public static void prepareSlots(ActorSprite[] a, int n) {
        updateSlot(a, n);
    }

    public static void prepareSprites(ActorSprite[] a, int n) {
        updateSlot(a, n);
    }

    // まだ配置されていない（配置し直しの印が付いた）
    public static boolean isIdle(ActorSprite[] a, int i) {
        return !a[i].active;
    }

    public static boolean isOnScreen(ActorSprite[] a, int i) {
        return isIdle(a, i);
    }

    // この描画で配置し直す（位置・大きさが変わるボタン）
    public static void resetCounter(ActorSprite[] a, int i) {
        // The button is marked to be placed again on the next draw; a missing button stays
        // missing.
        if (a[i] != null) {
            a[i].active = false;
        }
    }

    // x, y に w × h で配置する。押された・有効/無効・選択の状態は残す
    public static void showSpriteAt(ActorSprite s, int w, int h, int x, int y) {
        // The press, disabled, selection and zoom state are saved around set and restored, so
        // re-placing a button keeps them; only its bounds and active change.
        boolean touched = s.touched;
        boolean highlighted = s.highlighted;
        boolean hidden = s.hidden;
        boolean bigScale = s.bigScale;
        float zoom = s.zoom;
        s.set(true, w, h, x, y);
        s.touched = touched;
        s.highlighted = highlighted;
        s.hidden = hidden;
        s.bigScale = bigScale;
        s.zoom = zoom;
    }

    public static void setSpriteBounds(ActorSprite s, int w, int h, int x, int y) {
        showSpriteAt(s, w, h, x, y);
    }

    public static void setViewport(ActorSprite s, int w, int h, int x, int y) {
        showSpriteAt(s, w, h, x, y);
    }

    public static void showSpriteFromArray(ActorSprite[] a, int i, int w, int h, int x, int y) {
        showSpriteAt(a[i], w, h, x, y);
    }

    public static void showSpriteAt(ActorSprite[] a, int i, int w, int h, int x, int y) {
        showSpriteAt(a[i], w, h, x, y);
    }

    // 画像の大きさで x, y に配置する（まだ配置していなければ）
    public static void showSpriteOnGraphic(ActorSprite s, BitmapBuffer image, int x, int y) {
        // A button already placed keeps its bounds.
        if (!s.active) {
            showSpriteAt(s, image.width, image.height, x, y);
        }
    }

    // 有効：普通の色で、押せる
    public static void setActive(ActorSprite[] a, int i) {
        // highlighted and hidden move together: both false is enabled, both true disabled.
        a[i].highlighted = false;
        a[i].hidden = false;
    }

    public static void setEnabled(ActorSprite[] a, int i) {
        setActive(a, i);
    }

    // 無効：暗く、押せない
    public static void setInactive(ActorSprite[] a, int i) {
        a[i].highlighted = true;
        a[i].hidden = true;
    }

    public static void setDisabled(ActorSprite[] a, int i) {
        setInactive(a, i);
    }

    // 毎フレーム、有効/無効を決める前に普通の状態へ戻す
    public static void resetSlot(ActorSprite[] a, int i) {
        // Also clears skipDraw, so each frame starts from a drawn, enabled button.
        a[i].highlighted = false;
        a[i].hidden = false;
        a[i].skipDraw = false;
    }

    public static void setVisible(ActorSprite[] a, int i) {
        resetSlot(a, i);
    }

    public static void drawFrame(ActorSprite[] a, int i) {
        resetSlot(a, i);
    }

    // 選ばれている選択肢を明るくする印
    public static void setFlagD(ActorSprite[] a, int i) {
        a[i].bigScale = true;
    }

    public static void clearSpriteState(ActorSprite[] a, int i) {
        a[i].bigScale = false;
    }

    // 押している最中（このフレームの hitTest の後）
    public static boolean isEmptyArea(ActorSprite[] a, int i) {
        return a[i].touched;
    }

    public static int sizeAt(ActorSprite[] a, int i) {
        return a[i].getWidth();
    }

    public static int getScaledHeight(ActorSprite[] a, int i) {
        return a[i].getHeight();
    }

    // 押して離した（無効のボタンは押せない）
    public boolean canUseItem(ActorSprite[] a, int i) {
        // A missing button is never tapped; otherwise hitTest decides.
        return a[i] != null && a[i].hitTest(drawer);
    }

    public boolean isWidgetTapped(ActorSprite[] a, int i) {
        return canUseItem(a, i);
    }
    // ---- ボタンの絵（ボタンの枠と文字、閉じるボタン）

    // ボタンの面：枠の型 style（0: 戻る・普通 1: 横 2: 決定）をボタンの箱に、押された色で、文字は中央
    public void drawPanelText(ActorSprite s, String text, int style) {
        // The pressed scale and tint apply before the plate and its text are drawn.
        s.applyScale(painter);
        drawLabel(text, style, s.getX(), s.getY(), s.getWidth());
        painter.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    // 閉じるボタン：UI の部品 part を x, y に。ボタン i はその絵の上に置く
    public void drawCharacterPanel(ActorSprite[] a, int i, int part, int x, int y) {
        BitmapBuffer image = getPartSpriteAt(0, part);
        if (!isValid(a, i)) {
            ensureAndReset(a, i);
        }
        if (isIdle(a, i)) {
            showSpriteAt(a[i], image.width, image.height, x, y);
        }
        a[i].applyScale(painter);
        painter.drawTextureAt(image, x, y, 0);
        painter.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    // 文字のボタン（幅 w、高さ 64）。reset なら毎回置き直す
    public void drawTextSprite(ActorSprite[] a, int i, int x, int y, int w, String text, boolean reset) {
        drawTextButton(a, i, x, y, w, text, reset, 0);
    }

    // 決定の型の文字のボタン
    public void drawCharacterText(ActorSprite[] a, int i, int x, int y, int w, String text, boolean reset) {
        drawTextButton(a, i, x, y, w, text, reset, 2);
    }

    private void drawTextButton(ActorSprite[] a, int i, int x, int y, int w, String text, boolean reset, int style) {
        // reset marks the button for re-placing before the checks below.
        if (reset) {
            resetCounter(a, i);
        }
        if (!isValid(a, i)) {
            ensureAndReset(a, i);
        }
        if (isIdle(a, i)) {
            showSpriteFromArray(a, i, w, 64, x, y);
        }
        drawPanelText(a[i], text, style);
    }

    // ---- お店：武器屋（2）・防具屋（3）・クリスタルショップ（8）・ShopMenu
    // お金 = counters2[2]（Gold、addReward で増減）、クリスタル = points（addPoints）
    // アイテムの kind: 0～5 武器（剣・弓・銃・拳・杖・槌）、6 防具、7 装飾品、8 以上 道具
    public ShopData battleEngine = new ShopData();
    /**
     * One purchase count per itemTable row; battleEngine must be initialised above this field.
     */
    public int[] goodsCounts = new int[battleEngine.itemTable.length];  // クリスタルショップの行ごとの購入数
    /**
     * One card per itemTable row whose column 5 is 1.
     */
    public CardInfo[] cardInfo = specialCards(battleEngine);
    public int currentTown = -1;        // 選んだ品のクリスタルショップの行（-1: Gold で買う品）
    public int bonusPoints;             // 買う個数
    public int reserve;                 // 売る個数
    public int selectedItem;            // 武器屋・クリスタルショップで選んだ品
    public int selectedSlot;            // 防具屋で選んだ品
    public int sellItem;                // 武器屋で売る品
    public int selectedSellSlot;        // 防具屋で売る品
    public int selectedSellIndex;       // 武器屋の売る種類
    public int selectedCategory;        // 防具屋の売る種類
    public int selectedBuyIndex;        // 武器屋の買う種類（武器の kind）
    public int shopKind;                // 防具屋の品の kind
    public int category;                // クリスタルショップの分類（0 オススメ 1 消耗品 2 装備 3 必殺技）
    public boolean buyMode;
    public int[] shopItemIds = new int[0];
    public int[] sellItemIds = new int[0];
    // 売る種類の名前と絵（UI の部品）
    public String[][] itemNames = { { "武器", "防具", "装飾品", "道具" }, { "Weapons", "Armor", "Accessories", "Items" } };
    /**
     * UI part numbers for sell categories 0 to 3.
     */
    public int[] itemIcons = { 137, 143, 144, 145 };
    /**
     * The same array, not a copy.
     */
    public int[] slotIconIds = itemIcons;
    // 買う武器の種類の名前 [言語][kind][0]
    public static String[][][] classTypeLabels = {
            { { "剣" }, { "弓" }, { "銃" }, { "拳" }, { "杖" }, { "槌" } },
            { { "Swords" }, { "Bows" }, { "Guns" }, { "Knuckles" }, { "Wands" }, { "Maces" } } };
    // ShopMenu
    public ActorSprite[] buttons = shopButtons();
    public boolean actionPressed;       // キーで操作している
    public int maxIndex;                // 個数の上限
    public int currentQuantity;         // 選んだ品の今の個数
    public int filterMode;              // layout35 の絞り込み

    // 必殺技（クリスタルショップの必殺技の列の行）のカード
    private static CardInfo[] specialCards(ShopData shop) {
        // Two passes: count the rows, then fill an array of exactly that size.
        int n = 0;
        for (int[] row : shop.itemTable) {
            if (row[5] == 1) {
                n++;
            }
        }
        CardInfo[] cards = new CardInfo[n];
        n = 0;
        for (int[] row : shop.itemTable) {
            if (row[5] == 1) {
                cards[n++] = new CardInfo(row[0]);
            }
        }
        return cards;
    }

    private static ActorSprite[] shopButtons() {
        ActorSprite[] b = new ActorSprite[8];
        for (int i = 0; i < b.length; i++) {
            b[i] = new ActorSprite();
            // Eight 96 × 64 buttons at x = 20, 135, 250 and on, along y = 560.
            b[i].set(true, 96, 64, 20 + 115 * i, 560);     // 下の段に横に並べる（4: 会計 5: 買う・売る）
        }
        return b;
    }

    public ShopMenu shopMenu = new ShopMenu();

    // お店の窓（ShopMenu の mode：1 買う 2 買う（ほか） 3 魔星石 4 まとめて）を開く
    public void openShopMenu(int mode) {
        shopMenu.open(this, mode);
    }

    public boolean isCardAvailable(int i) {
        // Any index outside the array gives false.
        return i >= 0 && i < cardInfo.length && cardInfo[i] != null;
    }

    // ---- クリスタルで買う品（クリスタルショップの行）

    public int getBagItemId(int row) {
        return battleEngine.itemTable[row][0];
    }

    public BitmapBuffer getBagItemIcon(int row) {
        return getItemIcon(getBagItemId(row));
    }

    // 品 item を売っているクリスタルショップの行（無ければ -1）
    public int findBagIndex(int item) {
        // The first row selling the item wins.
        for (int row = 0; row < battleEngine.itemTable.length; row++) {
            if (battleEngine.itemTable[row][0] == item) {
                return row;
            }
        }
        return -1;
    }

    public boolean hasCurrentTown() {
        return currentTown >= 0;
    }

    // 分類 category の行（0: 列 6、1: 列 4、3: 列 5、ほか: 列 3 が 1）
    public int[] getAvailableItemIndices() {
        // Category 0 reads column 6, 1 column 4, 3 column 5, anything else column 3; a row is
        // listed when that column is 1.
        int column = category == 0 ? 6 : category == 1 ? 4 : category == 3 ? 5 : 3;
        int n = 0;
        for (int[] row : battleEngine.itemTable) {
            if (row[column] == 1) {
                n++;
            }
        }
        int[] rows = new int[n];
        n = 0;
        for (int row = 0; row < battleEngine.itemTable.length; row++) {
            if (battleEngine.itemTable[row][column] == 1) {
                rows[n++] = row;
            }
        }
        return rows;
    }

    // 持っている数：アイテムは所持数と装備している数、ほかはクリスタルショップで買った数
    public int countOwned(int item) {
        // Ids inside itemStock count stock plus equipped copies; ids past it (1200 for tickets)
        // count purchases from goodsCounts over every row that sells them.
        if (item >= 0 && item < itemStock.length) {
            return itemStock[item] + countEquipped(item);
        }
        int n = 0;
        for (int row = 0; row < battleEngine.itemTable.length; row++) {
            if (battleEngine.itemTable[row][0] == item) {
                n += goodsCounts[row];
            }
        }
        return n;
    }

    // 1 個買えるクリスタルがある（limit なら、持てる数の上限にも届いていない）
    public boolean isSelectable(int row, boolean limit) {
        int[] entry = battleEngine.itemTable[row];
        if (!isPointsAtLeast(entry[1])) {
            return false;
        }
        // With limit, the owned count is compared against the row's cap in column 8.
        return !limit || countOwned(entry[0]) < entry[8];
    }

    // 買う個数を d 増やす（1 ～ 買える数と上限の小さい方）
    public void applyLimitBonus(int row, int d) {
        int[] entry = battleEngine.itemTable[row];
        // The maximum is min(affordable, cap - owned): price 50, 230 crystals, cap 10, 7 owned
        // gives min(4, 3) = 3, so the amount stops at 3; a maximum of 0 gives 0.
        bonusPoints = clampAmount(bonusPoints + d, Math.min(points / entry[1], entry[8] - countOwned(entry[0])));
    }

    // クリスタルを払って n 個受け取る
    public void refundAndApply(int row, int n) {
        int[] entry = battleEngine.itemTable[row];
        // Nothing happens for n of 0 or less, or when crystals fall short.
        if (n <= 0 || !isPointsAtLeast(entry[1] * n)) {
            return;
        }
        addPoints(-entry[1] * n);
        // Item 1200 adds fever tickets, ids below ITEM_COUNT go to stock, and other ids are only
        // counted in goodsCounts.
        if (entry[0] == 1200) {
            addFeverTickets(n);     // フィーバーチケット
        } else if (entry[0] < itemStock.length) {
            HpStatus.addHp(this, entry[0], n);
        }
        goodsCounts[row] += n;
        // Saved at once.
        markDirtyNormal();
    }

    // n 個の値段（クリスタル）
    public int getScaledHeight(int row, int n) {
        return battleEngine.itemTable[row][1] * n;
    }

    // ---- Gold で買う・売る品（アイテムの番号）

    // 1 個買える Gold がある（stock なら、所持数も 99 未満）
    public boolean isItemAvailable(int item, boolean stock) {
        HpStatus entry = items[item];
        // Items without a price (gold of 0 or less) cannot be bought.
        if (entry.gold <= 0 || counters2[2] < entry.gold) {
            return false;
        }
        return !stock || itemStock[item] < 99;
    }

    public void applyBonus(int item, int d) {
        // The maximum is min(gold / price, 99 - stock); the price is floored at 1, so the division
        // never divides by 0.
        bonusPoints = clampAmount(bonusPoints + d, Math.min(counters2[2] / Math.max(1, items[item].gold), 99 - itemStock[item]));
    }

    // Gold を払って n 個受け取る
    public void payAndApply(int item, int n) {
        int total = items[item].gold * n;
        // Nothing is paid for n of 0 or less, or when the Kirari falls short of the total.
        if (n <= 0 || counters2[2] < total) {
            return;
        }
        addReward(-total);
        HpStatus.addHp(this, item, n);
        markDirtyNormal();
    }

    public int getScaledWidth(int item, int n) {
        return items[item].gold * n;
    }

    // 個数を 1 ～ max に（max が 0 以下なら 0）
    private static int clampAmount(int amount, int max) {
        // clampAmount(0, 5) = 1, clampAmount(9, 5) = 5, clampAmount(3, 0) = 0.
        if (max <= 0) {
            return 0;
        }
        return Math.max(1, Math.min(amount, max));
    }

    // kind の品（値段のあるもの）で、武器屋・防具屋の発展レベルが届いているもの
    public int[] listItemsOfKind(int kind) {
        // Weapons (kind 5 or less) follow the weapon shop's level and the rest the armour shop's.
        // Items up to level + 1 are listed, so level 0 shows grade 1.
        int level = attackCounts[kind <= 5 ? 0 : 1];
        int n = 0;
        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].kind == kind && items[i].gold > 0 && items[i].level <= level + 1) {
                ids[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(ids, n);
    }

    // 売る種類（0 武器 1 防具 2 装飾品 3 道具）
    private static int sellCategory(HpStatus item) {
        // Kinds 0 to 5 map to 0, 6 to 1, 7 to 2, and anything higher to 3.
        return item.kind <= 5 ? 0 : item.kind == 6 ? 1 : item.kind == 7 ? 2 : 3;
    }

    // 売る種類 c の持っている品
    public int[] listSellable(int c) {
        int n = 0;
        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // Only items in stock with a sell price (exp above 0) appear.
            if (items[i] != null && itemStock[i] > 0 && items[i].exp > 0 && sellCategory(items[i]) == c) {
                ids[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(ids, n);
    }

    public int getDataByte(int item) {
        return itemStock[item];
    }

    // 売る個数を d 増やす（1 ～ 所持数、Gold が 99999999 を超えない数）
    public void setReserveValue(int item, int d) {
        int max = itemStock[item];
        if (items[item].exp > 0) {
            // The cap keeps the Kirari at 99999999 or below: Kirari 99999000, price 300 and stock
            // 10 give min(10, 3) = 3.
            max = Math.min(max, (99999999 - counters2[2]) / items[item].exp);
        }
        reserve = clampAmount(reserve + d, max);
    }

    // n 個売る
    public void scrollBy(int item, int n) {
        // n must be 1 to the stock.
        if (n <= 0 || n > itemStock[item]) {
            return;
        }
        HpStatus.reduceHp(this, item, n);
        // The sell price is exp, times n.
        addReward(items[item].exp * n);
        markDirtyNormal();
    }

    public int getOffsetX(int item, int n) {
        return items[item].exp * n;
    }

    // 売れる品の数
    public int countEquippable() {
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            // Counts kinds of items, not units.
            if (items[i] != null && itemStock[i] > 0 && items[i].exp > 0) {
                n++;
            }
        }
        return n;
    }

    // パーティが装備している item の数
    public int countEquipped(int item) {
        // Counts every matching slot of each visible member.
        int n = 0;
        for (CharacterData c : characters) {
            if (c.visible) {
                for (int id : c.equipmentIds) {
                    if (id == item) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    // ---- お店の絵

    // 個数の前に文字の色を白へ
    public void clearLabels() {
        setColorScheme(0);
    }

    // 持っている Gold（右上）
    public void drawSpeedDown() {
        // Right-aligned (6) 20 px in from the screen's right edge.
        drawAt(0, counters2[2], computeX(4) - 20, 50, 6);
    }

    public void drawUnit(HpStatus item, int x, int y) {
        drawItemIcon(item, x, y);
    }

    // 仲間 member の欄（左、y から高さ 115）：名前とレベル、品の効果
    public void drawUnitStatsCompare(int member, HpStatus item, int y) {
        CharacterData c = characters[member];
        // Screen left edge, letterbox included, plus 20.
        int x = computeX(0) + 20;
        drawSpriteAt(x, y, 330, 115);
        adjustLayoutOffset();
        painter.drawText(c.playerName, x + 20, y + 30, 2);
        painter.drawText("Lv." + c.levelValue, x + 310, y + 30, 6);
        // Only the first effect slot is shown, and only if it holds a kind.
        if (item.statusTimers[0] >= 0) {
            drawItemSlot(item, 0, x + 20, y + 80);
        }
        adjustLayoutOffset();
    }

    // クリスタルショップの行 row の品の絵
    public void drawPlayer(int row, int x, int y) {
        painter.drawTextureAt(getBagItemIcon(row), x, y, 2);
    }

    // アイテムの表にある品なら番号、ほかは -1
    public int findItemIndex(int id) {
        // Any id outside the table gives -1.
        return id >= 0 && id < items.length && items[id] != null ? id : -1;
    }

    public static void logTrace() {
    }

    public static void getMinLevel() {
    }

    // ---- お店のリスト（buildLayout の中身）

    // 文字の行：値の列 0 に ids、横 w 高さ h のセルを rows 行
    private void fillShopList(SelectableListMenu m, int[] ids, String[] texts, int type, int x, int y, int w, int h, int rows) {
        // Seven value columns; the id goes into both column 0 and column 6.
        m.initialize(ids.length, 7);
        m.setMenuType(type);
        m.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        m.setGrid(rows, 1);
        m.setOrigin(x, y);
        m.setCellSize(w, h);
        m.setGap(0, 6);
        for (int k = 0; k < ids.length; k++) {
            int row = m.addItem(texts[k]);
            m.setValue(row, 0, ids[k]);
            m.setValue(row, 6, ids[k]);
        }
        m.setSelectedIndex(0);
    }

    private String[] itemLabels(int[] ids) {
        String[] texts = new String[ids.length];
        for (int k = 0; k < ids.length; k++) {
            texts[k] = items[ids[k]].nameLabel;
        }
        return texts;
    }

    // クリスタルショップの入口（0 アイテムを買う 1 クリスタルを買う 2 購入の復元 3 ショップについて）
    public void layout33(SelectableListMenu m) {
        String[] texts = language == 0 ? new String[] { "アイテムを買う", "クリスタルを買う", "購入の復元", "ショップについて" }
                : new String[] { "Buy Items", "Buy Crystals", "Restore Purchases", "About the Shop" };
        // Values 0 to 3 match the entries in the comment above.
        fillShopList(m, new int[] { 0, 1, 2, 3 }, texts, 49, (painter.designWidth - 400) / 2, 150, 400, 64, 4);
    }

    // 武器屋・防具屋の買う品（shopItemIds）
    public void layout50(SelectableListMenu m) {
        fillShopList(m, shopItemIds, itemLabels(shopItemIds), 49, (painter.designWidth - 600) / 2, 100, 600, 64, 6);
    }

    // 売る品（sellItemIds）の名前
    public void layout51(SelectableListMenu m) {
        // Names take 440 px; layout52's counts sit at +450 in 150 px on the same rows.
        fillShopList(m, sellItemIds, itemLabels(sellItemIds), 49, (painter.designWidth - 600) / 2, 100, 440, 64, 6);
    }

    // 売る品の所持数（layout51 と同じ行、押すと全部売る）
    public void layout52(SelectableListMenu m) {
        String[] texts = new String[sellItemIds.length];
        for (int k = 0; k < texts.length; k++) {
            texts[k] = "x" + itemStock[sellItemIds[k]];
        }
        // Type 48 rows share layout51's ids, so both lists line up.
        fillShopList(m, sellItemIds, texts, 48, (painter.designWidth - 600) / 2 + 450, 100, 150, 64, 6);
    }

    // クリスタルショップの品（type 43、rowMenu が描く）
    public void layout66(SelectableListMenu m) {
        rowMenu.buildList(m);
    }

    // ShopMenu：依頼の一覧（追加された依頼）
    public void layout7(SelectableListMenu m) {
        int n = 0;
        int[] ids = new int[questTable.shortTable.length];
        // Quests whose state [1] is 1 are listed, in quest order.
        for (int q = 0; q < ids.length; q++) {
            if (questTable.shortTable[q][1] == 1) {
                ids[n++] = q;
            }
        }
        ids = java.util.Arrays.copyOf(ids, n);
        String[] texts = new String[n];
        for (int k = 0; k < n; k++) {
            texts[k] = questTable.names[ids[k]][0];
        }
        fillShopList(m, ids, texts, 0, 180, 100, 600, 64, 6);
    }

    // ShopMenu：個数 0 ～ maxIndex（type 26）
    public void layout13(SelectableListMenu m) {
        // maxIndex + 1 rows, 0 to maxIndex; a negative maxIndex gives a single 0 row.
        int[] amounts = new int[Math.max(0, maxIndex) + 1];
        String[] texts = new String[amounts.length];
        for (int k = 0; k < amounts.length; k++) {
            amounts[k] = k;
            texts[k] = "" + k;
        }
        fillShopList(m, amounts, texts, 26, (painter.designWidth - 200) / 2, 100, 200, 56, 6);
        // The selection starts at the current quantity, clamped to maxIndex.
        m.setSelectedIndex(Math.min(currentQuantity, maxIndex));
    }

    // ShopMenu：買う品（14 武器、15 ほか）
    public void layout14(SelectableListMenu m) {
        shopMenuList(m, buyableIds(true));
    }

    public void layout15(SelectableListMenu m) {
        shopMenuList(m, buyableIds(false));
    }

    // ShopMenu：魔星石の買う品・売る品
    public void layout16(SelectableListMenu m) {
        shopMenuList(m, buyableAll());
    }

    public void layout17(SelectableListMenu m) {
        int n = 0;
        int[] ids = new int[items.length];
        // Sell lists of categories 0 to 3, concatenated in that order.
        for (int c = 0; c < 4; c++) {
            for (int id : listSellable(c)) {
                ids[n++] = id;
            }
        }
        shopMenuList(m, java.util.Arrays.copyOf(ids, n));
    }

    // ShopMenu：クリスタルの品（filterMode 0 全部、1～4 分類、5 買ったもの）。列 6 は行
    public void layout35(SelectableListMenu m) {
        // filterMode 1 to 4 read columns 6, 4, 3 and 5; 0 lists every row and 5 only rows bought
        // at least once.
        int[] column = { -1, 6, 4, 3, 5, -1 };
        int n = 0;
        int[] rows = new int[battleEngine.itemTable.length];
        for (int row = 0; row < rows.length; row++) {
            boolean listed = filterMode == 0 || (filterMode == 5 ? goodsCounts[row] > 0 : battleEngine.itemTable[row][column[filterMode]] == 1);
            if (listed) {
                rows[n++] = row;
            }
        }
        rows = java.util.Arrays.copyOf(rows, n);
        String[] texts = new String[n];
        m.initialize(n, 7);
        m.setMenuType(0);
        m.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        m.setGrid(6, 1);
        m.setOrigin(180, 100);
        m.setCellSize(600, 64);
        m.setGap(0, 6);
        for (int k = 0; k < n; k++) {
            int id = battleEngine.itemTable[rows[k]][0];
            // Ids past the item table show as their number.
            int row = m.addItem(id < items.length ? items[id].nameLabel : "" + id);
            m.setValue(row, 0, id);
            // Column 6 keeps the itemTable row, since one item may be sold in several rows.
            m.setValue(row, 6, rows[k]);
        }
        m.setSelectedIndex(0);
    }

    // ShopMenu：売る品のタブ（tab 11～15 = 売る種類 0～4）
    public SelectableListMenu buildSkillWindow(int style, int tab, boolean keep) {
        SelectableListMenu m = new SelectableListMenu(this, painter);
        // Tabs 11 to 14 give sell categories 0 to 3; tab 15 and up give an empty list.
        shopMenuList(m, tab - 11 < 4 ? listSellable(tab - 11) : new int[0]);
        m.enable();
        return m;
    }

    private void shopMenuList(SelectableListMenu m, int[] ids) {
        fillShopList(m, ids, itemLabels(ids), 0, 180, 100, 600, 64, 6);
    }

    private int[] buyableIds(boolean weapons) {
        int n = 0;
        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // weapons true lists kinds 0 to 5; false lists every other kind with a price.
            if (items[i] != null && items[i].gold > 0 && (items[i].kind <= 5) == weapons) {
                ids[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(ids, n);
    }

    private int[] buyableAll() {
        int n = 0;
        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].gold > 0) {
                ids[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(ids, n);
    }

    // 個数の窓を閉じる：戻るキーか、窓の外を押した
    public boolean isOnScreen(SelectableListMenu m) {
        // A missing window counts as closed.
        return m == null || isCloseRequested(m, 0);
    }

    // ---- charmenu
    // The character menu (CharacterMenuScene, setMapIndex 9): party, equipment, classes, appearance,
    // party bonuses, special attacks and missions. Saved state sits in the flag table itemFlags[2]:
    // bits from 512 on (appearance styles, missions, bonuses read), [30] active special, [31] the
    // appearance editor's seconds (PlayTimer).
    private static final int MENU_FLAGS = 2;
    private static final int HAIR_BITS = 512;       // + style: hair style won (styles 0-7 are open)
    private static final int EYE_BITS = 544;        // + style: eye style won (styles 0-4 are open)
    private static final int MISSION_BITS = 576;    // + mission: reward taken
    private static final int BONUS_READ_BITS = 608; // + bonus: details seen
    private static final int PART_BANK = 30;        // + part kind 1-5: "img_part_1" .. "img_part_5"
    // Model bitmap slots the appearance fills (CharacterData.fillInfo: hair, hair back, hair side,
    // eyes) and the part kind each is drawn from
    private static final int[] MODEL_PART_SLOTS = { 4, 6, 7, 17 };
    /**
     * Pairs with MODEL_PART_SLOTS: slot 4 from kind 1, 6 from kind 5, 7 from kind 2, 17 from kind
     * 3.
     */
    private static final int[] MODEL_PART_KINDS = { 1, 5, 2, 3 };

    // [language][row][0: member, 1: class]. Rows: 0 level, 1-7 the stats in CharacterData.derivedStats
    // order (also the equipment bonus kinds 0-6), 8 exp, 9 to the next level, 10 resistance,
    // 11 equipment / weapon, 12 type, 13 skills, 14 favourite
    public static String[][][] statLabels = {
        { { "Lv", "\u30af\u30e9\u30b9Lv" }, { "\u6700\u5927HP", "HP" }, { "\u6700\u5927MP", "MP" },
          { "\u3061\u304b\u3089", "\u529b" }, { "\u304b\u3057\u3053\u3055", "\u77e5" },
          { "\u305f\u3044\u308a\u3087\u304f", "\u4f53" }, { "\u305b\u3044\u3057\u3093", "\u7cbe" },
          { "\u3059\u3070\u3084\u3055", "\u901f" }, { "\u7d4c\u9a13\u5024", "\u7d4c\u9a13\u5024" },
          { "\u6b21\u306eLv\u307e\u3067", "\u6b21\u306eLv\u307e\u3067" }, { "\u8010\u6027", "\u8010\u6027" },
          { "\u88c5\u5099", "\u6b66\u5668" }, { "", "\u30bf\u30a4\u30d7" }, { "", "\u30b9\u30ad\u30eb" },
          { "", "\u304a\u6c17\u306b\u5165\u308a" } },
        { { "LEV", "Class LEV" }, { "Max HP", "HP" }, { "Max MP", "MP" }, { "STR", "STR" }, { "INT", "INT" },
          { "VIT", "VIT" }, { "MND", "MND" }, { "AGI", "AGI" }, { "EXP", "EXP" }, { "Next", "Next" },
          { "Resistance", "Resistance" }, { "Equipment", "Weapon" }, { "", "Type" }, { "", "Skills" },
          { "", "Favorite" } } };

    // [language][category][0: equipment slot (0-5 the weapon types, 6 armour, 7 accessory),
    // 1: class type]
    public static String[][][] categoryNames = {
        { { "\u5263", "\u7269\u7406" }, { "\u69cd", "\u9b54\u6cd5" }, { "\u65a7", "\u56de\u5fa9" },
          { "\u5f13", "\u88dc\u52a9" }, { "\u6756", "\u653b\u6483" }, { "\u77ed\u5263", "\u9632\u5fa1" },
          { "\u9632\u5177", "\u4e07\u80fd" }, { "\u88c5\u98fe\u54c1", "\u7279\u6b8a" } },
        { { "Sword", "Physical" }, { "Spear", "Magic" }, { "Axe", "Healing" }, { "Bow", "Support" },
          { "Staff", "Attack" }, { "Dagger", "Defense" }, { "Armor", "All-round" },
          { "Accessory", "Special" } } };

    // Mission titles per category [language][category]; %d is the target
    private static final String[][] MISSION_TITLES = {
        { "\u30a2\u30a4\u30c6\u30e0\u3092%d\u7a2e\u985e\u96c6\u3081\u3088\u3046",
          "\u88c5\u5099\u54c1\u3092%d\u7a2e\u985e\u96c6\u3081\u3088\u3046",
          "\u6575\u3092%d\u4f53\u5012\u305d\u3046", "%d\u6642\u9593\u904a\u307c\u3046",
          "\u65bd\u8a2d1\u3092Lv%d\u306b\u3057\u3088\u3046", "\u65bd\u8a2d2\u3092Lv%d\u306b\u3057\u3088\u3046",
          "\u65bd\u8a2d3\u3092Lv%d\u306b\u3057\u3088\u3046" },
        { "Collect %d kinds of items", "Collect %d kinds of equipment", "Defeat %d enemies",
          "Play for %d hours", "Upgrade facility 1 to LEV %d", "Upgrade facility 2 to LEV %d",
          "Upgrade facility 3 to LEV %d" } };
    // { category, target, reward type (0 vault level, 1 points, 2 hair style, 3 eyes), value, style }
    private static final int[][] MISSION_TABLE = {
        { 0, 5, 1, 10, 0 }, { 0, 10, 2, 0, 8 }, { 1, 3, 1, 10, 0 }, { 1, 6, 3, 0, 5 },
        { 2, 10, 1, 20, 0 }, { 2, 50, 2, 0, 9 }, { 3, 1, 0, 1, 0 }, { 3, 5, 2, 0, 10 },
        { 4, 2, 1, 30, 0 }, { 5, 2, 3, 0, 6 }, { 6, 2, 0, 1, 0 } };
    /**
     * Filled by prepareMissions; null before the first visit.
     */
    public Armor[] missions = new Armor[MISSION_TABLE.length];
    /**
     * Set per visit, so progress made while the screen is open shows only after prepareMissions
     * runs again.
     */
    private boolean[] missionReached = new boolean[MISSION_TABLE.length];

    // Party bonuses (texts in quests, one row each): the classes that must be in the party
    // (ItemRecord.equipIds, -1 = none)
    private static final int[][] BONUS_CLASSES = { { 0, 4, -1, -1 }, { 4, 2, -1, -1 }, { 1, 2, -1, -1 },
        { 3, 5, -1, -1 }, { 3, 1, -1, -1 }, { 0, 4, 5, -1 }, { 1, 2, 3, -1 }, { 0, 1, 2, 3 } };
    public ItemRecord[] partyBonuses = new ItemRecord[BONUS_CLASSES.length];
    public String[] conditionTexts = new String[0];
    /**
     * The snapshot taken by preparePartyBonuses.
     */
    private boolean[] bonusActive = new boolean[BONUS_CLASSES.length];

    public int[] records = new int[64];             // [49]: enemies defeated
    public long nowMillis;                          // wall clock of this frame
    public PlayTimer playTimer = new PlayTimer(this);
    public InputHost host = new InputHost();
    public Popups popups = new Popups();
    public Sequencer sequencer = new Sequencer();
    public VaultView vault = new VaultView();
    public Object overlay;                          // a window over the menu (none while null)
    public boolean hideExtras;                      // hides the extra-content link
    private int[][] modelParts = new int[5][20];    // part id per model bitmap slot (-1 = none)
    private int[] modelClass = { -1, -1, -1, -1, -1 };  // class of models 0-3 (party) and 4 (preview)
    /**
     * One cache per part kind (1 to 5), sized from its bank's frame count.
     */
    private BitmapBuffer[][] partImages = new BitmapBuffer[6][];
    /**
     * Frame counts for isDragIdle, one per guard slot.
     */
    private int[] inputGuards = new int[4];

    // ---- lists ----

    // Slot i holds a list
    public static boolean isListAlive(SelectableListMenu[] menus, int index) {
        return menus != null && menus[index] != null;
    }

    // Draws the list in slot i, if there is one
    public static void drawList(SelectableListMenu[] menus, int index) {
        if (isListAlive(menus, index)) {
            menus[index].draw();
        }
    }

    // Selects (and scrolls to) the row whose column 0 holds id
    public static void selectById(SelectableListMenu list, int id) {
        // The first row with a matching id wins; with no match the selection stays.
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getValue(i, 0) == id) {
                list.setSelectedIndex(i);
                list.scrollToRow(i / list.columns);
                return;
            }
        }
    }

    // The character menu's lists by id, filled by CharacterMenuScene's populate methods
    public SelectableListMenu createList(int id) {
        SelectableListMenu list = new SelectableListMenu(this, painter);
        switch (id) {
            case 48: {
                // Sort keys 1-5: level, rank, order obtained, weapon type (then a kind), favourites
                String[][] keys = { { "\u30ec\u30d9\u30eb\u9806", "\u30e9\u30f3\u30af\u9806", "\u5165\u624b\u9806",
                        "\u6b66\u5668\u7a2e\u3067\u7d5e\u308a\u8fbc\u307f", "\u304a\u6c17\u306b\u5165\u308a" },
                        { "Level", "Rank", "Order obtained", "Weapon type", "Favorites" } };
                // Values 1 to 5 are the sort keys sortClasses reads.
                initLabelList(list, keys[language].length, 48, (painter.designWidth - 620) / 2);
                for (int k = 0; k < keys[language].length; k++) {
                    list.setValue(list.addItem(keys[language][k]), 0, k + 1);
                }
                break;
            }
            case 49:
                // Weapon kinds 0-5
                initLabelList(list, 6, 49, (painter.designWidth - 620) / 2 + 320);
                for (int k = 0; k < 6; k++) {
                    list.setValue(list.addItem(categoryNames[language][k][0]), 0, k);
                }
                break;
            case 57:
                infoMenu.populateItems(list);
                break;
            case 58:
                infoMenu.populateSortList(list);
                break;
            case 59:
                infoMenu.populateOwnedList(list);
                break;
            case 60:
                infoMenu.populateItemList(list);
                break;
            case 61:
                infoMenu.populateItemActionList(list);
                break;
            case 62:
                infoMenu.populateSkillList(list);
                break;
            case 63:
                infoMenu.populateDetailList(list);
                break;
            default:
                break;
        }
        // Every list is enabled before it is returned.
        list.enable();
        return list;
    }

    private void initLabelList(SelectableListMenu list, int count, int menuType, int x) {
        // All rows visible at once, 300 × 56 cells at y = 200.
        list.initialize(count, 1);
        list.setGrid(count, 1);
        list.setMenuType(menuType);
        list.setOrigin(x, 200);
        list.setCellSize(300, 56);
        list.setGap(0, 0);
        list.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
    }

    // The list asked to be left (moved up past its first row)
    public boolean isListBackPressed(SelectableListMenu list) {
        // Reads the list's own flag.
        return list.exitRequested;
    }

    // Holds the list input of guard slot for frames (a tap that rebuilt a list must not pick in it)
    public void scrollList(int slot, int frames) {
        inputGuards[slot] = frames;
    }

    // No guard on the slot and no finger dragging; counts the guard down
    public boolean isDragIdle(int slot) {
        // A guard takes one call per frame until it runs out: scrollList(0, 3) blocks the next
        // three calls.
        if (inputGuards[slot] > 0) {
            inputGuards[slot]--;
            return false;
        }
        // Any finger dragging also blocks.
        for (int i = 0; i < drawer.dragged.length; i++) {
            if (drawer.dragged[i]) {
                return false;
            }
        }
        return true;
    }

    // ---- settings (menu state 4): dialogs[0] holds the list; 1 = closed ----

    public int updateSettings() {
        // Built on the first call; later calls reuse dialogs[0].
        if (dialogs[0] == null) {
            SelectableListMenu list = new SelectableListMenu(this, painter);
            initLabelList(list, 3, 48, (painter.designWidth - 300) / 2);
            for (int k = 0; k < 3; k++) {
                list.setValue(list.addItem(settingText(k)), 0, k);
            }
            list.enable();
            dialogs[0] = list;
        }
        SelectableListMenu list = dialogs[0];
        list.updateScroll(drawer);
        // A tap acts on the row's value: 0 BGM, 1 SE, 2 language.
        if (list.findTouchedItem(drawer) >= 0) {
            int row = list.getSelectedValue();
            if (row == 2) {
                // Switches between 0 and 1, and language follows at once.
                flags2[14] = (byte) (flags2[14] == 0 ? 1 : 0);
                language = flags2[14];
            } else {
                // Volume steps 0, 20 .. 100
                flags2[3 + row] = (byte) ((flags2[3 + row] + 20) % 120);
                // Both volumes are applied again after either one changes.
                soundPlayer.setBgmVolume(flags2[3]);
                soundPlayer.setSeVolume(flags2[4]);
            }
            // Every row's text is refreshed, so the language row shows in the new language.
            for (int k = 0; k < 3; k++) {
                list.setItemText(k, settingText(k));
            }
        }
        // 1 tells the menu to close.
        return isListBackPressed(list) ? 1 : 0;
    }

    private String settingText(int row) {
        switch (row) {
            case 0:
                return "BGM : " + flags2[3];
            case 1:
                return "SE : " + flags2[4];
            default:
                return language == 0 ? "\u8a00\u8a9e : \u65e5\u672c\u8a9e" : "Language : English";
        }
    }

    public void closeSettings() {
        // language is read back from flags2 before saving.
        language = flags2[14];
        saveGame();
    }

    // ---- missions ----

    // Evaluates every mission's progress for this visit and sets the titles in the current language
    public void prepareMissions() {
        for (int i = 0; i < MISSION_TABLE.length; i++) {
            int[] m = MISSION_TABLE[i];
            // The title follows the current language, and the table's columns are handed to Armor
            // in order.
            missions[i] = new Armor(MISSION_TITLES[language][m[0]], m[0], m[1], m[2], m[3], m[4]);
            // A mission counts as reached when progress meets the target: 12 item kinds against 10
            // is reached.
            missionReached[i] = getMissionProgress(m[0]) >= m[1];
        }
    }

    private long getMissionProgress(int category) {
        switch (category) {
            case 0:
                return countCollectedItems();
            case 1:
                return countCollectedEquips();
            case 2:
                return records[49];
            case 3:
                // Whole hours of play time.
                return getPlayHours();
            case 4:
            case 5:
            case 6:
                // Categories 4 to 6 read development categories 0 to 2.
                return getAdjustedValue(category - 4);
            default:
                return 0;
        }
    }

    // A mission is shown once the one before it in its category is done
    public boolean isMissionVisible(int index) {
        // Only the nearest earlier mission of the same category is checked, and the first of a
        // category is always visible: mission 1 shows once mission 0's reward is taken.
        for (int i = index - 1; i >= 0; i--) {
            if (missions[i].category == missions[index].category) {
                return isMissionDone(i);
            }
        }
        return true;
    }

    // The reward has been taken
    public boolean isMissionDone(int index) {
        // Bit MISSION_BITS + index of the menu table.
        return (itemFlags[MENU_FLAGS][(MISSION_BITS + index) / 32] & 1 << (MISSION_BITS + index) % 32) != 0;
    }

    public boolean isMissionClearable(int index) {
        // Reached on this visit and not yet taken.
        return missionReached[index] && !isMissionDone(index);
    }

    // Takes the reward of a mission
    public void completeMission(int index) {
        Armor mission = missions[index];
        // The taken bit is set before the reward is applied, and everything is saved at the end.
        bitFlag(MENU_FLAGS, 0, MISSION_BITS + index);
        switch (mission.rewardType) {
            case 0:
                // The vault level rises by the value, capped at its maximum, 10.
                attackCounts[9] = (byte) Math.min(attackCounts[9] + mission.rewardValue, maxLevelOf(9));
                break;
            case 1:
                addPoints(mission.rewardValue);
                break;
            case 2:
                bitFlag(MENU_FLAGS, 0, HAIR_BITS + mission.rewardId);
                break;
            case 3:
                bitFlag(MENU_FLAGS, 0, EYE_BITS + mission.rewardId);
                break;
            default:
                break;
        }
        saveGame();
    }

    // A reward is waiting
    public boolean hasNewMission() {
        for (int i = 0; i < missions.length; i++) {
            // Hidden missions never count.
            if (missions[i] != null && isMissionVisible(i) && isMissionClearable(i)) {
                return true;
            }
        }
        return false;
    }

    // Leaving the mission screen: the marks follow the rewards taken, which are saved
    public void closeMissions() {
        prepareMissions();
        saveGame();
    }

    // Text style of the received points line
    public void applyRewardSkill() {
        setNumberFont();
    }

    // Text style of the received appearance line
    public void applyRewardAppearance() {
        setDefaultFont();
    }

    // A reward shown only once taken
    public void drawHiddenReward(int x, int y) {
        painter.drawText(language == 0 ? "\uff1f\uff1f\uff1f" : "???", x, y, 2);
    }

    // Points: the crystal icon and the amount (style 1 in lists, 2 large)
    public void drawRewardValue(int style, int value, int x, int y, int align) {
        // UI part 81 is drawn before the amount, which follows 5 px to its right.
        BitmapBuffer icon = images[81];
        painter.drawTextureAt(icon, x, y, 2);
        if (style == 2) {
            setNumberFont();
        } else {
            setDefaultFont();
        }
        painter.drawText("\u00d7" + value, x + icon.width + 5, y, 2);
    }

    // Kinds of items ever obtained
    public int countCollectedItems() {
        int count = 0;
        // Bits 0 to 1299 of table 0.
        for (int i = 0; i < ITEM_COUNT; i++) {
            if ((itemFlags[0][i / 32] & 1 << i % 32) != 0) {
                count++;
            }
        }
        return count;
    }

    // Kinds of equipment (items with a bonus) ever obtained
    public int countCollectedEquips() {
        int count = 0;
        for (int i = 0; i < ITEM_COUNT; i++) {
            // Items with an effect in slot 0 count as equipment.
            if ((itemFlags[0][i / 32] & 1 << i % 32) != 0 && items[i].statusTimers[0] >= 0) {
                count++;
            }
        }
        return count;
    }

    public long getPlayHours() {
        // Whole hours: 7,199,999 ms is 1.
        return playTimeMillis / 3600000L;
    }

    // ---- party bonuses ----

    // Snapshot of the active bonuses while the bonus lists are open, so the two lists line up
    public void preparePartyBonuses() {
        // conditionTexts follows class order, so a bonus's class id indexes its name.
        conditionTexts = new String[enemies2.length];
        for (int c = 0; c < enemies2.length; c++) {
            conditionTexts[c] = enemies2[c].name;
        }
        for (int k = 0; k < partyBonuses.length; k++) {
            ItemRecord bonus = new ItemRecord();
            bonus.name = quests[k].name;
            bonus.iconName = quests[k].rewardText;
            System.arraycopy(BONUS_CLASSES[k], 0, bonus.equipIds, 0, 4);
            partyBonuses[k] = bonus;
            // Active when every needed class is in the party.
            bonusActive[k] = countBonusClasses(k, true) == countConditions(k);
            partyBonusRead[k] = isPartyBonusRead(k);
        }
    }

    // Condition slot of a bonus: the class it needs (an index into conditionTexts), -1 none
    public int getConditionIndex(int bonusId, int slot) {
        return BONUS_CLASSES[bonusId][slot];
    }

    // Classes of bonus k in the party (inParty) or owned (else)
    private int countBonusClasses(int k, boolean inParty) {
        int count = 0;
        for (int c : BONUS_CLASSES[k]) {
            // -1 slots are skipped and never counted.
            if (c < 0) {
                continue;
            }
            boolean found = false;
            if (inParty) {
                for (CharacterData member : characters) {
                    // |= keeps found once any visible member has the class.
                    found |= member.visible && member.getRaceLevel(this) == c;
                }
            } else {
                // Owned means the class's bit in table 2.
                found = (itemFlags[2][c / 32] & 1 << c % 32) != 0;
            }
            if (found) {
                count++;
            }
        }
        return count;
    }

    private int countConditions(int k) {
        int count = 0;
        for (int c : BONUS_CLASSES[k]) {
            if (c >= 0) {
                count++;
            }
        }
        return count;
    }

    // Every class it needs is in the party
    public boolean isPartyBonusActive(int k) {
        return bonusActive[k];
    }

    // One of its classes is owned
    public boolean isPartyBonusSeen(int k) {
        return countBonusClasses(k, false) > 0;
    }

    // All of its classes are owned
    public boolean isPartyBonusUnlocked(int k) {
        return countBonusClasses(k, false) == countConditions(k);
    }

    public int countPartyBonuses() {
        int count = 0;
        for (int k = 0; k < partyBonuses.length; k++) {
            // A bonus counts when it is active or any one of its classes is owned.
            if (isPartyBonusActive(k) || isPartyBonusSeen(k)) {
                count++;
            }
        }
        return count;
    }

    // Details of bonus k seen (saved; partyBonusRead mirrors it for the list)
    public void markPartyBonusRead(int k) {
        // Both the list mirror and the saved bit are set, then the game is saved.
        partyBonusRead[k] = true;
        bitFlag(MENU_FLAGS, 0, BONUS_READ_BITS + k);
        saveGame();
    }

    private boolean isPartyBonusRead(int k) {
        return (itemFlags[MENU_FLAGS][(BONUS_READ_BITS + k) / 32] & 1 << (BONUS_READ_BITS + k) % 32) != 0;
    }

    // An unlocked bonus whose details were not seen yet
    public boolean hasNewPartyBonus() {
        for (int k = 0; k < partyBonuses.length; k++) {
            if (isPartyBonusUnlocked(k) && !isPartyBonusRead(k)) {
                return true;
            }
        }
        return false;
    }

    // ---- special attacks (skills) ----

    // Special 0 is always owned, special k with class k
    public boolean isSpecialOwned(int k) {
        // Special k needs class k's owned bit; special 0 is always owned.
        return k == 0 || (itemFlags[2][k / 32] & 1 << k % 32) != 0;
    }

    public int countOwnedSpecials() {
        int count = 0;
        for (int k = 0; k < skills.length; k++) {
            if (isSpecialOwned(k)) {
                count++;
            }
        }
        return count;
    }

    public int getActiveSpecial() {
        // Word 30 of the menu table holds a plain number, not bits.
        return itemFlags[MENU_FLAGS][30];
    }

    public void setActiveSpecial(int k) {
        itemFlags[MENU_FLAGS][30] = k;
    }

    // The special's icon (icon sheet 1) centred on x, y
    public void drawSpecialIcon(int k, int x, int y) {
        painter.drawTextureAt(loadIcon(1, k), x, y, 3);
    }

    // ---- equipment and classes ----

    // Owned items that fit equipment slot (HpStatus.kind), and the one the member wears there
    public int[] getEquipCandidates(int member, int slot) {
        int worn = characters[member].equipmentIds[slot];
        int count = 0;
        int[] ids = new int[ITEM_COUNT];
        // Item 0 (none) is never listed.
        for (int i = 1; i < ITEM_COUNT; i++) {
            // slot is compared with an item's kind, so slot numbers are kinds 0 to 7; the worn
            // item is listed even with no stock.
            if (items[i].kind == slot && (itemStock[i] > 0 || i == worn)) {
                ids[count++] = i;
            }
        }
        return java.util.Arrays.copyOf(ids, count);
    }

    // Puts the item into the member's slot of its kind
    // The item leaves the stock for its slot; the one taken off goes back to the stock
    public void equipItem(int member, int item) {
        int[] slots = characters[member].equipmentIds;
        // The old item goes back to stock first; 0 means an empty slot and returns nothing.
        if (slots[items[item].kind] != 0) {
            HpStatus.addHp(this, slots[items[item].kind], 1);
        }
        // The new item leaves stock before it is placed.
        HpStatus.reduceHp(this, item, 1);
        slots[items[item].kind] = item;
    }

    // The member's stats, and every owned class's party mark (BattleStats.learned)
    public void recalcCharacter(int member) {
        characters[member].recalculate(this);
        for (BattleStats unit : enemies) {
            if (unit.active) {
                unit.recalculate(this);
            }
        }
    }

    public boolean canAssignClass(int classIndex) {
        return enemies[classIndex].active;
    }

    // Gives the member the owned class classIndex; a member who held it takes the member's old
    // class. Returns that member, or -1
    public int assignClass(int member, int classIndex) {
        int previous = -1;
        for (int i = 0; i < characters.length; i++) {
            // A swap: another visible member holding the class takes this member's old one. Member
            // 0 with class 2 and member 1 with class 5: assigning 5 to member 0 gives member 1
            // class 2 and returns 1.
            if (i != member && characters[i].visible && characters[i].raceId == classIndex) {
                previous = i;
                characters[i].raceId = characters[member].raceId;
            }
        }
        characters[member].raceId = classIndex;
        return previous;
    }

    // Owned classes of units in sort order: key 1 level, 2 rank, 3 order obtained (slot), 4 weapon
    // kind only, 5 favourites; ascending 0 sorts from the highest, ties keep slot order
    public int[] sortClasses(BattleStats[] units, int key, int kind, int ascending) {
        java.util.ArrayList<Integer> list = new java.util.ArrayList<Integer>();
        for (int i = 0; i < units.length; i++) {
            // Key 4 filters by weapon kind and then sorts on a value of 0, so only slot order
            // remains.
            if (units[i].active && (key != 4 || enemies2[units[i].charIndex].magicBase == kind)) {
                list.add(i);
            }
        }
        final BattleStats[] all = units;
        final int sortKey = key;
        // ascending 0 gives sign -1, high to low.
        final int sign = ascending != 0 ? 1 : -1;
        java.util.Collections.sort(list, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int result = sortValue(all, a, sortKey) - sortValue(all, b, sortKey);
                // Ties fall back to slot order in both directions.
                return result != 0 ? sign * result : a - b;
            }
        });
        int[] sorted = new int[list.size()];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = list.get(i);
        }
        return sorted;
    }

    private int sortValue(BattleStats[] units, int index, int key) {
        switch (key) {
            case 1:
                return units[index].level;
            case 2:
                return enemies2[units[index].charIndex].mpBase;
            case 3:
                return index;
            case 5:
                // With ascending 0, souls with the dead flag come first.
                return units[index].dead ? 1 : 0;
            default:
                return 0;
        }
    }

    // ---- character models: actors[0-3] the party, actors[4] the preview ----

    // Models of the party members from their appearance
    public void refreshParty() {
        for (int m = 0; m < 4; m++) {
            // Each model is switched off first, and only visible members get it back.
            modelClass[m] = -1;
            if (characters[m].visible) {
                setModelFromMember(m, m);
            }
        }
    }

    // The preview (model 4) shows member m as saved
    public void loadCharacterModel(int member) {
        setModelFromMember(4, member);
    }

    private void setModelFromMember(int slot, int member) {
        // The four appearance slots are preset to 0 before fillInfo writes the member's
        // appearance.
        IntTable table = new IntTable(20);
        for (int part : MODEL_PART_SLOTS) {
            table.set(part, 0);
        }
        characters[member].fillInfo(this, table);
        // Every other part slot is -1 (none); only the four appearance slots keep ids.
        for (int part = 0; part < 20; part++) {
            modelParts[slot][part] = -1;
        }
        for (int part : MODEL_PART_SLOTS) {
            modelParts[slot][part] = table.get(part);
        }
        modelClass[slot] = characters[member].getRaceLevel(this);
    }

    // Preview hair (front, back and side) in class classId's model
    public void setHair(int classId, int style, int color) {
        modelClass[4] = classId;
        // All three hair slots get the same id: style 2, colour 1 gives 10.
        int id = hairIdOf(style, color);
        modelParts[4][4] = id;
        modelParts[4][6] = id;
        modelParts[4][7] = id;
    }

    public void setEyes(int classId, int style, int color) {
        modelClass[4] = classId;
        modelParts[4][17] = eyeIdOf(style, color);
    }

    // Rebuilds every model: the class's animation and soul image, and the appearance parts
    public void refreshModels() {
        for (int slot = 0; slot < modelClass.length; slot++) {
            int classId = modelClass[slot];
            // Slots with class -1 are skipped.
            if (classId < 0) {
                continue;
            }
            if (actors[slot] == null) {
                actors[slot] = new SwfAnimation(drawer);
                characterSprites[slot] = new BitmapCache();
            }
            // Bank 13 holds the swf data; it is registered again if missing.
            if (drawer.frameData[13] == null) {
                SwfAnimation.registerSwfFormat(drawer);
            }
            if (drawer.frameData[SOUL_BANK] == null) {
                drawer.loadFrames(SOUL_BANK, "img_soul");
            }
            // The old soul image is released before the new one goes into part 0.
            drawer.releaseSprite(characterSprites[slot].getSlot(0));
            characterSprites[slot].putSlot(0, drawer.getSprite(SOUL_BANK, classId), classId);
            for (int k = 0; k < MODEL_PART_SLOTS.length; k++) {
                int part = MODEL_PART_SLOTS[k];
                // A missing part image is put in as null.
                characterSprites[slot].putSlot(part, getPartImage(MODEL_PART_KINDS[k], modelParts[slot][part]), modelParts[slot][part]);
            }
            actors[slot].loadFromResource(enemies2[classId].animId);
            actors[slot].selectFrame(0);
        }
    }

    // The member keeps the appearance confirmed in the editor: its party model follows the preview
    public void applyCustomize(int member) {
        // The whole 20-slot row is copied from the preview.
        System.arraycopy(modelParts[4], 0, modelParts[member], 0, modelParts[member].length);
    }

    // Hair styles 0-7 are open from the start, the others are mission rewards
    public boolean isHairUnlocked(int style) {
        // Style 9 needs bit 512 + 9 = 521.
        return style < 8 || (itemFlags[MENU_FLAGS][(HAIR_BITS + style) / 32] & 1 << (HAIR_BITS + style) % 32) != 0;
    }

    // Eye styles 0-4 are open from the start, the others are mission rewards
    public boolean isEyeUnlocked(int style) {
        return style < 5 || (itemFlags[MENU_FLAGS][(EYE_BITS + style) / 32] & 1 << (EYE_BITS + style) % 32) != 0;
    }

    // Appearance ids: 4 colours per style, from 1
    public static int hairIdOf(int style, int color) {
        // Style 0 colour 0 gives 1; style 1 colour 3 gives 8.
        return style * 4 + color + 1;
    }

    public static int eyeIdOf(int style, int color) {
        return style * 4 + color + 1;
    }

    // Part image id of kind (1 hair, 2 hair side, 3 eyes, 4 face, 5 hair back): frame id of
    // "img_part_" + kind; null if there is none
    public BitmapBuffer getPartImage(int kind, int id) {
        // Bank 30 + kind: kind 3 is bank 33.
        int bank = PART_BANK + kind;
        if (id < 0) {
            return null;
        }
        if (drawer.frameData[bank] == null) {
            drawer.loadFrames(bank, "img_part_" + kind);
        }
        // An id past the bank's frame count gives null instead of throwing.
        if (drawer.frameData[bank] == null || id >= drawer.frameCount[bank]) {
            return null;
        }
        if (partImages[kind] == null) {
            partImages[kind] = new BitmapBuffer[drawer.frameCount[bank]];
        }
        if (partImages[kind][id] == null) {
            partImages[kind][id] = drawer.getSprite(bank, id);
        }
        return partImages[kind][id];
    }

    // Draws model slot at x, y and steps its animation
    public void drawCharacter(int slot, GlCanvas canvas, BitmapCache parts, int x, int y) {
        // Drawn only once its animation data is loaded (frameCounts set), then advanced one step.
        if (actors[slot] != null && actors[slot].frameCounts != null) {
            actors[slot].draw(canvas, parts, x, y);
            actors[slot].updatePosition();
        }
    }

    // Leaving the menu: the models and their images
    public void releaseModels() {
        // Releases the soul images of slots 0 to 4, drops the models and clears every part bank.
        for (int slot = 0; slot < modelClass.length; slot++) {
            if (characterSprites[slot] != null) {
                drawer.releaseSprite(characterSprites[slot].getSlot(0));
            }
            actors[slot] = null;
            characterSprites[slot] = null;
            modelClass[slot] = -1;
        }
        for (int kind = 0; kind < partImages.length; kind++) {
            if (partImages[kind] != null) {
                for (BitmapBuffer image : partImages[kind]) {
                    drawer.releaseSprite(image);
                }
                partImages[kind] = null;
                drawer.clearFrames(PART_BANK + kind);
            }
        }
    }

    // ---- name input (Android dialog; the result goes to host.enteredName) ----

    public void openNameInput(final String current, final int maxLength) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText field = new EditText(activity);
                field.setSingleLine(true);
                field.setText(current);
                field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
                // popups.open counts open dialogs: it goes up before show and down on dismiss, so
                // OK and cancel both end it.
                popups.open++;
                new AlertDialog.Builder(activity)
                        .setView(field)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK stores the name.
                                host.enteredName = field.getText().toString();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                popups.open--;
                            }
                        })
                        .show();
            }
        });
    }

    // The extra-content link (mission screen); the service stand-in is never ready, so the link
    // is not shown and nothing opens
    public void openExtra() {
    }

    // ---- drawing ----

    // Input reaches no button: touch off, or a message window open
    public boolean isInputLocked() {
        // Locked when touch is off, or when the message window exists and is active.
        return !drawer.enabled || battleUi != null && battleUi.active;
    }

    // Icon index of icon sheet 0, scaled
    public void drawIcon(int index, int x, int y, float scale, int align) {
        BitmapBuffer icon = loadIcon(0, index);
        painter.drawTexture(icon, x, y, icon.width * scale, icon.height * scale, align);
    }

    public void drawRankLarge(int rank, int x, int y) {
        drawRankBadge(rank, x, y, 3, 0.5f);
    }

    // Exp gauge under a label: span of the level, filled part of it
    public void drawGauge(int x, int y, int span, int filled, int style) {
        int width = 150;
        // The fill is 150 × filled / span, clamped to 0..150, and a span of 0 or less fills the
        // whole bar: 30 of 120 gives 37.
        int fill = span <= 0 ? width : Math.max(0, Math.min(width, width * filled / span));
        painter.setColor(0, 0, 0, 160);
        painter.fillRect(x, y, width, 6);
        // Style 4 fills in scheme 2, the others in scheme 1.
        setColorScheme(style == 4 ? 2 : 1);
        painter.fillRect(x, y, fill, 6);
        adjustLayoutOffset();
    }

    // The hovered menu button
    public void drawHighlight(int x, int y, int w, int h) {
        painter.setColor(255, 255, 255, 64);
        painter.fillRect(x, y, w, h);
        adjustLayoutOffset();
    }

    // "NEW" at the button's top right
    public void drawNewBadge(ActorSprite button) {
        setSmallFont();
        setColorScheme(1);
        // Right edge minus 10, 10 px below the top, centred.
        painter.drawText("NEW", button.getX() + button.getWidth() - 10, button.getY() + 10, 3);
        adjustLayoutOffset();
        resetTextStyle();
    }

    // Inner face of a popup panel
    public void drawPanelBackground(int x, int y, int w, int h) {
        painter.setColor(40, 40, 70, 160);
        // Inset 8 px on every side.
        painter.fillRect(x + 8, y + 8, w - 16, h - 16);
        adjustLayoutOffset();
    }

    public void drawCaption(String text, int x, int y) {
        setCaptionFont();
        painter.drawText(text, x, y, 0);
    }

    // A notice centred on the screen in font size
    public void drawNotice(String text, int size) {
        painter.setFontSize(size);
        painter.drawText(text, painter.designWidth / 2, painter.designHeight / 2, 3);
        resetTextStyle();
    }

    // Button sprite id: laid out once at x, y, then its face with the text
    public void drawTouchButton(int id, int x, int y, String text) {
        drawButtonFace(id, x, y, 200, text, 0);
    }

    public void drawWideButton(int id, int x, int y, int width, String text) {
        drawButtonFace(id, x, y, width, text, 2);
    }

    // The class-change button (sprite 34)
    public void drawLabeledButton(int x, int y, String text) {
        drawButtonFace(34, x, y, 150, text, 1);
    }

    private void drawButtonFace(int id, int x, int y, int width, String text, int style) {
        // Placed only while idle, so taps use the first position until the button is reset.
        if (isIdle(animFrames, id)) {
            showSpriteFromArray(animFrames, id, width, getItemHeight(style), x, y);
        }
        drawPanelText(animFrames[id], text, style);
    }

    // ---- classmuseum
    // The training gym (ClassEnhanceScene, list types 44/45) and the museum (MuseumScene, 52-55)

    // Before/after copies of the soul being enhanced or changed (the gym's preview)
    public BattleStats[] workUnits = { new BattleStats(), new BattleStats() };
    // The gym's warning window (yes/no); null when closed
    public SelectableListMenu dialog;
    // Museum sorting: [k][5] and [k][4] the keys, [k][1] the id, [k][0] the row holding the k-th
    public int[][] orderTable = new int[1500][6];
    // Classes that have reached Lv99, one bit each
    public int[] masteredClasses = new int[16];
    /**
     * Indexed by rarity 0 to 4.
     */
    private static final String[] RARITY_NAMES = { "N", "R", "SR", "SSR", "UR" };

    // The gym's lists: 46 the souls, 47 the materials, 48/49 the sort keys and kinds
    public SelectableListMenu buildSlot(int id) {
        SelectableListMenu menu;
        switch (id) {
            case 46:
                menu = new SelectableListMenu(this, painter);
                classMenu.initUnitList(menu);
                break;
            case 47:
                menu = new SelectableListMenu(this, painter);
                classMenu.setupMaterialMenu(menu);
                break;
            default:
                // The same sort lists as the character menu's
                return createList(id);
        }
        menu.enable();
        return menu;
    }

    // buildLayout fillers: the museum's lists
    public void layout53(SelectableListMenu m) {
        encyclopediaMenu.populateClassSoulList(m);
    }

    public void layout54(SelectableListMenu m) {
        encyclopediaMenu.populateEnemyList(m);
    }

    public void layout55(SelectableListMenu m) {
        encyclopediaMenu.populateEquipmentList(m);
    }

    public void layout56(SelectableListMenu m) {
        encyclopediaMenu.populateMaterialList(m);
    }

    // The owned souls in sort order into out; returns how many
    public int countMatching(BattleStats[] units, int[] out, int key, int kind, int ascending) {
        int[] sorted = sortClasses(units, key, kind, ascending);
        // out must hold at least as many entries as there are owned souls.
        System.arraycopy(sorted, 0, out, 0, sorted.length);
        return sorted.length;
    }

    // Both classes have the same class type
    public boolean isSameKind(int classA, int classB) {
        // Class type lives in attackBase.
        return enemies2[classA].attackBase == enemies2[classB].attackBase;
    }

    // Materials of the soul's own class type raise its level cap: 20 more levels each, 99 at most
    public void setMemberStatus(BattleStats unit, int count) {
        // growthType rises by count but not past 4: 3 + 2 gives 4.
        unit.growthType = Math.min(unit.growthType + count, 4);
        unit.recalculate(this);
    }

    // The party members' stats follow their souls
    public void applyActiveStates() {
        for (CharacterData c : characters) {
            if (c.visible) {
                c.recalculate(this);
            }
        }
    }

    // The souls used as materials are gone (-1 = empty entry)
    public void unlockIds(int[] indices) {
        for (int i : indices) {
            // -1 entries are skipped; used slots become empty souls.
            if (i >= 0) {
                enemies[i] = new BattleStats();
            }
        }
    }

    // The class has reached Lv99
    public void toggleFlag(int classId) {
        // Sets the class's bit in masteredClasses.
        masteredClasses[classId / 32] |= 1 << (classId % 32);
    }

    // Exp thresholds of the soul's growth table: the soul is at level n from row[n - 1] on
    private int[] expTableOf(BattleStats unit) {
        // The soul's row comes from getTableIndex.
        return eventFlags[unit.getTableIndex(this)];
    }

    // Exp still needed for the next level (0 at the level cap)
    public int getEnemyOffset(BattleStats unit) {
        int[] row = expTableOf(unit);
        // Nothing is needed at the cap, past the table's end, or at a -1 entry.
        if (unit.level >= unit.maxLevel || unit.level >= row.length || row[unit.level] < 0) {
            return 0;
        }
        // In table 1 the threshold is 15 × lv × (lv + 1), so level 2 needs 90 in total and exp 70
        // leaves 20.
        return row[unit.level] - unit.exp;
    }

    // Exp from the current level to the next (0 at the level cap)
    public int getExpRange(BattleStats unit) {
        int[] row = expTableOf(unit);
        if (unit.level >= unit.maxLevel || unit.level >= row.length || row[unit.level] < 0) {
            return 0;
        }
        // Table 1 has row[1] = 30 and row[2] = 90, so level 2 spans 60.
        return row[unit.level] - row[unit.level - 1];
    }

    // Exp gained since the current level began
    public int getExpProgress(BattleStats unit) {
        // Level 1 reads row[0], which is 0, so progress is all the exp.
        return unit.exp - expTableOf(unit)[unit.level - 1];
    }

    public BitmapBuffer itemGraphic(BattleStats unit) {
        return getImage(enemies2[unit.charIndex]);
    }

    public String getWeaponTypeText(BattleStats unit) {
        return getItemName(enemies2[unit.charIndex]);
    }

    public String getClassTypeText(BattleStats unit) {
        return getClassName(enemies2[unit.charIndex]);
    }

    // Name of class type t
    public String getTableText(int type) {
        return categoryNames[language][type][1];
    }

    // The soul's level and stats are brought up to date before its sheet is drawn
    public void layoutItem(BattleStats unit) {
        unit.recalculate(this);
    }

    public void drawUnitBadge(BattleStats unit, int x, int y, int align) {
        drawRarityBadge(enemies2[unit.charIndex], x, y, align);
    }

    // A soul chosen as a material, in the 80 x 80 list cell: the parts asked for (icon, level, rank
    // badge, lock mark, party mark), then the marks of the choice (a frame, a brightening)
    public void drawSpriteFaded(BattleStats unit, int x, int y, boolean icon, boolean level, boolean badge,
            boolean lock, boolean party, boolean frame, boolean bright) {
        if (icon) {
            drawEntryImage(unit.charIndex, x, y);
        }
        if (badge) {
            // The rank badge sits near the top left, at half size.
            drawRankBadge(enemies2[unit.charIndex].mpBase, x + 14, y + 14, 3, 0.5f);
        }
        if (lock && unit.dead) {
            // UI part 66, at half size, marks a soul with the dead flag.
            BitmapBuffer mark = getButtonImage(66);
            painter.drawTexture(mark, x + 58, y + 2, mark.width / 2, mark.height / 2, 0);
        }
        painter.setFontSize(16);
        // A yellow "E" marks a soul in the party.
        if (party && unit.learned) {
            setColorScheme(1);
            drawTextShadow("E", x + 4, y + 12, 2);
            setColorScheme(0);
        }
        if (level) {
            drawTextShadow("Lv" + unit.level, x + 78, y + 78, 12);
        }
        // Font size goes back to 20 after the 16-px marks.
        drawFrame20();
        if (bright) {
            painter.setColor(255, 255, 255, 64);
            painter.fillRect(x, y, 80, 80);
        }
        // A 3-px orange frame inside the cell.
        if (frame) {
            painter.setColor(255, 192, 0, 255);
            painter.fillRect(x, y, 80, 3);
            painter.fillRect(x, y + 77, 80, 3);
            painter.fillRect(x, y, 3, 80);
            painter.fillRect(x + 77, y, 3, 80);
        }
        adjustLayoutOffset();
    }

    // A material in the chosen-materials panel: the soul's icon at 48 x 48
    public void drawItemEntry(BattleStats unit, int x, int y) {
        // The icon is stretched to 48 × 48.
        painter.drawTexture(loadIcon(3, toIndex(unit.charIndex)), x, y, 48, 48, 0);
    }

    // drawItemPanel at another size: the two skill hold buttons gap px apart, icon, name and box
    // scaled (the class change sheet shows the skills of two souls)
    public void drawItemPanelScaled(ActorSprite[] a, int second, int first, EnemyTemplate t, int x, int y, float scale, int gap) {
        int[] sprite = { first, second };
        int[] skill = { t.resist, t.skillId };
        // The icon size is 48 × scale: scale 0.5 gives 24.
        int size = (int) (32 * scale * 1.5f);
        painter.setFontSize((int) (40 * scale));
        for (int k = 0; k < 2; k++) {
            int i = sprite[k];
            int top = y + k * gap;
            if (!isValid(a, i)) {
                ensureAndReset(a, i);
            }
            if (isIdle(a, i)) {
                // Each button is gap px tall, so the rows touch.
                showSpriteFromArray(a, i, (int) (280 * scale), gap, x, top);
            }
            a[i].applyScale(painter);
            // The icon is centred vertically in its row.
            drawSkillIcon(skill[k], x, top + (gap - size) / 2, size, 0);
            drawTextShadow(skills[skill[k]].name, x + size + 4, top + gap / 2, 2);
            adjustLayoutOffset();
        }
    }

    // How far the page arrows sit in from the screen edge: they swing by period / 2 px
    public int getRoundOffset(int period) {
        // Period 20 swings between 0 and 10 px.
        return (int) pingPong(period, frameCount) / 2;
    }

    // The big arrow between two souls
    public void setArrowColor() {
        painter.setFontSize(30);
    }

    // The Kirari a class change costs, in the conditions column at x
    public void queueEvent(int cost, int x) {
        // Bottom-aligned (8) at y = 362, 16 px left of x.
        drawTextShadow((language == 0 ? "\u30ad\u30e9\u30ea " : "Kirari ") + cost, x - 16, 362, 8);
    }

    // At least count of item held
    public boolean isWithinLimit(int item, int count) {
        return lookupStat(item) >= count;
    }

    // The soul can change class: its class has a next class, Lv 20 (rarity 0) or 40 reached, the
    // Kirari and the item are there
    public boolean canPurchase(BattleStats unit) {
        EnemyTemplate t = enemies2[unit.charIndex];
        // Rank-0 classes need level 20 and others 40. The Kirari cost is flags and the item is
        // width: class 0 needs Lv 20, 1000 Kirari and one item 30.
        return hasPositiveBonus(t) && unit.level >= (t.mpBase == 0 ? 20 : 40)
                && isHpAtLeast(intervalOf(t)) && isWithinLimit(t.width, 1);
    }

    // Class change: pay the Kirari and the item, the soul starts over at Lv1 of its next class
    public void useItem(BattleStats unit) {
        EnemyTemplate t = enemies2[unit.charIndex];
        // addCrystals adds to Kirari (counters2[2]), so the negative amount pays.
        addCrystals(-intervalOf(t));
        HpStatus.reduceHp(this, t.width, 1);
        unit.assignDefault(this, true);
        // The party is recalculated in case a member holds this soul.
        applyActiveStates();
        // Saved at once.
        markDirtyNormal();
    }

    // The class changes into another (spriteId = its next class)
    public static boolean hasPositiveBonus(EnemyTemplate t) {
        return t.spriteId > 0;
    }

    // Kirari the class change costs
    public static int intervalOf(EnemyTemplate t) {
        return t.flags;
    }

    public static String rarityName(int rarity) {
        return RARITY_NAMES[rarity];
    }

    // Puts class soul classId on show in animation slot (resetSlot does it for slot 4)
    public void drawEquipIcon(int classId, int slot) {
        if (actors[slot] == null) {
            actors[slot] = new SwfAnimation(drawer);
            characterSprites[slot] = new BitmapCache();
        }
        if (drawer.frameData[SOUL_BANK] == null) {
            drawer.loadFrames(SOUL_BANK, "img_soul");
        }
        // The old soul image is released before the new one goes in.
        drawer.releaseSprite(characterSprites[slot].getSlot(0));
        characterSprites[slot].putSlot(0, drawer.getSprite(SOUL_BANK, classId), classId);
        actors[slot].loadFromResource(enemies2[classId].animId);
        actors[slot].selectFrame(0);
    }

    // Frees the soul on show in animation slot (put there again by resetSlot/drawEquipIcon)
    private void releaseSoul(int slot) {
        // Only a slot with an animation is released.
        if (actors[slot] != null) {
            drawer.releaseSprite(characterSprites[slot].getSlot(0));
            actors[slot] = null;
            characterSprites[slot] = null;
        }
    }

    // The gym opens or closes: its warning window goes
    public void resetScene() {
        // The window's data is cleared and its question text dropped with it.
        if (dialog != null) {
            dialog.clearData();
            dialog = null;
            message2 = null;
        }
    }

    public void releaseCurrentBitmap() {
        releaseSoul(4);
    }

    public static void releaseScreen(GameScreen screen) {
        // Frees slot 12.
        screen.releaseSoul(12);
    }

    // Rows 0 to count - 1 of orderTable in ascending order of column 5 (ties keep their order)
    public void sortByKey(int count) {
        sortOrderTable(count, false);
    }

    // The same by column 5, then column 4
    public void showItem(int count) {
        sortOrderTable(count, true);
    }

    private void sortOrderTable(int count, final boolean second) {
        // Row indices are sorted, not the rows, so only column 0 changes; Arrays.sort on objects
        // is stable, so ties keep their order.
        Integer[] rows = new Integer[count];
        for (int k = 0; k < count; k++) {
            rows[k] = k;
        }
        java.util.Arrays.sort(rows, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int result = Integer.compare(orderTable[a][5], orderTable[b][5]);
                if (result == 0 && second) {
                    result = Integer.compare(orderTable[a][4], orderTable[b][4]);
                }
                return result;
            }
        });
        for (int k = 0; k < count; k++) {
            // Column 0 of row k gets the k-th row in sorted order.
            orderTable[k][0] = rows[k];
        }
    }

    // Museum: the class has a template
    public boolean isRecordReady(int classId) {
        // Ids past the template table give false.
        return classId < enemies2.length && enemies2[classId] != null;
    }

    // Museum: the class is kept out of the soul list
    public boolean hasBitValue(int classId) {
        return enemies2[classId].kind != 0;
    }

    // Museum: the enemy has a row in the enemy book
    public boolean isSlotEnabled(int enemyId) {
        // Rows 0 to 499 always exist.
        return enemyId < enemyParams.length && enemyParams[enemyId] != null;
    }

    // Museum: an item of the equipment list (not "none", not a material)
    public boolean checkSellable(int item) {
        // Excludes item 0 and materials (kind 9).
        return item > 0 && item < items.length && items[item].kind != 9;
    }

    // Museum: an item of the material list
    public boolean checkEquipType3(int item) {
        return item < items.length && items[item].kind == 9;
    }

    // The selection is on the list's first row
    public static boolean isEmptyBuffer(SelectableListMenu list) {
        return list.getSelectedIndex() <= 0;
    }

    // The selection is on the list's last row
    public static boolean isAtEnd(SelectableListMenu list) {
        return list.getSelectedIndex() >= list.getItemCount() - 1;
    }

    // The previous row is selected and scrolled into view
    public static void setLoopFrame(SelectableListMenu list) {
        list.setSelectedIndex(list.getSelectedIndex() - 1);
        // Scrolls only when the selection moves above the visible rows.
        if (list.selectedRow < list.scrollRow) {
            list.scrollToRow(list.selectedRow);
        }
    }

    // The next row is selected and scrolled into view
    public static void setRandomFrame(SelectableListMenu list) {
        list.setSelectedIndex(list.getSelectedIndex() + 1);
        // Once the selection passes the last visible row, it becomes the last row shown.
        if (list.selectedRow >= list.scrollRow + list.visibleRows) {
            list.scrollToRow(list.selectedRow - list.visibleRows + 1);
        }
    }

    // Museum: the soul on show is freed
    public static void clearPending(GameScreen screen) {
        screen.releaseSoul(4);
    }

    // Museum: drawing covers the whole view again
    public static void refreshView(GameScreen screen) {
        screen.painter.resetViewport();
    }

    // ---- gachadungeon
    // ---- text and small drawing parts

    public void setHighlightColor() {
        painter.setRgbKeepAlpha(255, 255, 0);
    }

    public void setValueColor() {
        painter.setRgbKeepAlpha(255, 255, 255);
    }

    public void setTitleColor() {
        painter.setRgbKeepAlpha(255, 255, 255);
    }

    public void setLabelColor() {
        painter.setRgbKeepAlpha(160, 200, 255);
    }

    public void setTimerColor() {
        painter.setRgbKeepAlpha(255, 200, 60);
    }

    // A bright inner border over a window drawn with drawSpriteAt
    public void drawSpriteAt2(int x, int y, int w, int h) {
        painter.setColor(255, 255, 255, 160);
        // Lines are inset 4 px, and the vertical ones skip the corners the horizontal ones cover.
        painter.fillRect(x + 4, y + 4, w - 8, 2);
        painter.fillRect(x + 4, y + h - 6, w - 8, 2);
        painter.fillRect(x + 4, y + 6, 2, h - 12);
        painter.fillRect(x + w - 6, y + 6, 2, h - 12);
        adjustLayoutOffset();
    }

    // Lines split at %r (or a line break), one every lineHeight pixels from y
    public void drawTextWrapped(String text, int x, int y, int lineHeight, int align) {
        // %r and newlines both break lines.
        String[] lines = text.replace("%r", "\n").split("\n");
        for (int i = 0; i < lines.length; i++) {
            painter.drawText(lines[i], x, y + i * lineHeight, align);
        }
    }

    // image centred on x, y, turned by degrees
    public void drawRotated(BitmapBuffer image, int x, int y, float degrees, float scale) {
        // Centred (3) and turned about z only.
        painter.drawTextureRotated(image, image.width, image.height, x, y, 3, 0.0f, 0.0f, degrees, scale, scale);
    }

    // Additive white flash over a held button
    public void highlightArea(int x, int y, int w, int h) {
        // Blend mode 1 is used for the flash and 0 afterwards, so later draws blend normally.
        painter.setBlendMode(1);
        painter.setColor(255, 255, 255, 64);
        painter.fillRect(x, y, w, h);
        painter.setBlendMode(0);
        adjustLayoutOffset();
    }

    // The fever ticket icon
    public void drawIcon(int x, int y, int align) {
        // Icon 26 of sheet 0.
        painter.drawTextureAt(loadIcon(0, 26), x, y, align);
    }

    // The NEW badge (images[128]) at size w x h
    public void drawIconScaled(int x, int y, int w, int h, int align) {
        painter.drawTexture(images[128], x, y, w, h, align);
    }

    public int getBadgeWidth() {
        // The badge's own size, for callers that scale it.
        return images[128].width;
    }

    public int getBadgeHeight() {
        return images[128].height;
    }

    // Element icon of enemy (icons 21 to 25 of icon sheet 0)
    public void drawBossIcon(int enemy, int x, int y) {
        // Icons 21 + element (0 to 4).
        painter.drawTextureAt(loadIcon(0, 21 + enemyParams[enemy][0] % 5), x, y, 3);
    }

    // Special attack icon id (icon sheet 1) size x size with its top left at x, y
    public void drawSkillIcon(int id, int x, int y, int size, int align) {
        painter.drawTexture(loadIcon(1, id), x, y, size, size, align);
    }

    // Quest reward: kind 1 is an item (icon and name); other kinds are a Kirari amount
    public void drawReward(int kind, int id, int x, int y, int align) {
        String text;
        if (kind == 1) {
            BitmapBuffer icon = getItemIcon(id);
            text = getItemName(id);
            // The icon and name are centred together on x.
            int left = x - (icon.width + painter.measureTextWidth(text)) / 2;
            painter.drawTextureAt(icon, left, y, 2);
            painter.drawText(text, left + icon.width, y, 2);
        } else {
            text = (language == 0 ? "キラリ " : "Kilari ") + id;
            // align | 1 adds the horizontal-centre bit.
            painter.drawText(text, x, y, align | 1);
        }
    }

    // ---- buttons on the shared sprites

    // The finger is over the sprite, or was lifted over it this frame
    public boolean isTouched(ActorSprite s) {
        // True while held over it or on the release frame.
        return drawer.isHit(s.getX(), s.getY(), s.getWidth(), s.getHeight())
                || drawer.isReleasedIn(s.getX(), s.getY(), s.getWidth(), s.getHeight());
    }

    public boolean isReleased(ActorSprite s) {
        return drawer.isReleasedIn(s.getX(), s.getY(), s.getWidth(), s.getHeight());
    }

    // The fever dialog's Yes button (sprite 9) for a fever ticket: start or extend with a ticket
    public void resetActors(ActorSprite[] a) {
        if (!isValid(a, 9)) ensureAndReset(a, 9);
        // Placed once at (525, 416), 200 × 64.
        if (isIdle(a, 9)) showSpriteFromArray(a, 9, 200, 64, 525, 416);
        drawPanelText(a[9], language == 0 ? "はい" : "Yes", 2);
        // The ticket icon sits 30 px into the button, on its centre line.
        drawIcon(a[9].getX() + 30, a[9].getY() + 32, 3);
    }

    // A button that counts while held: its face is tinted while the finger is on it
    public void drawToggleButton(ActorSprite[] a, int i, int x, int y, int w, float scale, boolean reset) {
        if (!isValid(a, i)) {
            ensureAndReset(a, i);
        }
        if (reset) {
            resetCounter(a, i);
        }
        // The height is the style-1 height (64) times scale.
        int h = (int) (getItemHeight(1) * scale);
        if (isIdle(a, i)) {
            showSpriteFromArray(a, i, w, h, x, y);
        }
        a[i].applyScale(painter);
        drawGauge(1, x, y, w);
        adjustLayoutOffset();
    }

    // ---- the dungeon screen (scene 1)
    static final long FEVER_MILLIS = 15 * 60 * 1000L;
    /**
     * Built by loadData; isDataLoaded tests it.
     */
    public QuestTable questTable;
    public int[][][] enemyGroups;           // [group][member] = { position, enemy, level }
    public String[][] enemyNames = buildEnemyNames();   // [enemy][language], 500 rows (null: no enemy)
    public String[] dungeonDescriptions;
    public SelectableListMenu confirmDialog;
    public float[] cameraOffset = new float[9];
    public int focusX;
    public int focusY;
    public int cursorSpacing;               // map icon (= dungeon) under the cursor
    public int cursorOffsetY;
    public int layoutMode;                  // 0: Japanese layout 1: English (wider labels)
    public int[] scrollViewIndex = { 0, 1, 2, 3 };
    public ScrollView[] scrollViews = { new ScrollView(), new ScrollView(), new ScrollView(), new ScrollView() };
    public int currentQuestId = -1;
    public int currentDungeon;
    public int currentArea;
    public int transitionMode;
    public int transitionFrames;
    public long feverEndMillis;             // 0: no fever running
    public int feverStock;                  // free fevers (one a day)
    public int feverTickets;
    public int feverDay;                    // day of the last free refill (yyyymmdd)
    /**
     * Indexed [language][quest].
     */
    private static final String[][] QUEST_NAMES = {
            { "森の入口", "森の奥", "古い洞窟", "試練の森", "魔の洞窟", "星見の塔" },
            { "Forest Entrance", "Deep Forest", "Old Cave", "Forest Trial", "Cave of Evil", "Star Tower" } };
    /**
     * Indexed [language][dungeon].
     */
    private static final String[][] DUNGEON_NAMES = {
            { "はじまりの森", "古い洞窟", "星見の塔" }, { "Forest of Beginnings", "Old Cave", "Star Tower" } };
    /**
     * %r marks line breaks for drawTextWrapped.
     */
    private static final String[][] DUNGEON_TEXTS = {
            { "木々に覆われた静かな森。%r魔物は弱いが油断は禁物。", "暗く湿った洞窟。%r奥には強い魔物が潜む。", "空へ伸びる古い塔。" },
            { "A quiet forest under the trees.%rThe monsters are weak, but take care.", "A dark, damp cave.%rStrong monsters lurk deep inside.", "An old tower reaching for the sky." } };
    // One row per quest: { prerequisite + 1, level marks, category, enemy group, dungeon, area,
    // restriction, filter, reward item }
    private static final int[][] QUEST_ROWS = {
            { 0, 1, 1, 0, 0, 0, 0, 0, 6 },
            { 1, 2, 1, 1, 0, 1, 0, 0, 7 },
            { 2, 2, 1, 2, 1, 0, 0, 0, 1 },
            { 0, 2, 2, 1, 0, 1, 0, 2, 2 },
            { 0, 3, 3, 2, 1, 1, 5, 0, 4 },
            { 3, 3, 1, 2, 2, 0, 1, 5, 3 } };

    /**
     * Rows are { Japanese, English } per enemy id 0 to 7.
     */
    private static final String[][] ENEMY_NAMES = { { "スライム", "Slime" }, { "ウルフ", "Wolf" }, { "ゴーレム", "Golem" },
            { "コウモリ", "Bat" }, { "スケルトン", "Skeleton" }, { "ゴブリン", "Goblin" }, { "魔術師", "Sorcerer" },
            { "ドラゴン", "Dragon" } };

    /**
     * 500 rows: enemies 0 to 7 get copies of their names and the rest an array of two nulls.
     */
    private static String[][] buildEnemyNames() {
        String[][] names = new String[500][];
        for (int e = 0; e < names.length; e++) {
            names[e] = e < ENEMY_NAMES.length ? ENEMY_NAMES[e].clone() : new String[2];
        }
        return names;
    }

    public boolean isDataLoaded() {
        return questTable != null;
    }

    // Quest, dungeon and enemy tables
    public void loadData() {
        // Each quest row is copied into fixed statTable columns: prerequisite + 1 to [4], level
        // marks to [5], category to [6], group, dungeon and area to [11] to [13], restriction,
        // filter and reward to [15] to [17]. Row 1 needs quest 0 and uses group 1 in dungeon 0,
        // area 1.
        questTable = new QuestTable();
        for (int q = 0; q < QUEST_ROWS.length; q++) {
            int[] row = QUEST_ROWS[q];
            int[] params = questTable.statTable[q];
            params[4] = row[0];
            params[5] = row[1];
            params[6] = row[2];
            params[11] = row[3];
            params[12] = row[4];
            params[13] = row[5];
            params[15] = row[6];
            params[16] = row[7];
            params[17] = row[8];
        }
        // Group 0 holds enemy 0 at level 3 and enemy 1 at level 2, at positions 0 and 1.
        enemyGroups = new int[][][] { { { 0, 0, 3 }, { 1, 1, 2 } }, { { 0, 1, 6 } }, { { 0, 2, 10 }, { 1, 0, 8 } } };
        // Boss columns of the enemy table: 0 element, 22 drop, 24 steal, 26 rare steal (-1: none)
        for (int e = 0; e < ENEMY_NAMES.length; e++) {
            // Enemy 2 gets element 2, drop 6, steal 3 and rare steal 5; enemy 0 has no steal.
            enemyParams[e][0] = e % 5;
            enemyParams[e][22] = 6 + e % 2;
            enemyParams[e][24] = e % 3 == 0 ? -1 : 1 + e % 5;
            enemyParams[e][26] = e % 3 == 2 ? 5 : -1;
        }
        // Names follow the language in effect when the data loads.
        fillDungeonTexts();
    }

    // Quest and dungeon names in the current language
    private void fillDungeonTexts() {
        for (int q = 0; q < QUEST_NAMES[0].length; q++) {
            // Only the six defined quests get names.
            questTable.names[q][0] = QUEST_NAMES[language][q];
        }
        listMenu.dungeonNames = DUNGEON_NAMES[language];
        dungeonDescriptions = DUNGEON_TEXTS[language];
    }

    // The dungeon map: texts and layout of the current language
    public void prepareScene() {
        // Both the layout and the texts follow the current language.
        layoutMode = language;
        if (questTable != null) {
            fillDungeonTexts();
        }
    }

    // Map icons: { icon image, x, y } per map slot; slots without a dungeon have no icon
    public void resetLayout() {
        int[][] positions = listMenu.iconPositions;
        for (int slot = 0; slot < positions.length; slot++) {
            // -1 in column 0 hides a slot.
            positions[slot][0] = -1;
        }
        int[][] placed = { { 163, 300, 420 }, { 164, 620, 330 }, { 165, 900, 460 } };
        for (int d = 0; d < placed.length; d++) {
            System.arraycopy(placed[d], 0, positions[d], 0, 3);
        }
        // A cursor past the last dungeon goes back to 0.
        if (cursorSpacing >= placed.length) {
            cursorSpacing = 0;
        }
    }

    // Back to the default drawing state after the map (regions, blending, colour)
    public void resetImages() {
        painter.clearRegion();
        painter.setBlendMode(0);
        adjustLayoutOffset();
    }

    // The boss shown on the quest details goes when the screen is left (its part image stays
    // in loadPart's cache)
    public void releaseResources() {
        // The animation is cleared and both references dropped.
        characterSprites[11] = null;
        if (actors[11] != null) {
            actors[11].clear();
            actors[11] = null;
        }
    }

    // Boss of size 0 to 2 into slot 11: animation record part of the swf data, its image part
    // of "swfimg_parts_00enemy" (larger bosses decoded at half size)
    public void loadBoss(int size, int part) {
        if (actors[11] == null) {
            actors[11] = new SwfAnimation(drawer);
        }
        characterSprites[11] = new BitmapCache();
        // Size-2 bosses are sampled at division 2 and the others at 1.
        characterSprites[11].putSlot(0, loadPart(this, "swfimg_parts_00enemy", part, size == 2 ? 2 : 1), part);
        // The animation record has the same number as the image part.
        actors[11].loadFromResource(part);
        actors[11].selectFrame(0);
    }

    public ScrollCamera getCamera() {
        return camera;
    }

    // Dungeon lists: 41 story dungeons, 42 event dungeons, 43 and 44 their quests
    public SelectableListMenu createScrollMenu(int id) {
        SelectableListMenu list = new SelectableListMenu(this, painter);
        // 41 and 42 are dungeon lists; any other id goes to the quest list builder.
        if (id == 41 || id == 42) {
            listMenu.fillMenuList(list, id);
        } else {
            listMenu.fillStealList(list, id);
        }
        list.enable();
        return list;
    }

    public void closeDialog() {
        if (confirmDialog != null) {
            confirmDialog.clearData();
            confirmDialog = null;
        }
        message2 = null;
    }

    // Slide of the dungeon lists: mode 1 in (quest list), 0 back, over frames
    public void setTransition(int mode, int frames) {
        transitionMode = mode;
        transitionFrames = frames;
    }

    // ---- quests (state in questTable.shortTable: 0 seen, 1 cleared, 2 bonus)

    public boolean isQuestListed(int id) {
        // Listed when inside the quest rows and category [6] is 1 or more.
        return id >= 0 && id < QUEST_ROWS.length && questTable.statTable[id][6] >= 1;
    }

    public boolean isQuestOpen(int id) {
        if (!isQuestListed(id)) {
            return false;
        }
        // [4] holds prerequisite + 1, so 0 means none: quest 1 needs quest 0 cleared.
        int before = questTable.statTable[id][4] - 1;
        return before < 0 || isQuestCleared(before);
    }

    public boolean isQuestCleared(int id) {
        return questTable.shortTable[id][1] != 0;
    }

    public boolean isQuestNew(int id) {
        // New while open and never seen.
        return isQuestOpen(id) && questTable.shortTable[id][0] == 0;
    }

    public void markSeen(int id) {
        questTable.shortTable[id][0] = 1;
    }

    public boolean hasBonus(int id) {
        return questTable.shortTable[id][2] != 0;
    }

    // A quest won (bonus: its clear condition was met too)
    public void clearQuest(int id, boolean bonus) {
        // Clearing also marks it seen; the bonus flag is only ever set here.
        questTable.shortTable[id][0] = 1;
        questTable.shortTable[id][1] = 1;
        if (bonus) {
            questTable.shortTable[id][2] = 1;
        }
    }

    // The chosen quest (dungeon 1-based) for the battle; saved at once
    public void startDungeon(int quest, int dungeon, int area) {
        currentQuestId = quest;
        currentDungeon = dungeon;
        currentArea = area;
        // Saved at once.
        saveGame();
    }

    // ---- fever time

    public boolean isFeverActive() {
        // Active while the end time lies ahead; 0 is never active.
        return feverEndMillis > System.currentTimeMillis();
    }

    public boolean isFeverAvailable() {
        return !isFeverActive() && getFeverStock() > 0;
    }

    public int getFeverStock() {
        return feverStock;
    }

    public int getFeverTicketCount() {
        return feverTickets;
    }

    public void addFeverStock(int n) {
        // The stock never drops below 0.
        feverStock = Math.max(0, feverStock + n);
    }

    public void addFeverTickets(int n) {
        // Tickets stay within 0 to 99.
        feverTickets = Math.max(0, Math.min(99, feverTickets + n));
    }

    private long feverMillisLeft() {
        return Math.max(0L, feverEndMillis - System.currentTimeMillis());
    }

    // "mm:ss" left
    public String getFeverTimeLeft() {
        // Rounded up to whole seconds: 61,001 ms left gives 62 s, shown as "01:02".
        long s = (feverMillisLeft() + 999) / 1000;
        return SpriteManager.zeroPad2((int) (s / 60)) + ":" + SpriteManager.zeroPad2((int) (s % 60));
    }

    public String getFeverCountdown() {
        return getFeverTimeLeft();
    }

    public boolean canStartFever() {
        // A new fever needs no fever running and a free one or a ticket.
        return !isFeverActive() && (feverStock > 0 || feverTickets > 0);
    }

    // A ticket adds 15 minutes while no more than 15 minutes are left
    public boolean canExtendFever() {
        // A ticket works only with 15 minutes or less left, so the end is never more than 30
        // minutes away.
        return isFeverActive() && feverTickets > 0 && feverMillisLeft() <= FEVER_MILLIS;
    }

    // 15 minutes, from the free stock first, else a ticket
    public void startFever() {
        // The free stock is used before tickets.
        if (feverStock > 0) {
            feverStock--;
        } else {
            feverTickets--;
        }
        feverEndMillis = System.currentTimeMillis() + FEVER_MILLIS;
    }

    public void extendFever() {
        feverTickets--;
        // Adds to the current end, not to now.
        feverEndMillis += FEVER_MILLIS;
    }

    // Every frame: the end of a fever and the daily free fever; saved at once
    public void updateFever() {
        boolean changed = false;
        // An ended fever is reset to 0.
        if (feverEndMillis != 0 && !isFeverActive()) {
            feverEndMillis = 0;
            changed = true;
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Day number as year × 10000 + month × 100 + day from the device calendar.
        int day = now.get(java.util.Calendar.YEAR) * 10000 + (now.get(java.util.Calendar.MONTH) + 1) * 100
                + now.get(java.util.Calendar.DAY_OF_MONTH);
        if (day != feverDay) {
            feverDay = day;
            // On a new day the stock is topped up to 1, never lowered.
            if (feverStock < 1) {
                feverStock = 1;
            }
            changed = true;
        }
        // Saved only when something changed and a save exists (saveVersion not 0).
        if (changed && saveVersion != 0) {
            saveGame();
        }
    }

    // Every frame: the list slide set by setTransition
    public void updateTimers() {
        // Counts down to 0 and stops.
        if (transitionFrames > 0) {
            transitionFrames--;
        }
    }

    // = drawLabel (title plate)
    public void drawTitle(String text, int style, int x, int y, int w) {
        drawLabel(text, style, x, y, w);
    }

    public void playSound(int index) {
        playSe(index);
    }

    public String getItemName(int item) {
        return items[item].nameLabel;
    }

    public String getSpecialSkillName() {
        return skills[getActiveSpecial()].name;
    }

    // ---- gacha (scene 7)
    public int gameDataVersion;             // row of the gacha rate tables
    public CutscenePlayer animator = new CutscenePlayer(this);
    public SkillTooltip skillPreview = new SkillTooltip();

    public int getStage() {
        return gameDataVersion;
    }

    // キラリ（counters2[2]）：通常ガチャと転職の支払い
    public int getCounter2() {
        return counters2[2];
    }

    public boolean isHpAtLeast(int n) {
        return counters2[2] >= n;
    }

    public void addCrystals(int n) {
        // Adds to Kirari through addReward, not to crystals.
        addReward(n);
    }

    // Crystals held
    public int getProgressRank() {
        return points;
    }

    public int countCheckedItems() {
        int n = 0;
        for (BattleStats u : enemies) {
            if (u.active) {
                n++;
            }
        }
        return n;
    }

    // results[i][1] for i < n: a new class soul at level 1 in the first free slot
    public void unlockPairs(int[][] results, int n) {
        // Each result takes the first inactive slot; with no free slot the result is dropped.
        for (int i = 0; i < n; i++) {
            for (BattleStats u : enemies) {
                if (!u.active) {
                    u.active = true;
                    // active is set before assign.
                    u.assign(this, results[i][1], 1, 0, false, true);
                    break;
                }
            }
        }
    }

    // Class soul card: icon (icon sheet 3) with its rank badge
    public void drawCard(int classId, int x, int y) {
        painter.drawTextureAt(loadIcon(3, toIndex(classId)), x, y, 3);
        // The badge shows the class's rank at half size, 28 px down and right of the centre.
        drawRankBadge(enemies2[classId].mpBase, x + 28, y + 28, 3, 0.5f);
    }

    // ---- the class soul sheet (gacha, museum)

    // The class was obtained once (set by checkFlag8)
    public boolean checkFlag9(int classIndex) {
        // Same bit as checkFlag8 sets.
        return (itemFlags[2][classIndex / 32] & 1 << (classIndex % 32)) != 0;
    }

    public void drawRarityBadge(EnemyTemplate t, int x, int y, int align) {
        drawRankBadge(t.mpBase, x, y, align, 1.0f);
    }

    // The animation in slot at x, y (the soul put there by resetSlot)
    public void drawEnemy(int slot, EnemyTemplate t, int x, int y) {
        if (actors[slot] != null) {
            drawMonsterAlpha3(slot, painter, characterSprites[slot], x, y, 1.0f);
        }
    }

    public void drawPercent(short value, int y) {
        // Bottom-aligned (8) at x = 450.
        drawTextShadow(value + "%", 450, y, 8);
    }

    // Weapon type icon
    public BitmapBuffer getImage(EnemyTemplate t) {
        // Weapon icons 30 to 35 of sheet 0, by weapon kind.
        return loadIcon(0, 30 + t.magicBase);
    }

    public String getItemName(EnemyTemplate t) {
        return categoryNames[language][t.magicBase][0];
    }

    public String getClassName(EnemyTemplate t) {
        return categoryNames[language][t.attackBase][1];
    }

    // The soul's two skills as hold buttons: sprite first = skill 1 (resist) at y, second = skill 2 (skillId) below
    public void drawItemPanel(ActorSprite[] a, int second, int first, EnemyTemplate t, int x, int y) {
        int[] sprite = { first, second };
        int[] skill = { t.resist, t.skillId };
        for (int k = 0; k < 2; k++) {
            int i = sprite[k];
            // Rows 45 px apart, starting 20 px above y; buttons are 280 × 40.
            int top = y - 20 + k * 45;
            if (!isValid(a, i)) {
                ensureAndReset(a, i);
            }
            if (isIdle(a, i)) {
                showSpriteFromArray(a, i, 280, 40, x - 10, top);
            }
            a[i].applyScale(painter);
            drawSkillIcon(skill[k], x, top + 4, 32, 0);
            drawTextShadow(skills[skill[k]].name, x + 40, top + 20, 2);
            adjustLayoutOffset();
        }
    }

    public static void debugTrace() {
    }
}
