/*
 * Runs an in-game debug overlay as a small state machine driven by the `state` field. Each frame
 * `updateMenu` reads touches and `drawMenu` renders, so `updateMenu` should run first: it sets
 * `enlarged`, which `drawMenu` reads, and it moves `state`, which picks what is drawn. State 0
 * shows only a corner button, and state 1 shows the main list, whose tapped row either acts on
 * `GameScreen` at once or opens a sub-window (5, 6, 7, 8, 10) or a text panel (20, 21, 22). Every
 * sub-window and panel returns to state 1 on close, and the main list returns to 0. The four
 * `SelectableListMenu` fields and `fadeAlpha` carry state between frames.
 */
package syronor.hitpoint.lumo;

import android.content.Intent;

import syronor.hitpoint.lumo.kemcosupportlibraly.GcmIntentService;

/**
 * One instance must receive every `updateMenu` and `drawMenu` call, because `state`, `enlarged`,
 * `fadeAlpha` and the lazily built windows carry over from one frame to the next.
 */
public final class DebugMenu {
    /**
     * Created in the constructor and never reassigned. Item i corresponds to `menuLabels` row i,
     * and value column 1 holds each row's current setting, which selects the caption suffix.
     */
    public SelectableListMenu menuWindow;
    /**
     * Read in state 5: a touched row below 3 starts chapter 50 with that row number, and any other
     * row enters the area with that number.
     */
    public SelectableListMenu dialogWindow;
    /**
     * Flag grid of 2800 cells, built on the first tap of row 1 and then reused. Opening the main
     * menu from state 0 frees it, so the next build rereads the `hud` flags.
     */
    public SelectableListMenu listWindow;
    /**
     * Shared by three views: row 20 fills it from `buildLayout(39)` (state 8), row 24 builds the
     * 18 achievement toggles (state 10), and state 7 also reads it. Each builder runs only while
     * the field is null, so closing states 8 and 10 frees it.
     */
    public SelectableListMenu achievementWindow;
    /**
     * Corner button box as {x offset from the right edge, y, width, height}. The x is
     * `logicalWidth - letterboxX + touchOffsets[0]`; for example 1138 - 0 - 60 = 1078. `drawMenu`
     * places the icon at the same point.
     */
    public int[] touchOffsets = {-60, 250, 65, 75};
    /**
     * Cleared at the start of each `updateMenu` and set only while `hitTestKind` reports 1 on the
     * corner button, so the icon tint lasts only as long as that report.
     */
    public boolean enlarged = false;
    private int[][] bitFlags = new int[2][32];
    /**
     * Backdrop alpha, kept within 0..180 and moved 35 per `drawMenu` call. Opening from 0 goes 35,
     * 70, 105, 140, 175, 180, so it takes six frames to settle.
     */
    private int fadeAlpha = 0;
    /**
     * Entry 0 of each row is the caption and entries 1.. are suffixes for value 0, 1, .... Shown
     * text is `row[0] + row[value + 1]`, so value v needs at least v + 2 entries. One-entry rows
     * are plain actions, and rows of empty strings are placeholders. The row index is also the
     * `case` label in state 1, so inserting a row shifts every later action.
     */
    public String[][] menuLabels = {
        {"", "", ""},
        {"フラグ操作"},
        {"ﾃﾞﾊﾞｯｸﾞ表示あり", "[OFF]", "[ON]"},
        {"会話スキップ", "[OFF]", "[ON]"},
        {"自動セーブ無効", "[OFF]", "■ON■"},
        {"嫌がらせ無効", "[OFF]", "[ON]"},
        {"Touch判定表示", "[OFF]", "[ON]"},
        {"", "", ""},
        {"戦闘ﾃﾞﾊﾞｯｸﾞﾓｰﾄﾞ", "[OFF]", "[ON]"},
        {"ｱｲﾃﾑﾄﾞﾛｯﾌﾟ100%", "[OFF]", "[ON]"},
        {"Gold経験CP100倍", "[OFF]", "[ON]"},
        {"", "", ""},
        {"アイテム全入手"},
        {"[戦闘]味方敵無敵", "[OFF]", "[ON]"},
        {"BackKey FPS Change", "[無効]", "[有効 30/5/60]"},
        {"", "", ""},
        {"画像読み込み表示", "[OFF]", "[ON]"},
        {"", "", ""},
        {"", "", ""},
        {"", "", ""},
        {"アイテム選択取得", "[OFF]", "[ON]"},
        {"[戦闘]ﾀﾞﾒｰｼﾞ10", "[OFF]", "[ON]"},
        {"", "", ""},
        {"", "", ""},
        {"実績操作", "[解除]", "[ロック]"},
        {"画面比率", "[通常]", "[16:9](1138x640)", "[3:2](960x640)", "[4:3](1024x768)", "[変更なし]"},
        {"キラリを+MAX"},
        {"クリスタルを+MAX"},
        {"所有クラスEXPを+MAX"},
        {"ｸﾗｽｿｳﾙ全入手"},
        {"ｸﾗｽｿｳﾙ全削除"},
        {"サーバー時刻取得通信の開始"},
        {"建物系全初期化"},
        {"建物系全MAX"},
        {"無料フィーバーチケット+1"},
        {"フィーバータイム終了"},
        {"全クエストフラグ解放"},
        {"ｸﾗｳﾄﾞﾊﾞｯｸｱｯﾌﾟ通常セーブ開始"},
        {"安心セーブログイン", "", ""},
        {"サーバー取得時刻をクリア"},
        {"セーブデータを全てクリア"},
        {"総プレイ時間を1h進める"},
        {"敵を+50体討伐"},
        {"全コレクションフラグ解放"},
        {"全コレクションフラグ初期化"},
        {"アイテム全て1減らす"},
        {"クリスタルを+10"},
        {"クリスタル＆キラリを0にする"},
        {"レビュー未投稿状態にする"},
        {"ゲームデータVersion変更"},
        {"プッシュ通知テスト"},
        {"サーバー時刻取得通信テスト"},
        {"フィーバー時間を3分進める"},
        {"セーブフラグ=2"},
        {"u_idをクリア"},
        {"ガチャシード情報をクリア"},
    };
    public String[] mapNames = {
        "地図_地上",
        "地図_地底",
        "地図_天界",
        "ﾘﾌﾟｼｱ族ﾉ村_t01a",
        "ﾘﾌﾟｼｱ族ﾉ村_t01b",
        "ﾘﾌﾟｼｱ族ﾉ村_t01c",
        "ﾘﾌﾟｼｱ族ﾉ村_t01d",
        "ﾘﾌﾟｼｱ族ﾉ村_t01e",
        "ﾘﾌﾟｼｱ族ﾉ村_t01f",
        "ﾘﾌﾟｼｱ族ﾉ村_t01g",
        "ｴﾝｾﾝﾉ集落_t02a",
        "ｴﾝｾﾝﾉ集落_t02b",
        "ｴﾝｾﾝﾉ集落_t02c",
        "ｴﾝｾﾝﾉ集落_t02d",
        "ｴﾝｾﾝﾉ集落_t02e",
        "ｴﾝｾﾝﾉ集落_t02f",
        "ｴﾝｾﾝﾉ集落_t02g",
        "異種族ﾉ集落_t03a",
        "異種族ﾉ集落_t03b",
        "異種族ﾉ集落_t03c",
        "異種族ﾉ集落_t03d",
        "異種族ﾉ集落_t03e",
        "異種族ﾉ集落_t03f",
        "異種族ﾉ集落_t03g",
        "ｳﾞｧﾈｰｼｬﾉ村_t04a",
        "ｳﾞｧﾈｰｼｬﾉ村_t04b",
        "ｳﾞｧﾈｰｼｬﾉ村_t04c",
        "ｳﾞｧﾈｰｼｬﾉ村_t04d",
        "ｳﾞｧﾈｰｼｬﾉ村_t04e",
        "ｳﾞｧﾈｰｼｬﾉ村_t04f",
        "ｳﾞｧﾈｰｼｬﾉ村_t04g",
        "ﾐﾃｨﾝﾊﾟﾃｨﾝﾉ町_t05a",
        "ﾐﾃｨﾝﾊﾟﾃｨﾝﾉ町_t05b",
        "ﾐﾃｨﾝﾊﾟﾃｨﾝﾉ町_t05c",
        "ﾐﾃｨﾝﾊﾟﾃｨﾝﾉ町_t05d",
        "ﾐﾃｨﾝﾊﾟﾃｨﾝﾉ町_t05e",
        "ﾐﾃｨﾝﾊﾟﾃｨﾝﾉ町_t05f",
        "ﾐﾃｨﾝﾊﾟﾃｨﾝﾉ町_t05g",
        "ｻﾝｽﾘｶﾉ町_t06a",
        "ｻﾝｽﾘｶﾉ町_t06b",
        "ｻﾝｽﾘｶﾉ町_t06c",
        "ｻﾝｽﾘｶﾉ町_t06d",
        "ｻﾝｽﾘｶﾉ町_t06e",
        "ｻﾝｽﾘｶﾉ町_t06f",
        "ｻﾝｽﾘｶﾉ町_t06g",
        "ﾘﾌﾟｼｱ族ﾉ村(崩壊)_t07a",
        "ﾘﾌﾟｼｱ族ﾉ村(崩壊)_t07b",
        "ﾘﾌﾟｼｱ族ﾉ村(崩壊)_t07c",
        "ﾘﾌﾟｼｱ族ﾉ村(崩壊)_t07d",
        "ﾘﾌﾟｼｱ族ﾉ村(崩壊)_t07e",
        "ﾘﾌﾟｼｱ族ﾉ村(崩壊)_t07f",
        "ﾘﾌﾟｼｱ族ﾉ村(崩壊)_t07g",
        "確保(背景系)_t08a",
        "確保(背景系)_t08b",
        "確保(背景系)_t08c",
        "確保(背景系)_t08d",
        "確保(背景系)_t08e",
        "確保(背景系)_t08f",
        "確保(背景系)_t08g",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09a",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09b",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09c",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09d",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09e",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09f",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09g",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09h",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09i",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09j",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09k",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09l",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09m",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09n",
        "ｼｬｲﾈﾝﾛｰｽﾞ_t09o",
        "天界ﾉ神殿_t10a",
        "天界ﾉ神殿_t10b",
        "天界ﾉ神殿_t10c",
        "天界ﾉ神殿_t10d",
        "天界ﾉ神殿_t10e",
        "天界ﾉ神殿_t10f",
        "天命ﾉ広場_t11a",
        "天命ﾉ広場_t11b",
        "天命ﾉ広場_t11c",
        "天命ﾉ広場_t11d",
        "天命ﾉ広場_t11e",
        "天命ﾉ広場_t11f",
        "ｳﾗﾉｽﾉ居城_t12a",
        "ｳﾗﾉｽﾉ居城_t12b",
        "ｳﾗﾉｽﾉ居城_t12c",
        "ｳﾗﾉｽﾉ居城_t12d",
        "ｳﾗﾉｽﾉ居城_t12e",
        "ｳﾗﾉｽﾉ居城_t12f",
        "瓦礫_d13a",
        "瓦礫_d13b",
        "瓦礫_d13c",
        "瓦礫_d13d",
        "瓦礫_d13e",
        "瓦礫_d13f",
        "瓦礫_d13g",
        "採掘場_d14a",
        "採掘場_d14b",
        "採掘場_d14c",
        "採掘場_d14d",
        "採掘場_d14e",
        "採掘場_d14f",
        "採掘場_d14g",
        "地底湖_d15a",
        "地底湖_d15b",
        "地底湖_d15c",
        "地底湖_d15d",
        "地底湖_d15e",
        "地底湖_d15f",
        "地底湖_d15g",
        "地底湖_d15h",
        "地底湖_d15i",
        "地底湖_d15j",
        "ﾃﾞｨｰﾑ黒砂漠_d16a",
        "ﾃﾞｨｰﾑ黒砂漠_d16b",
        "ﾃﾞｨｰﾑ黒砂漠_d16c",
        "ﾃﾞｨｰﾑ黒砂漠_d16d",
        "ﾃﾞｨｰﾑ黒砂漠_d16e",
        "ﾃﾞｨｰﾑ黒砂漠_d16f",
        "ﾃﾞｨｰﾑ黒砂漠_d16g",
        "ﾃﾞｨｰﾑ黒砂漠_d16h",
        "ﾃﾞｨｰﾑ黒砂漠_d16i",
        "ﾃﾞｨｰﾑ黒砂漠_d16j",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17a",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17b",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17c",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17d",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17e",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17f",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17g",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17h",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17i",
        "ｴｲﾋﾞｽｹﾞｰﾄ_d17j",
        "深淵ﾉ断崖_d18a",
        "深淵ﾉ断崖_d18b",
        "深淵ﾉ断崖_d18c",
        "深淵ﾉ断崖_d18d",
        "深淵ﾉ断崖_d18e",
        "深淵ﾉ断崖_d18f",
        "深淵ﾉ断崖_d18g",
        "深淵ﾉ断崖_d18h",
        "深淵ﾉ断崖_d18i",
        "深淵ﾉ断崖_d18j",
        "深淵ﾉ断崖_d18k",
        "深淵ﾉ断崖_d18l",
        "深淵ﾉ断崖_d18m",
        "深淵ﾉ断崖_d18n",
        "深淵ﾉ断崖_d18o",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19a",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19b",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19c",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19d",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19e",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19f",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19g",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19h",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19i",
        "ｴﾘｭﾌﾟｽｹｲﾌﾞ_d19j",
        "緑海_d20a",
        "緑海_d20b",
        "緑海_d20c",
        "緑海_d20d",
        "緑海_d20e",
        "緑海_d20f",
        "緑海_d20g",
        "緑海_d20h",
        "緑海_d20i",
        "緑海_d20j",
        "緑海_d20k",
        "緑海_d20l",
        "緑海_d20m",
        "緑海_d20n",
        "緑海_d20o",
        "地下道_d21a",
        "地下道_d21b",
        "地下道_d21c",
        "地下道_d21d",
        "地下道_d21e",
        "地下道_d21f",
        "地下道_d21g",
        "地下道_d21h",
        "地下道_d21i",
        "地下道_d21j",
        "聖地ﾍﾉ道_d22a",
        "聖地ﾍﾉ道_d22b",
        "聖地ﾍﾉ道_d22c",
        "聖地ﾍﾉ道_d22d",
        "聖地ﾍﾉ道_d22e",
        "聖地ﾍﾉ道_d22f",
        "聖地ﾍﾉ道_d22g",
        "聖地ﾍﾉ道_d22h",
        "聖地ﾍﾉ道_d22i",
        "聖地ﾍﾉ道_d22j",
        "聖地ﾍﾉ道_d22k",
        "聖地ﾍﾉ道_d22l",
        "聖地ﾍﾉ道_d22m",
        "聖地ﾍﾉ道_d22n",
        "聖地ﾍﾉ道_d22o",
        "聖地ｴﾙﾌｫｽ_d23a",
        "聖地ｴﾙﾌｫｽ_d23b",
        "聖地ｴﾙﾌｫｽ_d23c",
        "聖地ｴﾙﾌｫｽ_d23d",
        "聖地ｴﾙﾌｫｽ_d23e",
        "聖地ｴﾙﾌｫｽ_d23f",
        "聖地ｴﾙﾌｫｽ_d23g",
        "ﾘｭｰｽ平原_d24a",
        "ﾘｭｰｽ平原_d24b",
        "ﾘｭｰｽ平原_d24c",
        "ﾘｭｰｽ平原_d24d",
        "ﾘｭｰｽ平原_d24e",
        "ﾘｭｰｽ平原_d24f",
        "ﾘｭｰｽ平原_d24g",
        "ﾘｭｰｽ平原_d24h",
        "ﾘｭｰｽ平原_d24i",
        "ﾘｭｰｽ平原_d24j",
        "ｲﾙﾐｶ聖堂_d25a",
        "ｲﾙﾐｶ聖堂_d25b",
        "ｲﾙﾐｶ聖堂_d25c",
        "ｲﾙﾐｶ聖堂_d25d",
        "ｲﾙﾐｶ聖堂_d25e",
        "ｲﾙﾐｶ聖堂_d25f",
        "ｲﾙﾐｶ聖堂_d25g",
        "ﾐｼｼｱﾉ洞窟_d26a",
        "ﾐｼｼｱﾉ洞窟_d26b",
        "ﾐｼｼｱﾉ洞窟_d26c",
        "ﾐｼｼｱﾉ洞窟_d26d",
        "ﾐｼｼｱﾉ洞窟_d26e",
        "ﾐｼｼｱﾉ洞窟_d26f",
        "ﾐｼｼｱﾉ洞窟_d26g",
        "祈ﾘﾉ祠_d27a",
        "祈ﾘﾉ祠_d27b",
        "祈ﾘﾉ祠_d27c",
        "祈ﾘﾉ祠_d27d",
        "祈ﾘﾉ祠_d27e",
        "祈ﾘﾉ祠_d27f",
        "祈ﾘﾉ祠_d27g",
        "祈ﾘﾉ祠_d27h",
        "祈ﾘﾉ祠_d27i",
        "祈ﾘﾉ祠_d27j",
        "清ｷ森_d28a",
        "清ｷ森_d28b",
        "清ｷ森_d28c",
        "清ｷ森_d28d",
        "清ｷ森_d28e",
        "清ｷ森_d28f",
        "清ｷ森_d28g",
        "清ｷ森_d28h",
        "清ｷ森_d28i",
        "清ｷ森_d28j",
        "忘ﾚﾗﾚﾀ遺跡_d29a",
        "忘ﾚﾗﾚﾀ遺跡_d29b",
        "忘ﾚﾗﾚﾀ遺跡_d29c",
        "忘ﾚﾗﾚﾀ遺跡_d29d",
        "忘ﾚﾗﾚﾀ遺跡_d29e",
        "忘ﾚﾗﾚﾀ遺跡_d29f",
        "忘ﾚﾗﾚﾀ遺跡_d29g",
        "忘ﾚﾗﾚﾀ遺跡_d29h",
        "忘ﾚﾗﾚﾀ遺跡_d29i",
        "忘ﾚﾗﾚﾀ遺跡_d29j",
        "忘ﾚﾗﾚﾀ遺跡_d29k",
        "忘ﾚﾗﾚﾀ遺跡_d29l",
        "忘ﾚﾗﾚﾀ遺跡_d29m",
        "忘ﾚﾗﾚﾀ遺跡_d29n",
        "忘ﾚﾗﾚﾀ遺跡_d29o",
        "滞留ｽﾙ闇ﾉ領域_d30a",
        "滞留ｽﾙ闇ﾉ領域_d30b",
        "滞留ｽﾙ闇ﾉ領域_d30c",
        "滞留ｽﾙ闇ﾉ領域_d30d",
        "滞留ｽﾙ闇ﾉ領域_d30e",
        "滞留ｽﾙ闇ﾉ領域_d30f",
        "滞留ｽﾙ闇ﾉ領域_d30g",
        "滞留ｽﾙ闇ﾉ領域_d30h",
        "滞留ｽﾙ闇ﾉ領域_d30i",
        "滞留ｽﾙ闇ﾉ領域_d30j",
        "滞留ｽﾙ闇ﾉ領域_d30k",
        "滞留ｽﾙ闇ﾉ領域_d30l",
        "滞留ｽﾙ闇ﾉ領域_d30m",
        "滞留ｽﾙ闇ﾉ領域_d30n",
        "滞留ｽﾙ闇ﾉ領域_d30o",
        "滞留ｽﾙ闇ﾉ領域_d30p",
        "滞留ｽﾙ闇ﾉ領域_d30q",
        "滞留ｽﾙ闇ﾉ領域_d30r",
        "滞留ｽﾙ闇ﾉ領域_d30s",
        "滞留ｽﾙ闇ﾉ領域_d30t",
        "砂塵ﾉ丘_d31a",
        "砂塵ﾉ丘_d31b",
        "砂塵ﾉ丘_d31c",
        "砂塵ﾉ丘_d31d",
        "砂塵ﾉ丘_d31e",
        "砂塵ﾉ丘_d31f",
        "砂塵ﾉ丘_d31g",
        "砂塵ﾉ丘_d31h",
        "砂塵ﾉ丘_d31i",
        "砂塵ﾉ丘_d31j",
        "ｱｸﾛｰﾄﾞ_d32a",
        "ｱｸﾛｰﾄﾞ_d32b",
        "ｱｸﾛｰﾄﾞ_d32c",
        "ｱｸﾛｰﾄﾞ_d32d",
        "ｱｸﾛｰﾄﾞ_d32e",
        "ｱｸﾛｰﾄﾞ_d32f",
        "ｱｸﾛｰﾄﾞ_d32g",
        "ｱｸﾛｰﾄﾞ_d32h",
        "ｱｸﾛｰﾄﾞ_d32i",
        "ｱｸﾛｰﾄﾞ_d32j",
        "ｱﾙ森_d33a",
        "ｱﾙ森_d33b",
        "ｱﾙ森_d33c",
        "ﾗｽﾗｽ_d34a",
        "ﾗｽﾗｽ_d34b",
        "ﾗｽﾗｽ_d34c",
        "ﾗｽﾗｽ_d34d",
        "ﾗｽﾗｽ_d34e",
        "ﾗｽﾗｽ_d34f",
        "ﾗｽﾗｽ_d34g",
        "ﾗｽﾗｽ_d34h",
        "ﾗｽﾗｽ_d34i",
        "ﾗｽﾗｽ_d34j",
        "ﾗｽﾗｽ_d34k",
        "ﾗｽﾗｽ_d34l",
        "ﾗｽﾗｽ_d34m",
        "ﾗｽﾗｽ_d34n",
        "ﾗｽﾗｽ_d34o",
        "ﾗｽﾗｽ_d34p",
        "ﾗｽﾗｽ_d34q",
        "ﾗｽﾗｽ_d34r",
        "ﾗｽﾗｽ_d34s",
        "ﾗｽﾗｽ_d34t",
        "確保_d35a",
        "確保_d35b",
        "確保_d35c",
        "確保_d35d",
        "確保_d35e",
        "確保_d35f",
        "確保_d35g",
        "確保_d35h",
        "確保_d35i",
        "確保_d35j",
        "確保_d36a",
        "確保_d36b",
        "確保_d36c",
        "確保_d36d",
        "確保_d36e",
        "確保_d36f",
        "確保_d36g",
        "確保_d36h",
        "確保_d36i",
        "確保_d36j",
        "確保_d37a",
        "確保_d37b",
        "確保_d37c",
        "確保_d37d",
        "確保_d37e",
        "確保_d37f",
        "確保_d37g",
        "確保_d37h",
        "確保_d37i",
        "確保_d37j",
    };
    /**
     * 0 closed, 1 main list, 5/6/7/8/10 sub-windows, 9 bias adjuster, 20/21/22 text panels. States
     * 0 and 9 fade the backdrop out, and any nonzero value makes `updateMenu` end by disabling
     * `screen.drawer`.
     */
    public int state = 0;

