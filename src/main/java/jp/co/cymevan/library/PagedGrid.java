/*
 * Keeps a fixed-capacity list of items (text plus per-item integer values), lays them out as cells
 * in a grid of columns by visible rows, scrolls through it row by row with touch-driven inertia,
 * and leaves all drawing to subclass hooks. Call initialize first; it allocates the arrays and
 * sets defaults. Then configure with setGrid, setCellSize and setGap, and fill with addItem. Each
 * frame, updateScroll turns input into scrollRow (the top visible row) and scrollOffset (the pixel
 * remainder within one row). findTouchedItem and findLongPressedItem map touches to item indexes,
 * and draw renders the rows in view. The selection is stored as selectedColumn/selectedRow, and
 * its item index is column + row * columns. Hotspots are separate rectangles that setHotspotCount
 * allocates and checkHotspots tests.
 */
package jp.co.cymevan.library;

import android.graphics.Rect;

/**
 * 汎用グリッド/リストコンポーネント。
 *
 * 複数レイアウトモード（リスト/グリッド/ループ）に対応し、
 * スクロール・ドラッグ・スナップ処理を内包する。
 *
 * レイアウトモード:
 * - LAYOUT_TEXT_LIST (0): テキスト項目のリスト
 * - LAYOUT_ICON_GRID (1): 項目データを渡して描画するグリッド
 * - LAYOUT_INDICATOR_LIST (2): 座標のみを渡して描画するリスト
 * - LAYOUT_LOOP_GRID (3): 折り返しグリッド
 */
public abstract class PagedGrid {

    // 最大項目数
    private int capacity;

    // 選択位置（列・行）
    public int selectedColumn;
    /**
     * Both are absolute grid coordinates, not relative to scrollRow; scrolling code shifts
     * selectedRow by the number of rows scrolled.
     */
    public int selectedRow;

    // ---- タッチ・慣性 ----
    public float damping = 0.5f;
    /**
     * Each frame without a drag, velocity is multiplied by this value.
     */
    public float snapThreshold = 4.0f;
    /**
     * Pixels per frame that the snap step moves scrollOffset once speed drops below snapThreshold.
     */
    public int snapStep = 3;
    /**
     * Maximum overscroll in pixels allowed at either end of a non-loop list.
     */
    public int edgeLimit = 3;

    /**
     * Per-frame finger movement that is added into velocity; it decays to 90% every frame, so it
     * keeps feeding velocity after release.
     */
    protected float accel = 0.0f;
    protected float velocity = 0.0f;
    /**
     * -100 means no touch Y has been recorded yet for the current drag.
     */
    protected int lastTouch = -100;

    /**
     * Pixel shift subtracted from every cell top; after rows are taken out of it, it stays within
     * one pageStep.
     */
    protected int scrollOffset;
    /**
     * Raised while moving and lowered while idle, then clamped to 0..1 in updateScroll; the start
     * value of 1.5 is clamped on the first moving frame.
     */
    public float scrollbarAlpha;

    // ---- インタラクション状態 ----
    private int layoutMode;
    public int flingLimit;
    public boolean active;
    public boolean cellHit = false;
    public boolean interacting = false;

    // スクロールバー位置の固定値（cacheKey >= 0 のとき有効）
    private int cacheKey = -1;
    private int cachedPosition;
    private int startIndex;
    private int currentItem;
    /**
     * A value >= 0 also disables dragging in updateScroll.
     */
    private int lockedIndex = -1;
    private int fillLimit;

    // ---- データストレージ（2次元: セル×列） ----

    // リスト項目テキスト/設定/ID（シングルカラム）
    private String[][] cellTexts;
    private int[][] cellOptions;
    private int[][] cellFlags;
    private int textColumns;

    // 項目ごとの整数値（マルチカラム）
    private int[][] cellValues;
    private int valueColumns;

    // ホットスポット矩形 [x, y, width, height] × 項目数
    private int[][] hotspotRects;
    // ホットスポットヒット判定結果
    public boolean[] hitFlags;
    // ホットスポットタグ
    private String[] tags;
    // ホットスポット関連値
    private int[] hotspotValues;
    private int hotspotCount;

    // 項目ごとの行番号
    private int[] itemRow;
    // 項目ごとの列番号
    private int[] itemColumn;
    // 項目ごとの有効フラグ（無効項目の選択は -2 を返す）
    private boolean[] itemVisible;

    // ---- スクロールバー寸法 ----
    private int minThumbSize = 40;

    // ---- レイアウト寸法 ----
    public int originX;
    public int originY;
    public int cellWidth;
    public int cellHeight;
    public int gapX;
    public int gapY;

