/*
 * Lays out and draws a typewriter-style text box one token at a time. setText loads a script
 * string, and each parseIfActive call feeds tokens through parseText. parseText appends characters
 * to the current line, wraps and scrolls lines, and acts on %-commands for waits, color tags,
 * voice ranges and clears. When a new line starts, renderPage runs a dry-run parse ahead to learn
 * the whole line, draws it into a bitmap, uploads it as a texture and restores all parse state.
 * draw shows each line's texture cropped to the text revealed so far, and reset can archive
 * finished boxes into a history.
 */
package jp.co.cymevan.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class MessageWindow {
    public GlCanvas renderer;
    public String messageText = "";
    public String fullText = "";
    public boolean active;
    /**
     * Number of visible lines. Text, tag and texture arrays get pageCount + 1 slots; the extra
     * slot is kept blank and is shifted into the last line when the lines scroll.
     */
    public int pageCount;
    /**
     * Index into fullText of the next character parseText reads.
     */
    public int readPos;
    /**
     * Number of later visits a %w command counts down before it can release; see parseText.
     */
    private int waitFrames = 5;
    private int waitCounter;
    public int centerX;
    public BitmapBuffer[] pageTextures;
    public String[] pageTexts;
    /**
     * Per line, up to five 3-byte color tags, each holding a color index, a start character and an
     * end character.
     */
    public byte[][] tagData;
    public boolean[] pageHighlighted;
    public int[] tagCounts;
    public int[] voiceCounts;
    public int[][][] voiceData;
    public String[] pageSnapshot;
    public int pageIndex;
    public int lineWidth;
    public String currentToken;
    public int charCount;
    public int boxWidth;
    public int maxLines = 5;
    /** Color palette indexed by the color values of text tags. */
    public int[] colorTable = new int[64];
    public int colorIndex;
    public int lineSpacing;
    public boolean tagOpen;
    public boolean pauseRequested;
    public boolean waitFlag;
    public boolean keyWait;
    public boolean prevKeyWait;
    public boolean renderPending = false;
    private boolean titleChanged = false;
    public final int defaultFontSize = 28;
    public int fontSize = 28;

    private boolean historyEnabled = false;
    private int historySize = 0;
    public int historyCount = 0;
    /**
     * Indexed [entry][line], holding textures of earlier boxes with the newest at entry 0.
     */
    private BitmapBuffer[][] historyTextures;
    public String[] historyNames;
    /** History log entries: stores rendered text lines */
    protected String[] logLines = new String[50];
    protected int logCount = 0;
    private String[][] logHistory;
    private String[] logSpeakers;
    private int logCapacity = 0;
    /**
     * Next ring slot in logHistory; it wraps modulo logCapacity.
     */
    protected int logHead = 0;
    private int logTotal = 0;
    protected boolean measuring = false;
    private String speakerName;
    private boolean pendingClear = false;
    /**
     * Copies taken by renderPage so that its dry run can be undone.
     */
    private int[] savedCounts;
    private boolean[] savedFlags;
    private int[][][] savedVoiceData;
    private byte[][] savedTags;
    private String[] savedTexts;
    private int[] savedTagCounts;
    private int shadowColor = 0;
    private int shadowMode = 0;
    /**
     * Cursor shared by draw and drawSegmentRange while a line is drawn in segments: the texture x
     * offset reached so far and the first character not yet drawn.
     */
    private int drawX = 0;
    private int charStart = 0;
    private int segmentWidth = 0;
    private int shadowX;
    private int shadowY;
    public int pauseTimer;
    public int originX;
    public int originY;


    /**
     * setPageCount must run before reset or renderPage, because both index the line arrays it
     * allocates.
     */
    public MessageWindow(GlCanvas canvas) {
        this.renderer = canvas;
        this.messageText = "";
        this.fullText = "";
        this.active = false;
        this.setPageCount(3);
        this.boxWidth = 512;
        this.setOrigin(10, 10, 2);
        this.lineSpacing = 40;
    }

    public abstract boolean isReady(boolean force);

    /**
     * Canvas.drawText takes a baseline, so the ascent is added back to treat y as the top. Returns
     * x moved right by the measured width, or x unchanged for empty text, so calls can be chained.
     */
    private int drawSegment(String text, int color, int x, int y, Paint paint, Canvas canvas) {
        if (!text.equals("")) {
            paint.setColor(color);
            canvas.drawText(text, (float)x, (float)((int)(-paint.ascent()) + y), paint);
            x += this.renderer.measureTextWidthAtSize(text, this.fontSize);
        }
        return x;
    }

    /**
     * Releases every history texture using the old historySize and pageCount, which is why
     * setPageCount calls it before updating pageCount. It then allocates n entries of n2 lines; n
     * of zero or less turns history off.
     */
    private void resizeHistory(int n, int n2) {
        int n3;
        for (int i = 0; i < this.historySize; ++i) {
            for (n3 = 0; n3 < this.pageCount; ++n3) {
                this.releaseTexture(this.historyTextures[i][n3]);
                this.historyTextures[i][n3] = null;
            }
        }
        this.historyCount = 0;
        this.historySize = n;
        if (n > 0) {
            this.historyTextures = new BitmapBuffer[n][n2];
            this.historyNames = new String[n];
            this.historyEnabled = true;
        } else {
            this.historyEnabled = false;
        }
    }

    /**
     * Wraps before placing currentToken when the line plus that token would pass boxWidth.
     * Example: boxWidth 512, lineWidth 500 and a 20-pixel token give 520 > 512, so the token
     * starts the next line.
     */
    private void checkLineBreak(int n, boolean bl) {
        if (this.lineWidth + this.renderer.measureTextWidthAtSize(this.currentToken, this.fontSize) > this.boxWidth) {
            this.advancePage(n, bl);
        }
        if (!bl) {
            this.renderPending = true;
        }
    }

    /**
     * Processes tokens until n have been counted and no pause is pending, or until the text ends.
     * With n of zero or less, or with forceRender, pauseRequested is set first. The call then runs
     * until something clears the pause (a wrap during a dry run with n of -2, or %c or %F in a dry
     * run) or the text ends. Tag-only commands are not counted. dryRun lays out text without
     * clearing the box, scrolling textures or rendering.
     */
    private void parseText(int n, boolean forceRender, boolean forbidPage, boolean dryRun) {
        this.measuring = dryRun;
        if (!this.waitFlag && (forceRender || n <= 0)) {
            this.pauseRequested = true;
        }
        this.renderPending = false;
        int iterations = 0;

        while (this.readPos < this.fullText.length() && !this.pendingClear) {
            if (this.pauseTimer != 0) {
                this.pauseTimer = 0;
            }
            // Each token is one character; readToken advances readPos past it.
            this.currentToken = this.readToken(0, 1, true);

            // A % starts a command whose letter follows; %% emits a literal %.
            if (this.currentToken.equals("%")) {
                this.currentToken = this.readToken(0, 1, true);
                if (!this.isReady(forceRender)) continue; // command is skipped while not ready
                boolean endWait = forceRender | forbidPage;
                boolean handled = false;

                if (this.currentToken.equals("r")) {
                    this.advancePage(n, dryRun);
                    this.currentToken = "";
                    handled = dryRun;
                } else if (this.currentToken.equals("w")) {
                    this.currentToken = "";
                    if (dryRun) {
                        handled = true;
                    } else {
                        if (this.waitCounter > 0) {
                            --this.waitCounter;
                        }
                        if (!this.waitFlag) {
                            this.pauseRequested = false;
                            this.readPos -= 2;
                            this.waitFlag = true;
                            this.waitCounter = this.waitFrames;
                            handled = true;
                        } else if (!endWait || this.waitCounter > 0) {
                            this.waitFlag = true;
                            this.readPos -= 2;
                            handled = true;
                        } else {
                            this.waitFlag = false;
                            handled = true;
                        }
                    }
                } else if (this.currentToken.equals("i")) {
                    this.currentToken = this.readToken(0, 1, false);
                    // %is opens a color tag. Any open tag is closed at charCount, readPos skips
                    // the letter and one more character, and readByteParam reads the color index
                    // up to ':'. A line holds at most five tags.
                    if (this.currentToken.equals("s")) {
                        if (this.tagOpen) {
                            this.tagData[this.pageIndex][3 * (this.tagCounts[this.pageIndex] - 1) + 2] = (byte)this.charCount;
                        }
                        this.readPos += 2;
                        byte colorIdx = (byte)this.readByteParam();
                        this.tagData[this.pageIndex][3 * this.tagCounts[this.pageIndex]] = colorIdx;
                        this.tagData[this.pageIndex][3 * this.tagCounts[this.pageIndex] + 1] = (byte)this.charCount;
                        ++this.tagCounts[this.pageIndex];
                        this.tagOpen = true;
                        this.currentToken = "";
                    } else if (this.currentToken.equals("e")) {
                        this.tagData[this.pageIndex][3 * (this.tagCounts[this.pageIndex] - 1) + 2] = (byte)this.charCount;
                        ++this.readPos;
                        this.tagOpen = false;
                        this.currentToken = "";
                    }
                } else if (this.currentToken.equals("c")) {
                    if (dryRun) {
                        this.currentToken = "";
                        this.pauseRequested = false;
                        handled = true;
                    } else {
                        this.reset(true);
                    }
                } else if (this.currentToken.equals("v")) {
                    this.currentToken = this.readToken(0, 1, true);
                    if (this.currentToken.equals("s")) {
                        // voiceData holds up to 5 [start, end) character ranges per page, drawn
                        // with jitter in draw.
                        this.voiceData[this.pageIndex][this.voiceCounts[this.pageIndex]][0] = this.charCount;
                        this.voiceData[this.pageIndex][this.voiceCounts[this.pageIndex]][1] = this.charCount;
                        ++this.voiceCounts[this.pageIndex];
                    } else if (this.currentToken.equals("e")) {
                        this.voiceData[this.pageIndex][this.voiceCounts[this.pageIndex] - 1][1] = this.charCount;
                    }
                } else if (this.currentToken.equals("k")) {
                    this.keyWait = true;
                } else if (this.currentToken.equals("F")) {
                    if (dryRun) {
                        this.currentToken = "";
                        this.pauseRequested = false;
                        handled = true;
                    } else {
                        handled = this.clearAll();
                    }
                } else if (this.currentToken.equals("S")) {
                    this.pauseRequested = true;
                } else if (this.currentToken.equals("h")) {
                    this.pageHighlighted[this.pageIndex] = true;
                } else if (this.currentToken.equals("%")) {
                    this.checkLineBreak(n, dryRun);
                    handled = true;
                }

                if (!handled) continue; // tag-only iteration, don't count
            } else {
                this.checkLineBreak(n, dryRun);
            }

            // lineWidth is the measured width of the whole line so far; checkLineBreak compares it
            // with boxWidth.
            if (this.currentToken != null && !this.currentToken.equals("")) {
                this.pageTexts[this.pageIndex] = this.pageTexts[this.pageIndex] + this.currentToken;
                ++this.charCount;
                this.lineWidth = this.renderer.measureTextWidthAtSize(this.pageTexts[this.pageIndex], this.fontSize);
            }

            ++iterations;
            // With n 3, the third counted token returns, unless a pause is pending.
            if (iterations >= n && !this.pauseRequested) {
                this.measuring = false;
                return;
            }
            // forceRender only affects steps up to the first counted one, including the isReady
            // check.
            forceRender = false;
            continue;
        }

        // End of text or clear pending
        this.currentToken = "";
        // The text is finished, so a real parse deactivates the window and archives the box's
        // lines to the log; a dry run leaves both alone.
        if (!dryRun) this.active = false;
        this.pendingClear = false;
        this.prevKeyWait = this.keyWait;
        if (this.pauseRequested) this.pauseRequested = false;
        this.measuring = false;
        if (!dryRun) this.flushLog();
    }


    /**
     * dataSize holds the GL texture id that uploadTexture returned, so a nonzero value is deleted
     * from GL before the buffer is released.
     */
    private void releaseTexture(BitmapBuffer tex) {
        if (tex != null) {
            if (tex.dataSize != 0) {
                int[] textureIds = new int[]{tex.dataSize};
                this.renderer.gl.glDeleteTextures(1, textureIds, 0);
            }
            tex.release();
        }
    }

    private void advancePage(int n, boolean bl) {
        byte by = 0;
        if (this.tagOpen) {
            this.tagData[this.pageIndex][3 * (this.tagCounts[this.pageIndex] - 1) + 2] = (byte)this.charCount;
            by = this.tagData[this.pageIndex][3 * (this.tagCounts[this.pageIndex] - 1)];
        }
        if (this.pageIndex == this.pageCount - 1) {
            if (!bl) {
                this.releaseTexture(this.pageTextures[0]);
                this.pageTextures[0] = null;
                for (int i = 0; i < this.pageCount; ++i) {
                    // This loop copies slot i+1 into i up to pageCount-1, so the blank extra slot
                    // moves into the last line. The highlight and voice arrays have no extra slot,
                    // so they shift only to pageCount-1.
                    this.pageTexts[i] = this.pageTexts[i+ 1];
                    System.arraycopy(this.tagData[i+ 1], 0, this.tagData[i], 0, 15);
                    this.tagCounts[i] = this.tagCounts[i+ 1];
                    this.pageTextures[i] = this.pageTextures[i+ 1];
                }
                for (int i = 0; i < this.pageCount - 1; ++i) {
                    this.pageHighlighted[i] = this.pageHighlighted[i+ 1];
                    this.voiceCounts[i] = this.voiceCounts[i+ 1];
                    for (int j = 0; j < 5; ++j) {
                        this.voiceData[i][j][0] = this.voiceData[i+ 1][j][0];
                        this.voiceData[i][j][1] = this.voiceData[i+ 1][j][1];
                    }
                }
                this.pageHighlighted[this.pageCount - 1] = false;
                this.voiceCounts[this.pageCount - 1] = 0;
                this.pageTexts[this.pageCount] = "";
                this.pauseTimer = this.lineSpacing / 2;
            }
        } else {
            ++this.pageIndex;
        }
        this.lineWidth = 0;
        this.charCount = 0;
        if (this.tagOpen) {
            this.tagData[this.pageIndex][3 * this.tagCounts[this.pageIndex]] = by;
            this.tagData[this.pageIndex][3 * this.tagCounts[this.pageIndex] + 1] = (byte)this.charCount;
            ++this.tagCounts[this.pageIndex];
        }
        if (n == -2) {
            this.pauseRequested = false;
        }
        if (!bl) {
            this.renderPage();
        }
    }

    /**
     * Blits the slice of line n's texture covering characters charStart to n2, taking the slice
     * width from the text measured at fontSize, placed at drawX. With isHighlighted, each axis
     * shakes by random.nextInt() % 2, which is -1, 0 or 1. Updates drawX and charStart for the
     * next call, and n2 past the end takes the rest of the line.
     */
    private void drawSegmentRange(int n, int n2, boolean isHighlighted) {
        int n3 = this.renderer.fontSize;
        this.renderer.setFontSize(this.fontSize);
        String string = n2 >= this.pageTexts[n].length() ? this.pageTexts[n].substring(this.charStart) : this.pageTexts[n].substring(this.charStart, n2);
        this.segmentWidth = this.renderer.measureTextWidthAtSize(string, this.fontSize);
        if (this.segmentWidth > 0) {
            if (isHighlighted) {
                this.renderer.drawTextureSimple(
                    this.pageTextures[n],
                    this.drawX,
                    0,
                    this.segmentWidth,
                    this.pageTextures[n].height,
                    (float)(this.getPageX(n) + this.drawX) + (float)(this.renderer.textureLoader.random.nextInt() % 2),
                    (float)this.getPageY(n) + (float)(this.renderer.textureLoader.random.nextInt() % 2),
                    0
                );
            } else {
                this.renderer.drawTextureSimple(
                    this.pageTextures[n],
                    this.drawX,
                    0,
                    this.segmentWidth,
                    this.pageTextures[n].height,
                    (float)(this.getPageX(n) + this.drawX),
                    (float)this.getPageY(n),
                    0
                );
            }
        }
        this.drawX += this.segmentWidth;
        this.charStart = n2;
        this.renderer.setFontSize(n3);
    }

    /**
     * A centered line starts half its texture width left of centerX, so centerX 320 and width 200
     * give 220; other lines start at originX.
     */
    private int getPageX(int n) {
        return this.pageHighlighted[n] ? this.centerX - this.pageTextures[n].width / 2 : this.originX;
    }

    private int getPageY(int n) {
        return this.originY + this.lineSpacing * n;
    }

    /**
     * Copies the lines collected in logLines into ring slot logHead with the speaker name, then
     * advances logHead modulo logCapacity; with capacity 3, slot 2 is followed by slot 0. A blank
     * speaker name discards the lines instead, and a capacity of zero keeps logging off.
     */
    private void flushLog() {
        if (this.logCapacity == 0 || this.logCount == 0) return;
        if (this.speakerName.equals("")) {
            this.logCount = 0;
        } else {
            this.logHistory[this.logHead] = new String[this.logCount];
            for (int i = 0; i < this.logCount; ++i) {
                this.logHistory[this.logHead][i] = this.logLines[i];
            }
            this.logSpeakers[this.logHead] = this.speakerName;
            ++this.logHead;
            this.logHead %= this.logCapacity;
            ++this.logTotal;
            this.logCount = 0;
        }
    }

    /**
     * Pre-renders the current line. It snapshots all layout state and runs parseText as a dry run
     * from readPos, so the line holds all the text that will reach it. It then draws that text
     * into a bitmap, uploads it, and restores the snapshot. It is only called at the start of a
     * line, which is why lineWidth and charCount are restored to 0 rather than saved.
     */
    private void renderPage() {
        for (int i = 0; i < this.pageCount; ++i) {
            this.savedFlags[i] = this.pageHighlighted[i];
            this.savedCounts[i] = this.voiceCounts[i];
            for (int j = 0; j < 5; ++j) {
                this.savedVoiceData[i][j][0] = this.voiceData[i][j][0];
                this.savedVoiceData[i][j][1] = this.voiceData[i][j][1];
            }
        }
        for (int i = 0; i < this.pageCount + 1; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.savedTags[i][j * 3 + 0] = this.tagData[i][j * 3 + 0];
                this.savedTags[i][j * 3 + 1] = this.tagData[i][j * 3 + 1];
                this.savedTags[i][j * 3 + 2] = this.tagData[i][j * 3 + 2];
            }
            this.savedTagCounts[i] = this.tagCounts[i];
            this.savedTexts[i] = this.pageTexts[i];
        }
        this.currentToken = "";
        int n = this.pageIndex;
        int n2 = this.readPos;
        boolean savedTagOpen = this.tagOpen;
        boolean savedPause = this.pauseRequested;
        int previousFontSize = this.renderer.fontSize;
        this.renderer.setFontSize(this.fontSize);
        this.parseText(-2, false, false, true);
        for (int i = 0; i < this.pageCount; ++i) {
            this.pageSnapshot[i] = this.pageTexts[i];
        }
        String pageText = this.pageTexts[n];
        // Bitmap.createBitmap rejects a zero width, so an empty line is drawn as one space.
        if (pageText.equals("")) {
            pageText = " ";
        }
        if (this.logCapacity > 0) {
            this.logLines[this.logCount] = pageText;
            ++this.logCount;
        }
        int bitmapWidth = this.renderer.measureTextWidthAtSize(pageText, this.fontSize);
        int bitmapHeight = this.renderer.getTextHeight();
        // With a shadow, the bitmap grows by the offset and the whole line is drawn first in
        // shadowColor, shifted by shadowX and shadowY, under the colored text.
        switch (this.shadowMode) {
            case 1: {
                bitmapWidth += this.shadowX;
                bitmapHeight += this.shadowY;
            }
        }
        Bitmap renderBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas renderCanvas = new Canvas(renderBitmap);
        Paint renderPaint = this.renderer.createPaint();
        switch (this.shadowMode) {
            case 1: {
                this.drawSegment(this.pageTexts[n].substring(0), this.shadowColor, 0 + this.shadowX, this.shadowY, renderPaint, renderCanvas);
            }
        }
        // Draws alternating runs: plain text in colorTable[colorIndex] up to each tag's start,
        // then the tagged range in its own color, and finally the rest. Text abcdef with one tag
        // (5, 2, 4) draws ab, then cd in colorTable[5], then ef.
        int drawX = 0;
        int prevEnd = 0;
        for (int i = 0; i < this.tagCounts[n]; ++i) {
            int afterBase = this.drawSegment(this.pageTexts[n].substring(prevEnd, this.tagData[n][i * 3 + 1]),
                this.colorTable[this.colorIndex], drawX, 0, renderPaint, renderCanvas);
            drawX = this.drawSegment(this.pageTexts[n].substring(this.tagData[n][i * 3 + 1], this.tagData[n][i * 3 + 2]),
                this.colorTable[this.tagData[n][i * 3]], afterBase, 0, renderPaint, renderCanvas);
            prevEnd = this.tagData[n][i * 3 + 2];
        }
        this.drawSegment(this.pageTexts[n].substring(prevEnd), this.colorTable[this.colorIndex], drawX, 0, renderPaint, renderCanvas);
        // offsetX of 1 is passed to uploadTexture and kept for refreshTextures; the returned id
        // goes into dataSize.
        this.pageTextures[n] = new BitmapBuffer();
        this.pageTextures[n].loadFrom(renderBitmap);
        this.pageTextures[n].offsetX = 1;
        this.pageTextures[n].dataSize = this.renderer.textureLoader.uploadTexture(this.pageTextures[n].bitmap, this.pageTextures[n].offsetX);
        for (int i = 0; i < this.pageCount; ++i) {
            this.pageHighlighted[i] = this.savedFlags[i];
            this.voiceCounts[i] = this.savedCounts[i];
            for (int j = 0; j < 5; ++j) {
                this.voiceData[i][j][0] = this.savedVoiceData[i][j][0];
                this.voiceData[i][j][1] = this.savedVoiceData[i][j][1];
            }
        }
        for (int i = 0; i < this.pageCount + 1; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.tagData[i][j * 3 + 0] = this.savedTags[i][j * 3 + 0];
                this.tagData[i][j * 3 + 1] = this.savedTags[i][j * 3 + 1];
                this.tagData[i][j * 3 + 2] = this.savedTags[i][j * 3 + 2];
            }
            this.tagCounts[i] = this.savedTagCounts[i];
            this.pageTexts[i] = this.savedTexts[i];
        }
        this.lineWidth = 0;
        this.charCount = 0;
        this.currentToken = "";
        this.pageIndex = n;
        this.readPos = n2;
        this.tagOpen = savedTagOpen;
        this.pauseRequested = savedPause;
        this.renderer.setFontSize(previousFontSize);
    }

    /**
     * Returns length characters starting lookAhead past readPos. advance moves readPos by one
     * whatever length is, and reading past fullText throws from substring.
     */
    public final String readToken(int lookAhead, int length, boolean advance) {
        String token = this.fullText.substring(this.readPos + lookAhead, lookAhead + this.readPos + length);
        if (advance) ++this.readPos;
        return token;
    }

    /**
     * Uploads each visible line's bitmap again and stores the new id in dataSize.
     */
    public final void refreshTextures() {
        for (int i = 0; i < this.pageCount; ++i) {
            if (this.pageTextures[i] != null && this.pageTextures[i].bitmap != null) {
                this.pageTextures[i].dataSize = this.renderer.textureLoader.uploadTexture(this.pageTextures[i].bitmap, this.pageTextures[i].offsetX);
            }
        }
    }

    /**
     * Reallocates every per-line array, discarding current lines. Text, tag and texture arrays get
     * pageCount + 1 slots, while highlight and voice arrays get pageCount. resizeHistory runs
     * first, while pageCount still has the old value.
     */
    public final void setPageCount(int n) {
        if (this.historyEnabled) {
            this.resizeHistory(this.historySize, n);
        }
        this.pageCount = n;
        this.pageTextures = new BitmapBuffer[this.pageCount + 1];
        this.pageTexts = new String[this.pageCount + 1];
        this.tagData = new byte[this.pageCount + 1][15];
        this.pageHighlighted = new boolean[this.pageCount];
        this.voiceCounts = new int[this.pageCount];
        this.voiceData = new int[this.pageCount][5][2];
        this.tagCounts = new int[this.pageCount + 1];
        this.pageSnapshot = new String[this.pageCount + 1];
        this.savedTexts = new String[this.pageCount + 1];
        this.savedTags = new byte[this.pageCount + 1][15];
        this.savedFlags = new boolean[this.pageCount];
        this.savedCounts = new int[this.pageCount];
        this.savedVoiceData = new int[this.pageCount][5][2];
        this.savedTagCounts = new int[this.pageCount + 1];
    }

    public final void setOrigin(int originX, int originY, int centerX) {
        this.originX = originX;
        this.originY = originY;
        this.centerX = centerX;
    }

    /**
     * Conditionally parse text. If currently active, calls parseText().
     * Otherwise no-op.
     */
    public final void parseIfActive(int maxIterations, boolean forceRender, boolean forbidPage) {
        if (this.active) {
            this.parseText(maxIterations, forceRender, forbidPage, false);
        }
    }

    /**
     * Starts a new box: reset(true) archives the previous box and renders the first empty line,
     * and keyWait and prevKeyWait turn drawing on. speakerName is set after reset, so the archived
     * entry keeps the previous name. titleChanged reports the new name once through
     * consumeTitleChanged.
     */
    public void setText(String name, String text) {
        this.messageText = name;
        this.fullText = text;
        this.prevKeyWait = true;
        this.keyWait = true;
        this.readPos = 0;
        this.reset(true);
        this.speakerName = name;
        this.active = true;
        this.titleChanged = true;
    }

    /**
     * Sets the history to n entries and clears the existing ones.
     */
    public final void renderFrom(int n) {
        this.resizeHistory(n, this.pageCount);
    }

    /**
     * All three values at zero turn the shadow off.
     */
    public final void setShadowParams(int color, int dx, int dy) {
        if (color == 0 && dx == 0 && dy == 0) {
            this.shadowMode = 0;
        } else {
            this.shadowMode = 1;
            this.shadowColor = color;
            this.shadowX = dx;
            this.shadowY = dy;
        }
    }

    public final boolean consumeTitleChanged() {
        boolean wasChanged = this.titleChanged;
        this.titleChanged = false;
        return wasChanged;
    }

    public final void reset(boolean renderAfter) {
        this.lineWidth = 0;
        this.pageIndex = 0;
        this.charCount = 0;
        for (int i = 0; i < this.pageCount; ++i) {
            this.pageHighlighted[i] = false;
            this.voiceCounts[i] = 0;
        }
        if (this.historyEnabled && this.pageTextures[0] != null) {
            for (int i = 0; i < this.pageCount; ++i) {
                this.releaseTexture(this.historyTextures[this.historySize - 1][i]);
                this.historyTextures[this.historySize - 1][i] = null;
            }
            for (int i = this.historySize - 1; i > 0; --i) {
                for (int j = 0; j < this.pageCount; ++j) {
                    this.historyTextures[i][j] = this.historyTextures[i - 1][j];
                    this.historyNames[i] = this.historyNames[i - 1];
                }
            }
            for (int i = 0; i < this.pageCount; ++i) {
                this.historyTextures[0][i] = this.pageTextures[i];
                this.pageTextures[i] = null;
            }
            this.historyNames[0] = this.speakerName;
            ++this.historyCount;
            if (this.historyCount > this.historySize) {
                this.historyCount = this.historySize;
            }
        }
        for (int i = 0; i < this.pageCount + 1; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.tagData[i][j * 3 + 0] = 0;
                this.tagData[i][j * 3 + 1] = 0;
                this.tagData[i][j * 3 + 2] = 0;
            }
            this.tagCounts[i] = 0;
            this.pageTexts[i] = "";
            this.releaseTexture(this.pageTextures[i]);
            this.pageTextures[i] = null;
        }
        this.currentToken = "";
        if (renderAfter) {
            this.renderPage();
        }
    }

    /**
     * Stops parsing; prevKeyWait ends false, so draw shows nothing after this.
     */
    public final void finish() {
        if (this.active) {
            this.prevKeyWait = this.keyWait;
            if (this.pauseRequested) {
                this.pauseRequested = false;
            }
            this.active = false;
            this.prevKeyWait = false;
        }
    }

    public final void setWaitFrames(int n) {
        this.waitFrames = n;
    }

    /**
     * Parses the parameter as decimal and narrows it to a byte, so 200 becomes -56.
     */
    public final int readByteParam() {
        byte result = (byte)Integer.parseInt(this.readParam());
        return result;
    }

    /**
     * Scans from readPos+1 for ':' and returns the text from readPos up to it, leaving readPos
     * after the colon; with 12: at readPos it returns 12 and advances by 3. The parameter must end
     * with ':', or readToken runs past the text and throws.
     */
    public final String readParam() {
        int lookAhead = 1;
        do {
            this.currentToken = this.readToken(lookAhead, 1, false);
            if (this.currentToken.equals(":")) {
                this.currentToken = this.readToken(0, lookAhead, false);
                this.readPos += lookAhead + 1;
                return this.currentToken;
            }
            ++lookAhead;
        } while (true);
    }

    /**
     * Releases the visible line textures and turns drawing off. It returns false, so parseText
     * does not count the %F step.
     */
    public final boolean clearAll() {
        this.keyWait = false;
        this.prevKeyWait = false;
        for (int i = 0; i < this.pageCount; ++i) {
            this.releaseTexture(this.pageTextures[i]);
            this.pageTextures[i] = null;
        }
        this.messageText = "";
        return false;
    }

    /**
     * Draw all pages as sprites.
     * Renders either whole-page textures (voiceCounts==0) or per-segment
     * text with jittered voice segments (voiceCounts>0).
     */
    public void draw() {
        if (this.prevKeyWait) {
            int prevFontSize = this.renderer.fontSize;
            this.renderer.setFontSize(this.fontSize);
            for (int i = 0; i < this.pageCount; ++i) {
                if (this.pageTextures[i] == null) {
                    continue;
                }
                // The texture holds the full line, so a whole-line draw is cropped to the measured
                // width of the text typed so far.
                if (this.voiceCounts[i] == 0) {
                    this.renderer.drawTextureSimple(
                        this.pageTextures[i],
                        0,
                        0,
                        this.renderer.measureTextWidthAtSize(this.pageTexts[i], this.fontSize),
                        this.pageTextures[i].height,
                        (float)this.getPageX(i),
                        (float)this.getPageY(i),
                        0
                    );
                    continue;
                }
                // A voiced line is split at each range: text abcdef with range [2,4) draws ab
                // plain, cd jittered, then ef plain.
                this.charStart = 0;
                this.drawX = 0;
                this.segmentWidth = 0;
                for (int j = 0; j < this.voiceCounts[i]; ++j) {
                    this.drawSegmentRange(i, this.voiceData[i][j][0], false);
                    this.drawSegmentRange(i, this.voiceData[i][j][1], true);
                }
                if (this.charStart < this.pageTexts[i].length()) {
                    this.drawSegmentRange(i, this.pageTexts[i].length(), false);
                }
            }
            this.renderer.setFontSize(prevFontSize);
        }
    }
}
