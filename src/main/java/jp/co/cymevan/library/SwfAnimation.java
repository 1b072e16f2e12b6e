/*
 * Plays an animation parsed from a binary resource in manager slot 13. loadFromResource builds a
 * part table, in which kind 0 draws one cached bitmap and kind 1 lists child parts with offsets
 * and 2x2 matrices, plus per-frame layer placements and labels that split the timeline into
 * patterns. draw copies bitmaps from a BitmapCache into the sprite's frames, then renders each
 * active layer of the current frame through the recursive drawPart, which turns each bitmap's
 * corners into a quad. updatePosition advances the frame within the current label and loops, stops
 * or selects another frame at its end. draw depends on a successful load.
 */
package jp.co.cymevan.library;

public final class SwfAnimation extends AnimatedSprite {
	/**
	 * Frames per label, indexed by pattern; the last label runs to frameCount.
	 */
	public int[] frameCounts;
	/**
	 * Bit 0x40 mirrors x and bit 0x80 mirrors y in drawPart, after scaling and before the sprite
	 * position is added.
	 */
	public int flipFlags;
	public float scaleX;
	public float scaleY;
	/**
	 * In degrees; when nonzero, draw converts it to radians and rotates each layer matrix.
	 */
	public float rotation;
	public int lastIndex;

	private int partCount;
	/**
	 * Per-part tables: kind 0 parts draw the frame numbered by partCharIds, and other kinds
	 * recurse into the children listed in pointIndices, each child having its own offset and
	 * matrix.
	 */
	private int[] partKinds;
	private int[] partCharIds;
	private int[][] partBounds;
	private int[] pointCounts;
	private int[][] pointIndices;
	private int[][][] pointOffsets;
	private double[][][] pointMatrixA;
	private double[][][] pointMatrixB;
	/**
	 * Bounds width and height divided by 20; draw subtracts half of each from every layer offset
	 * so that the bounds center sits at the sprite position.
	 */
	private int centerX;
	private int centerY;
	private int labelCount;
	private int[] labelFrames;
	private String[] labelNames;
	private int labelTotal;
	private int[] labelStarts;
	public int frameCount;
	private String[] labelTable;
	private int layerCount;
	/**
	 * Indexed [frame][layer]; a zero in frameActive means the layer is empty in that frame and its
	 * other entries were never read.
	 */
	private int[][] frameActive;
	private int[][] frameShapeIds;
	private int[][][] frameOffsets;
	private double[][][] frameMatrixA;
	private double[][][] frameMatrixB;
	private String[] instanceNames;
	private int[] instanceIds;

	public SwfAnimation(SpriteManager sp) {
		super(sp);
		releaseFrames();
	}

	/**
	 * Slot 13 is the index loadFromResource reads from manager.frameData and frameRects.
	 */
	public static void registerSwfFormat(SpriteManager sp) {
		sp.loadFrames(13, "swf");
	}

