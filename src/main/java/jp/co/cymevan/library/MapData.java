/*
 * Holds tile-map pattern data decoded from a packed byte stream and draws one tile cell from it.
 * load reads the sections in a fixed order: crop rectangles with a separate list of high-byte
 * patches, 10-value block records, 4-value cell records, 6-value frame records, and a run-length
 * tile table. It then copies each frame's second value into frameIds. drawFrame follows the chain
 * frame to tileIndex to block to a run of cells to a crop rectangle, and applies the block's fade
 * to the canvas alpha. scale must be set before load, because crop values are multiplied by it
 * while loading.
 */
package jp.co.cymevan.library;

//------------------------------------
// [Map Loader]
//------------------------------------
//----------------------------------
// マップデータ（パターン定義情報）
//----------------------------------
public final class MapData {
    //---------------------------------
    //----- PACKAGE Public ------------
    //---------------------------------
    public byte[] raw;			// 生データ
    /**
     * The values are already multiplied by scale when load returns, and a crop number n starts at
     * offset n << 2.
     */
    public short[] pieceData;		// 切り抜き情報 { left,top,width,height } × pieceTotal
    /**
     * drawFrame uses element 0 as the first cell index, element 1 as the cell count, and element 8
     * as a fade amount subtracted from alpha.
     */
    public short[] blocks;		// ブロック構成 10要素 × blockCount
    /**
     * drawFrame XORs the fourth value with its mirrored argument to pick flip 0, 1 or 2.
     */
    public short[] cells;		// 個別コマ構成 { pieceIndex, offsetX,offsetY,反転 } × cellCount
    /**
     * Element 0 is a base offset into tileIndex, and element 1 is copied into frameIds.
     */
    public short[] frames;		// コマ・パターン 6要素 × frameCount
    /**
     * Each entry is a block index, expanded from (value, run length) byte pairs.
     */
    public short[] tileIndex;	// タイル単位コマ⇒ブロック番号
    /**
     * This counts high-byte patches, not crops.
     */
    public short pieceCount;		// 切り抜き上位バイト設定数
    public short pieceTotal;		// 切り抜き数
    public short cellCount;		// コマ数
    public short blockCount;	// ブロック数
    public short frameCount;	// フレーム数
    public short tileCount;		// ＜タイル単位のマトリクスコマ数＞
    /**
     * Per-frame duration, one entry per frame, taken from frames[i * 6 + 1].
     */
    public short[] frameIds;	// フレーム毎の所要時間
    /**
     * Only applied inside load, so changing it afterwards does not rescale data that is already
     * loaded.
     */
    public float scale = 1.0f;			// コマ表示スケール

