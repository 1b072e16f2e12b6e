/*
 * Runs a pool of 60 effect slots that play timed command sequences read by loadData, and a pool of
 * 132 chips that those sequences spawn, move and draw. allocateSlot claims a slot and fixes its
 * last frame. update steps each active slot's frame counter and runs the commands due on that
 * frame: a sound, an event flag, or a chip spawn. It then calls updateChips to integrate chip
 * motion and free finished chips, and draw renders one layer of chips. All state is kept in public
 * short and float arrays indexed by slot or chip number.
 */
package syronor.hitpoint.lumo;

import java.lang.reflect.Array;

import jp.co.cymevan.library.MapData;

public final class EffectManager {
	/**
	 * Indexed by entry number. Column 0 is an image index, column 1 is an animation data index (88
	 * is added to it at spawn), and column 2 is the blend mode.
	 */
	public short[][] entryRefs;
	/**
	 * Indexed by effect number. Column 0 holds the command count and column 1 the last frame for
	 * looping playback. From column 2 on come groups of five: frame, command code, animation, x
	 * offset, y offset.
	 */
	public short[][] effectSequences;
	/**
	 * Columns: 0 is the active flag, 1 the effect number, 2 the frame counter, 3 and 4 the
	 * position, 11 the mirror flag, 12 the mode (values of 10 or more loop and are also copied
	 * into each chip's layer), and 13 the last frame.
	 */
	public short[][] slots;
	/**
	 * Columns: 0 is the image index, with -2 meaning not drawn. 1 is the animation data index, 2
	 * the animation, 6 the frame counter, 7 the owning slot, 9 the mirror flag, 10 the blend mode,
	 * 11 the kind (0 normal, 1 extended), 13 the life countdown, and 14 the layer.
	 */
	public short[][] chips;
	/**
	 * Columns 0 and 1 hold position, 3 and 4 velocity, and 6 and 7 acceleration. Columns 9, 12 and
	 * 15 each have a rate in the next column and a rate of that rate in the one after. Columns 18
	 * to 20 change by 21 to 23, which in turn change by 24 to 26.
	 */
	public float[][] chipState;
	public int[] slotTimers;
	/**
	 * Rebuilt by each update call as the number of non-looping slots that still have chip commands
	 * ahead or still own a live chip.
	 */
	public int pendingCount;
	public boolean enabled;

	/**
	 * Array.newInstance with two dimensions builds rectangular arrays. reset then marks every slot
	 * inactive and every chip free.
	 */
	EffectManager() {
		this.entryRefs = (short[][]) Array.newInstance(short.class, new int[] {400, 3});
		this.effectSequences = (short[][]) Array.newInstance(short.class, new int[] {400, 512});
		this.slots = (short[][]) Array.newInstance(short.class, new int[] {60, 14});
		this.chips = (short[][]) Array.newInstance(short.class, new int[] {132, 15});
		this.chipState = (float[][]) Array.newInstance(float.class, new int[] {132, 27});
		this.slotTimers = new int[60];
		pendingCount = 0;
		reset();
	}

	/**
	 * Draws only extended chips (column 11 equal to 1) on layer n3, shifted by n and n2. The blend
	 * mode is put back to 0 after each chip so later drawing is not tinted by it.
	 */
	private void drawExChips(final GameScreen gameScreen, final int n, final int n2, final int n3) {
		for (int i = 0; i < 132; ++i) {
			if (this.chips[i][0] != -2 && this.chips[i][11] == 1 && this.chips[i][14] == n3) {
				gameScreen.painter.setBlendMode(this.chips[i][10]);
				gameScreen.drawTransformed(this.chips[i][0], (int) (this.chipState[i][0] + n),
						(int) (this.chipState[i][1] + n2),
						this.chipState[i][18], this.chipState[i][19], this.chipState[i][20], this.chipState[i][12],
						this.chipState[i][15], this.chipState[i][9], this.chips[i][9]);
				gameScreen.painter.setBlendMode(0);
			}
		}
	}

