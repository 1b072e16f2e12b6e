/*
 * Collects touch and key input into per-frame state, turns image bytes or drawable resources into
 * OpenGL textures, and keeps those sprites in a linked cache so their textures can be rebuilt.
 * Pointer and key callbacks write pending flags, and endFrame latches them into the public tapped,
 * dragged, flicked and released arrays that the region queries read until the next endFrame.
 * Texture work needs setGl first, and allocateNodes must run before any sprite is created, because
 * insertNode and releaseSprite use the node pool. Static helpers read and write big-endian
 * integers and length-prefixed strings, and saveBytes, loadFileOrResource and deleteFile handle
 * .sav files in the app's files directory.
 */
package jp.co.cymevan.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.KeyEvent;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class SpriteManager{
	
	//ボタン状態フラグ
	public final int flag16 = 0x10000;
	/**
	 * Single-bit masks that the key callbacks OR into keyFlags and keyState and that takeKeyFlags
	 * returns; flag24b and flag25b carry the same bits as flag24 and flag25.
	 */
	public final int flag17 = 0x20000;
	public final int flag18 = 0x40000;
	public final int flag19 = 0x80000;
	public final int flag20 = 0x100000;
	public final int flag21 = 0x200000;
	public final int flag22 = 0x400000;
	public final int flag24 = 0x1000000;
	public final int flag25 = 0x2000000;
	public final int flag24b = 0x1000000;
	public final int flag25b = 0x2000000;
	public final int flag26 = 0x4000000;
	public final int flag27 = 0x8000000;
	public final int flag28 = 0x10000000;
	public final int flag29 = 0x20000000;
	
//フレーム読み込み
	private boolean recording = false;
	/**
	 * Frame sets are indexed by slot, and every per-slot array below has frameLimit + 4 entries,
	 * so with the default 64 a slot index must stay below 68. The arrays are sized when the object
	 * is built, so changing frameLimit later does not resize them.
	 */
	public int frameLimit = 64;
	public byte[][] frameData = new byte[ frameLimit +4][];
	public int[] frameCount = new int[frameLimit + 4];
	/**
	 * For each slot and frame, [0] is the start offset and [1] the byte length of one encoded
	 * image inside frameData, as read by loadFrames and consumed by getSprite.
	 */
	public int[][][] frameRects = new int[frameLimit+4][][];
	public String[][] frameNames = new String[frameLimit+4][];
	public int[] frameSizes = new int[frameLimit+4];
//入力状態
	//タッチ中のポインタID一覧（未使用は-1）
	protected int[] touchIds = new int[5];
	/**
	 * Set by the pointer callbacks during a frame, copied into tapped, dragged, flicked and
	 * released by endFrame, and then cleared there.
	 */
	private boolean[] tapPending = new boolean[5];
	private boolean[] dragPending = new boolean[5];
	private boolean[] flickPending = new boolean[5];
	private boolean[] releasePending = new boolean[5];
	//フレーム確定時の状態を記憶
	public boolean[] tapped = new boolean[5];
	public boolean[] dragged = new boolean[5];
	public boolean[] flicked = new boolean[5];
	public boolean[] released = new boolean[5];
	/**
	 * Time of the last onPointerDown for each pointer; 0 means not touching, which is what
	 * anyHeld, isHeld, isPointerInRect and hitTestKind test, and endFrame or resetPointer set it
	 * back to 0.
	 */
	public long[] downTimes = new long[5];
	/**
	 * startX/startY is where the touch began, curX/curY the latest position and prevX/prevY the
	 * one before it; tapX/tapY hold where a tap was recognized.
	 */
	public int[] startX = new int[5];
	public int[] startY = new int[5];
	public int[] curX = new int[5];
	public int[] curY = new int[5];
	public int[] prevX = new int[5];
	public int[] prevY = new int[5];
	public int[] tapX = new int[5];
	public int[] tapY = new int[5];
	/**
	 * Index of the pointer that satisfied the last successful region query.
	 */
	public int hitIndex = 0;
	//予備インデックス
	public int[] spareIds = new int[5];
	public int spareCount = 0;
	//移動量
	public int[] sumDx = new int[5];
	/**
	 * sumDx and sumDy add each step's delta since onPointerDown, so they equal current minus
	 * start; for example, moves from 10 to 14 to 19 give 4 + 5 = 9.
	 */
	public int[] sumDy = new int[5];
	//デバイス状態
	public float density = 20.0f;
	/**
	 * filterMode, colorMode and sampleShift are copied into each new sprite so uploadPending can
	 * rebuild it the same way: filterMode 0 gives nearest filtering and any other value linear,
	 * and colorMode 1 asks for ARGB_8888 on API 14 and up.
	 */
	public int deviceClass = 0;
	public int filterMode = 0;
	public int colorMode = 0;
	public int sampleShift = 0;
	/**
	 * When timingEnabled is set, loadCounter counts every loadBytes call.
	 */
	private boolean timingEnabled = true;
	private long loadCounter = 0;
	private boolean idle = false;
	/**
	 * Optional expansion archive from which loadBytes reads fileName.bin when no drawable resource
	 * matches; null disables this path.
	 */
	public ZipResourceFile expansionFile;
	private Context context; // アプリケーションコンテキスト（コンテキスト引数の保持）

	private GL10 gl;
	protected int mode;
	//テクスチャキャッシュ
	private CacheNode head;
	/**
	 * Sentinel ends of a doubly linked list that holds every cached sprite in insertion order; the
	 * sprites sit between them in nodes taken from the pool.
	 */
	private CacheNode tail;
	/**
	 * Pool of poolSize list nodes indexed by a sprite's lastValue; insertNode never hands out slot
	 * 0, so lastValue 0 means the sprite is not in the list.
	 */
	private CacheNode[] nodes;
	protected int poolSize = 2048;
	public Random random;

	/**
	 * A tap needs the touch to stay within tapSlop pixels of its start on both axes and to move
	 * within tapTimeout milliseconds of touching down.
	 */
	public int tapTimeout = 500;     
	public int tapSlop = 20;         

	/**
	 * Any move within flickTimeout milliseconds of touching down counts as a flick.
	 */
	public int flickTimeout = 750;   
	private long[] flickTimes = new long[5];

    /**
     * keyFlags holds presses since the last takeKeyFlags call, keyState holds the keys still down,
     * and keyChanged records that keyFlags has new content.
     */
    private int keyFlags;
    private boolean keyChanged;
    private int keyState;

    /**
     * When false, every touch query reports no hit, though the queries that record regions still
     * queue them.
     */
    public boolean enabled = true;

    /**
     * One row per recorded action code (0 isHit/hitTestKind, 1 isTappedIn, 2 isFlickedIn, 3
     * isHeld); drawQueue uses the row as the RGB for that region.
     */
    private final static int[][] colorTable={
		{0, 120, 255},  // 青
		{255, 60, 60},   // 赤
		{200, 180, 0},   // 黄
		{0, 255, 90},   // 緑
	};

	private int[][] queue = new int[256][5];//デバッグ用ヒット領域描画キュー
	private int queueCount = 0; // 描画ヒット領域描画キューカウント
	
	/**
	 * Marks all five pointer slots free with -1, seeds the random source from the clock and sets
	 * deviceClass from the device model name prefix, leaving 0 when none match.
	 */
	public SpriteManager(Context context, float density) {
		for (int index = 0; index < 5; index++) {
			touchIds[index] = -1;
		}
		expansionFile = null;
		this.context = context;
		this.density = density;
		idle = false;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		mode = 2;
		deviceClass = 0;
		//機種別の区分
		if (Build.MODEL.startsWith("R800") || Build.MODEL.startsWith("SO-01D")) {
			deviceClass = 1;
		}
		if (Build.MODEL.startsWith("SGP412")) {
			deviceClass = 2;
		}
	}
	
	/**
	 * Handles a move for a slot that is already touched down; calls for a free slot (touchIds -1)
	 * are ignored. The gesture flags set here only become visible after endFrame.
	 */
	protected final void onPointerMove(int index, int x, int y) {
	    if(touchIds[index] >= 0){
			// The slop test uses the position before this move, so a tap is recognized while the
			// previous point was still near the start and is recorded at the new coordinates.
			// Example with tapSlop 20: start (100,100), current (110,105), then a move to
			// (150,105) within 500 ms still sets tapPending with the tap at (150,105).
			if(System.currentTimeMillis()-downTimes[index] < tapTimeout 
				&& Math.abs(curX[index]-startX[index]) < tapSlop 
				&& Math.abs(curY[index]-startY[index]) < tapSlop){
			//短いタッチ＝タップ
				tapPending[index] = true;
				tapX[index] = x;
				tapY[index] = y;
			}
			// The current point moves into prev before the new one is stored, and sumDx/sumDy then
			// add this step's delta.
			prevX[index] = curX[index];
			prevY[index] = curY[index];
			curX[index] = x;
			curY[index] = y;
			sumDx[index] += curX[index]-prevX[index];
			sumDy[index] += curY[index]-prevY[index];
			
			if(System.currentTimeMillis()-downTimes[index] < flickTimeout){ 
				//時間内での移動はフリック。開始時刻を記憶
				flickPending[index] = true;
				flickTimes[0] = downTimes[index];
				flickTimes[1] = System.currentTimeMillis();
			}
			// Drag compares the updated position with the start, so any movement away from it
			// within tapTimeout counts, even a one-pixel one.
			if(System.currentTimeMillis()-downTimes[index] < tapTimeout 
				&& (curX[index] != startX[index] || curY[index] != startY[index])){
			//短いタッチ後の移動＝ドラッグ
				dragPending[index] = true;
			}
			// Every accepted move marks the pointer for release, so the next endFrame reports
			// released and frees the slot, unless onPointerDown runs before that and clears the
			// mark.
			releasePending[index] = true;
	    }
	}
	/**
	 * Claims slot index for pointer id and resets all positions to the touch point; a nonzero
	 * downTimes is what the held queries treat as touching.
	 */
	protected final void onPointerDown(int index, int id, int x, int y) {
	    touchIds[index] = id;
	    startX[index] = x;
	    startY[index] = y;
	    prevX[index] = x;
	    prevY[index] = y;
	    curX[index] = x;
	    curY[index] = y;
	    sumDx[index] = 0;
	    sumDy[index] = 0;
	    downTimes[index] = System.currentTimeMillis();
	    releasePending[index] = false;
	}
	/**
	 * Must be called before any texture upload or delete, because uploadTexture, releaseSprite and
	 * deleteTextures all use this GL object.
	 */
	protected final void setGl(GL10 gl) {
		this.gl = gl;// テクスチャロード用のGLオブジェクトを得る
	}
	/**
	 * Draws each region queued by recordEvent since resetQueue as a rectangle with alpha 196, in
	 * the colorTable row for its action, then restores full alpha.
	 */
	protected final void drawQueue(GlCanvas canvas) {
		//デバッグ用ヒット領域描画
		for (int i = 0; i < queueCount; i++) {
			canvas.setColor(
					colorTable[queue[i][0]][0], 
					colorTable[queue[i][0]][1], 
					colorTable[queue[i][0]][2], 
					196
			);//色をセット
			canvas.drawRect(
					queue[i][1], 
					queue[i][2], 
					queue[i][3], 
					queue[i][4]
			);
		}
		canvas.setAlpha(255);
	}
	/**
	 * Deletes the sprite's GL texture when it has one, unlinks it from the cache so uploadPending
	 * no longer rebuilds it, and releases its buffers; null is ignored. A lastValue of 0 or -1 (no
	 * pool slot) skips the unlink.
	 */
	public final void releaseSprite(BitmapBuffer sprite) {
	//スプライト解放
		if (sprite != null) {
			if(sprite.dataSize != 0){
				int[] textures = new int[1];
				textures[0] = (int)sprite.dataSize;
				gl.glDeleteTextures(1, textures, 0);
				sprite.dataSize = 0;
			}//テクスチャIDが０でなければVRAMのテクスチャ削除(glDeleteTextures)
			if(sprite.lastValue > 0){
				nodes[sprite.lastValue].sprite = null;
				nodes[sprite.lastValue].prev.next = nodes[sprite.lastValue].next;
				// After the previous line, prev.next is this node's old successor, so this line
				// points that successor's prev past the removed node.
				nodes[sprite.lastValue].prev.next.prev = nodes[sprite.lastValue].prev;
				nodes[sprite.lastValue].prev = null;
				nodes[sprite.lastValue].next = null;
				sprite.lastValue = 0;
			}
			sprite.release();
		}
	}
	/**
	 * Turns on queuing of every region passed to isHit, isTappedIn, isFlickedIn, isHeld and
	 * hitTestKind, for drawQueue.
	 */
	public final void setRecording(boolean flag) {
	   recording = flag;
	}
	
	/**
	 * Builds the empty sentinel list and a fresh pool of poolSize nodes; it must run before any
	 * sprite is created or released, and again after freeNodes.
	 */
	protected final void allocateNodes() {
		head = new CacheNode();
		tail = new CacheNode();
		head.next = tail;
		head.prev = null;
		tail.next = null;
		tail.prev = head;
		
		nodes = new CacheNode[poolSize];
		
		for(int index = 0; index < poolSize; index++){
			nodes[index] = new CacheNode();
		}
	}
	/**
	 * Takes the lowest free pool slot from 1 upward (sprite null), links it before tail and
	 * returns its index, which callers store as lastValue. With the default pool of 2048 at most
	 * 2047 sprites fit; the next one gets -1 and is not cached.
	 */
	private int insertNode(BitmapBuffer resource) {
	//空きノードを探してリスト末尾に繋ぐ。空きがなければ-1
		int lastResult;
		int index = 1;
		for(index=1; index < poolSize; index++){
			if(nodes[index].sprite == null){
				break;
			}
		}
		if(index >= poolSize){
			lastResult = -1;
		} else {
			tail.prev.next = nodes[index];
			nodes[index].prev = tail.prev;
			nodes[index].next = tail;
			tail.prev = nodes[index];
			nodes[index].sprite = resource;
			lastResult = index;
		}
		    
		return lastResult;
	}
	
	/**
	 * Example: value 0x1234 with numBytes 2 writes 0x12 and then 0x34 at index, and bits above
	 * numBytes*8 are dropped. Returns the count so callers can advance their write offset.
	 */
	public static int writeIntBytes(int value, byte[] dest, int index, int numBytes) { 
		//上位バイトから順にnumBytesバイト書き込む
		for (int i = 0; i < numBytes; i++) {
			dest[index + i] = (byte) ((value >> ((numBytes - (i+1)) * 8)) & 0xff);
		}
		return numBytes;
	}
	/**
	 * Uses the same big-endian layout as writeIntBytes for all 8 bytes of a long; readLong
	 * reverses it.
	 */
	public static int writeLong(
			long v, 
			byte[] buf, 
			int ptr) {
		// Longを書き込む
			for (int i = 0; i < 8; i++) {
				buf[ptr + i] = (byte) ((v >> ((8 - (i+1)) * 8)) & 0xff);
			}
			return 8;
		}

	/**
	 * Uploads with the manager's current filterMode, which the create methods also store in
	 * offsetX for later re-uploads.
	 */
	private int uploadDefault(Bitmap bitmap) {
		return uploadTexture(bitmap,filterMode);
	}
	
	/**
	 * Example: 7 gives "07", 42 stays "42", and 123 comes back unchanged because nothing is cut.
	 */
	public static String zeroPad2(int i) {
	//2桁にゼロ埋めした文字列を作る
		String s = ""+i;// この形で'+'を入れるとstring型にキャスト
		
		int nPad = 2-s.length();// ソース 1ケタの場合
		for(int nTime = 0; nTime < nPad; nTime++){
			s = "0"+s;
		}
		return s;
	}

	/**
	 * The layout is a 2-byte big-endian byte count followed by the bytes in the platform default
	 * charset, so dest needs room for d + 2 + length and the count must fit in two bytes. Null and
	 * "" are both written as count 0. Example: "ab" writes 00 02 61 62 and returns 4.
	 */
	public static int writeString(String s, byte[] dest, int d) {
		//長さ付き文字列を書き込む
		//空文字判定返し
		if(s == null || s.equals("")){
			writeIntBytes(0, dest, d, 2);
			return 2;
		}
		byte bytes[] = s.getBytes();
		//長さを2バイトで書き込む
		writeIntBytes(bytes.length, dest, d, 2);
		System.arraycopy(bytes, 0, dest, d+2, bytes.length);
		return bytes.length+2;//書き込んだバイト数を返す
	}
	
	/**
	 * Reads the count from writeString's 2-byte prefix and decodes that many following bytes in
	 * the default charset, so an empty string written by writeString comes back as null. Callers
	 * advance by the count plus 2.
	 */
	public static String readString(byte[] src, int index) {
		//長さ付き文字列を読み込む。長さ0ならnull
		int length = readInt(src, index, 2);
		String s;
		if(length == 0){
			s = null;
		} else {
			byte[] bytes = new byte[length];
			System.arraycopy(src, index+2, bytes, 0, length);
			s = new String(bytes);
		}
		return s;
	}
	
	/**
	 * Each pass replaces the first remaining occurrence and searches again from the start of the
	 * result, stopping when from no longer occurs.
	 */
	public static String replaceString(String s, String from, String to) {
		//fromをすべてtoに置き換える
		while(true){
			int pos = s.indexOf(from);
			if(pos < 0){
				return s;
			}
			s = s.substring(0, pos) + to + s.substring(pos + from.length());
		}
	}
	
	/**
	 * Big-endian: each byte is masked to 0..255 and shifted in. Example: bytes 01 02 with nLen 2
	 * give 258. With nLen 4, a top byte of 0x80 or more yields a negative int.
	 */
	public static int readInt(byte[] src, int index, int nLen) {
		int c = 0;
		for (int i = 0; i < nLen; i++) {
			c = (c << 8) + Math.abs(src[index + i] & 0xff);
		}
		return c;
	}
	/**
	 * Eight-byte big-endian counterpart of readInt, matching writeLong.
	 */
	public static long readLong(byte[] src, int index) {
		long c = 0;
		for (int i = 0; i < 8; i++) {
			c = (c << 8) + Math.abs(src[index + i] & 0xff);
		}
		return c;
	}
	/**
	 * Decodes with inSampleSize set to sampleSize after a bounds-only pass; sampleSize must be at
	 * least 1 because the bounds are divided by it.
	 */
	private static Bitmap decodeSampled(
			byte[] data, 
			int offset, 
			int length, 
			int sampleSize, 
			int colorMode) {
		// テクスチャサンプリング get decoded data with bitmap parameter from source data
		BitmapFactory.Options options_A = new BitmapFactory.Options();
		options_A.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options_A.inJustDecodeBounds = true;
		
		// The bounds-only decode fills outWidth and outHeight; any bitmap it returns is recycled.
		Bitmap textureBuffer_A = BitmapFactory.decodeByteArray(data, offset, length, options_A);
		if (textureBuffer_A != null) {
			textureBuffer_A.recycle();
		}
		
		int textureHeight = options_A.outHeight / sampleSize;
		int textureWidth = options_A.outWidth / sampleSize;
		options_A.inSampleSize = sampleSize;
		
		// Example: an image 600 wide and 300 high with sampleSize 2 gives width 300 and height
		// 150, which nextPowerOfTwo rounds to 512 and 256.
		int slideHeight = nextPowerOfTwo(textureHeight);
		int slideWidth = nextPowerOfTwo(textureWidth);

		// colorMode 1 keeps ARGB_8888 from API 14 on; every other branch, whatever the rounded
		// size, picks ARGB_4444.
		if(colorMode == 1){
			if(Build.VERSION.SDK_INT >= 14) {
				options_A.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}else{
				options_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}
		}else{
			if (slideHeight >= 2048 && slideWidth >= 1024) {
				options_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			} else if (slideHeight >= 1024 && slideWidth >= 512) {
				options_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			} else if (slideHeight >= 512 && slideWidth >=1024) {
				options_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}else{
				options_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			} 
		}
		options_A.inJustDecodeBounds = false;
		
		// Second, full decode; BitmapFactory returns null when the data cannot be decoded.
		textureBuffer_A = BitmapFactory.decodeByteArray(data, offset, length, options_A);
		return textureBuffer_A;
	}
	private byte[] loadBytes(String fileName) {//リソース（分割時は_p_n）または拡張ファイルからバイト列を読み込む
		// Returns the joined bytes of the base resource and its numbered parts, or null when
		// nothing is found or a part reports no available bytes.
		InputStream in = null;
		byte[] ret = null;
		byte[] sample_byte;
		int part = 0;
		
		if(timingEnabled){loadCounter++;}
		try{
				do{
					// Part 0 looks up fileName itself and part n looks up fileName_p_n as a
					// drawable, for example "bg", then "bg_p_1", "bg_p_2", until one is missing.
					int resourceID = context.getResources().getIdentifier(fileName + ((part > 0) ? "_p" + ("_" + part): ""), "drawable", context.getPackageName());
					// When the first resource lookup fails and expansionFile is set, this reads
					// fileName.bin once; a later missing part ends the loop.
					if (resourceID == 0 && part == 0 && expansionFile != null) {
		 				 in = expansionFile.getInputStream(fileName + ".bin");
					} else if (resourceID == 0) {
						 break;	
					}else{
						in = context.getResources().openRawResource(resourceID);
					}
					// available() is taken as the whole stream length, and the buffer is filled in
					// chunks of at most 300 KiB; a read that returns -1 stops early.
					int length = in.available();
					if(length <= 0){
						return null;
					}
					sample_byte = new byte[length];
						
					int curIndex = 0;
					int nLength = 0;
	 				while (curIndex < length ) {
  					if (curIndex + 1024 * 300 > length ) {
						   nLength = length - curIndex;
						} else {
						   nLength = 1024 * 300;
						} 
						
						int readSize = in.read(sample_byte, curIndex, nLength); 
						
						if(readSize < 0) {
 					    break;
						}

					curIndex += readSize;
				}
				in.close();

				// Each later part is appended after the bytes gathered so far.
				if(part > 0){//分割データを連結
					byte[] tmp = new byte[ret.length+sample_byte.length];
					System.arraycopy(ret, 0, tmp, 0, ret.length);
					System.arraycopy(sample_byte, 0, tmp, ret.length, sample_byte.length);
					ret = new byte[tmp.length];
					System.arraycopy(tmp, 0, ret, 0, tmp.length);
				} else {
					ret = sample_byte;
				}
				part++;
			}while(true);
			
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
 			try {
			   in.close();
   		} catch (Exception e) {
		} 
	}
	// On an exception, ret is the data joined before the failing part, which may be null.
	return ret;
}
	public final byte[] readBytes(String fileName) {//リソースまたは拡張ファイル読み込み
		return loadBytes(fileName);
	}

	/**
	 * Writes bytes to fileName.sav in the app's private files directory, replacing the previous
	 * content, and syncs to storage before reporting success; any exception gives false.
	 */
	public final boolean saveBytes(String fileName, byte[] bytes) { 
		FileOutputStream f_out = null;
		boolean bTest = false;
		try {
			f_out= context.openFileOutput( fileName + ".sav" , Context.MODE_PRIVATE);
               
			f_out.write(bytes);
			f_out.flush();
			f_out.getFD().sync();
            
			bTest = true;
		} catch (Exception e) {
			bTest = false;
		} finally {  
			if (f_out != null) {
				try {
				   f_out.close();
				} catch (Exception e) {
               
				}
			}
		}
		return bTest;
	}

	/**
	 * Removes the fileName.sav that saveBytes wrote, in the same files directory; returns false if
	 * nothing was deleted.
	 */
	public final boolean deleteFile(String fileName) { 
		boolean ret = false;
		String writeFilePass;
		writeFilePass = context.getFilesDir() + "/" +  fileName + ".sav";
		File outfile = new File(writeFilePass);
		ret = outfile.delete();
		return ret;
	}
	
	/**
	 * Example: 100 steps through 16, 32, 64 and 128 and returns 128; any v of 16 or less gives 16,
	 * and anything above 1024 gives 2048.
	 */
	private static int nextPowerOfTwo(int v) {
		//16以上2048以下でv以上となる2のべき乗
		int size;
		for(size = 16; size < 2048 && v > size; size <<= 1){
		}
		return size;
	}
	/**
	 * Creates one texture name, binds it on texture unit 0, uploads the bitmap as level 0 and sets
	 * filtering and clamp-to-edge wrapping on both axes. Returns the name, which callers store in
	 * dataSize.
	 */
	public final int uploadTexture(Bitmap texture, int filterMode) {
		int[] textureIDs = new int[1];// テクスチャ名分スペース確保
		gl.glGenTextures(1, textureIDs, 0);// テクスチャ名を得る
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[0]);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
     gl.glHint(0x0C53, 0x1102); // GL_NICEST
     if(filterMode == 0){
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
     } else {
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
				GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
    }
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
    		GL10.GL_TEXTURE_WRAP_S,
    		GL10.GL_CLAMP_TO_EDGE);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
    		GL10.GL_TEXTURE_WRAP_T,
    		GL10.GL_CLAMP_TO_EDGE);
				
    return textureIDs[0];
	}

	/**
	 * Builds a sprite from one frame of a set loaded by loadFrames, using that frame's offset and
	 * length in frameData.
	 */
	public final BitmapBuffer getSprite(int index, int frame) {
		return createSprite(frameData[index], frameRects[index][frame][0], frameRects[index][frame][1]);
	}

	/**
	 * division becomes the decode sample size and is stored in offsetY, so uploadPending decodes
	 * the kept bytes the same way.
	 */
	public final BitmapBuffer createSampledSprite(
			byte[] bytes, 
			int startPos, 
			int length, 
			int division) {
		BitmapBuffer resource = new BitmapBuffer();
		resource.mode = colorMode;
		resource.offsetY = division;

	    Bitmap sourceImage;
		sourceImage = decodeSampled(bytes, startPos, length, resource.offsetY, resource.mode);
		
	    int bitmapHeight = sourceImage.getWidth();
	    int bitmapWidth = sourceImage.getHeight();
	     
	    int slideWidth = BitmapBuffer.roundUpPow2(bitmapHeight);
	    int slideHeight = BitmapBuffer.roundUpPow2(bitmapWidth);
	     
	    // Each decoded dimension is compared with its power-of-two rounding: when both match, the
	    // bitmap is adopted as is; otherwise its pixels go through loadFrom and the decoded bitmap
	    // is recycled.
	    if ((bitmapHeight != slideWidth) || (bitmapWidth != slideHeight)) {
		    resource.loadFrom(sourceImage);
		    sourceImage.recycle();
		    sourceImage = null;
	    } else {// 所有権をバッファ側に移動
			     resource.adoptBitmap(sourceImage);
		}
		//テクスチャをロードする
		resource.offsetX = filterMode;
		// After the upload only the GL texture and a copy of the encoded bytes in pixelData
		// remain; flags 0 marks the sprite as not backed by a resource, so uploadPending rebuilds
		// it from pixelData.
		resource.dataSize = uploadDefault(resource.bitmap);
		resource.flags = 0;
		resource.bitmap.recycle();
		resource.bitmap = null;
		resource.pixelData = new byte[length] ;
	   System.arraycopy(bytes, startPos, resource.pixelData, 0, length );
	   // lastValue is -1 when the pool is full; the sprite still works but uploadPending does not
	   // rebuild it.
	   resource.lastValue = insertNode(resource);
	    
		return resource;
	}

	/**
	 * Walks every cached sprite, re-creates its texture and stores the new name in dataSize. A
	 * live bitmap is uploaded directly; otherwise pixelData is decoded again (subsampled when
	 * offsetY > 0); otherwise a nonzero flags is taken as a drawable id and reloaded through
	 * loadBitmapInto.
	 */
	protected final void uploadPending() {
	//全スプライトのテクスチャをVRAMへ再転送

      CacheNode node = head.next;

      while(node != tail){
    	  if(node.sprite.bitmap != null){
    		  node.sprite.dataSize = uploadTexture(node.sprite.bitmap,node.sprite.offsetX);
    		  
    	  } else if(node.sprite.pixelData != null){
    		  Bitmap sampleBuffer;
    		  if(node.sprite.offsetY > 0){
    			  sampleBuffer = decodeSampled(node.sprite.pixelData, 0, node.sprite.pixelData.length, node.sprite.offsetY, node.sprite.mode);
    		  } else { 
    			  sampleBuffer = BitmapFactory.decodeByteArray(node.sprite.pixelData, 0 , node.sprite.pixelData.length);
    		  }
    		node.sprite.loadFrom(sampleBuffer);
    		sampleBuffer.recycle();
    		sampleBuffer = null;
    		node.sprite.dataSize = uploadTexture(node.sprite.bitmap,node.sprite.offsetX);
    		node.sprite.bitmap.recycle();
    		node.sprite.bitmap = null;
    	  } else if(node.sprite.flags != 0){
    		  loadBitmapInto(node.sprite, node.sprite.flags);
    	  }
    	  node = node.next;
      }
	}

	/**
	 * Forgets slot index's frame set so getSprite cannot use stale offsets; sprites already
	 * created keep their own copies of the encoded bytes.
	 */
	public final void clearFrames(int index) {
		frameData[index] = null;
		frameCount[index] = 0;
		frameRects[index] = null;
		frameSizes[index] = 0;
	}

	/**
	 * Empties the debug queue; queue holds 256 entries, so no more than 256 regions may be
	 * recorded between calls.
	 */
	protected final void resetQueue() {

      queueCount = 0;
	}

	/**
	 * Deletes every cached sprite's GL texture but keeps the nodes and their stored data, so
	 * uploadPending can create the textures again.
	 */
	protected final void deleteTextures() {

		CacheNode node = head.next;
		int[] tv;
      while(node != tail){
    	  if(node.sprite.dataSize != 0){
    		  tv = new int[1];//tvにarrayを割り当て
    		  tv[0] = (int)node.sprite.dataSize;
          gl.glDeleteTextures(1, tv, 0);// VRAMのテクスチャ削除
    	  }
    	  node = node.next;
      }
	}

	/**
	 * Drops the list and the pool entirely; releaseSprite, insertNode and the list walks need
	 * allocateNodes to run again afterwards.
	 */
	protected final void freeNodes() {
		head = null;
		tail = null;
      for(int index=0; index < poolSize; index++){
    	  nodes[index] = null;
      }
      nodes = null;
	}

	/**
	 * Unlinks every node and clears each sprite field so insertNode can reuse the slot; head and
	 * tail then link only each other.
	 */
	protected final void destroySprites() {
		//全スプライト解放
		CacheNode node = head.next;

        while(node != tail){
      	  CacheNode next = node.next;
      	  node.sprite.release();
      	  node.sprite.lastValue = 0;
      	  node.sprite = null;
      	  node.prev = null;
      	  node.next = null;
      	  node = next;
        }
        head.next = tail;
        tail.prev = head;
	}
	/**
	 * Reads fileName through loadBytes and replaces slot index with its contents. Layout: 4-byte
	 * data size, 2-byte frame count n, n pairs of 4-byte offset and length, then the image data.
	 * Example: n = 3 gives a 6 + 24 = 30-byte header, so data from byte 30 on is copied. Returns
	 * false and keeps the old set when nothing loads.
	 */
	public final boolean loadFrames(int index, String fileName) {
		  
		//戻り値はブーリアン処理の結果を返す。初期-false
		boolean bResult = false;
		//ファイル取得
		byte[] bytes = loadBytes(fileName);
		//空チェック
		if(bytes != null){
			//既データクリア
			clearFrames(index);
			//データサイズ・フレーム数
			frameSizes[index] = readInt(bytes, 0, 4);
			frameData[index] = new byte[frameSizes[index]];
			frameCount[index] = readInt(bytes, 4, 2) & 0xffff;
			frameRects[index] = new int[frameCount[index]][2];
			//領域ループ
			for(int k=0; k < frameCount[index]; k++ ){
				frameRects[index][k][0] = readInt(bytes, k*8+6, 4);
				frameRects[index][k][1] = readInt(bytes, k*8+6+4, 4);
			}
			// The copied tail, bytes.length minus the header, must not exceed the declared data
			// size, because frameData was allocated with that size.
			System.arraycopy(
					bytes, 
					frameCount[index]*8+6,
					frameData[index],
					0,
					bytes.length - (frameCount[index]*8+6)
			);
			bResult = true;
		}
		return bResult;
	}
	/**
	 * Fills the caller's buffer with fileName.sav from the files directory, 1024 bytes at a time,
	 * so bytes must be at least as long as the file. If the file is missing, bytes is zeroed and
	 * saved as a new file, and the save result is returned; other failures return false.
	 */
	public final boolean loadFileOrResource(
			String fileName, 
			byte[] bytes) {

		boolean bResult = false;
		FileInputStream bIn_A = null;
	   byte[] work = new byte[1024];

		try{ 
			int length;

			String readFilePass;
			int index = 0;
			readFilePass = context.getFilesDir()+"/"+fileName+".sav";

			bIn_A = new FileInputStream(readFilePass);
			while((length = bIn_A.read(work)) > 0){
				System.arraycopy(work, 0, bytes, index, length);
				index += length;
			}
			bResult = true;
		}catch (FileNotFoundException e) {
			//ファイルがなければゼロ埋めで新規保存
			for(int nClear = 0; nClear < bytes.length; nClear++){
				bytes[nClear] = 0;
			}
				bResult = saveBytes(fileName, bytes); }catch (Exception e) {
			} finally {
				try {
					bIn_A.close();
				}catch (Exception e1) {
		   }
		}
		return bResult;
	}
	   
	/**
	 * Decodes bytes[startPos, startPos+length) at full size, uploads a texture with the current
	 * filterMode and keeps a copy of the encoded bytes in pixelData for uploadPending.
	 */
	public final BitmapBuffer createSprite(byte[] bytes, int startPos, int length) {
		Bitmap textureBuffer = BitmapFactory.decodeByteArray(bytes, startPos, length);
		BitmapBuffer sprite = new BitmapBuffer();
		sprite.mode = colorMode;
		
		int bitmapHeight = textureBuffer.getWidth();
		int bitmapWidth = textureBuffer.getHeight();
		
		int cWidth = BitmapBuffer.roundUpPow2(bitmapHeight);
		int cHeight = BitmapBuffer.roundUpPow2(bitmapWidth);
		
		if((bitmapHeight == cWidth)&&(bitmapWidth == cHeight)){
			sprite.adoptBitmap(textureBuffer);
		}else{
			//2^nサイズでないテクスチャはバッファを作り直す
			sprite.loadFrom(textureBuffer);
			textureBuffer.recycle();
			textureBuffer = null;
		}
		//テクスチャをロードする
		sprite.offsetX = filterMode;
		sprite.dataSize = uploadDefault(sprite.bitmap);
		sprite.flags = 0;
		sprite.bitmap.recycle();
		sprite.bitmap = null;
		
		sprite.pixelData = new byte[length] ;
		System.arraycopy(bytes, startPos, sprite.pixelData, 0, length );
		sprite.lastValue = insertNode(sprite);
		//スプライト戻り値
		return sprite;
	}
	
	/**
	 * Loads a drawable by name and keeps its resource id in flags so uploadPending reloads it from
	 * resources. From API 14 on offsetY is forced to 0, so sampleShift subsampling applies only to
	 * older versions.
	 */
	public final BitmapBuffer loadSprite(String fileName) {
		
	    int nResource = context.getResources().getIdentifier(fileName, "drawable",context.getPackageName());
	    BitmapBuffer resource = new BitmapBuffer();
        resource.mode = colorMode;
        resource.offsetX = filterMode;
        resource.offsetY = sampleShift;
        if(Build.VERSION.SDK_INT >= 14) {
        	resource.offsetY = 0;
        }
	    loadBitmapInto(resource, nResource);
	    resource.lastValue = insertNode(resource);
	    return resource;
	}
	/**
	 * Decodes resource nResource with a sample size taken from offsetY and a pixel format taken
	 * from mode and the rounded size, uploads it, and keeps only the texture name and the resource
	 * id.
	 */
	private void loadBitmapInto(BitmapBuffer resource, int nResource) {
		Bitmap bitmap = null; 
		  
		int textureHeight;
		int textureWidth;
		int bipSlideWidth;
		int bipSlideHeight;
		
		BitmapFactory.Options opt_A = new BitmapFactory.Options();
		opt_A.inPreferredConfig =Bitmap.Config.ARGB_8888;
		opt_A.inJustDecodeBounds = true;
		
		bitmap = BitmapFactory.decodeResource(context.getResources(), nResource, opt_A);
		textureHeight =opt_A.outHeight;
		textureWidth =opt_A.outWidth;
		
		// With offsetY > 0 the size estimate is halved while inSampleSize becomes offsetY + 1; for
		// example, offsetY 1 gives sample size 2.
		if(resource.offsetY > 0){
			textureHeight /= 2;
			textureWidth /= 2;
			opt_A.inSampleSize = resource.offsetY + 1;
		}
		
		bipSlideWidth = BitmapBuffer.roundUpPow2(textureHeight);
		bipSlideHeight = BitmapBuffer.roundUpPow2(textureWidth);
		opt_A.inJustDecodeBounds = false;
		
		// mode 1 uses ARGB_8888 from API 14 on; otherwise rounded sizes at or above the listed
		// 512/1024/2048 combinations use ARGB_4444 and smaller ones use ARGB_8888.
		if(resource.mode == 1){
			if(Build.VERSION.SDK_INT >= 14) {
				opt_A.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}else{
				opt_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}
		}else{
			if (bipSlideWidth >= 2048 && bipSlideHeight >= 1024) {
				opt_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			} else if (bipSlideWidth >= 1024 && bipSlideHeight >= 512) {
				opt_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			} else if (bipSlideWidth >= 512 && bipSlideHeight >= 1024) {
				opt_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			} else if (bipSlideWidth >= 512 && bipSlideHeight >= 512) {
				opt_A.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}else{
				opt_A.inPreferredConfig =Bitmap.Config.ARGB_8888;
			}
		}
		  
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		
		bitmap = BitmapFactory.decodeResource(
				context.getResources(), 
				nResource,
				opt_A
		);
		  
		// ***************************************
		// bit map => buffer 
		// ***************************************
		  
		// テクスチャバッファを作成する
		int bitmapHeight = bitmap.getWidth();
		int bitmapWidth = bitmap.getHeight();
		  
		// テクスチャのサイズが丁度2^nでない場合はテクスチャバッファを作成
		int cWidth = BitmapBuffer.roundUpPow2(bitmapHeight);
		int cHeight = BitmapBuffer.roundUpPow2(bitmapWidth);

		if( (bitmapHeight == cWidth) && (bitmapWidth == cHeight) ) {
		    resource.adoptBitmap(bitmap);
		} else {
		    // texture buffer
		    resource.loadFrom(bitmap);
		    bitmap.recycle();
		    bitmap = null;
		}
		// テクスチャをロードする
		resource.dataSize = uploadTexture(resource.bitmap, resource.offsetX);
		resource.flags = nResource;
		resource.pixelData = null;
		resource.bitmap.recycle();
		resource.bitmap = null;
	}

	/**
	 * Moves pointer index like onPointerMove but sets no tap, drag, flick or release flag.
	 */
	protected final void updatePosition(int index, int x, int y) {

      prevX[index] = curX[index];
      prevY[index] = curY[index];
      curX[index] = x;
      curY[index] = y;
      sumDx[index] += curX[index] - prevX[index];
      sumDy[index] += curY[index] - prevY[index];
	}
	
	/**
	 * Frees a slot without a release event: no released flag is set, and downTimes 0 makes the
	 * held queries ignore it.
	 */
	protected final void resetPointer(int index) {
		if(touchIds[index] >= 0){
			touchIds[index] = -1;
			downTimes[index] = 0;
		}
	}
	/**
	 * Edges are inclusive, so a region at left 0 with width 10 accepts x from 0 to 10. Only
	 * pointers whose tap the last endFrame latched count, and index must be 0 to 4.
	 */
	public final boolean isTapInRect(int index, int left, int top, int width, int height){
		boolean element_state = false;
		if(enabled){
			if(tapped[index]){
				if(tapX[index] >= left && tapX[index] <= left+width){ 
					if(tapY[index] >= top && tapY[index] <= top+height){
						hitIndex = index;
						element_state = true;
					}
				}
			}
		}
		return element_state; 
	}

	/**
	 * Tests the current position of a pointer that is down; an index outside 0..4 gives false.
	 */
	public final boolean isPointerInRect(int index, int left, int top, int width, int height) {
		boolean element_state = false;// false inital 排他判定

		if (enabled) {
	
			if (index >= 0 && index < 5){
	
				if (downTimes[index] != 0) {

					if (curX[index] >= left && curX[index] <= left + width) {
		
						if (curY[index] >= top && curY[index] <= top + height) {
			
							hitIndex = index;
							element_state = true;
						}
					}
				}
			}
		}
		return element_state;
	}
	/**
	 * True while any pointer has a nonzero downTimes, whatever its position; hitIndex is not
	 * changed.
	 */
	public final boolean anyHeld() {
		boolean element_state = false;// false inital 排他判定
		
		if (enabled) {
		//イベント指定に関係なく、いずれかのポインターが接触状態であるか
			
			for (int index = 0; index < 5; index++){
				if(downTimes[index] != 0){
					
					return true;
				}
			}
		}
		
		return element_state;
	}
	/**
	 * Reports the first pointer with a latched tap, wherever it landed, and stores it in hitIndex.
	 */
	public final boolean anyTapped() {
		
		boolean element_state = false;//false inital 排他判定

		if (enabled) {
			
			for (int index = 0; index < 5; index++) {
				
				if (tapped[index] == true) {

					hitIndex = index;
					
					return true;
				}
			}

		}
		
		return element_state;
	}	
	/**
	 * Tests where each held pointer started rather than where it is now, so a finger that touched
	 * inside and slid out still counts. Records action 3 when recording.
	 */
	public final boolean isHeld(int regionX, int regionY, int width, int height) {
		if(recording){recordEvent(3, regionX, regionY, width, height);}
		
		boolean element_state = false;//false inital 排他判定

		if (enabled) {
			
			boolean bTest_A = false;

			for (int index = 0; index < 5; index++) {
				
				bTest_A = false;
				
				if (enabled == true){

					if (index >= 0 && index < 5) {

						if (downTimes[index] != 0) {

							if (startX[index] >= regionX) {

								if (startX[index] <= regionX + width) {

									if (startY[index] >= regionY){

										if (startY[index] <= regionY + height) {

											bTest_A = true;
											
										}
									}
								}
							}
						}
					}
				}

				if (bTest_A == true) {

					hitIndex = index;
					
					return true;
				}

			}

		}

		return element_state;
	}
	public final void enable(){
		enabled = true;
	}
	public final void disable(){
		enabled = false;
	}
	

	/**
	 * Uses the last position of pointers released in the last endFrame, with the same inclusive
	 * edges as the other queries.
	 */
	public final boolean isReleasedIn(int regionX, int regionY, int width, int height) {
		
		boolean element_state = false;//false inital 排他判定

		if (enabled) {
			
			for (int index = 0; index < 5; index++) {
					
				if (released[index] == true) {
						
					if (curX[index] >= regionX && curX[index] <= regionX + width) {

						if (curY[index] >= regionY && curY[index] <= regionY + height) {

							hitIndex = index;
							return true;
						}
					}
				}
			}
		}
		
		return element_state;
	}
	/**
	 * A latched flick counts only when both its start point and its current point lie in the
	 * region; records action 2.
	 */
	public final boolean isFlickedIn(	int regionX, int regionY, int width, int height) {
	
		if(recording){recordEvent(2, regionX, regionY, width, height);}
		
		boolean element_state = false;// false inital 排他判定

		boolean bTest_A = false;

		for (int index = 0; index < 5; index++) {//フリックのため　指の数だけ検出ループ

			bTest_A = false;

			if (enabled == true) {

				if (index >= 0 && index < 5) {

					if (flicked[index] == true) {//フリック検出された？

						if (startX[index] >= regionX) {

							if (startX[index] <= regionX + width) {

								if (startY[index] >= regionY) {

									if (startY[index] <= regionY + height) {

										if (curX[index] >= regionX) {

											if (curX[index] <= regionX + width) {

												if (curY[index] >= regionY) {

													if (curY[index] <= regionY + height) {

														bTest_A = true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			if (bTest_A == true) {

				hitIndex = index;

				return true;
			}
		}

		return element_state;
	}

	/**
	 * Checks each pointer's tap point through isTapInRect, which sets hitIndex; records action 1.
	 */
	public final boolean isTappedIn(	int regionX, int regionY, int width, int height) {
	
		if(recording){recordEvent(1, regionX, regionY, width, height);}
		
		boolean element_state = false;//false inital 排他判定

		boolean bTest_A = false;

		for (int i = 0; i < 5; i++) {

			bTest_A = false;

			if (enabled == true) {

				if (isTapInRect(i, regionX, regionY, width, height)) {

					return true;
				}
			}
		}

		return element_state;
	}

	/**
	 * Records action 0, then returns on the first pointer that is currently down inside the
	 * rectangle.
	 */
	public final boolean isHit(	int left, int top, int width, int height) {//当たり判定
		if(recording){recordEvent(0, left, top, width, height);}
		boolean element_state = false;	// inital 排他判定
		
		for(int index = 0; index < 5; index++){

			if(isPointerInRect(index, left, top, width, height)){
				
				hitIndex = index;
				element_state = true;
				break;
			}
		}
		
		return element_state;
	}

	/**
	 * Returns 2 for a tap in the region, else 1 if a down pointer is currently inside it, else 0;
	 * when disabled it also returns 0. With recording on and input enabled, this queues action 0
	 * here and action 1 again through isTappedIn.
	 */
	public final int hitTestKind(int left, int top, int width, int height) {
		
		if(recording){recordEvent(0, left, top, width, height);}

		if (enabled) {
			//タップ検出
			   
			if (isTappedIn(left, top, width, height)) {
	
				return 2;
			}
			
			//タッチ要素
			for (int i = 0; i < 5; i++) {

				if (downTimes[i] == 0) {

					continue;
				}
				
				if (curX[i] >= left) {

					if (curX[i] <= left + width) {

						if (curY[i] >= top) {

							if (curY[i] <= top + height) {

								hitIndex = i;
								
								return 1;
							}
						}
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the press bits gathered since the last call together with the still-held bits, then
	 * clears the press bits. Example: UP pressed and released between calls gives flag17 once,
	 * while a held A key returns flag20 on every call.
	 */
	public final int takeKeyFlags() {
	   int flags = 0;
	   if(keyChanged) {
	       flags = keyFlags;
	       keyFlags = 0;
	   }
	   flags |= keyState;
	    keyChanged = false;
	    return flags;
	}
	
	/**
	 * Clears held bits only; press bits already in keyFlags stay until takeKeyFlags. Keys that
	 * share a bit, such as BACK and BUTTON_X on flag24, clear it for each other.
	 */
	protected final void onKeyUp(int keyCode) {
	    switch(keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    case KeyEvent.KEYCODE_DEL:
	    case KeyEvent.KEYCODE_BUTTON_B:
	        keyState &= ~flag24;
	        break;
	    case KeyEvent.KEYCODE_DPAD_UP:
	        keyState &= ~flag17;
	        break;
	    case KeyEvent.KEYCODE_DPAD_DOWN:
	        keyState &= ~flag19;
	        break;
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	        keyState &= ~flag16;
	        break;
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	        keyState &= ~flag18;
	        break;
	    case KeyEvent.KEYCODE_DPAD_CENTER:
	    case KeyEvent.KEYCODE_ENTER:
	    case KeyEvent.KEYCODE_BUTTON_A:
	        keyState &= ~flag20;
	        break;
	    case KeyEvent.KEYCODE_MENU:
	        keyState &= ~flag25;
	        break;
	    case KeyEvent.KEYCODE_BUTTON_X:
	    case KeyEvent.KEYCODE_BUTTON_L1:
	        keyState &= ~flag24;
	        break;
	    case KeyEvent.KEYCODE_BUTTON_Y:
	    case KeyEvent.KEYCODE_BUTTON_R1:
	        keyState &= ~flag25;
	        break;
	    default:
	        break;
	    }
	}
	
	/**
	 * Appends a region with its action code for drawQueue; the queue holds 256 entries until
	 * resetQueue.
	 */
	private void recordEvent(int action, int x, int y, int w, int h)
	{
	    queue[queueCount][0] = action;
	    queue[queueCount][1] = x;
	    queue[queueCount][2] = y;
	    queue[queueCount][3] = w;
	    queue[queueCount][4] = h;
	    queueCount++;
	}
	
	/**
	 * Sets the key's held bit in keyState and its press bit in keyFlags. Directional keys add to
	 * keyFlags, while the other keys replace it and drop earlier unread presses; L2 and R2 give
	 * press bits only, with no held state. Unlisted keys return before keyChanged is set.
	 */
	protected final void onKeyDown(int keyCode) {
	    switch(keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    case KeyEvent.KEYCODE_DEL:
	    case KeyEvent.KEYCODE_BUTTON_B:
	        keyFlags = flag24;
	        keyState |= flag24;
	        break;
	    case KeyEvent.KEYCODE_DPAD_UP:
	        keyFlags |= flag17;
	        keyState |= flag17;
	        break;
	    case KeyEvent.KEYCODE_DPAD_DOWN:
	        keyFlags |= flag19;
	        keyState |= flag19;
	        break;
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	        keyFlags |= flag16;
	        keyState |= flag16;
	        break;
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	        keyFlags |= flag18;
	        keyState |= flag18;
	        break;
	    case KeyEvent.KEYCODE_DPAD_CENTER:
	    case KeyEvent.KEYCODE_ENTER:
	    case KeyEvent.KEYCODE_BUTTON_A:
	        keyFlags = flag20;
	        keyState |= flag20;
	        break;
	    case KeyEvent.KEYCODE_MENU:
	        keyFlags = flag25;
	        keyState |= flag25;
	        break;
	    case KeyEvent.KEYCODE_BUTTON_X:
	    case KeyEvent.KEYCODE_BUTTON_L1:
	        keyFlags = flag24;
	        keyState |= flag24;
	        break;
	    case KeyEvent.KEYCODE_BUTTON_Y:
	    case KeyEvent.KEYCODE_BUTTON_R1:
	        keyFlags = flag25;
	        keyState |= flag25;
	        break;
	    case KeyEvent.KEYCODE_BUTTON_L2:
	        keyFlags = flag29;
	        break;
	    case KeyEvent.KEYCODE_BUTTON_R2:
	        keyFlags = flag28;
	        break;
	    default:
	        return;
	    }
	    keyChanged = true;
	}
	
	/**
	 * Latches each pointer's pending flags into tapped, dragged, flicked and released for the
	 * queries that follow, and clears the pending ones, so each gesture is reported until the next
	 * endFrame. A latched release also frees the slot by zeroing downTimes and setting touchIds to
	 * -1.
	 */
	protected final void endFrame() {

		for (int index = 0; index < 5; index++) {

			dragged[index] = false;
				
			if (dragPending[index]) {
				
				dragged[index] = true;
			}
			
			dragPending[index] = false;
			tapped[index] = false;
			
			if (tapPending[index]) {
				
				tapped[index] = true;
			}
			
			tapPending[index] = false;
			flicked[index] = false;
			
			if (flickPending[index]) {
				
				flicked[index] = true;
			}
			
			flickPending[index] = false;
			released[index] = false;
			
			if (releasePending[index]) {
				
				released[index] = true;
				downTimes[index] = 0;
				touchIds[index] = -1;
			}
			
			releasePending[index] = false;
		}
	}
	   
}