    /**
     * Adds bit 32 to the draw flags of every cell.
     */
    public boolean mirrored = false;	// 左右反転
    //---------------------------------
    //----- PACKAGE Private Sub -------
    //---------------------------------
    //---------------------------------
    //----- ルーチンデータ加算取得 ------
    //---------------------------------
    private static int readValue(byte[] buffer, int readPosition, int byteLength) {
        // Reads byteLength bytes big-endian as unsigned. For example, bytes 0x01 0x2C with length
        // 2 give (1 << 8) + 44 = 300. This file only calls it with lengths 1 and 2.
        int value = 0;
        for (int i = 0; i < byteLength; i++) {
            value = (value << 8) + Math.abs(buffer[readPosition + i] & 0xFF);
        }
        return value;
    }
    //=================================
    //===== PACKAGE Public ============
    //=================================
    //---------------------------------
    //----- ルーチン拡張スプライト単コマ描画 ------
    //---------------------------------
    public static void drawFrame(
            GlCanvas canvas,			// キャンバス
            BitmapBuffer texture,
            float drawX, float drawY,			// 画面上の位置
            MapData data, float scale, int frame, int cell, int mirrored	// レイヤー、倍率、タイルコマ番号、切抜番号、反転
    ) {
        // Draw flags: 32 for data.mirrored, 0x40 for a horizontal flip, 0x80 for a vertical flip.
        int dstX = 0;					// 描画フラグ
        short srcX = 0, srcY = 0, width = 0, height = 0;		// 切り抜き
        float x1 = 0, y1 = 0;				// 描画座標
        // タイル単位のマトリクスコマ⇒実際のブロック番号
        int blockIndex = data.tileIndex[data.frames[frame * 6] + cell];
        // ブロックのフェード値を差し引いた透明度
        int aTile = canvas.getAlpha() - data.blocks[blockIndex * 10 + 8];
        aTile = aTile < 255 ? aTile : 255;
        // 表示透明度を設定し、元の透明度を保存
        int alpha = canvas.setAlpha(aTile > 0 ? aTile : 0);
        // ブロックデータ１コマ分のループ
        for (int i = data.blocks[blockIndex * 10];
             i < data.blocks[blockIndex * 10] + data.blocks[blockIndex * 10 + 1]; i++) {
            // 表示コマ切り抜き取得、マップ座標算出
            int pieceIndex = data.cells[i * 4] << 2;		// 切り抜きデータオフセット
            // For example, a cell flip of 1 with mirrored = 1 gives 0. Results other than 0, 1 or
            // 2 fall through every branch and draw nothing for that cell.
            int flip = data.cells[i * 4 + 3] ^ mirrored;			// セットされたデータと、指定の反転を合成
            // A non-unit scale goes to drawTextureScaled, which also receives drawX, drawY and
            // scale. Otherwise drawTextureSimple is used.
            if (scale != 1.0f) {
                // ちょい計算めんどい
                if (flip == 0) {
                    // 描画切取座標
                    srcX = data.pieceData[pieceIndex++];
                    srcY = data.pieceData[pieceIndex++];
                    width = data.pieceData[pieceIndex++];
                    height = data.pieceData[pieceIndex];
                    // 描画座標
                    x1 = drawX + (data.cells[i * 4 + 1] * (1 - (mirrored << 1))) - 0;
                    y1 = drawY + data.cells[i * 4 + 2] - 0;
                    dstX = (data.mirrored ? 32 : 0) | 0;
                    canvas.drawTextureScaled(
                            texture,
                            srcX, srcY, width, height,
                            x1, y1,
                            dstX, drawX - 0, drawY - 0, scale);
                } else if (flip == 1) {
                    // 描画切取座標
                    srcX = data.pieceData[pieceIndex++];
                    srcY = data.pieceData[pieceIndex++];
                    width = data.pieceData[pieceIndex++];
                    height = data.pieceData[pieceIndex];
                    // 描画座標（左右反転なので幅分ずらす）
                    x1 = drawX + (data.cells[i * 4 + 1] * (1 - (mirrored << 1))) - data.pieceData[pieceIndex - 1] - 0;
                    y1 = drawY + data.cells[i * 4 + 2] - 0;
                    dstX = (data.mirrored ? 32 : 0) | 0x40;
                    canvas.drawTextureScaled(
                            texture,
                            srcX, srcY, width, height,
                            x1, y1,
                            dstX, drawX - 0, drawY - 0, scale);
                } else if (flip == 2) {
                    // 描画切取座標
                    srcX = data.pieceData[pieceIndex++];
                    srcY = data.pieceData[pieceIndex++];
                    width = data.pieceData[pieceIndex++];
                    height = data.pieceData[pieceIndex];
                    // 描画座標（上下反転なので高さ分ずらす）
                    x1 = drawX + data.cells[i * 4 + 1] - 0;
                    // pieceIndex still points at the height here, so the crop is shifted up by its
                    // own height.
                    y1 = drawY + data.cells[i * 4 + 2] - data.pieceData[pieceIndex] - 0;
                    dstX = (data.mirrored ? 32 : 0) | 0x80;
                    canvas.drawTextureScaled(
                            texture,
                            srcX, srcY, width, height,
                            x1, y1,
                            dstX, drawX - 0, drawY - 0, scale);
                }
            } else {
                // ふつうでいい
                if (flip == 0) {
                    // 描画切取座標
                    srcX = data.pieceData[pieceIndex++];
                    srcY = data.pieceData[pieceIndex++];
                    width = data.pieceData[pieceIndex++];
                    height = data.pieceData[pieceIndex];
                    // 描画座標
                    x1 = drawX + data.cells[i * 4 + 1] - 0;
                    y1 = drawY + data.cells[i * 4 + 2] - 0;
                    dstX = (data.mirrored ? 32 : 0) | 0;
                    canvas.drawTextureSimple(
                            texture,
                            srcX, srcY, width, height,
                            x1, y1,
                            dstX);
                } else if (flip == 1) {
                    // 描画切取座標
                    srcX = data.pieceData[pieceIndex++];
                    srcY = data.pieceData[pieceIndex++];
                    width = data.pieceData[pieceIndex++];
                    height = data.pieceData[pieceIndex];
                    // 描画座標（左右反転なので幅分ずらす）
                    x1 = drawX + data.cells[i * 4 + 1] * 1 - data.pieceData[pieceIndex - 1] - 0;
                    y1 = drawY + data.cells[i * 4 + 2] - 0;
                    dstX = (data.mirrored ? 32 : 0) | 0x40;
                    canvas.drawTextureSimple(
                            texture,
                            srcX, srcY, width, height,
                            x1, y1,
                            dstX);
                } else if (flip == 2) {
                    // 描画切取座標
                    srcX = data.pieceData[pieceIndex++];
                    srcY = data.pieceData[pieceIndex++];
                    width = data.pieceData[pieceIndex++];
                    height = data.pieceData[pieceIndex];
                    // 描画座標（上下反転なので高さ分ずらす）
                    x1 = drawX + data.cells[i * 4 + 1] - 0;
                    // The shift uses the crop height at pieceIndex.
                    y1 = drawY + data.cells[i * 4 + 2] - data.pieceData[pieceIndex] - 0;
                    dstX = (data.mirrored ? 32 : 0) | 0x80;
                    canvas.drawTextureSimple(
                            texture,
                            srcX, srcY, width, height,
                            x1, y1,
                            dstX);
                }
            }
        }
        // 元の透明度に戻す
        canvas.setAlpha(alpha);
    }
    //---------------------------------
    //----- ルーチンマップデータ読み込み ---
    //---------------------------------
    // In  ：MapData  obj	格納先
    //      byte[]   data	生データ列
    //      int		  index	読み始めアドレス
    // Out ：true
    //---------------------------------
    public static boolean load(MapData obj, byte[] data, int index) {
        int i, j;
        int sector = 0;

        // 切抜のデータ読み込み
        obj.pieceTotal = (short) (readValue(data, index, 1) & 0x00FF);
        obj.pieceData = new short[(obj.pieceTotal & 0x00FF) << 2];
        index += 1;
        for (i = 0; i < ((obj.pieceTotal & 0x00FF) << 2); i++) {
            obj.pieceData[i] = (short) readValue(data, index, 1);
            index++;
        }
        // 切抜データの上位バイト
        obj.pieceCount = (short) (readValue(data, index, 1) & 0x00FF);
        index += 1;
        for (i = 0; i < obj.pieceCount; i++) {
            sector = readValue(data, index, 1);
            index++;
            int offset = readValue(data, index, 1);
            index++;
            obj.pieceData[(sector << 2) + offset] |=
                    (short) ((readValue(data, index, 1) << 8));
            index++;
        }
        // 拡大変換
        for (i = 0; i < ((obj.pieceTotal & 0x00FF) << 2); i++) {
            // The compound assignment truncates back to short. For example, with scale 1.5 a value
            // of 15 becomes 22.
            obj.pieceData[i] *= obj.scale;
        }

        // ﾌﾞﾛｯｸﾃﾞｰﾀ
        obj.blockCount = (short) (readValue(data, index, 1) & 0x00FF);
        obj.blocks = new short[obj.blockCount * 10];
        index += 1;
        for (i = 0; i < obj.blockCount; i++) {
            // 普通の読み込み
            obj.blocks[i * 10 + 0] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 1] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 2] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 3] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 4] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 5] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 6] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 7] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 8] = (short) readValue(data, index, 2);
            index += 2;
            obj.blocks[i * 10 + 9] = (short) readValue(data, index, 2);
            index += 2;
        }
        // コマデータ数
        obj.cellCount = (short) readValue(data, index, 2);
        obj.cells = new short[obj.cellCount * 4];
        index += 2;
        // コマデータ
        for (i = 0; i < (obj.cellCount << 2); i++) {
            obj.cells[i] = (short) readValue(data, index, 2);
            index += 2;
        }

        // フレームデータ
        obj.frameCount = (short) (readValue(data, index, 1) & 0x00FF);
        obj.frames = new short[obj.frameCount * 6];
        index += 1;
        for (i = 0; i < obj.frameCount; i++) {
            // 普通の読み込み
            obj.frames[i * 6 + 0] = (short) readValue(data, index, 2);
            index += 2;
            obj.frames[i * 6 + 1] = (short) readValue(data, index, 1);
            index++;
            obj.frames[i * 6 + 2] = (short) readValue(data, index, 2);
            index += 2;
            obj.frames[i * 6 + 3] = (short) readValue(data, index, 2);
            index += 2;
            obj.frames[i * 6 + 4] = (short) readValue(data, index, 2);
            index += 2;
            obj.frames[i * 6 + 5] = (short) readValue(data, index, 2);
            index += 2;
        }

        // タイルコマ構成（値と繰り返し数の組）
        obj.tileCount = (short) readValue(data, index, 2);
        obj.tileIndex = new short[obj.tileCount];
        index += 2;
        i = 0;
        long count = 0;
        while (i < obj.tileCount) {
            sector = readValue(data, index, 1);
            index++;
            count = readValue(data, index, 1);
            index++;
            for (j = 0; j < count; j++) {
                obj.tileIndex[i] = (short) sector;
                i++;
            }
        }

        // フレーム毎の所要時間のみインデックス
        obj.frameIds = new short[obj.frameCount];
        for (j = 0; j < obj.frameCount; j++) {
            obj.frameIds[j] = obj.frames[j * 6 + 1];
        }

        // Returns true on every path. A buffer that is too short shows up as an
        // ArrayIndexOutOfBoundsException from readValue.
        return true;
    }
}
