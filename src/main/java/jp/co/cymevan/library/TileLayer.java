/*
 * A sprite whose frames come from MapData tile patterns. loadLayer parses MapData out of one
 * loaded frame file, frees it, then takes the sprite texture from a second file. updatePosition
 * times the current pattern against MapData.frameIds using the AnimatedSprite counters, and
 * animation requests are limited to valid frame indices.
 */
package jp.co.cymevan.library;

//-------------------------------------------------------------------
// Internal class AnimatedSpriteより拡張
// class TileLayer
//-------------------------------------------------------------------
public final class TileLayer extends AnimatedSprite {
    private String fileName = "";
    /**
     * Selects which frameRects entry supplies the byte offset of the tile data.
     */
    private int dataIndex2 = 0;					// データーのファイル内セクタ位置
    private String frameName = "";
    private int frameIndex2 = 0;					// フレーム・データーの格納位置
    // メンバー
    public MapData data;						// データー
    //---------------------------------
    //----- コンストラクター -----------
    //---------------------------------
    public TileLayer(SpriteManager spriteManager) {
        super(spriteManager);
        // Allocates the single frame slot that loadLayer fills and releaseFrames returns.
        data = new MapData();
        allocateFrames(1);
    }
    //---------------------------------
    //----- ルーチンDestroy -----------
    //---------------------------------
    private static void clearData(TileLayer me) {
        // Every MapData field is reset except scale, so a scale set earlier also applies to the
        // next load.
        me.data.pieceData = null;
        me.data.raw = null;
        me.data.blocks = null;
        me.data.cells = null;
        me.data.frames = null;
        me.data.tileIndex = null;
        me.data.pieceCount =
                me.data.pieceTotal =
                        me.data.cellCount =
                                me.data.blockCount =
                                        me.data.frameCount =
                                                me.data.tileCount = 0;
        me.data.frameIds = null;
        me.data.mirrored = false;
    }

    @Override
    public final void clear() {
        clearData(this);
        // スーパークラス
        super.clear();
    }
    //---------------------------------
    //----- ルーチンレイヤデータ読み込み ----
    // In   fileIndex：タイル・データを読み込む領域のインデックス
    //      frameIndex：フレームを取り出す領域のインデックス
    //---------------------------------
    public final void loadLayer(SpriteManager spriteManager, int fileIndex, int frameIndex) {
        // load builds new arrays from the bytes and keeps no reference to the buffer, so the file
        // can be cleared right after parsing.
        spriteManager.loadFrames(fileIndex, fileName);
        byte[] dataBuffer = spriteManager.frameData[fileIndex];
        // 他のコマ分読み飛ばす
        int dataOffset = spriteManager.frameRects[fileIndex][dataIndex2][0];
        // データ破棄
        clearData(this);
        // タイル・データ読み込み
        MapData.load(data, dataBuffer, dataOffset);
        // リソース開放
        spriteManager.clearFrames(fileIndex);
        spriteManager.loadFrames(frameIndex, frameName);
        // コマ・データーを取り出す
        super.setFrame(spriteManager.getSprite(frameIndex, frameIndex2), 0);
        // 開放
        spriteManager.clearFrames(frameIndex);

    }
    //---------------------------------
    //----- override(モーション要求コード) ----
    //---------------------------------
    @Override
    protected final boolean tryRequestAnimation(int index, boolean isQuck, int priority) {
        // Indices outside 0..frameCount-1 are refused with false.
        if (index < data.frameCount && index >= 0) {		// コマの条件判断
            return super.tryRequestAnimation(index, isQuck, priority);
        } else return false;
    }

    public final BitmapBuffer releaseFrames() {
        return super.getFrame(0);	// コマデータを返す
    }
    //---------------------------------
    //----- ルーチン移動フロア ----------
    //---------------------------------
    //----- override -----------
    @Override
    public final void updatePosition() {
        super.updatePosition();
        // 経過時間を加算
        patternIndex++;
        // For example, with frameIds[2] = 5, pattern 2 reaches this check after five updates.
        if (data.frameIds[pattern] <= patternIndex) {
            // 非表示ならば更新停止
            if (hidden) moving = needsUpdate = false;
            else if (pattern != 0 && !loop) {	// ０コマ以外でループ無しならば、コマを切り替える
                requestPriority = -1;
                selectFrame(frameIndex);
            } else patternIndex = 0;
        }
    }
}