	/**
	 * Draws normal chips on layer n3, with position scaled by n5 about the offset n and n2.
	 * Subtracting 88 undoes the offset added at spawn. When n5 is 1.0, as draw passes it, the
	 * value given is chipState column 12 unchanged.
	 */
	public final void drawChips(final GameScreen gameScreen, final int n, final int n2, final int n3, final float n4,
			final float n5) {
		for (int i = 0; i < 132; ++i) {
			if (this.chips[i][0] != -2 && this.chips[i][11] == 0 && this.chips[i][14] == n3) {
				gameScreen.painter.setBlendMode(this.chips[i][10]);
				gameScreen.drawAnimation(this.chips[i][0], this.chips[i][1] - 88, (int) (this.chipState[i][0] * n5 + n),
						(int) (this.chipState[i][1] * n5 + n2), this.chips[i][2], this.chips[i][6],
						n5 - 1.0f + this.chipState[i][12], this.chipState[i][9] * n4, this.chips[i][9]);
				gameScreen.painter.setBlendMode(0);
			}
		}
	}

	/**
	 * Advances every chip by one frame and frees those that have finished. A sprite is released
	 * only when its last user is freed.
	 */
	private void updateChips(final GameScreen gameScreen, final MapData[] array) {
		boolean b = false;
		for (int i = 0; i < 132; ++i) {
			// The countdown runs even for free chips and stops at 0. update reuses a chip only
			// once the countdown is 0 and column 0 is -2.
			--this.chips[i][13];
			if (this.chips[i][13] <= 0) {
				this.chips[i][13] = 0;
			}
			if (this.chips[i][0] != -2) {
				// A spawn sets the frame counter to -1, so the first update only brings it to 0
				// and the chip does not move yet.
				if (this.chips[i][6] < 0) {
					++this.chips[i][6];
				} else {
					++this.chips[i][6];
					// chips[i][9] mirrors horizontal motion: 0 gives a factor of +1 and 1 gives
					// -1. The vertical step on the next line is not mirrored.
					this.chipState[i][0] += this.chipState[i][3] * (1 - this.chips[i][9] * 2);
					this.chipState[i][1] += this.chipState[i][4];
					this.chipState[i][3] += this.chipState[i][6];
					this.chipState[i][4] += this.chipState[i][7];
					this.chipState[i][9] += this.chipState[i][10];
					this.chipState[i][10] += this.chipState[i][11];
					this.chipState[i][12] += this.chipState[i][13];
					this.chipState[i][13] += this.chipState[i][14];
					this.chipState[i][15] += this.chipState[i][16];
					this.chipState[i][16] += this.chipState[i][17];
					this.chipState[i][18] += this.chipState[i][21];
					this.chipState[i][19] += this.chipState[i][22];
					this.chipState[i][20] += this.chipState[i][23];
					this.chipState[i][21] += this.chipState[i][24];
					this.chipState[i][22] += this.chipState[i][25];
					this.chipState[i][23] += this.chipState[i][26];
					if (this.chips[i][0] >= 0) {
						if (this.chips[i][11] == 0) {
							// A normal chip ends once its frame counter reaches the frame count
							// that frameIds gives for its animation.
							if (array[this.chips[i][1]].frameIds[this.chips[i][2]] <= this.chips[i][6]) {
								int n19;
								// This scan finds another live chip that uses the same image. The
								// sprite is released only if none exists, so chips still sharing
								// it keep drawing.
								for (n19 = 0; n19 < 132 && (this.chips[n19][0] == -2 || i == n19
										|| this.chips[n19][0] != this.chips[i][0]); ++n19) {
								}
								if (n19 >= 132) {
									gameScreen.drawer.releaseSprite(gameScreen.effectImages[this.chips[i][0]]);
									gameScreen.effectImages[this.chips[i][0]] = null;
									b = true;
								}
								this.chips[i][0] = -2;
								this.chips[i][13] = 0;
							}
						} else if (this.chipState[i][9] <= -1.0f || this.chipState[i][12] <= -1.0f
								|| this.chipState[i][12] >= 100.0f || this.chipState[i][15] <= -1.0f
								|| this.chipState[i][15] >= 100.0f || this.chips[i][13] <= 0) {
							int n22;
							for (n22 = 0; n22 < 132 && (this.chips[n22][0] == -2 || i == n22
									|| this.chips[n22][0] != this.chips[i][0]); ++n22) {
							}
							if (n22 >= 132) {
								gameScreen.drawer.releaseSprite(gameScreen.barSprites[this.chips[i][0]]);
								gameScreen.barSprites[this.chips[i][0]] = null;
								b = true;
							}
							this.chips[i][0] = -2;
							this.chips[i][13] = 0;
						}
					}
				}
			}
		}
		// Garbage collection runs at most once per call, and only if some sprite was released.
		if (b) {
			System.gc();
		}
	}