    // 列数/表示行数/総行数/先頭行
    public int columns;
    public int visibleRows;
    public int rowCount;
    public int scrollRow;

    // 項目カウント
    private int itemCount;
    private int focusIndex;

    // 表示領域サイズと1行分の移動量（updateSize で計算）
    public int contentWidth;
    public int contentHeight;
    public int pageStep;

    private int[] xHistory = new int[100];
    private int[] yHistory = new int[100];
    private int[] timeHistory = new int[100];
    private int[] speedHistory = new int[100];

    public boolean locked;
    // 有効フラグ
    public boolean enabled;

    // 内部カウンタ
    private int spareA = 0;
    private int spareB = 0;
    /**
     * Counts frames the touch is held in the content area; it jumps to 10 once the finger has
     * moved more than 8 pixels vertically.
     */
    private int dragFrames = 0;
    private boolean clickBlocked = false;
    /**
     * Consecutive findLongPressedItem calls that matched a held cell; reset on selection change or
     * when no cell matches.
     */
    private int hitCount = 0;

    // ---- レイアウトモード定数 ----
    public static final int LAYOUT_TEXT_LIST = 0;       // テキスト項目リスト
    public static final int LAYOUT_ICON_GRID = 1;       // アイコングリッド
    public static final int LAYOUT_INDICATOR_LIST = 2;  // インジケータ付きリスト
    public static final int LAYOUT_LOOP_GRID = 3;       // ループグリッド

    /**
     * コンポーネントを初期化する。
     *
     * @param maxItems     最大項目数
     * @param valueColumns 値カラム数
     */
    public final void initialize(int maxItems, int valueColumns) {
        // Drops the previous arrays before they are reallocated.
        clearData();
        capacity = maxItems;
        fillLimit = maxItems + 1;
        textColumns = 1;

        // テキストデータ配列の確保
        cellTexts = new String[maxItems + 2][1];
        cellOptions = new int[maxItems + 2][1];
        cellFlags = new int[maxItems + 2][1];

        // マルチカラム値配列の確保
        this.valueColumns = valueColumns;
        cellValues = new int[maxItems + 2][valueColumns];

        // 項目ごとの行・列・有効フラグ
        itemRow = new int[maxItems + 2];
        itemColumn = new int[maxItems + 2];
        itemVisible = new boolean[maxItems + 2];

        // ホットスポット
        hotspotRects = null;
        hitFlags = null;
        hotspotValues = null;
        hotspotCount = 0;
        itemCount = 0;

        // 座標・レイアウト
        originX = 0;
        originY = 0;
        // Defaults of 1 column by 3 rows, 50x30 cells and 5 px gaps give contentWidth 50,
        // contentHeight 3*35-5 = 100 and pageStep 35 after updateSize.
        visibleRows = 3;
        columns = 1;
        cellWidth = 50;
        cellHeight = 30;
        gapX = 5;
        gapY = 5;
        focusIndex = -1;
        scrollRow = 0;
        selectedColumn = 0;
        selectedRow = 0;

        // レイアウト/慣性
        layoutMode = LAYOUT_TEXT_LIST;
        accel = 0;
        velocity = 0;
        scrollOffset = 0;
        lastTouch = -100;
        flingLimit = 80;

        // Must come after the grid and cell values above, because updateSize derives from them.
        updateSize();

        // フラグ
        enabled = false;
        active = false;
        locked = false;
        cellHit = false;
        interacting = false;
        startIndex = 0;
        scrollbarAlpha = 1.5f;

        // Ceiling division of items by columns; this is 0 here because itemCount was just reset.
        rowCount = (itemCount + (columns - 1)) / columns;

        // 継承クラス向け初期化フック
        onInitialized();
    }

    // ---- 継承クラス向け初期化コールバック ----

    /** 初期化完了時にコールされる（継承クラスでオーバーライド） */
    public void onInitialized() {
    }

    // ---- アクセサ/セッター ----

    /**
     * ホットスポットのタグと関連値を設定。
     */
    public final void setHotspot(int index, String tag, int relatedValue) {
        // Requires setHotspotCount first; index must be below the hotspot count.
        tags[index] = tag;
        hotspotValues[index] = relatedValue;
    }