	/**
	 * For each child, that child's matrix, with every entry divided by 20, maps the bitmap corners
	 * first, and baseMatrix then maps the result, using x' = x*m[0] + y*m[2] + m[4] and y' =
	 * x*m[3] + y*m[1] + m[5]. For example A (20, 20), B (0, 0) and offset (40, 0) give [1, 1, 0,
	 * 0, 2, 0], which moves corner (10, 10) to (12, 10). Children of any nonzero kind recurse with
	 * the caller's base matrix.
	 */
	private void drawPart(GlCanvas canvas, int partIndex, double[] baseMatrix, int offsetX, int offsetY) {
		if (1 < pointCounts[partIndex]) {
			// self-assignment: the count is left unchanged
			pointCounts[partIndex] = pointCounts[partIndex];
		}

		for (int piv = 0; piv < pointCounts[partIndex]; piv++) {
			double[] invMatrix = new double[] {
					pointMatrixA[partIndex][piv][0] / 20.0, pointMatrixA[partIndex][piv][1] / 20.0,
					-pointMatrixB[partIndex][piv][0] / 20.0, -pointMatrixB[partIndex][piv][1] / 20.0,
					pointOffsets[partIndex][piv][0] / 20.0f, pointOffsets[partIndex][piv][1] / 20.0f
			};
			int childIndex = pointIndices[partIndex][piv];

			if (partKinds[childIndex] == 0) {
				BitmapBuffer buffer = this.getFrame(partCharIds[childIndex]);
				if (buffer != null) {
					float fw = buffer.width;
					float fh = buffer.height;
					float[] verts = new float[] { 0.0f, 0.0f, 0.0f, 0.0f + fh, 0.0f + fw, 0.0f, fw + 0.0f, fh + 0.0f };

					for (int vi = 0; vi < 4; vi++) {
						float vx = verts[vi * 2 + 0];
						float vy = verts[vi * 2 + 1];
						verts[vi * 2 + 0] = (float) ((vx * invMatrix[0]) + (vy * invMatrix[2]) + invMatrix[4]);
						verts[vi * 2 + 1] = (float) ((vx * invMatrix[3]) + (vy * invMatrix[1]) + invMatrix[5]);
						vx = verts[vi * 2 + 0];
						vy = verts[vi * 2 + 1];
						verts[vi * 2 + 0] = (float) ((vx * baseMatrix[0]) + (vy * baseMatrix[2]) + baseMatrix[4]);
						verts[vi * 2 + 1] = (float) ((vx * baseMatrix[3]) + (vy * baseMatrix[1]) + baseMatrix[5]);
					}

					// Scaling and flips act around the origin, which the next loop moves to posX +
					// offsetX, posY + offsetY; with the default scale of 2 and identity matrices,
					// a bitmap of width 10 spans 20.
					for (int vi = 0; vi < 4; vi++) {
						verts[vi * 2 + 0] *= this.scaleX;
						verts[vi * 2 + 1] *= this.scaleY;
						if ((this.flipFlags & 0x40) != 0) {
							verts[vi * 2 + 0] *= -1.0f;
						}
						if ((this.flipFlags & 0x80) != 0) {
							verts[vi * 2 + 1] *= -1.0f;
						}
					}

					for (int vi = 0; vi < 4; vi++) {
						verts[vi * 2 + 0] += this.posX + offsetX;
						verts[vi * 2 + 1] += this.posY + offsetY;
					}

					canvas.drawQuad(buffer, verts);
				}
			} else {
				drawPart(canvas, childIndex, baseMatrix, offsetX, offsetY);
			}
		}
	}

	/**
	 * Drops the parsed tables; a null partKinds makes updatePosition skip frame advancing.
	 */
	private void clearArrays() {
		this.partKinds = null;
		this.partCharIds = null;
		this.partBounds = null;
		this.pointCounts = null;
		this.pointIndices = null;
		this.pointOffsets = null;
		this.pointMatrixA = null;
		this.pointMatrixB = null;
		this.labelStarts = null;
		this.frameCounts = null;
		this.frameActive = null;
		this.frameShapeIds = null;
		this.frameOffsets = null;
		this.frameMatrixA = null;
		this.frameMatrixB = null;
		this.frameCounts = null;
	}

	@Override
	public final void clear() {
		clearArrays();
		super.clear();
	}