	public final int startEffect(final int n, final int n2, final int n3) {
		// A mode of 0 is below 10, so the effect plays once.
		return this.startEffect(n, n2, n3, 0);
	}

	public final int startEffect(final int n, final int n2, final int n3, final int n4) {
		// Passing -1 makes allocateSlot take the first free slot.
		return this.allocateSlot(-1, n, n2, n3, n4);
	}

	/**
	 * @param n  slot index, negative = first free slot
	 * @param n2 effect number (0 = none, negative = nothing started and 0 returned)
	 * @param n3 X position
	 * @param n4 Y position
	 * @param n5 <10: one-shot, >=10: looping (max_cnt from seq[1])
	 * @return assigned slot index, or -1 if no slot was started
	 */
	public final int allocateSlot(final int n, final int n2, final int n3, final int n4,
			final int n5) {
		int n6 = -1;
		if (n2 < 0) {
			n6 = 0;
		} else if (n2 == 0) {
			n6 = -1;
		} else {
			int i = 0;
			// If an explicit slot holds a different effect, that slot is stopped and every chip it
			// owns is freed. If it is still active with the same effect, it is left playing and -1
			// is returned.
			if (n >= 0) {
				i = n;
				if (this.slots[n][1] != n2) {
					this.slots[n][0] = 0;
					for (int j = 0; j < 132; ++j) {
						if (this.chips[j][7] == n) {
							this.chips[j][5] = 0;
							this.chips[j][0] = -2;
							this.chips[j][13] = 0;
						}
					}
				}
				if (this.slots[n][0] != 0) {
					return n6;
				}
			}
			// The scan starts at n, so a free explicit slot n is taken at once. Otherwise it is
			// the first free slot above it.
			while (i < 60) {
				if (this.slots[i][0] != 0) {
					++i;
				} else {
					this.slots[i][0] = 1;
					this.slots[i][1] = (short) n2;
					this.slots[i][2] = 0;
					this.slots[i][3] = (short) n3;
					this.slots[i][4] = (short) n4;
					this.slots[i][5] = -1;
					this.slots[i][11] = 0;
					this.slots[i][12] = (short) n5;
					// The last frame is one past the latest command frame. For example, commands
					// at frames 0, 4 and 12 give 13, and update ends the slot once the counter
					// passes 13.
					int max = 0;
					for (int k = 0; k < this.effectSequences[this.slots[i][1]][0]; ++k) {
						if (max <= this.effectSequences[this.slots[i][1]][k * 5 + 2]) {
							max = this.effectSequences[this.slots[i][1]][k * 5 + 2];
						}
					}
					this.slots[i][13] = (short) (max + 1);
					if (n5 >= 10) {
						this.slots[i][13] = this.effectSequences[this.slots[i][1]][0 + 1];
					}
					final String s =
							"■EntryEffect:efNo:" + n2 + " index:" + i + " x:" + this.slots[i][3] + " y:" + this.slots[i][4]
									+ " max_cnt:" + this.slots[i][13];
					GameScreen.reportL();
					break;
				}
			}
			// Once all 60 slots are busy the result is -1.
			if (i >= 60) {
				i = -1;
			}
			n6 = i;
		}
		return n6;
	}