    /**
     * 先頭の項目を削除し、以降の項目を詰める。
     *
     * @return 削除後の項目数（項目が無い場合は0）
     */
    public final int removeFirstItem() {
        // Nothing to remove; the selection and scroll are left as they are.
        if (itemCount == 0) return 0;

        // Each slot takes the next one's data, the last one taking the spare slot past the end.
        for (int i = 0; i < itemCount; i++) {
            int next = i + 1;

            // テキストデータをシフト
            for (int c = 0; c < textColumns; c++) {
                cellTexts[i][c] = cellTexts[next][c];
                cellOptions[i][c] = cellOptions[next][c];
                cellFlags[i][c] = cellFlags[next][c];
            }

            // 値データをシフト
            for (int c2 = 0; c2 < valueColumns; c2++) {
                cellValues[i][c2] = cellValues[i + 1][c2];
            }
        }

        itemCount--;
        // For example, 7 items in 3 columns leave 6 after removal, so rowCount goes from 3 to 2.
        rowCount = (itemCount + (columns - 1)) / columns;

        // 選択位置が範囲外なら制限
        if (selectedColumn + selectedRow * columns >= itemCount) {
            selectedColumn = Math.max(itemCount - 1, 0) % columns;
            selectedRow = Math.max(itemCount - 1, 0) / columns;
        }

        // Clamps the top row again for the smaller rowCount.
        scrollToRow(scrollRow);
        return itemCount;
    }

    // ---- スクロール制御 ----

    /**
     * 指定行数だけスクロールし、選択行も追従させる。
     *
     * @return 先頭または末尾に達していれば true
     */
    public final boolean scrollByRows(int delta) {
        // Returns true when the result sits at the first or last scroll row; updateScroll uses
        // this to apply edge limits.
        int prevRow = scrollRow;
        scrollRow += delta;

        if (scrollRow < 0) scrollRow = 0;
        // Maximum top row is total rows minus visibleRows: 10 items in 3 columns make 4 rows, so
        // with 3 visible the top row is at most 1. When rows fit, this bound goes negative and
        // overrides the 0 clamp until it is reset below.
        if (scrollRow > (itemCount + columns - 1) / columns - visibleRows) {
            scrollRow = (itemCount + columns - 1) / columns - visibleRows;
        }

        // The selection moves by the rows actually scrolled, so it stays on the same screen row.
        selectedRow += scrollRow - prevRow;
        // On a partial last row the same column may not exist; the selection steps up one row
        // instead.
        if (selectedRow * columns + selectedColumn >= itemCount) selectedRow--;
        if (selectedRow < 0) {
            selectedRow = 0;
            selectedColumn = 0;
        }

        // When every row fits, the list cannot scroll at all.
        if (visibleRows >= rowCount) scrollRow = 0;

        return scrollRow == 0 || scrollRow == (itemCount + columns - 1) / columns - visibleRows;
    }

    // ---- ホットスポット判定 ----

    /**
     * 各ホットスポットのヒットを判定する。
     *
     * @return 決定されたホットスポットの 1000 + インデックス、なければ-1
     */
    public final int checkHotspots(SpriteManager sm) {
        int result = -1;

        // ホットスポットヒットフラグをリセット
        for (int i = 0; i < hotspotCount; i++) {
            hitFlags[i] = false;
        }

        // 各ホットスポットのヒットチェック
        for (int i = 0; i < hotspotCount; i++) {
            // The returned kind is handled as 1 for a hit (flag only) and 2 for a decided hotspot,
            // which records 1000 + i (hotspot 3 gives 1003) and calls sm.disable. A later decided
            // hotspot overwrites an earlier result.
            int hitType = sm.hitTestKind(hotspotRects[i][0], hotspotRects[i][1], hotspotRects[i][2], hotspotRects[i][3]);
            switch (hitType) {
                case 1:
                    hitFlags[i] = true;
                    break;

                case 2:
                    result = 1000 + i;
                    sm.disable();
                    hitFlags[i] = true;
                    break;
            }
        }

        return result;
    }

    // ---- データ解放 ----

    public final void clearData() {
        // Drops the data and hotspot tables; initialize reallocates them right after calling this.
        cellTexts = null;
        cellValues = null;
        itemRow = null;
        itemColumn = null;
        textColumns = 0;
        valueColumns = 0;
        hotspotRects = null;
        hitFlags = null;
        hotspotValues = null;
        hotspotCount = 0;
    }

