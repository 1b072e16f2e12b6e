/*
 * Runs bytecode event scripts in up to five slots at once. loadEvent picks a free slot, loads the
 * script through a 62-entry byte cache keyed by path, finds the named label's block, and unpacks
 * that block's jump table and bytecode, plus a string table from an "ev_str_" file. runEvent then
 * executes 2-byte opcodes through readUnsigned, which advances eventPos, until an opcode yields.
 * Scripts read and write the shared intVars, valueVars and flagBits arrays and the PagedGrid
 * objects, and subclasses supply showMessage and extra opcodes. currentSlot must be set before any
 * read helper runs.
 */
package jp.co.cymevan.library;

import java.io.UnsupportedEncodingException;

public abstract class EventInterpreter {
	protected SpriteManager resources;
	public int[] intVars;
	public int[] valueVars;
	public int[] flagBits;
	public PagedGrid[] objects;
	public int slotCount;
	/**
	 * Coordinates opcode 8: -2 means nothing is pending, a value of 0 or more is the slot being
	 * waited on, and -1 means that slot was cancelled.
	 */
	public int pendingSelect;
	protected String[] eventNames;
	protected String[] eventLabels;
	public boolean[] eventActive;
	protected int[] jumpCounts;
	protected int[][] jumpTables;
	protected byte[][] jumpData;
	public int[] eventPos;
	/**
	 * Up to 16 return positions per slot for opcodes 3 and 4, indexed by stackDepth.
	 */
	private int[][] callStack;
	protected int[] stackDepth;
	protected int[] waitCounts;
	/**
	 * Selects which of the values read by opcode 5 picks the jump target.
	 */
	public int dataOffset = 0;

	protected int[] intArgs = new int[20];

	protected String[] stringArgs = new String[10];

	public int langIndex = 0;
	/**
	 * These three arrays run in parallel: the path, its file bytes, and one bit for each event
	 * slot using that entry.
	 */
	private String[] stringKeys = new String[62];
	protected byte[][] cachedBytes = new byte[62][];
	private int[] useMask = new int[62];
	protected String decodedText = "";
	public String currentString;
	private int[] singleArg = new int[10];
	public int selectedObject;
	public boolean unusedFlag = false;
	/**
	 * Per-kind layout values indexed by objectKind, which is read as one byte.
	 */
	public int[] kindParam1 = new int[257];
	public int[] kindParam2 = new int[257];
	public int[] kindParam3 = new int[257];
	public int[] kindParam4 = new int[257];

	public int objectIndex;
	public int objectKind;
	public boolean objectEnabled;
	public int spriteX;
	public int spriteY;
	public int spriteLayer;
	public int spriteWidth;
	public int spriteHeight;
	public int stringCount;
	private int activeCount;
	/**
	 * Per slot, the strings as [index][column], where the column is chosen by langIndex.
	 */
	private String[][][] eventStrings;
	public int reservedA;
	public int resultIndex;
	public byte[] tempBytes;
	public int currentSlot;

	public EventInterpreter(SpriteManager resources, int[] intVarsArr, int[] valueVarsArr, int[] mcFlagsArr, PagedGrid[] mcImageLayersArr) {
		this.selectedObject = -1;
		this.resources = resources;
		this.intVars = intVarsArr;
		this.valueVars = valueVarsArr;
		this.flagBits = mcFlagsArr;
		this.objects = mcImageLayersArr;
		this.intVars[3] = 22;
		this.slotCount = 5;
		this.activeCount = 0;
		this.pendingSelect = -2;
		this.eventNames = new String[this.slotCount];
		this.eventLabels = new String[this.slotCount];
		this.eventActive = new boolean[this.slotCount];
		this.jumpCounts = new int[this.slotCount];
		this.jumpTables = new int[this.slotCount][];
		this.jumpData = new byte[this.slotCount][];
		this.eventPos = new int[this.slotCount];
		this.callStack = new int[this.slotCount][16];
		this.stackDepth = new int[this.slotCount];
		this.waitCounts = new int[this.slotCount];
		this.eventStrings = new String[this.slotCount][][];

		// Defaults cover every objectKind a single byte can hold, 0 to 255.
		for (int i = 0; i < 256; i++) {
			this.kindParam4[i] = 0;
			this.kindParam3[i] = 80;
			this.kindParam1[i] = 10;
			this.kindParam2[i] = 15;
		}
		this.langIndex = 0;
	}