    /**
     * Builds the main list, one row per menuLabels row with its caption; it stays hidden until
     * the corner button opens it.
     */
    public DebugMenu(GameScreen screen) {
        menuWindow = new SelectableListMenu(screen, screen.painter);
        // Capacity equals the row count, and each item gets two value columns; only column 1 is
        // read for this window.
        menuWindow.initialize(menuLabels.length, 2);
        menuWindow.setOrigin(100, 80);
        menuWindow.setGrid(8, 2);
        menuWindow.setCellSize(360, 52);
        menuWindow.setGap(8, 8);
        // Items are appended in row order, so the item index returned by `findTouchedItem` is the
        // `menuLabels` index used by the state-1 switch.
        for (String[] row : menuLabels) {
            menuWindow.addItem(row[0]);
        }
    }

    // Flips the on/off value of the given menu row and reports whether it is now on.
    private boolean toggleOption(int id) {
        // `+` binds tighter than `&`, so this is `(v + 1) & 1`: 0 becomes 1 and 1 becomes 0. Any
        // other value maps by parity, for example 4 becomes 1.
        menuWindow.setValue(id, 1, menuWindow.getValue(id, 1) + 1 & 1);
        return menuWindow.getValue(id, 1) == 1;
    }

    /**
     * Sets a dark colour at `fadeAlpha` around `beginDraw`, then restores opaque black so later
     * text in the same frame does not inherit the translucent alpha.
     */
    private void drawFadeBackdrop(GameScreen screen) {
        screen.painter.setColor(0, 0, 10, fadeAlpha);
        screen.painter.beginDraw();
        screen.painter.setColor(0, 0, 0, 255);
    }