    // ---- レイアウト設定 ----

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * The content size and row pitch depend on the cell size, so they are recomputed.
     */
    public final void setCellSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
        updateSize();
    }

    public final void setGap(int gapX, int gapY) {
        this.gapX = gapX;
        this.gapY = gapY;
        updateSize();
    }

    /**
     * コンテンツ寸法を再計算する。
     */
    private void updateSize() {
        // Width counts the gaps only between columns: 3 columns of 50 px with a 5 px gap give
        // 3*55-5 = 160.
        contentWidth = (cellWidth + gapX) * columns - gapX;
        contentHeight = (cellHeight + gapY) * visibleRows - gapY;
        // One row pitch; scrollOffset is converted to rows in units of this.
        pageStep = cellHeight + gapY;
    }

    /**
     * コンポーネントを有効化する。
     */
    public final void enable() {
        // enabled gates input handling and active gates drawing; both are set together here.
        enabled = true;
        active = true;
    }

    /**
     * コンポーネントを無効化する。
     */
    public final void disable() {
        enabled = false;
        active = false;
    }

    // ================================================================
    // フレーム更新
    // ================================================================

    /**
     * フレーム更新ティック：入力処理→スクロール→アニメーション。
     */
    public void updateScroll(SpriteManager sm) {
        // All four modes share the same drag, inertia and snap logic; only the row-shift step
        // differs for the loop grid.
        switch (layoutMode) {
            case LAYOUT_TEXT_LIST: // 0
            case LAYOUT_ICON_GRID: // 1
            case LAYOUT_INDICATOR_LIST: // 2
            case LAYOUT_LOOP_GRID: // 3
                boolean flicking = false;

                // ドラッグ判定
                if (rowCount > visibleRows && lockedIndex < 0 && cacheKey < 0 && enabled &&
                        sm.isHeld(originX, originY, contentWidth, contentHeight)) {
                    dragFrames++;

                    // Once the finger has moved more than 8 px from its start, the three-frame
                    // wait is skipped.
                    if (Math.abs(sm.startY[sm.hitIndex] - sm.curY[sm.hitIndex]) > 8) dragFrames = 10;

                    if (dragFrames > 2) {
                        // On the first drag frame the previous Y seeds lastTouch, so the first
                        // accel is just the latest movement.
                        if (lastTouch == -100) {
                            lastTouch = sm.prevY[sm.hitIndex];
                        }
                        // Previous Y minus current Y: moving the finger up 6 px gives accel +6,
                        // which advances the content.
                        accel = lastTouch - sm.curY[sm.hitIndex];
                        lastTouch = sm.curY[sm.hitIndex];
                        flicking = true;
                    }
                } else {
                    dragFrames = 0;
                    lastTouch = -100;
                    flicking = false;
                }

                // 速度・スクロールオフセット更新
                velocity += accel;
                // The offset is truncated to whole pixels after adding velocity.
                scrollOffset = (int) (scrollOffset + velocity);

                // スクロールバー透明度
                if (Math.abs(velocity) > 0.3f || dragFrames > 5) {
                    scrollbarAlpha += 0.5f;
                    if (scrollbarAlpha >= 1.0f) scrollbarAlpha = 1.0f;
                } else {
                    scrollbarAlpha -= 0.1f;
                    if (scrollbarAlpha <= 0.0f) scrollbarAlpha = 0.0f;
                }

                // スナップ処理
                if (!flicking) {
                    velocity *= damping;
                    // Snap example with pageStep 35: offset 20 gives (20+35)%35 = 20 > 17, so +3
                    // per frame toward 35, where one row shifts out. Offset 10 moves by -3 toward
                    // 0. Offset -20 gives 15, so -3 toward -35, and offset -10 gives 25, so +3
                    // toward 0.
                    if (velocity < snapThreshold && velocity > -snapThreshold) {
                        if (Math.abs(scrollOffset) < snapStep) {
                            scrollOffset = 0;
                        } else if ((scrollOffset + pageStep) % pageStep > pageStep / 2) {
                            scrollOffset += snapStep;
                        } else {
                            scrollOffset -= snapStep;
                        }
                    }
                } else {
                    velocity = 0.0f;
                }

                // スクロールオフセットを行移動に変換
                if (scrollOffset != 0) {
                    // The loop grid wraps scrollRow around itemCount instead of clamping it. Below
                    // -1 it adds itemCount; at or past itemCount it subtracts itemCount + 1.
                    if (layoutMode == LAYOUT_LOOP_GRID) { // loop grid
                        int rowShift = scrollOffset / pageStep;
                        int cols = columns;
                        int itemTotal = itemCount;
                        int oldRow = scrollRow;

                        scrollRow += rowShift;

                        if (scrollRow < -1) scrollRow = itemCount + scrollRow;
                        if (scrollRow >= itemCount) scrollRow = scrollRow - itemCount - 1;

                        selectedRow += scrollRow - oldRow;

                        if (selectedRow * cols + selectedColumn >= itemCount) selectedRow--;
                        if (selectedRow <= 0) {
                            selectedRow = itemCount - selectedRow - 1;
                            selectedColumn = 0;
                        }

                        if (1 >= rowCount) scrollRow = 0;

                        boolean atBounds = (scrollRow == 0 || scrollRow == (itemCount + cols - 1) / cols - 1);
                    } else {
                        // For example, offset 40 with pageStep 35 asks to scroll 1 row;
                        // scrollByRows clamps the result.
                        boolean atLimit = scrollByRows(scrollOffset / pageStep);

                        // At an end, the offset is held to edgeLimit and accel is cut to a tenth,
                        // giving a short, stiff overscroll.
                        if (atLimit) {
                            if (scrollRow == (itemCount + columns - 1) / columns - visibleRows && scrollOffset > edgeLimit) {
                                scrollOffset = edgeLimit;
                                accel = accel * 10.0f / 100.0f;
                            }
                            if (scrollRow == 0 && scrollOffset < -edgeLimit) {
                                scrollOffset = -edgeLimit;
                                accel = accel * 10.0f / 100.0f;
                            }
                        }
                    }

                    // Keeps the sub-row remainder: 40 % 35 = 5. Java's % keeps the sign, so -40
                    // becomes -5.
                    scrollOffset %= pageStep;
                }

                // Ten percent decay per frame.
                accel = accel * 90.0f / 100.0f;
                break;
        }
    }

    /**
     * 長押しされた項目を判定する。
     *
     * @param holdFrames この回数を超えて押され続けたら決定とする
     * @return アイテムインデックス、未決定は-1
     */
    public int findLongPressedItem(SpriteManager sm, int holdFrames) {
        if (!enabled) return -1;

        switch (layoutMode) {
            case LAYOUT_TEXT_LIST:
            case LAYOUT_ICON_GRID:
            case LAYOUT_INDICATOR_LIST:
            case LAYOUT_LOOP_GRID:
                int cols = columns;
                // Only the cells of the visible rows, starting at the first index of scrollRow,
                // are scanned.
                int index = scrollRow * cols;
                while (index < scrollRow * cols + visibleRows * cols) {
                    Rect bounds = cellRect(index);
                    // A cell matches when it is held and the touch also hits a 20x20 square
                    // centred on the touch's start point; otherwise the scan moves on.
                    if (bounds == null || !(sm.isHeld(bounds.left, bounds.top, bounds.width(), bounds.height())
                            && sm.isHit(sm.startX[sm.hitIndex] - 10, sm.startY[sm.hitIndex] - 10, 20, 20))) {
                        index++;
                        continue;
                    }
                    // The first matching cell counts one frame and ends the scan. With holdFrames
                    // 30, the index is returned on the 31st consecutive match, and the count
                    // restarts.
                    hitCount++;
                    if (holdFrames < hitCount) {
                        hitCount = 0;
                        return index;
                    }
                    break;
                }
                // The count is reset when no visible cell matched on this call.
                if (index >= scrollRow * cols + cols * visibleRows) {
                    hitCount = 0;
                }
                break;
        }

        return -1;
    }

    /**
     * スクリーン座標からタッチされたアイテムインデックスを特定。
     *
     * @return アイテムインデックス、無効な項目は-2、未タッチは-1
     */
    public int findTouchedItem(SpriteManager sm) {
        if (!enabled) return -1;
        // Cleared each call and set again only when a visible cell is hit, so draw shows the
        // pressed state only for current touches.
        cellHit = false;

        switch (layoutMode) {
            case LAYOUT_TEXT_LIST:
            case LAYOUT_ICON_GRID:
            case LAYOUT_INDICATOR_LIST:
            case LAYOUT_LOOP_GRID:
                int itemX = 0;
                int rowOffset = 0;
                boolean directHit = false;

                // 表示範囲内の項目をヒットテスト
                int startCell = scrollRow * columns;
                int endCell = startCell + visibleRows * columns;

                for (int i = startCell; i < endCell; i++) {
                    Rect bounds = cellRect(i);

                    if (bounds == null) continue;

                    if (sm.isHit(bounds.left, bounds.top, bounds.width(), bounds.height())) {
                        itemX = i % columns;
                        rowOffset = i / columns;

                        // Moving onto a different cell selects it and restarts the long-press
                        // count.
                        if (selectedColumn != itemX || selectedRow != rowOffset) {
                            selectedColumn = itemX;
                            selectedRow = rowOffset;
                            hitCount = 0;
                        }
                        cellHit = true;
                        directHit = true;
                        break;
                    }
                }

                // 低速時、選択中の項目へのタップを判定
                if (Math.abs(velocity) < snapThreshold && !clickBlocked) {
                    Rect selRect = cellRect(selectedColumn + selectedRow * columns);

                    if (selRect != null && sm.isFlickedIn(selRect.left, selRect.top, selRect.width(), selRect.height())) {
                        itemX = selectedColumn + selectedRow * columns;
                        return itemVisible[itemX] ? itemX : -2;
                    }
                }

                // clickBlocked is cleared only on calls where no cell was hit directly.
                if (!directHit) {
                    clickBlocked = false;
                }

                break;
        }

        return -1;
    }

    // ================================================================
    // 描画フック
    // ================================================================

    /**
     * アイテムを描画する（継承クラスで実装）。
     *
     * @param texts     アイテムテキスト
     * @param drawX     X座標
     * @param drawY     Y座標
     * @param cellW     セル幅
     * @param cellH     セル高さ
     * @param isHit     ヒットフラグ
     * @param isActive  アクティブフラグ
     * @param itemIndex アイテムインデックス
     */
    public abstract void drawItem(String[] texts, int drawX, int drawY, int cellW, int cellH, boolean isHit, boolean isActive, int itemIndex);

    /**
     * 選択ハイライトを描画する（継承クラスで実装）。
     *
     * @param x X座標
     * @param y Y座標
     * @param w 幅
     * @param h 高さ
     */
    public abstract void drawSelection(int x, int y, int w, int h);

    /**
     * 背景を描画する（継承クラスで実装）。
     *
     * @param x   X座標
     * @param y   Y座標
     * @param w   幅
     * @param h   高さ
     */
    public abstract void drawBackground(int x, int y, int w, int h);

    /**
     * スクロールバーを描画する（継承クラスで実装）。
     *
     * @param x     X座標
     * @param y     Y座標
     * @param w     幅
     * @param h     高さ
     */
    public abstract void drawScrollbar(int x, int y, int w, int h);

    /**
     * モード2の項目を描画する（継承クラスで実装）。
     *
     * @param x          X座標
     * @param y          Y座標
     * @param cellW      セル幅
     * @param isHit      ヒットフラグ
     * @param isSelected 選択フラグ
     */
    public abstract void drawCell(int x, int y, int cellW, boolean isHit, boolean isSelected);

    /**
     * モード1の項目を描画する（継承クラスで実装）。
     *
     * @param texts   アイテムテキスト
     * @param options アイテム設定値
     * @param flags   アイテムフラグ
     * @param x       X座標
     * @param y       Y座標
     * @param cellH   セル高さ
     */
    public abstract void drawIconCell(String[] texts, int[] options, int[] flags, int x, int y, int cellH);

    /**
     * オーバーレイを描画する（継承クラスで実装）。
     *
     * @param x X座標
     * @param y Y座標
     * @param w 幅
     */
    public abstract void drawOverlay(int x, int y, int w);

    /**
     * スクロールバーのつまみ位置を取得する。
     */
    public final int getThumbPosition() {
        // The thumb top is the track length times the scrolled pixels divided by the total height
        // of all rows. The track is shortened when the thumb is padded to minThumbSize. Example:
        // contentHeight 100, pitch 35, rowCount 10 give total 345 and size 28, so the track is 88;
        // at scrollRow 3 this gives 88*105/345 = 26.
        if (cacheKey >= 0) return cachedPosition;

        int posY = contentHeight;
        int thumbSize = contentHeight * contentHeight / ((cellHeight + gapY) * rowCount - gapY);
        if (thumbSize < minThumbSize) posY -= minThumbSize - thumbSize;
        return posY * ((cellHeight + gapY) * scrollRow) / ((cellHeight + gapY) * rowCount - gapY);
    }

    /**
     * スクロールバーのつまみの長さを取得する（最小値あり）。
     */
    public final int getThumbLength() {
        // Same ratio of visible height to total height as getThumbPosition; in that example 28 is
        // raised to 40.
        int thumbSize = contentHeight * contentHeight / ((cellHeight + gapY) * rowCount - gapY);
        if (thumbSize < minThumbSize) return minThumbSize;
        return thumbSize;
    }

    /**
     * 項目の表示矩形を求める。範囲外なら null。
     */
    private Rect cellRect(int index) {
        // Returns null outside 0..itemCount-1, so callers can skip empty cells on a partial last
        // row.
        if (index >= itemCount || index < 0) return null;

        Rect rect = new Rect();
        rect.left = originX + (cellWidth + gapX) * (index % columns);
        // Top is relative to scrollRow, minus the pixel offset: index 7 in 3 columns is row 2, so
        // with scrollRow 1, pitch 35 and offset 5 it sits at originY + 30.
        rect.top = originY + (cellHeight + gapY) * (index / columns - scrollRow) - scrollOffset;
        rect.right = rect.left + cellWidth;
        rect.bottom = rect.top + cellHeight;

        return rect;
    }

    // ================================================================
    // ホットスポット管理
    // ================================================================

    /**
     * ホットスポットの数を設定する（tags, hotspotRects, hitFlags, hotspotValues を確保）。
     */
    public final void setHotspotCount(int count) {
        // Replaces all hotspot arrays; earlier tags, rectangles and values are lost.
        hotspotCount = count;
        tags = new String[hotspotCount];
        hotspotRects = new int[count][4];
        hitFlags = new boolean[count];
        hotspotValues = new int[count];
    }

    /**
     * テキストを設定する。
     */
    public final void setItemText(int index, String text) {
        cellTexts[index][0] = text;
    }

    /**
     * 値データを設定する。
     */
    public final void setValue(int index, int col, int val) {
        cellValues[index][col] = val;
    }

    // ================================================================
    // アイテム管理
    // ================================================================

    /**
     * アイテムを追加し、インデックスを返す。
     * 最大容量に達した場合は-1を返す。
     */
    public final int addItem(String text) {
        // Returns -1 when full; slots past capacity are never filled by this method.
        if (itemCount >= capacity) return -1;

        cellTexts[itemCount][0] = text;
        // 行/列を記録
        itemRow[itemCount] = itemCount / columns;
        itemColumn[itemCount] = itemCount % columns;
        itemVisible[itemCount] = true;

        itemCount++;
        // For example, the 4th item in 3 columns makes rowCount 2.
        rowCount = (itemCount + (columns - 1)) / columns;
        return itemCount - 1;
    }

    /**
     * スクロール位置を指定行に直接設定する（範囲チェック付き）。
     */
    public final void scrollToRow(int row) {
        // When every row fits, the list stays at row 0; otherwise the row is clamped to
        // 0..rowCount - visibleRows.
        if (rowCount <= visibleRows) {
            scrollRow = 0;
        } else {
            scrollRow = row;
            if (scrollRow > rowCount - visibleRows) scrollRow = rowCount - visibleRows;
            if (scrollRow < 0) scrollRow = 0;
        }
    }

    /**
     * 選択インデックスを設定する。
     */
    public final void setSelectedIndex(int index) {
        // For example, index 7 with 3 columns gives column 1, row 2.
        selectedColumn = index % columns;
        selectedRow = index / columns;
    }

    // ================================================================
    // アイテムアクセサ
    // ================================================================

    public final int getSelectedIndex() {
        return selectedColumn + selectedRow * columns;
    }

    /**
     * 表示行数・列数を設定する。
     */
    public final void setGrid(int rows, int cols) {
        // Also recomputes the content size and rowCount for the new column count.
        visibleRows = rows;
        columns = cols;
        updateSize();
        rowCount = (itemCount + (columns - 1)) / columns;
    }

    /**
     * レイアウトモードを変更する。
     */
    public final void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    /**
     * 描画中の項目インデックスを取得する。
     */
    public final int getCurrentItem() {
        // Set by draw for each cell just before its hook is called, so hooks can read it.
        return currentItem;
    }

    /**
     * スタートインデックスを取得する。
     */
    public final int getStartIndex() {
        return startIndex;
    }

    /**
     * スタートインデックスを設定する。
     */
    public final void setStartIndex(int index) {
        startIndex = index;
    }

    /**
     * テキストを取得する。
     */
    public final String getItemText(int index) {
        return cellTexts[index][0];
    }

    /**
     * 値を取得する。
     */
    public final int getValue(int index, int col) {
        return cellValues[index][col];
    }

    /**
     * 選択されたアイテムの値を取得する。
     */
    public final int getSelectedValue() {
        // Reads value column 0 of the selected item.
        return cellValues[getSelectedIndex()][0];
    }

    /**
     * 項目数を取得する。
     */
    public final int getItemCount() {
        return itemCount;
    }

    /**
     * 項目をクリアする（itemCount を0に）。
     */
    public final void clearItems() {
        // Only the count is reset; old texts and values stay in their slots until addItem
        // overwrites them.
        itemCount = 0;
    }

    /**
     * 項目が有効か判定する。
     */
    public final boolean isItemVisible(int index) {
        return itemVisible[index];
    }

    // ================================================================
    // 描画
    // ================================================================

    /**
     * パネルを描画する。
     */
    public final void draw() {
        int rowOffset = 0;
        // This is the first item index of the top row, not a row number.
        int startRow = scrollRow * columns;
        int endRow = visibleRows;

        // 部分的な端行を考慮
        if (scrollOffset < 0) {
            rowOffset = -1;
        } else if (scrollOffset > 0) {
            endRow++;
        }

        // When inactive nothing is drawn; the values above have no effect.
        if (!active) return;

        switch (layoutMode) {
            // ---- モード0: テキスト項目リスト ----
            case LAYOUT_TEXT_LIST:
                drawBackground(originX, originY, contentWidth, contentHeight);

                for (int i = rowOffset; i < endRow; i++) {
                    for (int j = 0; j < columns; j++) {
                        // Cell index = first visible index + column + row * columns; indexes
                        // outside the item range are skipped.
                        currentItem = startRow + j + i * columns;
                        if (currentItem < 0 || currentItem >= itemCount) continue;

                        Rect bounds = cellRect(currentItem);

                        String[] itemText = cellTexts[currentItem];

                        // isHit is true only for the selected item while cellHit is set; isActive
                        // marks the selected item.
                        drawItem(itemText, bounds.left, bounds.top, bounds.width(), bounds.height(),
                            currentItem == selectedRow * columns + selectedColumn && cellHit,
                            currentItem == selectedRow * columns + selectedColumn, currentItem);
                    }
                }

                // The scrollbar hook gets the full content rectangle, which is the same as
                // contentWidth and contentHeight.
                int thumbHeight = (cellHeight + gapY) * visibleRows - gapY;
                drawScrollbar(originX, originY, (cellWidth + gapX) * columns - gapX, thumbHeight);
                break;

            // ---- モード1: アイコングリッド（選択ハイライト付き）----
            case LAYOUT_ICON_GRID:
                // 最初に選択エリアを描画
                drawSelection(originX, originY, contentWidth, contentHeight);

                for (int i = rowOffset; i < endRow; i++) {
                    for (int j = 0; j < columns; j++) {
                        currentItem = startRow + j + i * columns;
                        if (currentItem < 0 || currentItem >= itemCount) continue;

                        Rect bounds = cellRect(currentItem);

                        String[] itemText = cellTexts[currentItem];
                        int[] itemOption = cellOptions[currentItem];
                        int[] itemFlag = cellFlags[currentItem];

                        drawIconCell(itemText, itemOption, itemFlag, bounds.left, bounds.top, bounds.height());
                    }
                }

                drawOverlay(originX, originY, (cellWidth + gapX) * columns - gapX);
                break;

            // ---- モード2: インジケータ付きリスト ----
            case LAYOUT_INDICATOR_LIST:
                drawBackground(originX, originY, contentWidth, contentHeight);

                for (int i = rowOffset; i < endRow; i++) {
                    for (int j = 0; j < columns; j++) {
                        currentItem = startRow + j + i * columns;
                        if (currentItem < 0 || currentItem >= itemCount) continue;

                        Rect bounds = cellRect(currentItem);

                        drawCell(bounds.left, bounds.top, bounds.width(),
                            currentItem == selectedRow * columns + selectedColumn && cellHit,
                            currentItem == selectedRow * columns + selectedColumn);
                    }
                }

                int indicatorThumbHeight = (cellHeight + gapY) * visibleRows - gapY;
                drawScrollbar(originX, originY, (cellWidth + gapX) * columns - gapX, indicatorThumbHeight);
                break;

            // ---- モード3: ループグリッド（前後2行を余分に描画し、インデックスを折り返す）----
            case LAYOUT_LOOP_GRID:
                drawBackground(originX, originY, contentWidth, contentHeight);

                // Two extra rows are drawn on each side, and indexes wrap. Negative indexes add
                // itemCount - 2, too-large ones subtract it, and any index still out of range
                // falls back to the last item or to 1. With 10 items, -1 becomes 7 and 11 becomes
                // 3.
                for (int i = rowOffset - 2; i < endRow + 2; i++) {
                    for (int j = 0; j < columns; j++) {
                        currentItem = startRow + j + i * columns;

                        if (currentItem < 0) currentItem += itemCount - 2;
                        if (currentItem >= itemCount) currentItem -= itemCount - 2;
                        if (currentItem < 0) currentItem = itemCount - 1;
                        if (currentItem >= itemCount) currentItem = 1;

                        // Positions use the unwrapped index so the extra rows keep stacking above
                        // and below the visible area.
                        int wrapIndex = startRow + j + i * columns;
                        Rect bounds = new Rect();
                        bounds.left = originX + (cellWidth + gapX) * (wrapIndex % columns);
                        bounds.top = originY + (cellHeight + gapY) * (wrapIndex / columns - scrollRow) - scrollOffset;
                        bounds.right = bounds.left + cellWidth;
                        bounds.bottom = bounds.top + cellHeight;

                        String[] itemText = cellTexts[currentItem];

                        drawItem(itemText, bounds.left, bounds.top, bounds.width(), bounds.height(),
                            currentItem == selectedRow * columns + selectedColumn && cellHit,
                            currentItem == selectedRow * columns + selectedColumn, currentItem);
                    }
                }

                int loopThumbHeight = (cellHeight + gapY) * visibleRows - gapY;
                drawScrollbar(originX, originY, (cellWidth + gapX) * columns - gapX, loopThumbHeight);
                break;
        }
    }
}