	public final void reset() {
		// Also clears the slot timers and pendingCount, which clearChips leaves as they are.
		this.enabled = true;
		for (int i = 0; i < 60; ++i) {
			this.slots[i][0] = 0;
		}
		for (int j = 0; j < 132; ++j) {
			this.chips[j][5] = 0;
			this.chips[j][0] = -2;
			this.chips[j][13] = 0;
		}
		for (int k = 0; k < 60; ++k) {
			this.slotTimers[k] = 0;
		}
		this.pendingCount = 0;
	}

	public final void draw(final GameScreen gameScreen, final int n, final int n2, final int n3) {
		// Each pass has its own try block, so an exception in normal chips is reported and the
		// extended pass still runs.
		try {
			this.drawChips(gameScreen, n, n2, n3, 1.0f, 1.0f);
		} catch (Exception ex) {
			final String s = "drawEffect Error:" + ex;
			GameScreen.reportN();
		}
		try {
			this.drawExChips(gameScreen, n, n2, n3);
		} catch (Exception ex2) {
			final String s2 = "drawExEffect Error:" + ex2;
			GameScreen.reportN();
		}
	}

	public final void update(final GameScreen gameScreen, final MapData[] array) {
		// progress marker reported in the error message
		int step = 0;
		this.pendingCount = 0;
		int i = 0;
		try {
			while (i < 60) {
				if (this.slots[i][0] == 0) {
					++i;
				} else {
					// When the counter passes the last frame, a looping slot restarts at frame 0
					// and a one-shot slot stops. No commands run on that call and the counter is
					// not advanced.
					if (this.slots[i][2] > this.slots[i][13]) {
						if (this.slots[i][12] >= 10) {
							this.slots[i][2] = 0;
						} else {
							this.slots[i][0] = 0;
						}
					} else {
						if (this.slots[i][2] >= 0) {
							// Every command whose frame equals the counter runs, so several can
							// fire on the same frame.
							for (int j = 0; j < this.effectSequences[this.slots[i][1]][0]; ++j) {
								if (this.slots[i][2] == this.effectSequences[this.slots[i][1]][j * 5 + 2]) {
									final short n = this.effectSequences[this.slots[i][1]][j * 5 + 3];
									// Command codes in the range 1000–1999 play a sound effect and
									// 3000–3999 set an event flag. Codes in 2000–2999 spawn an
									// extended-motion chip. Any other value is an entry index for
									// a normal chip.
									if (1000 <= n && n < 2000) {
										gameScreen.playSe(n - 1000 + 0);
									} else if (3000 <= n && n < 4000) {
										gameScreen.hud.setFlag(n - 3000);
									} else {
										int n2;
										if (2000 <= n && n < 3000) {
											n2 = n - 2000;
										} else {
											n2 = n;
										}
										short n3 = this.effectSequences[this.slots[i][1]][j * 5 + 3 + 1];
										// The x offset changes sign when slot column 11 is 1,
										// which mirrors the effect about the slot position.
										final int n4 =
												this.slots[i][3] + this.effectSequences[this.slots[i][1]][j * 5 + 3
														+ 2] * (1 - this.slots[i][11] * 2);
										final int n5 = this.slots[i][4]
												+ this.effectSequences[this.slots[i][1]][j * 5 + 3 + 3];
										final short n6 = this.entryRefs[n2][2];
										// For an extended chip the sequence's animation field
										// selects an exMotionTable row instead, so the chip itself
										// uses animation 0.
										if (2000 <= n && n < 3000) {
											n3 = 0;
										}
										this.chips[i][12] = 0;
										final short n9 = this.entryRefs[n2][0];
										final int n10 = this.entryRefs[n2][1] + 88;
										final short n11 = this.slots[i][5];
										final short n12 = this.slots[i][11];
										final short n13 = this.slots[i][12];
										int k = 0;
										while (true) {
											// A chip is free only when its countdown is 0 and
											// column 0 is -2.
											while (k < 132) {
												if (this.chips[k][13] > 0 || this.chips[k][0] > -2) {
													++k;
												} else {
													if (this.chips[k][14] < 10) {
														final String s2 =
																"■Entry EfChip[" + k + "] in img:" + n9 + " xml:" + n10
																		+ " anm:" + n3 + "[" + n4 + "/" + n5 + "]";
														GameScreen.reportL();
													}
													this.chips[k][0] = n9;
													this.chips[k][1] = (short) n10;
													this.chips[k][2] = n3;
													this.chips[k][4] = 0;
													this.chips[k][3] = n11;
													this.chips[k][6] = -1;
													this.chips[k][5] = 10;
													this.chips[k][7] = (short) i;
													this.chips[k][8] = (short) n2;
													this.chips[k][9] = n12;
													this.chips[k][10] = n6;
													this.chips[k][13] = 300;
													this.chips[k][14] = n13;
													this.chipState[k][0] = n4;
													this.chipState[k][1] = n5;
													this.chipState[k][2] = 0.0f;
													// Motion values read from the animation data are
													// divided by 256 and doubled. For example, 64
													// becomes a velocity of 0.5 per frame.
													this.chipState[k][3] = array[n10].frames[n3 * 6 + 2] / 256.0f * 2.0f;
													this.chipState[k][4] = array[n10].frames[n3 * 6 + 3] / 256.0f * 2.0f;
													this.chipState[k][5] = 0.0f;
													this.chipState[k][6] = array[n10].frames[n3 * 6 + 4] / 256.0f * 2.0f;
													this.chipState[k][7] = array[n10].frames[n3 * 6 + 5] / 256.0f * 2.0f;
													this.chipState[k][8] = 0.0f;
													this.chips[k][11] = 0;
													this.chips[k][12] = 0;
													// Columns 9 to 26 are zeroed so nothing from the
													// chip's earlier use is left behind before the
													// motion tables are applied.
													for (int l = 9; l < 27; ++l) {
														this.chipState[k][l] = 0.0f;
													}
													break;
												}
											}
											// If no chip is free, the spawn command is dropped
											// without notice.
											if (k >= 132) {
												k = -1;
											}
											if (k >= 0) {
												if (2000 <= n && n < 3000) {
													final short n14 =
															this.effectSequences[this.slots[i][1]][j * 5 + 3 + 1]; // anim
													// The first three table values are added to the
													// spawn position. Columns 3 to 26 are replaced from
													// the table.
													for (int index = 0; index < 3; ++index) {
														this.chipState[k][index] += EffectTable.exMotionTable[n14][index + 0];
													}
													for (int index2 = 3; index2 < 27; ++index2) {
														this.chipState[k][index2] = EffectTable.exMotionTable[n14][index2 + 0];
													}
													this.chips[k][11] = 1;
													this.chips[k][12] = n14;
												} else {
													this.chipState[k][12] = EffectTable.chipMotionTable[n3][6];
													this.chipState[k][13] = EffectTable.chipMotionTable[n3][7];
													this.chipState[k][14] = EffectTable.chipMotionTable[n3][8];
													this.chipState[k][9] = EffectTable.chipMotionTable[n3][3];
													this.chipState[k][10] = EffectTable.chipMotionTable[n3][4];
													this.chipState[k][11] = EffectTable.chipMotionTable[n3][5];
													this.chipState[k][0] += EffectTable.chipMotionTable[n3][0];
													this.chipState[k][1] += EffectTable.chipMotionTable[n3][1];
													this.chipState[k][2] += EffectTable.chipMotionTable[n3][2];
												}
											}
											// The outer while loop always exits here after a
											// single pass.
											break;
										}
									}
								}
							}
						}
						// The counter is advanced after the commands run, so commands at frame 0
						// fire on the first update after allocation.
						++this.slots[i][2];
					}
					++i;
				}
			}
			step = 1900;
			this.updateChips(gameScreen, array);
		} catch (Exception ex) {
			final String s2 = "■エフェクト再生中　Error:" + ex + ":" + step;
			GameScreen.reportN();
		}
		// This counting pass sits outside the try block, so it still runs after an exception.
		for (int l = 0; l < 60; ++l) {
			if (this.slots[l][0] != 0) {
				int n18;
				// Finds the first command at or after the current frame that spawns a chip. Sound
				// and flag commands are skipped.
				for (n18 = 0; n18 < this.effectSequences[this.slots[l][1]][0] && (this.slots[l][2] > this.effectSequences[this.slots[l][1]][n18 * 5 + 2] || (1000
						<= this.effectSequences[this.slots[l][1]][n18 * 5 + 3] && this.effectSequences[this.slots[l][1]][n18 * 5
						+ 3] < 2000) || (3000 <= this.effectSequences[this.slots[l][1]][n18 * 5 + 3] && this.effectSequences[this.slots[l][1]][n18
						* 5 + 3] < 4000)); ++n18) {
				}
				// If no chip command is left, the slot counts only while it still owns a live
				// chip.
				if (n18 >= this.effectSequences[this.slots[l][1]][0]) {
					int n19;
					for (n19 = 0; n19 < 132 && (this.chips[n19][0] == -2 || this.chips[n19][7] != l); ++n19) {
					}
					if (n19 >= 132) {
						continue;
					}
				}
				// Looping slots are never counted in pendingCount.
				if (this.slots[l][12] < 10) {
					++this.pendingCount;
				}
			}
		}
	}