    /**
     * Handles input for panel state 20. The top-row ifs are independent, so each one is checked
     * every call. Tapping close sets state 1, but the left-column checks still run in that same
     * call.
     */
    private void handleVersionMenu(GameScreen screen) {
        // These two 200x50 boxes step the stage value down or up by one; the value is not bounded
        // here.
        if (screen.drawer.isTappedIn(270, 0, 200, 50)) {
            screen.setStage(screen.getStage() - 1);
        }
        if (screen.drawer.isTappedIn(490, 0, 200, 50)) {
            screen.setStage(screen.getStage() + 1);
        }
        if (screen.drawer.isTappedIn(860, 0, 200, 50)) {
            menuWindow.enable();
            state = 1;
        }
        // Applies a pending update and then clears flags 1 and 2, which removes the "[Cansel]"
        // markers that `drawMenu` shows beside the two server values.
        if (screen.drawer.isTappedIn(860, 200, 200, 50)) {
            screen.applyPendingUpdate();
            screen.clearFlag(1);
            screen.clearFlag(2);
        }
        // The left column is a single else-if chain of ten 200x50 boxes spaced 60 pixels apart
        // from y 0 to 540, so at most one request fires per call. Each branch then clears flags 1
        // and 2.
        if (screen.drawer.isTappedIn(0, 0, 200, 50)) {
            screen.checkDataReleaseNum();
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 60, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version0.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 120, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version1.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 180, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version2.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 240, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version3.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 300, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version4.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 360, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version5.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 420, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version6.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 480, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version7.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        } else if (screen.drawer.isTappedIn(0, 540, 200, 50)) {
            screen.postMessage("http://versions.example/app/lumo/get_version8.php");
            screen.clearFlag(1);
            screen.clearFlag(2);
        }
    }