	/**
	 * Allocation happens here only while frames is null, so instanceNames and instanceIds keep the
	 * cache size seen at that point; each call copies at most frameCapacity slots.
	 */
	public final void draw(GlCanvas canvas, BitmapCache cache, int offsetX, int offsetY) {
		int frameCount = cache.getSize();

		if (this.frames == null) {
			this.allocateFrames(frameCount);
			this.instanceNames = new String[frameCount];
			this.instanceIds = new int[frameCount];
		}

		int limit = Math.min(cache.getSize(), this.frameCapacity);
		for (int i = 0; i < limit; i++) {
			this.setFrame(cache.getSlot(i), i);
		}

		// Rendering runs only when needsUpdate is set and visible is false; a negative
		// patternIndex is treated as the label's first frame.
		if (this.needsUpdate && !this.visible) {
			if (this.patternIndex < 0) {
				this.patternIndex = 0;
			}

			// With labelStarts {0, 12, 30}, pattern 1 and patternIndex 3, frame row 15 is drawn.
			int frameIdx = this.labelStarts[this.pattern] + this.patternIndex;
			for (int li = 0; li < this.layerCount; li++) {
				if (this.frameActive[frameIdx][li] == 0) {
					continue;
				}

				// Layer matrices are used as stored, while offsets are divided by 20 and shifted
				// by half the bounds; centerX / 2 is integer division, so a centerX of 101 shifts
				// by 50.
				double[] mtx = new double[] {
						this.frameMatrixA[frameIdx][li][0], this.frameMatrixA[frameIdx][li][1],
						-this.frameMatrixB[frameIdx][li][0], -this.frameMatrixB[frameIdx][li][1],
						this.frameOffsets[frameIdx][li][0] / 20.0f - this.centerX / 2,
						this.frameOffsets[frameIdx][li][1] / 20.0f - this.centerY / 2
				};
				double[] rotated;

				// The layer matrix is applied first and the rotation about the origin second: at
				// 90 degrees, a point the layer maps to (1, 0) ends at (0, 1).
				if (this.rotation != 0.0f) {
					double angle = Math.toRadians(this.rotation);
					double[] rot = new double[] { Math.cos(angle), Math.cos(angle), -Math.sin(angle), Math.sin(angle), 0.0, 0.0 };
					mtx[5] += 0.0;
					rotated = new double[6];
					rotated[0] = (mtx[0] * rot[0]) + (mtx[3] * rot[2]);
					rotated[2] = (mtx[2] * rot[0]) + (mtx[1] * rot[2]);
					rotated[4] = (float) ((mtx[4] * rot[0]) + (mtx[5] * rot[2]) + rot[4]);
					rotated[3] = (mtx[0] * rot[3]) + (mtx[3] * rot[1]);
					rotated[1] = (mtx[2] * rot[3]) + (mtx[1] * rot[1]);
					double val = (mtx[4] * rot[3]) + (mtx[5] * rot[1]);
					rotated[5] = (float) (rot[5] + val);
				} else {
					rotated = mtx;
				}

				drawPart(canvas, this.frameShapeIds[frameIdx][li], rotated, offsetX, offsetY);
			}

			this.flags = (int) (this.posX - offsetX);
			this.flipMode = (int) (this.posY - offsetY);
		}
	}

	/**
	 * instanceNames and instanceIds are allocated in draw, so they must exist before this override
	 * runs.
	 */
	@Override
	public final void setFrame(BitmapBuffer buffer, int index) {
		super.setFrame(buffer, index);
		this.instanceNames[index] = null;
		this.instanceIds[index] = 0;
	}

	/**
	 * Resets the drawing state to its defaults: scale 2 on both axes, no rotation or flip,
	 * patternIndex 0 and lastIndex -1.
	 */
	public final void releaseFrames() {
		this.flipFlags = 0;
		this.scaleX = 2.0f;
		this.scaleY = 2.0f;
		this.rotation = 0.0f;
		this.patternIndex = 0;
		this.lastIndex = -1;
	}

	/**
	 * The base update runs before the not-loaded check. Reaching frameCounts[pattern] ends the
	 * label: with frameCounts[2] equal to 5, patternIndex moving from 4 to 5 ends it. A hidden
	 * sprite then stops with patternIndex past the end, label 0 or a looping sprite restarts at 0,
	 * and any other label selects frameIndex with requestPriority -1.
	 */
	@Override
	public final void updatePosition() {
		super.updatePosition();
		if (this.partKinds == null) {
			return;
		}

		this.patternIndex++;
		if (this.frameCounts[this.pattern] <= this.patternIndex) {
			if (this.hidden) {
				this.moving = false;
				this.needsUpdate = false;
			} else if (this.pattern == 0 || this.loop) {
				this.patternIndex = 0;
			} else {
				this.requestPriority = -1;
				this.selectFrame(this.frameIndex);
			}
		}
	}

	/**
	 * Throws when nothing is loaded, because frameCounts is then null.
	 */
	public final int getLabelFrameCount() {
		int currentFrame = this.pattern;
		return this.frameCounts[currentFrame];
	}