	public final void loadData(final ScriptEventHandler scriptEventHandler) {
		final int[] array = new int[2];
		GameScreen.reportL();
		while (true) {
			// The short cast turns a read of 0xFFFF into -1, which ends the table.
			array[0] = (short) scriptEventHandler.readUnsigned(2);
			if (array[0] == -1) {
				break;
			}
			array[0] = (int) array[0];
			this.entryRefs[array[0]][0] = (short) scriptEventHandler.readUnsigned(2);
			this.entryRefs[array[0]][1] = (short) scriptEventHandler.readUnsigned(2);
			// The byte cast makes blend values above 127 negative.
			this.entryRefs[array[0]][2] = (byte) scriptEventHandler.readUnsigned(1);
		}
		GameScreen.reportL();
		// Words are read until 30000 or until 512 words, and the 30000 itself is not stored. For
		// example, 15 words followed by 30000 give n = 15 and a command count of 3.
		final short[] array2 = new short[512];
		while (true) {
			array[0] = (short) scriptEventHandler.readUnsigned(2);
			if (array[0] == -1) {
				break;
			}
			array[1] = (short) scriptEventHandler.readUnsigned(2);
			int n;
			for (n = 0; n < 512; ++n) {
				array2[n] = (short) scriptEventHandler.readUnsigned(2);
				if (array2[n] == 30000) {
					break;
				}
			}
			this.effectSequences[array[0]][0] = (short) (n / 5);
			this.effectSequences[array[0]][1] = (short) array[1];
			for (int i = 0; i < n; ++i) {
				this.effectSequences[array[0]][i + 0 + 2] = array2[i];
			}
		}
		GameScreen.reportL();
	}

	/**
	 * Frees every chip and stops every slot, but leaves enabled, slot timers and pendingCount as
	 * they are.
	 */
	public final void clearChips() {
		for (int i = 0; i < 132; ++i) {
			this.chips[i][5] = 0;
			this.chips[i][0] = -2;
			this.chips[i][13] = 0;
		}
		for (int j = 0; j < 60; ++j) {
			this.slots[j][0] = 0;
		}
	}

	public final int countActiveChips() {
		int n = 0;
		for (int i = 0; i < 132; ++i) {
			// A chip counts while it is still drawn or while its countdown has not run out.
			if (this.chips[i][13] > 0 || this.chips[i][0] != -2) {
				++n;
			}
		}
		return n;
	}
}