    /**
     * Per-frame input step. It first scrolls each active window, then resets `enlarged`, then
     * dispatches on `state`, and finally disables drawer input whenever the resulting state is
     * nonzero, including a state entered in this same call.
     */
    public final void updateMenu(GameScreen screen) {
        if ((menuWindow != null) && menuWindow.active) {
            menuWindow.updateScroll(screen.drawer);
        }
        if ((dialogWindow != null) && dialogWindow.active) {
            dialogWindow.updateScroll(screen.drawer);
        }
        if ((listWindow != null) && listWindow.active) {
            listWindow.updateScroll(screen.drawer);
        }
        if ((achievementWindow != null) && achievementWindow.active) {
            achievementWindow.updateScroll(screen.drawer);
        }
        // Reset every frame; only a kind-1 hit below sets it again, so the highlight does not
        // stick after the touch ends.
        enlarged = false;

        switch (state) {
            case 0:
                // Kind 1 highlights the button and kind 2 opens the menu; any other kind leaves
                // the state at 0. The box is recomputed every frame, so letterbox or width changes
                // move it.
                switch (screen.drawer.hitTestKind(screen.painter.logicalWidth - screen.painter.letterboxX + touchOffsets[0], touchOffsets[1], touchOffsets[2], touchOffsets[3])) {
                    case 1:
                        enlarged = true;
                        break;
                    case 2:
                        menuWindow.enable();
                        if (menuWindow != null) {
                            // Copies live `screen` fields into column 1 so the captions match
                            // current settings on every opening. Row 25 gets `screen.cursor`,
                            // which row 25's cycling keeps within 0..4.
                            menuWindow.setValue(2, 1, screen.debugInfoVisible ? 1 : 0);
                            menuWindow.setValue(3, 1, screen.busy ? 1 : 0);
                            menuWindow.setValue(4, 1, screen.flagC ? 1 : 0);
                            menuWindow.setValue(5, 1, screen.confirmed ? 1 : 0);
                            menuWindow.setValue(6, 1, screen.canSave ? 1 : 0);
                            menuWindow.setValue(7, 1, screen.bgmPlaying ? 1 : 0);
                            menuWindow.setValue(8, 1, screen.hasHold ? 1 : 0);
                            menuWindow.setValue(9, 1, screen.busy2 ? 1 : 0);
                            menuWindow.setValue(10, 1, screen.battleActive ? 1 : 0);
                            menuWindow.setValue(13, 1, screen.debugMode ? 1 : 0);
                            menuWindow.setValue(14, 1, screen.debugGridVisible ? 1 : 0);
                            menuWindow.setValue(15, 1, screen.flagA ? 1 : 0);
                            menuWindow.setValue(16, 1, screen.debugImagesVisible ? 1 : 0);
                            menuWindow.setValue(18, 1, screen.flagG ? 1 : 0);
                            menuWindow.setValue(19, 1, screen.flagD ? 1 : 0);
                            menuWindow.setValue(21, 1, screen.active2 ? 1 : 0);
                            menuWindow.setValue(25, 1, screen.cursor);
                            try {
                                // Rebuilds each caption as caption plus suffix `value + 1`; for
                                // example, row 2 with value 1 picks suffix index 2. A value whose
                                // suffix index exceeds the row's length throws, and the catch
                                // skips the remaining captions and reports.
                                menuWindow.setItemText(2, menuLabels[2][0] + menuLabels[2][menuWindow.getValue(2, 1) + 1]);
                                menuWindow.setItemText(3, menuLabels[3][0] + menuLabels[3][menuWindow.getValue(3, 1) + 1]);
                                menuWindow.setItemText(4, menuLabels[4][0] + menuLabels[4][menuWindow.getValue(4, 1) + 1]);
                                menuWindow.setItemText(5, menuLabels[5][0] + menuLabels[5][menuWindow.getValue(5, 1) + 1]);
                                menuWindow.setItemText(6, menuLabels[6][0] + menuLabels[6][menuWindow.getValue(6, 1) + 1]);
                                menuWindow.setItemText(7, menuLabels[7][0] + menuLabels[7][menuWindow.getValue(7, 1) + 1]);
                                menuWindow.setItemText(8, menuLabels[8][0] + menuLabels[8][menuWindow.getValue(8, 1) + 1]);
                                menuWindow.setItemText(9, menuLabels[9][0] + menuLabels[9][menuWindow.getValue(9, 1) + 1]);
                                menuWindow.setItemText(10, menuLabels[10][0] + menuLabels[10][menuWindow.getValue(10, 1) + 1]);
                                menuWindow.setItemText(13, menuLabels[13][0] + menuLabels[13][menuWindow.getValue(13, 1) + 1]);
                                menuWindow.setItemText(14, menuLabels[14][0] + menuLabels[14][menuWindow.getValue(14, 1) + 1]);
                                menuWindow.setItemText(15, menuLabels[15][0] + menuLabels[15][menuWindow.getValue(15, 1) + 1]);
                                menuWindow.setItemText(16, menuLabels[16][0] + menuLabels[16][menuWindow.getValue(16, 1) + 1]);
                                menuWindow.setItemText(17, menuLabels[17][0] + menuLabels[17][menuWindow.getValue(17, 1) + 1]);
                                menuWindow.setItemText(18, menuLabels[18][0] + menuLabels[18][menuWindow.getValue(18, 1) + 1]);
                                menuWindow.setItemText(19, menuLabels[19][0] + menuLabels[19][menuWindow.getValue(19, 1) + 1]);
                                menuWindow.setItemText(21, menuLabels[21][0] + menuLabels[21][menuWindow.getValue(21, 1) + 1]);
                                menuWindow.setItemText(25, menuLabels[25][0] + menuLabels[25][menuWindow.getValue(25, 1) + 1]);
                            } catch (Exception exc) {
                                final String dList_error = "dList error:" + exc;
                                GameScreen.reportN();
                            }
                        }
                        // Entering state 1 frees the flag grid and the achievement window, so the
                        // next sub-window opened is rebuilt from current game data.
                        state = 1;
                        if (listWindow != null) {
                            listWindow.clearData();
                            listWindow = null;
                        }
                        if (achievementWindow != null) {
                            achievementWindow.clearData();
                            achievementWindow = null;
                        }
                        break;
                }
                break;
            // Each tap steps a bias by 0.01 using 200x200 boxes: Y in the top row, X in the row at
            // y 300. Clamping runs after both steps, for example 0.37 + 0.01 = 0.38, which is
            // clamped to 0.375. The `<= 0` checks also absorb float drift below zero from repeated
            // 0.01 steps.
            case 9:
                if (screen.drawer.isTappedIn(270, 0, 200, 200)) {
                    screen.painter.biasY -= 0.01f;
                }
                if (screen.drawer.isTappedIn(490, 0, 200, 200)) {
                    screen.painter.biasY += 0.01f;
                }
                if (screen.painter.biasY >= 0.375f) {
                    screen.painter.biasY = 0.375f;
                }
                if (screen.painter.biasY <= 0.f) {
                    screen.painter.biasY = 0.f;
                }
                if (screen.drawer.isTappedIn(270, 300, 200, 200)) {
                    screen.painter.biasX -= 0.01f;
                }
                if (screen.drawer.isTappedIn(490, 300, 200, 200)) {
                    screen.painter.biasX += 0.01f;
                }
                if (screen.painter.biasX >= 2.375f) {
                    screen.painter.biasX = 2.375f;
                }
                if (screen.painter.biasX <= 0.f) {
                    screen.painter.biasX = 0.f;
                }
                // Returns to the main list without disabling anything. The fade then rises again
                // because `drawMenu` fades in for every state other than 0 and 9.
                if (screen.drawer.isTappedIn(860, 0, 200, 200)) {
                    menuWindow.enable();
                    state = 1;
                }
                break;
            case 1: {
                // Negative means no row was touched this frame. `code` stays 0 unless the
                // outside-touch test below sets it to 1 to close.
                final int scan1 = menuWindow.findTouchedItem(screen.drawer);
                int code = 0;
                if (scan1 >= 0) {
                    switch (scan1) {
                        // Builds the flag grid once: 2800 cells, each showing "" when the `hud`
                        // flag is clear and a full-width space when it is set, with the flag
                        // number in column 0. Cells are added in flag order, so state 6 can use
                        // the touched index directly as the flag number.
                        case 1: {
                            if (listWindow == null) {
                                listWindow = new SelectableListMenu(screen, screen.painter);
                                listWindow.initialize(2800, 3);
                                listWindow.setOrigin(60, 80);
                                listWindow.setGrid(6, 10);
                                listWindow.gapY = 20;
                                listWindow.setCellSize(100, 80);
                                listWindow.setGap(8, 8);
                                listWindow.flingLimit = 60;
                                listWindow.setStartIndex(0);
                                int flag = 0;
                                while (flag < 2800) {
                                    int menuRow = !screen.hud.isFlagSet(flag) ? listWindow.addItem("") : listWindow.addItem("　");
                                    listWindow.setValue(menuRow, 0, flag);
                                    ++flag;
                                }
                            }
                            listWindow.enable();
                            listWindow.setSelectedIndex(0);
                            menuWindow.disable();
                            state = 6;
                            break;
                        }
                        // Toggle pattern shared by the rows below: flip column 1, store the result
                        // in the matching `screen` field, which is the field loaded at opening,
                        // rebuild the caption, then log. Turning row 2 off also hides the corner
                        // icon in `drawMenu`, though the button's hit test still runs.
                        case 2: {
                            screen.debugInfoVisible = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debugNoDisp = "debugNoDisp:" + screen.debugInfoVisible + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 3: {
                            screen.busy = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String noTalk = "noTalk:" + screen.busy + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 4: {
                            screen.flagC = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String string_maphit = "maphit:" + screen.flagC + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 5: {
                            screen.confirmed = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debugNoCrackCheck = "debugNoCrackCheck:" + screen.confirmed + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 6: {
                            screen.canSave = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debug_touchDraw = "debug_touchDraw:" + screen.canSave + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 8: {
                            screen.hasHold = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debugBtlDebug = "debugBtlDebug:" + screen.hasHold + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 9: {
                            screen.busy2 = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debugItem100 = "debugItem100:" + screen.busy2 + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 10: {
                            screen.battleActive = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debug_EnemyNameOn = "debug_EnemyNameOn:" + screen.battleActive + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 12: {
                            int item = 0;
                            // Adds 1 to each item of the table.
                            while (item < screen.itemStock.length) {
                                HpStatus.addHp(screen, item, 1);
                                ++item;
                            }
                            break;
                        }
                        case 13: {
                            screen.debugMode = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debugBtlMikataMuteki = "debugBtlMikataMuteki:" + screen.debugMode + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 14: {
                            screen.debugGridVisible = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debugFPSchange = "debugFPSchange:" + screen.debugGridVisible + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        case 16: {
                            screen.debugImagesVisible = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String string_imageDisp = "debugImageDisp:" + screen.debugImagesVisible + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        // Reuses `achievementWindow` if one already exists; otherwise it takes the
                        // layout from `buildLayout(39)`. In state 8 each tap adds 1 to the entry
                        // stored in the tapped row's column 0.
                        case 20: {
                            if (achievementWindow == null) {
                                achievementWindow = screen.buildLayout(39);
                            }
                            achievementWindow.enable();
                            achievementWindow.setSelectedIndex(0);
                            menuWindow.disable();
                            state = 8;
                            break;
                        }
                        case 21: {
                            screen.active2 = toggleOption(scan1);
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String debugDame10 = "debugDame10:" + screen.active2 + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            break;
                        }
                        // Achievement i is bit i % 8 of `flags2[20 + i / 8]`; for example i = 10
                        // is `flags2[21]` bit 2 (mask 4), and the 18 entries span
                        // `flags2[20..22]`. Column 1 is 1 when the bit is clear and 0 when it is
                        // set, so a clear bit shows suffix index 2.
                        case 24: {
                            int item = 0;
                            if (achievementWindow == null) {
                                achievementWindow = new SelectableListMenu(screen, screen.painter);
                                achievementWindow.initialize(18, 3);
                                achievementWindow.setOrigin(400, 72);
                                achievementWindow.setGrid(8, 2);
                                achievementWindow.gapY = 36;
                                achievementWindow.setGap(20, 0);
                                achievementWindow.setGap(8, 8);
                                achievementWindow.flingLimit = 60;
                                achievementWindow.setStartIndex(0);
                                while (item < 18) {
                                    int menuRow = achievementWindow.addItem("");
                                    achievementWindow.setValue(menuRow, 0, item);
                                    if ((screen.flags2[20 + (item / 8)] & 1 << item % 8) == 0) {
                                        achievementWindow.setValue(menuRow, 1, 1);
                                    } else {
                                        achievementWindow.setValue(menuRow, 1, 0);
                                    }
                                    achievementWindow.setItemText(menuRow, "実績" + (item + 1) + menuLabels[24][achievementWindow.getValue(menuRow, 1) + 1]);
                                    ++item;
                                }
                                achievementWindow.disable();
                            }
                            achievementWindow.enable();
                            achievementWindow.setSelectedIndex(0);
                            menuWindow.disable();
                            state = 10;
                            break;
                        }
                        // Cycles 0, 1, 2, 3, 4, then back to 0 (4 + 1 = 5 wraps to 0), matching
                        // the five suffixes of row 25. The new value goes to `screen.cursor`
                        // before the three refresh calls, which run in this order and end by
                        // applying the screen ratio.
                        case 25: {
                            int val = menuWindow.getValue(scan1, 1) + 1;
                            if ((val >= 5)) {
                                val = 0;
                            }
                            menuWindow.setValue(scan1, 1, val);
                            screen.cursor = val;
                            menuWindow.setItemText(scan1, menuLabels[scan1][0] + menuLabels[scan1][menuWindow.getValue(scan1, 1) + 1]);
                            final String string_Gamenhi = "debugGamenhi:" + screen.cursor + "  " + menuWindow.getValue(scan1, 1);
                            GameScreen.reportL();
                            screen.applyActiveStates();
                            screen.updateAllSlots();
                            screen.applyScreenRatio(screen.cursor);
                            break;
                        }
                        case 26:
                            // Passes the largest int, so any limiting is done by addReward.
                            screen.addReward(Integer.MAX_VALUE);
                            break;
                        // Same maximal amount as row 26 but sent to `addPoints`; row 46 sends only
                        // 10 through the same method.
                        case 27:
                            screen.addPoints(Integer.MAX_VALUE);
                            break;
                        case 28: {
                            int index = 0;
                            // Covers enemies[0..449], so that array must hold at least 450
                            // entries. Only active entries get the experience. applyActiveStates
                            // then runs once after the loop.
                            while (index < 450) {
                                BattleStats battleStats = screen.enemies[index];
                                if (battleStats.active) {
                                    battleStats.addExp(screen, Integer.MAX_VALUE);
                                }
                                ++index;
                            }
                            screen.applyActiveStates();
                            break;
                        }
                        // For each index of `enemies2`, `activateSlot` returns a slot number. When
                        // that number is at or beyond `getSlotCapacity()`, the `enemies` entry
                        // with that number is marked inactive. A NullPointerException from the
                        // recount, such as a null `classMenu`, is swallowed so the action still
                        // completes.
                        case 29: {
                            int index = 0;
                            while (index < screen.enemies2.length) {
                                int comparable = screen.activateSlot(index, 1, 0);
                                if (comparable >= screen.getSlotCapacity()) {
                                    screen.enemies[comparable].active = false;
                                }
                                ++index;
                            }
                            try {
                                screen.classMenu.countVisibleUnits();
                            } catch (NullPointerException ignored) {
                            }
                            break;
                        }
                        // Unlocks ids 0..449, one per call, each passed in a new one-element
                        // array, then recounts the class units like row 29.
                        case 30: {
                            int index = 0;
                            while (index < 450) {
                                screen.unlockIds(new int[] { index });
                                ++index;
                            }
                            try {
                                screen.classMenu.countVisibleUnits();
                            } catch (NullPointerException ignored) {

                            }
                            break;
                        }
                        case 31:
                            screen.startTimer();
                            break;
                        // Zeroes `attackCounts[0..10]`, so that array needs at least 11 entries,
                        // then resets `creditsScreen`, ignoring a NullPointerException.
                        case 32: {
                            int index = 0;
                            while (index < 11) {
                                screen.attackCounts[index] = 0;
                                ++index;
                            }
                            try {
                                screen.creditsScreen.reset();
                            } catch (NullPointerException ignored) {

                            }
                            break;
                        }
                        // Calls `buyItem(dex, true)` once per index of `encounters`, then resets
                        // `creditsScreen` as row 32 does.
                        case 33: {
                            for (int dex = 0; dex < screen.encounters.length; ++dex) {
                                screen.buyItem(dex, true);
                            }
                            try {
                                screen.creditsScreen.reset();
                            } catch (NullPointerException ignored) {

                            }
                            break;
                        }
                        case 34:
                            screen.addFeverStock(1);
                            break;
                        case 35:
                            screen.resetTimers();
                            break;
                        case 36: {
                            for (int dex = 0; dex < 450; ++dex) {
                                screen.isOccupied(dex);
                                // Reads questTable.statTable[dex][0] for dex 0..449, so `statTable` needs
                                // at least 450 rows.
                                screen.setFlagBit((true), screen.questTable.statTable[dex][0]);
                            }
                            break;
                        }
                        case 37:
                            screen.saveToCloud(true);
                            break;
                        case 38:
                            screen.backupData();
                            break;
                        case 39:
                            screen.clearSessionHandlers();
                            break;
                        case 40:
                            screen.resetAllData();
                            break;
                        case 41:
                            // 60 * 60 * 1000 = 3,600,000 milliseconds, one hour; the product fits
                            // in an int.
                            screen.playTimeMillis += 60 * 60 * 1000;
                            break;
                        case 42:
                            // Adds 50 to record slot 49, so `records` needs at least 50 entries.
                            screen.records[49] += 50;
                            break;
                        // Runs four passes in this order: `checkFlag8` over 0..509, `toggleFlag`
                        // over 0..509, `markEnemyDiscovered` over 0..499, and `bitFlag(1, 0, i)`
                        // over 0..1499.
                        case 43: {
                            int index = 0;
                            while (index < 510) {
                                screen.checkFlag8(index);
                                ++index;
                            }
                            index = 0;
                            while (index < 510) {
                                screen.toggleFlag(index);
                                ++index;
                            }
                            index = 0;
                            while (index < 500) {
                                screen.markEnemyDiscovered(index);
                                ++index;
                            }
                            index = 0;
                            while (index < 1500) {
                                screen.bitFlag(1, 0, index);
                                ++index;
                            }
                            break;
                        }
                        // Clears grids 7, 8, 1 and 0, in that order.
                        case 44:
                            screen.clearGrid(7);
                            screen.clearGrid(8);
                            screen.clearGrid(1);
                            screen.clearGrid(0);
                            break;
                        // Uses a fixed count of 1200 indices, unlike row 12, which loops to
                        // `itemStock.length`.
                        case 45: {
                            int index = 0;
                            while (index < 1200) {
                                HpStatus.reduceHp(screen, index, 1);
                                ++index;
                            }
                            break;
                        }
                        case 46:
                            screen.addPoints(10);
                            break;
                        case 47:
                            screen.startStage(0);
                            screen.resetCounter2();
                            break;
                        case 48:
                            screen.flags2[19] = 0;
                            break;
                        // Rows 49 to 51 hide the list and switch to text panels 20 to 22. Each
                        // panel's close box at (860, 0) re-enables the list and returns to state
                        // 1.
                        case 49: {
                            menuWindow.disable();
                            state = 20;
                            break;
                        }
                        case 50: {
                            menuWindow.disable();
                            state = 21;
                            break;
                        }
                        case 51: {
                            menuWindow.disable();
                            state = 22;
                            break;
                        }
                        case 52:
                            screen.applyTimePenalty();
                            break;
                        case 53:
                            screen.setStateClosing();
                            break;
                        case 54:
                            screen.resetTimerState();
                            break;
                        case 55: {
                            // Clears the saved states of both gacha generators, so they are reseeded.
                            screen.gridMenu.randoms[0].stateA = 0;
                            screen.gridMenu.randoms[0].stateB = 0;
                            screen.gridMenu.randoms[0].stateC = 0;
                            screen.gridMenu.randoms[0].stateD = 0;
                            screen.gridMenu.randoms[1].stateA = 0;
                            screen.gridMenu.randoms[1].stateB = 0;
                            screen.gridMenu.randoms[1].stateC = 0;
                            screen.gridMenu.randoms[1].stateD = 0;
                            break;
                        }
                        // The rows without a case are 0, 7, 11, 15, 17, 18, 19, 22 and 23, all
                        // blank placeholders, so taps on them do nothing.
                        default:
                            break;
                    }
                } else {
                    // A touch on the screen but outside the window closes it.
                    int x1 = menuWindow.originX - (menuWindow.gapX + 32) * 2;
                    // The keep-open box extends `(gapX + 32) * 2` left and `gapX * 2` up, and adds
                    // twice those margins to the content size. With `gapX` 8 and origin (100, 80):
                    // x1 = 20, y1 = 64, width = contentWidth + 160, height = contentHeight + 32.
                    int y1 = menuWindow.originY - menuWindow.gapX * 2;
                    int x2 = menuWindow.contentWidth + (menuWindow.gapX + 32) * 4;
                    int y2 = menuWindow.contentHeight + menuWindow.gapX * 4;
                    // These two locals hold the letterbox offsets, not fixed values. The 1138x768
                    // box starting at minus those offsets covers the whole screen, so any touch on
                    // screen outside the keep-open box counts.
                    int constant0 = screen.painter.letterboxX;
                    int constant640 = screen.painter.letterboxY;
                    if (screen.drawer.isTappedIn(-constant0, -constant640, 1138, 768) && !screen.drawer.isTappedIn(x1, y1, x2, y2)) {
                        code = 1;
                    }
                }
                // Closing from the main list returns all the way to state 0, and the fade then
                // runs down again.
                if (code == 1) {
                    menuWindow.disable();
                    state = 0;
                }
                break;
            }
            // Same close test as the main list, but closing returns to state 1. A touched row
            // instead leaves the debug menu entirely: both windows are disabled and the state goes
            // to 0.
            case 5: {
                int scan1 = dialogWindow.findTouchedItem(screen.drawer);
                int code = 0;
                if (scan1 >= 0) {
                    code = 2;
                } else {
                    int x1 = dialogWindow.originX - (dialogWindow.gapX + 32) * 2;
                    int y1 = dialogWindow.originY - dialogWindow.gapX * 2;
                    int x2 = dialogWindow.contentWidth + (dialogWindow.gapX + 32) * 4;
                    int y2 = dialogWindow.contentHeight + dialogWindow.gapX * 4;
                    int constant0 = screen.painter.letterboxX;
                    int constant640 = screen.painter.letterboxY;
                    if (screen.drawer.isTappedIn(-constant0, -constant640, 1138, 768) && !screen.drawer.isTappedIn(x1, y1, x2, y2)) {
                        code = 1;
                    }
                }
                if (code == 1) {
                    dialogWindow.disable();
                    menuWindow.enable();
                    state = 1;
                }
                if (code == 2) {
                    // Rows 0 to 2 enter game state 20 at chapter 50, step 0, with the row stored
                    // in `counters2[76]`; for example row 1 stores 1. Higher rows enter the area
                    // with that number at (310, 210).
                    if (scan1 < 3) {
                        screen.enterState(20);
                        screen.currentChapter = 50;
                        screen.chapterStep = 0;
                        screen.counters2[76] = scan1 + 0;
                    } else {
                        screen.enterAreaWithEffect(scan1 + 0, 310, 210, 0);
                    }

                    dialogWindow.disable();
                    menuWindow.disable();
                    state = 0;
                }
                break;
            }
            // The cell text is the only on/off record kept here: "" means clear and a full-width
            // space means set. Each tap flips both the text and the `hud` flag. The window stays
            // open for more taps, and closing keeps it allocated, so reopening shows the same
            // cells.
            case 6: {
                int scan1 = listWindow.findTouchedItem(screen.drawer);
                int code = 0;
                if (scan1 >= 0) {
                    code = 2;
                } else {
                    int x1 = listWindow.originX - (listWindow.gapX + 32) * 2;
                    int y1 = listWindow.originY - listWindow.gapX * 2;
                    int x2 = listWindow.contentWidth + (listWindow.gapX + 32) * 4;
                    int y2 = listWindow.contentHeight + listWindow.gapX * 4;
                    int constant0 = screen.painter.letterboxX;
                    int constant640 = screen.painter.letterboxY;
                    if (screen.drawer.isTappedIn(-constant0, -constant640, 1138, 768) && !screen.drawer.isTappedIn(x1, y1, x2, y2)) {
                        code = 1;
                    }
                }
                if (code == 1) {
                    listWindow.disable();
                    menuWindow.enable();
                    state = 1;
                }
                if (code == 2) {
                    if (listWindow.getItemText(scan1).equals("")) {
                        listWindow.setItemText(scan1, "　");
                        screen.hud.setFlag(scan1);
                    } else {
                        listWindow.setItemText(scan1, "");
                        screen.hud.clearFlag(scan1);
                    }
                }
                break;
            }
            // Closing returns to the main list without freeing `achievementWindow`; a touched row
            // only calls `GameScreen.getMinRank()`.
            case 7: {
                int scan1 = achievementWindow.findTouchedItem(screen.drawer);
                int code = 0;
                if (scan1 >= 0) {
                    code = 2;
                } else {
                    int x1 = achievementWindow.originX - (achievementWindow.gapX + 32) * 2;
                    int y1 = achievementWindow.originY - achievementWindow.gapX * 2;
                    int x2 = achievementWindow.contentWidth + (achievementWindow.gapX + 32) * 4;
                    int y2 = achievementWindow.contentHeight + achievementWindow.gapX * 4;
                    int constant0 = screen.painter.letterboxX;
                    int constant640 = screen.painter.letterboxY;
                    if (screen.drawer.isTappedIn(-constant0, -constant640, 1138, 768) && !screen.drawer.isTappedIn(x1, y1, x2, y2)) {
                        code = 1;
                    }
                }
                if (code == 1) {
                    achievementWindow.disable();
                    menuWindow.enable();
                    state = 1;
                }
                if (code == 2) {
                    GameScreen.getMinRank();
                }
                break;
            }
            // Each tap adds 1 to the entry whose number is stored in the tapped row's column 0;
            // the window stays open for repeated taps. Closing frees the window so the next
            // opening rebuilds it.
            case 8: {
                int scan1 = achievementWindow.findTouchedItem(screen.drawer);
                int code = 0;
                if (scan1 >= 0) {
                    int index = achievementWindow.getValue(scan1, 0);
                    HpStatus.addHp(screen, index, 1);
                    code = 2;
                } else {
                    int x1 = achievementWindow.originX - (achievementWindow.gapX + 32) * 2;
                    int y1 = achievementWindow.originY - achievementWindow.gapX * 2;
                    int x2 = achievementWindow.contentWidth + (achievementWindow.gapX + 32) * 4;
                    int y2 = achievementWindow.contentHeight + achievementWindow.gapX * 4;
                    int constant0 = screen.painter.letterboxX;
                    int constant640 = screen.painter.letterboxY;
                    if (screen.drawer.isTappedIn(-constant0, -constant640, 1138, 768) && !screen.drawer.isTappedIn(x1, y1, x2, y2)) {
                        code = 1;
                    }
                }
                if (code == 1) {
                    achievementWindow.disable();
                    if (achievementWindow != null) {
                        achievementWindow.clearData();
                        achievementWindow = null;
                    }
                    menuWindow.enable();
                    state = 1;
                }
                break;
            }
            case 10: {
                int scan1 = achievementWindow.findTouchedItem(screen.drawer);
                int code = 0;
                if (scan1 >= 0) {
                    // Column 0 was set to the row number when the rows were built, so `index`
                    // equals `scan1` and the value and text updates below land on the touched row.
                    int index = achievementWindow.getValue(scan1, 0);
                    // A row showing 1 (bit clear) gets its bit set; otherwise the bit is cleared
                    // with mask `(1 << b) ^ 0xFF`. For example, index 10 does `flags2[21] |= 4` or
                    // `&= 0xFB`.
                    if (achievementWindow.getValue(index, 1) == 1) {
                        screen.flags2[20 + (index / 8)] |= 1 << index % 8;
                    } else {
                        screen.flags2[20 + (index / 8)] &= (1 << index % 8) ^ 0xFF;
                    }
                    // Column 1 is recomputed from the stored bit rather than flipped, so the
                    // caption always reflects `flags2` after the write.
                    if ((screen.flags2[20 + (index / 8)] & (1 << index % 8)) == 0) {
                        achievementWindow.setValue(index, 1, 1);
                    } else {
                        achievementWindow.setValue(index, 1, 0);
                    }
                    achievementWindow.setItemText(index, "実績" + (index + 1) + menuLabels[24][achievementWindow.getValue(index, 1) + 1]);
                    screen.updateMenuChoice();
                    code = 2;
                } else {
                    int x1 = achievementWindow.originX - (achievementWindow.gapX + 32) * 2;
                    int y1 = achievementWindow.originY - achievementWindow.gapX * 2;
                    int x2 = achievementWindow.contentWidth + (achievementWindow.gapX + 32) * 4;
                    int y2 = achievementWindow.contentHeight + achievementWindow.gapX * 4;
                    int constant0 = screen.painter.letterboxX;
                    int constant640 = screen.painter.letterboxY;
                    if (screen.drawer.isTappedIn(-constant0, -constant640, 1138, 768) && !screen.drawer.isTappedIn(x1, y1, x2, y2)) {
                        code = 1;
                    }
                }
                if (code == 1) {
                    achievementWindow.disable();
                    if (achievementWindow != null) {
                        achievementWindow.clearData();
                        achievementWindow = null;
                    }
                    menuWindow.enable();
                    state = 1;
                }
                break;
            }
            case 20:
                handleVersionMenu(screen);
                break;
            case 21:
                // The ifs in this panel are independent, so a touch is checked against every box
                // in the same call, even after close has set state 1.
                if (screen.drawer.isTappedIn(860, 0, 200, 50)) {
                    menuWindow.enable();
                    state = 1;
                }
                if (screen.drawer.isTappedIn(10, 0, 200, 50)) {
                    screen.support.registerWithServer();
                }
                if (screen.drawer.isTappedIn(10, 200, 200, 50)) {
                    screen.support.unregisterFromServer();
                }
                if (screen.drawer.isTappedIn(380, 0, 200, 50)) {
                    // Starts `GcmIntentService` with the extra `ALM_STATE` set to `almstart`, the
                    // same request the panel labels as its alert test.
                    Intent intent = new Intent(screen.activity, GcmIntentService.class);
                    intent.putExtra("ALM_STATE", "almstart");
                    screen.activity.startService(intent);
                }
                break;
            case 22:
                if (screen.drawer.isTappedIn(860, 0, 200, 50)) {
                    menuWindow.enable();
                    state = 1;
                }
                // Each box maps to one call on `screen`; the labels drawn in `drawMenu` case 22
                // sit at the same y values: 0, 150, 450 and 550.
                if (screen.drawer.isTappedIn(10, 0, 200, 50)) {
                    screen.startTimer();
                }
                if (screen.drawer.isTappedIn(10, 150, 200, 50)) {
                    screen.clearSessionHandlers();
                }
                if (screen.drawer.isTappedIn(10, 450, 200, 50)) {
                    screen.tryStartBonusB();
                }
                if (screen.drawer.isTappedIn(10, 550, 200, 50)) {
                    screen.resetTimerStart();
                }
                break;
        }
        // Runs after the switch, so a state entered this frame already blocks drawer input, and a
        // return to 0 this frame leaves input enabled.
        if (state > 0) {
            screen.drawer.disable();
        }
    }

    /**
     * Per-frame drawing: it moves the fade, draws the overlay for the current state, then calls
     * `draw()` on each non-null window in a fixed order (main, dialog, list, achievement), so
     * later windows paint over earlier ones.
     */
    public final void drawMenu(GameScreen screen) {
        // The backdrop fades out while the menu is closed and fades in while it is open.
        if ((state == 0) || (state == 9)) {
            // Closing from 180 goes 145, 110, 75, 40, 5, then is clamped to 0, so the fade takes
            // six frames.
            fadeAlpha -= 35;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
            }
        } else {
            fadeAlpha += 35;
            if (fadeAlpha >= 180) {
                fadeAlpha = 180;
            }
        }

        switch (state) {
            case 0:
                // The icon is drawn only while row 2's setting is on. It is tinted during the
                // kind-1 highlight and reset afterward so later draws are not tinted.
                if (screen.debugInfoVisible) {//デバッグ
                    if (enlarged) {
                        screen.painter.setColorRgb(3, 3, 3);
                    }
                    screen.painter.drawTextureAt(screen.images[133], screen.painter.logicalWidth - screen.painter.letterboxX + touchOffsets[0], touchOffsets[1], 0);
                    screen.painter.setColorRgb(1, 1, 1);
                }
                break;
            case 9:
                // Labels for the bias buttons of state 9, followed by the current Y and X values,
                // so each tap's 0.01 step is visible at once.
                screen.drawMessage2("-0.01", 430, 10, 4);
                screen.drawMessage2("+0.01", 530, 10, 0);
                final String msg_y = "Y:" + screen.painter.biasY;
                screen.drawMessage2(msg_y, 480, 140, 1);
                screen.drawMessage2("-0.01", 430, 310, 4);
                screen.drawMessage2("+0.01", 530, 310, 0);
                final String msg_x = "X:" + screen.painter.biasX;
                screen.drawMessage2(msg_x, 480, 440, 1);
                screen.drawMessage2("閉じる", 860, 10, 0);
                break;
            case 20:
                drawFadeBackdrop(screen);
                screen.drawMessage2("-1", 430, 10, 4);
                screen.drawMessage2("+1", 530, 10, 0);
                final String msg_GameDataVer = "GameDataVer:" + screen.getStage();
                screen.drawMessage2(msg_GameDataVer, 480, 140, 1);
                // "[Cansel]" appears while flag 1 or 2 is set; every request or update button in
                // `handleVersionMenu` clears both flags.
                final String msg_ServerGameDataVer0 = "ServerGameDataVer1:" + screen.getTimerValue(0) + (screen.isFlagSet(1) ? "[Cansel]" : "");
                screen.drawMessage2(msg_ServerGameDataVer0, 480, 180, 1);
                String msg_ServerGameDataVer1 = "ServerGameDataVer2:" + screen.getTimerValue(1) + (screen.isFlagSet(2) ? "[Cansel]" : "");
                screen.drawMessage2(msg_ServerGameDataVer1, 480, 210, 1);
                screen.drawMessage2("閉じる", 860, 10, 0);
                screen.drawMessage2("更新する", 860, 200, 0);
                screen.drawMessage2("通信する(通常)", 20, 10, 0);
                screen.drawMessage2("通信する(Ver.0)", 20, 70, 0);
                screen.drawMessage2("通信する(Ver.1)", 20, 130, 0);
                screen.drawMessage2("通信する(Ver.2)", 20, 190, 0);
                screen.drawMessage2("通信する(Ver.3)", 20, 250, 0);
                screen.drawMessage2("通信する(Ver.4)", 20, 310, 0);
                screen.drawMessage2("通信する(Ver.5)", 20, 370, 0);
                screen.drawMessage2("通信する(Ver.6)", 20, 430, 0);
                screen.drawMessage2("通信する(Ver.7)", 20, 490, 0);
                screen.drawMessage2("通信する(Ver.8)", 20, 550, 0);
                break;
            case 21: {
                drawFadeBackdrop(screen);
                String line = "bGCM_OK:" + screen.support.gcmOk;
                screen.drawMessage2(line, 480, 140, 1);
                // Shows the stored GCM flag and the status code returned by
                // `GooglePlayServicesUtil.isGooglePlayServicesAvailable`.
                line = "bGCM_PLAY_SERVICE_AVAILABILITY:" + com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(screen.activity);
                screen.drawMessage2(line, 480, 180, 1);
                screen.drawMessage2("閉じる", 860, 10, 0);
                screen.drawMessage2("GCMへ登録", 50, 10, 0);
                screen.drawMessage2("GCMから削除", 50, 200, 0);
                screen.drawMessage2("アラートテスト", 380, 10, 0);
                break;
            }
            case 22: {
                drawFadeBackdrop(screen);
                // Shows the session key next to the current formatted date and time, to compare
                // them while testing the four buttons below.
                String sb = "ServerTime:" + screen.getSessionKey();
                screen.drawMessage2(sb, 480, 300, 1);
                sb = "CurrentPseudoServerTime:" + screen.formatCurrentDateTime();
                screen.drawMessage2(sb, 480, 340, 1);
                screen.drawMessage2("閉じる", 860, 10, 0);
                screen.drawMessage2("サーバー時刻取得通信", 50, 10, 0);
                screen.drawMessage2("サーバー時刻クリア", 50, 150, 0);
                screen.drawMessage2("サーバー時刻検証用取得通信", 50, 450, 0);
                screen.drawMessage2("ServerTime不具合状態", 50, 550, 0);
                break;
            }
            // States 1, 5, 6, 7, 8 and 10 draw only the backdrop here; their windows are drawn
            // over it below.
            default:
                drawFadeBackdrop(screen);
                break;
        }

        if (menuWindow != null) {
            menuWindow.draw();
        }
        if (dialogWindow != null) {
            dialogWindow.draw();
        }
        if (listWindow != null) {
            listWindow.draw();
        }
        if (achievementWindow != null) {
            achievementWindow.draw();
        }
    }
}