	/**
	 * Parses the animation at the resource's offset in slot 13; any parse error returns false,
	 * with the part and frame arrays cleared.
	 */
	public final boolean loadFromResource(int resourceId) {
		boolean success = false;
		// A missing slot returns false and leaves previously parsed tables in place.
		if (this.manager.frameData[13] == null) {
			return success;
		}

		try {
			byte[] data = this.manager.frameData[13];
			// The resource's start offset is the first entry of its frameRects row.
			int offset = this.manager.frameRects[13][resourceId][0];

			this.clearArrays();
			// Counts and coordinates pass through a short cast, so values from 0x8000 up become
			// negative; a negative partCount makes the array allocation throw, and the load
			// returns false.
			short shortVal = (short) readUnsigned(data, offset, 2);
			this.partCount = shortVal;
			offset += 2;

			this.partKinds = new int[this.partCount];
			this.partCharIds = new int[this.partCount];
			this.partBounds = new int[this.partCount][4];
			this.pointCounts = new int[this.partCount];
			this.pointIndices = new int[this.partCount][];
			this.pointOffsets = new int[this.partCount][][];
			this.pointMatrixA = new double[this.partCount][][];
			this.pointMatrixB = new double[this.partCount][][];

			int currentOffset = offset;
			for (int pi = 0; pi < this.partCount; pi++) {
				this.partKinds[pi] = readUnsigned(data, currentOffset, 1) & 0xFF;
				currentOffset++;

				// Kind 0 reads one byte holding a frame number. Kind 1 reads four bounds and a
				// point count, then for each point a child index, two offsets and four floats. Any
				// other kind reads nothing more.
				switch (this.partKinds[pi]) {
				case 0: {
					this.partCharIds[pi] = readUnsigned(data, currentOffset, 1) & 0xFF;
					currentOffset++;
					break;
				}
				case 1: {
					for (int ri = 0; ri < 4; ri++) {
						shortVal = (short) readUnsigned(data, currentOffset, 2);
						this.partBounds[pi][ri] = shortVal;
						currentOffset += 2;
					}

					shortVal = (short) readUnsigned(data, currentOffset, 2);
					this.pointCounts[pi] = shortVal;
					currentOffset += 2;

					this.pointIndices[pi] = new int[this.pointCounts[pi]];
					this.pointOffsets[pi] = new int[this.pointCounts[pi]][2];
					this.pointMatrixA[pi] = new double[this.pointCounts[pi]][2];
					this.pointMatrixB[pi] = new double[this.pointCounts[pi]][2];

					for (int pj = 0; pj < this.pointCounts[pi]; pj++) {
						shortVal = (short) readUnsigned(data, currentOffset, 2);
						this.pointIndices[pi][pj] = shortVal;
						currentOffset += 2;
						shortVal = (short) readUnsigned(data, currentOffset, 2);
						this.pointOffsets[pi][pj][0] = shortVal;
						currentOffset += 2;
						shortVal = (short) readUnsigned(data, currentOffset, 2);
						this.pointOffsets[pi][pj][1] = shortVal;
						currentOffset += 2;

						int valFloat = readUnsigned(data, currentOffset, 4);
						this.pointMatrixA[pi][pj][0] = Float.intBitsToFloat(valFloat);
						currentOffset += 4;
						valFloat = readUnsigned(data, currentOffset, 4);
						this.pointMatrixA[pi][pj][1] = Float.intBitsToFloat(valFloat);
						currentOffset += 4;
						valFloat = readUnsigned(data, currentOffset, 4);
						this.pointMatrixB[pi][pj][0] = Float.intBitsToFloat(valFloat);
						currentOffset += 4;
						valFloat = readUnsigned(data, currentOffset, 4);
						this.pointMatrixB[pi][pj][1] = Float.intBitsToFloat(valFloat);
						currentOffset += 4;
					}
					break;
				}
				}
			}

			this.frameCount = readUnsigned(data, currentOffset, 2);
			currentOffset += 2;

			this.labelCount = readUnsigned(data, currentOffset, 1) & 0xFF;
			currentOffset++;
			this.labelFrames = new int[this.labelCount];
			this.labelNames = new String[this.labelCount];

			for (int li = 0; li < this.labelCount; li++) {
				// The start frame is read as a two-byte value.
				this.labelFrames[li] = readUnsigned(data, currentOffset, 2);
				currentOffset += 2;
				int nameLen = readUnsigned(data, currentOffset, 1) & 0xFF;
				currentOffset++;
				this.labelNames[li] = new String(data, currentOffset, nameLen);
				currentOffset += nameLen;
			}

			this.labelTotal = this.labelCount;
			this.labelStarts = new int[this.labelTotal];
			this.labelTable = new String[this.labelTotal];

			for (int li = 0; li < this.labelTotal; li++) {
				this.labelStarts[li] = this.labelFrames[li];
				this.labelTable[li] = this.labelNames[li];
			}

			// Each label's length is the gap to the next label's start, and the last label runs to
			// frameCount: starts {0, 12, 30} with 40 frames give {12, 18, 10}. With no labels,
			// frameCounts[0] is out of range and the load fails.
			this.frameCounts = new int[this.labelTotal];
			int labelIndex = 0;
			while (labelIndex < this.labelTotal - 1) {
				this.frameCounts[labelIndex] = this.labelStarts[labelIndex + 1] - this.labelStarts[labelIndex];
				labelIndex++;
			}
			this.frameCounts[labelIndex] = this.frameCount - this.labelStarts[labelIndex];

			this.layerCount = readUnsigned(data, currentOffset, 2);
			currentOffset += 2;

			this.frameActive = new int[this.frameCount][this.layerCount];
			this.frameShapeIds = new int[this.frameCount][this.layerCount];
			this.frameOffsets = new int[this.frameCount][this.layerCount][2];
			this.frameMatrixA = new double[this.frameCount][this.layerCount][2];
			this.frameMatrixB = new double[this.frameCount][this.layerCount][2];

			for (int fi = 0; fi < this.frameCount; fi++) {
				for (int li = 0; li < this.layerCount; li++) {
					// A zero activity word ends this layer's record after its four bytes.
					this.frameActive[fi][li] = readUnsigned(data, currentOffset, 4);
					currentOffset += 4;
					if (this.frameActive[fi][li] == 0) {
						continue;
					}

					shortVal = (short) readUnsigned(data, currentOffset, 2);
					this.frameShapeIds[fi][li] = shortVal;
					currentOffset += 2;
					shortVal = (short) readUnsigned(data, currentOffset, 2);
					this.frameOffsets[fi][li][0] = shortVal;
					currentOffset += 2;
					shortVal = (short) readUnsigned(data, currentOffset, 2);
					this.frameOffsets[fi][li][1] = shortVal;
					currentOffset += 2;

					int valFloat = readUnsigned(data, currentOffset, 4);
					this.frameMatrixA[fi][li][0] = Float.intBitsToFloat(valFloat);
					currentOffset += 4;
					valFloat = readUnsigned(data, currentOffset, 4);
					this.frameMatrixA[fi][li][1] = Float.intBitsToFloat(valFloat);
					currentOffset += 4;
					valFloat = readUnsigned(data, currentOffset, 4);
					this.frameMatrixB[fi][li][0] = Float.intBitsToFloat(valFloat);
					currentOffset += 4;
					valFloat = readUnsigned(data, currentOffset, 4);
					this.frameMatrixB[fi][li][1] = Float.intBitsToFloat(valFloat);
					currentOffset += 4;
				}
			}

			// Bounds are read as left, right, top, bottom; a width of 2000 gives centerX 100.
			int left = readUnsigned(data, currentOffset, 2);
			currentOffset += 2;
			int right = readUnsigned(data, currentOffset, 2);
			currentOffset += 2;
			int top = readUnsigned(data, currentOffset, 2);
			currentOffset += 2;
			int bottom = readUnsigned(data, currentOffset, 2);
			currentOffset += 2;

			this.centerX = (right - left) / 20;
			this.centerY = (bottom - top) / 20;
			success = true;
		} catch (Exception ex) {
			this.clearArrays();
			return false;
		}

		return success;
	}

	public final boolean gotoLabel(int label) {
		return this.tryRequestAnimation(label, false, 0);
	}
}