	/**
	 * Returns the cache index holding pathKey. If the key is absent and loading is requested, the
	 * file is stored in the first empty entry and this slot's bit is marked in useMask. Returns -1
	 * when the key is not found without loading, when the key is empty, or when all 62 entries are
	 * full.
	 */
	private int findOrLoadSlot(String pathKey, int eventIndex, boolean loadIfMissing) {
		for (int i = 0; i < stringKeys.length; i++) {
			if ((stringKeys[i] != null) && stringKeys[i].equals(pathKey)) {
				return i;
			}
		}

		if (!loadIfMissing) {
			return -1;
		}
		byte[] data = resources.readBytes(pathKey);
		if ((pathKey == null) || pathKey.equals("")) {
			return -1;
		}
		for (int i = 0; i < stringKeys.length; i++) {
			if ((stringKeys[i] == null) || stringKeys[i].equals("")) {
				stringKeys[i] = pathKey;
				cachedBytes[i] = data;
				useMask[i] |= 1 << eventIndex;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Flag id 0 always passes, as isFlagSet shows. An empty path reuses the current slot's script.
	 * Returns the new slot, slotCount when every slot is busy, or -1 when the flag test fails or
	 * loading fails.
	 */
	private int resolveSlot(String pathKey, String labelKey, int flagIndex) {
		if ((flagIndex == 0) || isFlagSet(flagIndex)) {
			String path = pathKey.equals("") ? eventNames[currentSlot] : pathKey;
			return loadEvent(path, labelKey);
		}
		return -1;
	}

	/**
	 * Decodes the bytes from pos up to the next 0x0A as UTF-8 into decodedText and returns the
	 * index after the newline. For example, with 'a','b',0x0A at indexes 1 to 3, it yields "ab"
	 * and returns 4. If an exception occurs, it is swallowed and decodedText is left unchanged.
	 */
	private int readLine(byte[] buf, int pos) {
		int i = pos;
		while (true) {
			int next = i + 1;
			try {
				if (Math.abs(buf[i] & 0xff) != 0x0a) { // 改行まで（対応するstringを取得）
					i = next;
					continue;
				}
				decodedText = new String(buf, pos, (next - pos - 1), "UTF-8");
			} catch (Exception e) {
			}
			return next;
		}
	}

	// 読み込んだ値の列からdataOffset番目を選び、そのジャンプ先へ移動する
	private boolean loadJumpIndex() {
		int count = readUnsigned(2);
		this.tempBytes = new byte[count];
		for (int i = 0; i < this.tempBytes.length; i++) {
			this.tempBytes[i] = ((byte) readUnsigned(1));
		}
		// Example: count 3 with values [4,0,2] and dataOffset 2 jumps to jumpTables[slot][2].
		this.eventPos[this.currentSlot] = this.jumpTables[this.currentSlot][(this.tempBytes[this.dataOffset] & 0xFF)];
		this.tempBytes = null;

		return false;
	}

	/**
	 * Returns the slot index it filled, slotCount if no slot was free, or -1 if any step throws,
	 * including the -1 returned by findOrLoadSlot when the cache is full.
	 */
	public final int loadEvent(String pathKey, String labelKey) {
		int cacheIndex, i;
		int entryIndex;
		int targetEntry;
		int offset;
		int[] eventInfo = new int[5];
		byte[] evStringData;
		try {
			for (i = 0; i < this.slotCount; i++) {
				if (!this.eventActive[i]) {
					cacheIndex = findOrLoadSlot(pathKey, i, true);
					byte[] data = this.cachedBytes[cacheIndex];
					this.eventNames[i] = pathKey;
					this.eventLabels[i] = labelKey;

					// Byte 0 holds the label count, and the labels follow from byte 1 as
					// newline-terminated lines, each followed in turn by a 6-byte record.
					int labelCount = (byte) SpriteManager.readInt(data, 0, 1);
					targetEntry = -1;
					entryIndex = 1;
					for (int j = 0; j < labelCount; j++) {
						entryIndex = readLine(data, entryIndex);
						// Later matches overwrite earlier ones, so the last duplicate label wins.
						if (labelKey.equals(decodedText)) {
							targetEntry = j;
						}
					}
					entryIndex += targetEntry * 6;
					eventInfo[1] = SpriteManager.readInt(data, entryIndex, 4);
					entryIndex += 4;
					eventInfo[2] = SpriteManager.readInt(data, entryIndex, 2) & 0xffff;
					entryIndex += 2;
					// eventInfo[0] is never assigned and stays 0, so this reduces to labelsEnd +
					// recordOffset - 1. For example, labels ending at byte 20 with recordOffset 10
					// give 29.
					offset = eventInfo[0] * 6 - targetEntry * 6 - 6 + entryIndex + (eventInfo[1] - (eventInfo[0] * 6 + 1));

					this.jumpCounts[i] = SpriteManager.readInt(data, offset, 2);
					offset += 2;

					this.jumpTables[i] = null;
					this.jumpTables[i] = new int[this.jumpCounts[i]];
					for (int j = 0; j < this.jumpCounts[i]; j++) {
						// Jump targets are signed 16-bit positions into jumpData.
						this.jumpTables[i][j] = (short) SpriteManager.readInt(data, offset, 2);
						offset += 2;
					}
					this.jumpData[i] = null;
					// The block length counts the 2-byte jump count and the table, so the bytecode
					// gets the rest: a block of 50 bytes with 3 jumps leaves 42 bytes.
					this.jumpData[i] = new byte[eventInfo[2] - (this.jumpCounts[i] * 2 + 2)];
					System.arraycopy(data, offset, this.jumpData[i], 0, eventInfo[2] - (this.jumpCounts[i] * 2 + 2));
					this.eventPos[i] = 0;
					this.eventActive[i] = true;
					this.stackDepth[i] = 0;

					// 以降、イベント語彙データを読み込む
					evStringData = this.resources.readBytes("ev_str_" + pathKey);

					// The string count is a 4-byte value at offset 11, and the lines start at
					// offset 15.
					int count = SpriteManager.readInt(evStringData, 11, 4);

					System.out.println("string count:" + count);

					eventStrings[i] = new String[count][2];

					// event の文字列情報セットアップ
					int line_len, str_idx, line_idx, lineNumber;
					int length;
					try {
						line_len = 0;
						str_idx = 15;
						line_idx = 15;
						lineNumber = 0;
						length = evStringData.length;
					} catch (Exception e) {
						System.out.println("■Error　setEventString[0]:" + e);
						return i;
					}
					for (; str_idx < length; str_idx++) {
						try {
							line_len++;
							if (evStringData[str_idx] == 0x0A) {
								if (line_len <= 1) {
									eventStrings[i][lineNumber / 2][lineNumber % 2] = "";
								} else {
									try {
										eventStrings[i][lineNumber / 2][lineNumber % 2] = new String(evStringData,
												line_idx, --line_len, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										 eventStrings[i][lineNumber / 2][lineNumber % 2] = "-"; // not supported
									}
								}
								lineNumber++;
								line_len = 0;
								line_idx = str_idx + 1;
							}
						} catch (Exception e) {
							break;
						}
					}
					return i;
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return i;
	}

	/**
	 * Always returns false, so runEvent keeps executing.
	 */
	public final boolean branchOnFlag(int index, int flagId) {
		if (isFlagSet(flagId)) {
			eventPos[currentSlot] = jumpTables[currentSlot][index];
		}
		return false;
	}

	public abstract void showMessage(String typePartition, String string);

	public abstract boolean handleExtendedOp(int op);

	/**
	 * Returns true so that runEvent yields after each message.
	 */
	public boolean runMessageOp() {
		stringArgs[0] = readString();
		stringArgs[1] = readString();
		showMessage(stringArgs[0], stringArgs[1]);
		return true;
	}

	// イベントスロットを解放し、関連するキャッシュデータを掃除する
	public final void releaseEvent(int index) {
		jumpCounts[index] = 0;
		jumpTables[index] = null;
		jumpData[index] = null;
		eventActive[index] = false;
		eventStrings[index] = null;
		// Looks up the key without loading it. The cache entry is freed for reuse only when no
		// slot still uses it. eventPos and stackDepth are reset by loadEvent instead.
		int keyIndex = findOrLoadSlot(eventNames[index], index, false);
		if (keyIndex >= 0) {
			useMask[keyIndex] &= ~(1 << index);
			if (useMask[keyIndex] == 0) {
				stringKeys[keyIndex] = null;
				cachedBytes[keyIndex] = null;
				useMask[keyIndex] = 0;
			}
		}
	}

	/**
	 * Reads big-endian bytes at eventPos and advances past them: 0x01 0x02 with nbyte 2 gives 258.
	 * A 4-byte read with the top bit set gives a negative int.
	 */
	public final int readUnsigned(int nbyte) {
		int r = 0;
		for (int i = 0; i < nbyte; i++) {
			r = r << 8 | (jumpData[currentSlot][eventPos[currentSlot] + i] & 0xFF);
		}
		eventPos[currentSlot] += nbyte;
		return r;
	}

	public final String readString() {
		currentString = null;
		int index = readUnsigned(2);
		// The string index is 1-based, so index 1 reads entry 0.
		currentString = eventStrings[currentSlot][index - 1][langIndex];
		if (langIndex != 0) {
			// For non-zero languages, the ideographic comma is replaced with an ASCII comma.
			currentString = currentString.replace("、", ",");
		}
		return this.currentString;
	}

	// イベント稼働数を数えて取得する
	public final int countActiveEvents() {
		activeCount = 0;
		for (int i = 0; i < slotCount; i++) {
			if (eventActive[i]) {
				activeCount++;
			}
		}
		return activeCount;
	}

	/**
	 * Returns false only for an inactive slot. Within the loop, continue runs the next opcode in
	 * the same call, while breaking out of the loop yields until the next call.
	 */
	public final boolean runEvent(int index) {
		String s;
		int index2;

		if (this.eventActive[index] == false) {
			return false;
		}
		currentSlot = index;
		int opcode;
		loopcontinue: while (true) {
			opcode = this.readUnsigned(2);
			s = "■gameEvent:" + opcode;
			beforeOp();
			switch (opcode) {
			case 0:
				// The opcode's two bytes were already consumed, so the next call resumes after it.
				return true;
			case 1:
				if (cancelEvent())
					break loopcontinue;
				continue;
			case 2:
				// The operands are a 1-byte jump table index and a signed 2-byte flag id.
				this.intArgs[0] = this.readUnsigned(1);
				this.intArgs[1] = (short) this.readUnsigned(2);
				branchOnFlag(this.intArgs[0], this.intArgs[1]);
				continue;
			case 3:
				this.intArgs[0] = this.readUnsigned(1);
				this.intArgs[1] = (short) this.readUnsigned(2);
				if ((this.intArgs[1] != 0) && !this.isFlagSet(this.intArgs[1]))
					continue;
				// Pushes the position after the operands, so opcode 4 resumes there.
				this.callStack[this.currentSlot][this.stackDepth[this.currentSlot]] = this.eventPos[this.currentSlot];
				this.stackDepth[this.currentSlot]++;
				this.eventPos[this.currentSlot] = this.jumpTables[this.currentSlot][this.intArgs[0]];
				continue;
			case 4:
				if (this.stackDepth[this.currentSlot] <= 0) {
					// Returning with an empty stack restarts the script at position 0.
					this.eventPos[this.currentSlot] = 0;
					continue;
				}
				this.stackDepth[this.currentSlot]--;
				this.eventPos[this.currentSlot] = this.callStack[this.currentSlot][this.stackDepth[this.currentSlot]];
				continue;
			case 5:
				loadJumpIndex();
				continue;
			case 6:
				this.stringArgs[0] = this.readString();
				this.stringArgs[1] = this.readString();
				this.intArgs[0] = (short) this.readUnsigned(2);
				resolveSlot(this.stringArgs[0], this.stringArgs[1], this.intArgs[0]);
				continue;
			case 7:
				this.stringArgs[0] = this.readString();
				this.stringArgs[1] = this.readString();
				this.intArgs[0] = (short) this.readUnsigned(2);
				index2 = resolveSlot(this.stringArgs[0], this.stringArgs[1], this.intArgs[0]);
				// If a waiting opcode 8 watched this slot, it now watches the new slot.
				if (this.pendingSelect == this.currentSlot)
					this.pendingSelect = index2;
				releaseEvent(this.currentSlot);
				break loopcontinue;
			case 8:
				// Trace: at -2, the operands are resolved and the opcode is rewound and re-read;
				// now at 0 or more, it rewinds and yields each frame. cancelEvent on the watched
				// slot sets -1, which skips the operands and moves on. A failed flag test also
				// gives -1.
				if (this.pendingSelect >= 0) {
					this.eventPos[this.currentSlot] -= 2;
				} else if (this.pendingSelect == -1) {
					this.readString();
					this.readString();

					this.readUnsigned(2);
					this.pendingSelect = -2;
					continue;
				} else {
					int jumpTable = this.eventPos[this.currentSlot];
					this.stringArgs[0] = this.readString();
					this.stringArgs[1] = this.readString();
					this.intArgs[0] = (short) this.readUnsigned(2);
					this.pendingSelect = resolveSlot(this.stringArgs[0], this.stringArgs[1], this.intArgs[0]);
					this.eventPos[this.currentSlot] = jumpTable;
					this.eventPos[this.currentSlot] -= 2;
					if (this.pendingSelect == this.slotCount) {
						// Every slot is busy: stay idle and retry this opcode next frame.
						this.pendingSelect = -2;
						break loopcontinue;
					}
					continue;
				}
				break loopcontinue;
			case 9:
				if (tickWait()) {
					break loopcontinue;
				}
				continue;
			case 10:
				// setFlag can be overridden to return true, which yields here.
				this.intArgs[0] = (short) this.readUnsigned(2);
				if (this.setFlag(this.intArgs[0])) {
					break loopcontinue;
				}
				continue;
			case 11:
				this.intArgs[0] = (short) this.readUnsigned(2);
				this.clearFlag(this.intArgs[0]);
				continue;
			case 12:
				this.intArgs[0] = this.readUnsigned(2);
				// The operands are a 2-byte index followed by a 4-byte value.
				this.intVars[this.intArgs[0]] = this.readUnsigned(4);
				continue;
			case 13:
				readValueVar();
				continue;

			case 14:
				this.intArgs[0] = this.readUnsigned(2);
				this.intArgs[1] = this.readUnsigned(4);
				this.intArgs[2] = this.readUnsigned(4);
				// Inclusive range test: with intVars[i]=5 and the range 1..10, it jumps through
				// the next byte's table index; otherwise that byte is skipped.
				if ((this.intVars[this.intArgs[0]] >= this.intArgs[1])
						&& (this.intVars[this.intArgs[0]] <= this.intArgs[2])) {
					this.eventPos[this.currentSlot] = this.jumpTables[this.currentSlot][this.readUnsigned(1)];
					continue;
				}
				this.readUnsigned(1);
				continue;
			case 15:
				this.intArgs[0] = this.readUnsigned(2);
				this.intArgs[1] = this.readUnsigned(4);
				this.intArgs[2] = this.readUnsigned(4);

				s += (this.valueVars[this.intArgs[0]] + ":p[" + this.intArgs[0] + "]  "
						+ this.valueVars[this.intArgs[0]] + ">=" + this.intArgs[1] + " && "
						+ this.valueVars[this.intArgs[0]] + "<=" + this.intArgs[2]);
				beforeOp();
				if ((this.valueVars[this.intArgs[0]] >= this.intArgs[1])
						&& (this.valueVars[this.intArgs[0]] <= this.intArgs[2])) {
					this.eventPos[this.currentSlot] = this.jumpTables[this.currentSlot][this.readUnsigned(1)];
					continue;
				}
				this.readUnsigned(1);
				continue;
			case 16:
				this.intArgs[0] = this.readUnsigned(2);
				// The destination index is read first, then the source index; opcodes 17 to 19
				// follow the same order.
				this.intVars[this.intArgs[0]] = this.valueVars[this.readUnsigned(2)];
				continue;
			case 17:
				this.intArgs[0] = this.readUnsigned(2);
				this.valueVars[this.intArgs[0]] = this.intVars[this.readUnsigned(2)];
				continue;
			case 18:
				this.intArgs[0] = this.readUnsigned(2);
				this.intVars[this.intArgs[0]] = this.intVars[this.readUnsigned(2)];
				continue;
			case 19:
				this.intArgs[0] = this.readUnsigned(2);
				this.valueVars[this.intArgs[0]] = this.valueVars[this.readUnsigned(2)];
				continue;
			case 20:
				this.intArgs[0] = this.readUnsigned(2);
				// A 4-byte operand with the top bit set is negative, so this can also subtract.
				// Example: 8 + 5 clamped to 0..10 gives 10.
				this.intVars[this.intArgs[0]] += this.readUnsigned(4);
				this.intArgs[1] = this.readUnsigned(4);
				this.intArgs[2] = this.readUnsigned(4);
				if (this.intVars[this.intArgs[0]] < this.intArgs[1]) {
					this.intVars[this.intArgs[0]] = this.intArgs[1];
				}
				if (this.intVars[this.intArgs[0]] > this.intArgs[2]) {
					this.intVars[this.intArgs[0]] = this.intArgs[2];
				}
				continue;
			case 21:
				this.intArgs[0] = this.readUnsigned(2);
				this.valueVars[this.intArgs[0]] += this.readUnsigned(4);
				this.intArgs[1] = this.readUnsigned(4);
				this.intArgs[2] = this.readUnsigned(4);
				if (this.valueVars[this.intArgs[0]] < this.intArgs[1]) {
					this.valueVars[this.intArgs[0]] = this.intArgs[1];
				}
				if (this.valueVars[this.intArgs[0]] > this.intArgs[2]) {
					this.valueVars[this.intArgs[0]] = this.intArgs[2];
				}
				continue;
			case 22:
				if (runMessageOp()) {
					break loopcontinue;
				}
				continue;
			case 23:
				readObjectSetup();
				continue;
			case 24:
				this.singleArg[0] = this.readUnsigned(1);
				this.selectObject(this.singleArg[0]);
				break loopcontinue;
			case 25:
				this.singleArg[0] = this.readUnsigned(1);

				int objIdx = this.singleArg[0];
				this.objects[objIdx].disable();
				if (this.selectedObject == objIdx) {
					this.selectedObject = -1;
				}
				break loopcontinue;
			default:
				if (handleExtendedOp(opcode)) {
					break loopcontinue;
				}
				continue;
			}
		}
		return true;
	}

	/**
	 * Hook called before each opcode's operands are read; does nothing by default.
	 */
	public void beforeOp() {
	}

	public boolean setFlag(int flagId) {
		// Flag 37 maps to word 1, bit 5.
		flagBits[flagId / 32] |= 1 << (flagId & 31);
		return false;
	}

	public boolean cancelEvent() {
		// Lets an opcode 8 waiting on this slot resume.
		if (currentSlot == pendingSelect) {
			pendingSelect = -1;
		}
		releaseEvent(currentSlot);
		return true;
	}

	public final boolean clearFlag(int flagId) {
		int bit = 1 << (flagId & 31);
		flagBits[flagId / 32] &= ~bit;
		return false;
	}

	public final void setDataOffset(int offset) {
		dataOffset = offset;
	}

	// 待機カウントが尽きるまで同じ命令を繰り返し、尽きたら次の命令へ進む
	public boolean tickWait() {
		// Trace with operand 3: the first frame loads 3, rewinds to the opcode and yields. The
		// next frames count down to 2 and then 1, rewinding each time. At 0 it skips the operand
		// and yields, so the following call runs the next opcode.
		if (waitCounts[currentSlot] > 0) {
			waitCounts[currentSlot]--;
			if (waitCounts[currentSlot] <= 0) {
				eventPos[currentSlot] += 2;
				return true;
			}
		} else {
			waitCounts[currentSlot] = readUnsigned(2);
			eventPos[currentSlot] -= 2;
		}
		eventPos[currentSlot] -= 2;
		return true;
	}

	public boolean readValueVar() {
		// Same operand layout as opcode 12, but writes valueVars.
		intArgs[0] = readUnsigned(2);
		valueVars[intArgs[0]] = readUnsigned(4);
		return false;
	}

	public final boolean selectObject(int id) {
		selectedObject = id;
		// The id is not range-checked.
		objects[selectedObject].enable();
		return true;
	}

	// オブジェクトのセットアップ
	public boolean readObjectSetup() {
		// Fixed fields are read first, then applyObjectSetup runs, then the item strings and
		// hotspot strings are added, so the grid is configured before anything is added to it.
		objectIndex = readUnsigned(1);
		objectKind = readUnsigned(1);
		objectEnabled = (readUnsigned(1) == 1);
		spriteX = readUnsigned(2);
		spriteY = readUnsigned(2);
		spriteLayer = readUnsigned(2);
		spriteWidth = readUnsigned(1);
		spriteHeight = readUnsigned(1);
		stringCount = readUnsigned(1);
		applyObjectSetup();

		for (int i = 0; i < stringCount; i++) {
			objects[objectIndex].addItem(readString());
		}
		intArgs[0] = readUnsigned(1);
		objects[objectIndex].setHotspotCount(intArgs[0]);

		for (int i = 0; i < intArgs[0]; i++) {
			objects[objectIndex].setHotspot(i, readString(), i);
		}
		return false;
	}

	// flagIdが0なら常にtrue、正なら該当フラグが立っているか、負なら立っていないかを判定する
	public final boolean isFlagSet(int flagId) {
		boolean result;

		if (flagId == 0)
			result = true;
		else {
			if (flagId > 0) {
				// 該当フラグが存在する場合、true
				if ((flagBits[flagId / 32] & 1 << (flagId & 31)) != 0)
					result = true;
				else
					result = false;
			} else {
				// 該当フラグが存在しない場合、true
				int bit = flagId * -1;
				if ((1 << (bit & 31) & flagBits[bit / 32]) == 0)
					result = true;
				else
					result = false;
			}
		}
		return result;
	}

	/**
	 * Uses the fields just read by readObjectSetup together with the kind's layout defaults.
	 */
	public final void applyObjectSetup() {
		objects[objectIndex].initialize(stringCount, 1);
		objects[objectIndex].setStartIndex(objectKind);
		objects[objectIndex].setOrigin(spriteX, spriteY);
		objects[objectIndex].setCellSize(spriteLayer, kindParam3[objectKind]);
		objects[objectIndex].setGrid(spriteWidth, spriteHeight);
		objects[objectIndex].setGap(kindParam1[objectKind], kindParam2[objectKind]);
		objects[objectIndex].setLayoutMode(kindParam4[objectKind]);
		objects[objectIndex].locked = objectEnabled;
	}
}
