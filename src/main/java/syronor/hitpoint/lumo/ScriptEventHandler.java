/*
 * Runs the game-specific commands of a byte-coded event script on top of EventScene, and draws the
 * overlays those commands leave behind. Each command in onUnknownEvent reads its own arguments
 * with readUnsigned and readString, which advances eventPos for the current slot, and then changes
 * the shared GameScreen state: actors in cachedBlocks, party characters, battle, sound, dialogs
 * and counters. A command that must wait rewinds eventPos by two, so the same command is read
 * again on a later call until its condition clears. Deferred work passes between calls through
 * fields: addText queues floating text that resetFade draws and ages each frame, and setJumpTarget
 * stores a jump that resetTextState later applies to eventPos. Dialog windows live in objects[0]
 * and objects[1] between the command that opens them and the polling command that reads the choice
 * and clears them.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.PagedGrid;
import jp.co.cymevan.scene.EventScene;

public final class ScriptEventHandler extends EventScene {
   /**
    * Scratch slots for the arguments of the command being run. Their meaning changes from case to
    * case, and values are not kept from one command to the next.
    */
   private int[] eventParams = new int[20];
   private byte[][] byteBuffers = new byte[3][];
   /**
    * Scratch strings for the command being run. Some commands copy them into game state, such as
    * battle event file names or label texts.
    */
   private String[] stringArgs2 = new String[10];
   /**
    * Set to true by command 1043; nothing else in this class reads or clears it.
    */
   public boolean waiting = false;
   public int flagC = 0;
   public int flagD = 0;
   public int flagE = 0;
   /**
    * 100 rows of two shorts. The constructor sets the first column of each row to -1.
    */
   public short[][] slotTable = new short[100][2];
   public String[] stringSlots = new String[100];
   /**
    * Ten rows of five ints. The constructor sets the first column of each row to -1.
    */
   public int[][] intTable = new int[10][5];
   public String[] nameSlots = new String[10];
   /**
    * Used as the font size in resetFade. Starts at 30 and is replaced by command 1048.
    */
   private int textLimit = 0;
   /**
    * Colour used for floating text in resetFade, in red, green, blue, alpha order. Defaults to
    * opaque white (all 255) and is replaced by command 1049.
    */
   private int[] colorRgba = new int[4];
   /**
    * Step of the review-prompt flow in command 1046. 0 means idle, 1 means the prompt is shown and
    * waiting for a touch, and 100 means the user chose to write a review. renderFrame draws the
    * prompt text only at 1.
    */
   public int reviewStage = 0;
   public int counterB = 0;
   /**
    * Pending jump recorded by setJumpTarget. resetTextState sets eventPos of pendingSlot from
    * jumpTables[pendingSlot][pendingValue], but only when pendingValue is 0 or more, and then
    * clears it to -1.
    */
   public int pendingSlot = 0;
   public int pendingValue = -1;
   /**
    * textLines, textY, textStep, textTime and textDuration are parallel arrays of 30 entries each.
    * A null textLines entry marks a free slot that addText may reuse.
    */
   private String[] textLines;
   private int[] textY;
   private int[] textStep;
   private int[] textTime;
   private int[] textDuration;
   GameScreen game;
   GlCanvas painter;
   public String message;
   /**
    * Index into cachedBlocks used for any negative actor id. It stays 0 in this class.
    */
   private int defaultIndex;

   /**
    * Passes the game's shared drawer, UI, counter, flag, dialog, image and sprite objects to
    * EventScene, so the base interpreter and these commands work on the same state.
    */
   ScriptEventHandler(GameScreen game) {
      super(
         game.drawer,
         game.battleUi,
         game.itemCounts,
         game.counters2,
         game.flagBits,
         game.dialogs,
         game.mapImages,
         game.sprites
      );
      this.textLines = new String[30];
      this.textY = new int[30];
      this.textStep = new int[30];
      this.textTime = new int[30];
      this.textDuration = new int[30];
      this.game = game;
      this.painter = game.painter;

      for (int i = 0; i < 10; i++) {
         this.intTable[i][0] = -1;
      }

      for (int i = 0; i < 100; i++) {
         this.slotTable[i][0] = -1;
      }

      this.message = "";
      this.defaultIndex = 0;
      this.colorRgba[0] = 255;
      this.colorRgba[1] = 255;
      this.colorRgba[2] = 255;
      this.colorRgba[3] = 255;
      this.textLimit = 30;
   }

   /**
    * Puts the text into the first free slot, with its time set to 0. When all 30 slots are taken
    * the text is dropped without notice. resetFade then draws it each frame, moving it up by step
    * pixels, until its time reaches duration.
    */
   private void addText(String text, int y, int step, int duration) {
      for (int i = 0; i < this.textLines.length; i++) {
         if (this.textLines[i] == null) {
            this.textLines[i] = text;
            this.textY[i] = y;
            this.textStep[i] = step;
            this.textTime[i] = 0;
            this.textDuration[i] = duration;
            break;
         }
      }
   }

   /**
    * Turns the actor toward the target along the axis where they are further apart. A tie goes to
    * the vertical case. Example: if the target is 30 px right of and 10 px above the actor, dx =
    * 30 and dy = -10, so |dy| < |dx| and dx > 0 give direction 3. The facing animation is then
    * restarted for that direction.
    */
   private void applyTint(int actor, int target) {
      int actorIndex = this.resolveActorIndex(actor);
      int targetIndex = this.resolveActorIndex(target);
      int dx = (int)(this.game.cachedBlocks[targetIndex].posX - this.game.cachedBlocks[actorIndex].posX);
      int dy = (int)(this.game.cachedBlocks[targetIndex].posY - this.game.cachedBlocks[actorIndex].posY);
      if (Math.abs(dy) < Math.abs(dx)) {
         if (dx > 0) {
            this.game.cachedBlocks[actorIndex].direction = 3;
         } else {
            this.game.cachedBlocks[actorIndex].direction = 2;
         }
      } else if (dy > 0) {
         this.game.cachedBlocks[actorIndex].direction = 0;
      } else {
         this.game.cachedBlocks[actorIndex].direction = 1;
      }

      this.game.cachedBlocks[actorIndex].startAnimation(this.game.animations, this.game.cachedBlocks[actorIndex].direction, true);
   }

   /**
    * Sets the mover's target to the anchor's current position plus the given offset. Callers pass
    * the offset already in pixels, so it is not converted here.
    */
   private void moveActorRelative(int actor, int anchor, int offsetX, int offsetY) {
      CharacterMover mover = this.game.cachedBlocks[this.resolveActorIndex(actor)];
      CharacterMover base = this.game.cachedBlocks[this.resolveActorIndex(anchor)];
      mover.setTarget((int)(base.posX + (float)offsetX), (int)(base.posY + (float)offsetY));
   }

   /**
    * Sets moveSpeed of the resolved actor; the name does not describe what it changes.
    */
   private void setActorLayer(int actor, int speed) {
      this.game.cachedBlocks[this.resolveActorIndex(actor)].moveSpeed = speed;
   }

   /**
    * Sends the resolved actor toward the pixel point (x, y). The mode argument does not change
    * that point.
    */
   private void moveActorTo(int actor, int mode, int x, int y) {
      this.game.cachedBlocks[this.resolveActorIndex(actor)].setTarget(mode * 0 + x, y);
   }

   /**
    * Writes the same value into direction (as a byte) and into animFrame, so the actor shows the
    * frame that matches its new facing.
    */
   private void setActorDirection(int actor, int direction) {
      CharacterMover mover = this.game.cachedBlocks[this.resolveActorIndex(actor)];
      mover.direction = (byte)direction;
      mover.animFrame = direction;
   }

   /**
    * Switches the animation id and sets its timer to 0, so the new animation starts from its
    * beginning.
    */
   private void setActorSprite(int actor, int animId) {
      CharacterMover mover = this.game.cachedBlocks[this.resolveActorIndex(actor)];
      mover.animId = animId;
      mover.animTimer = 0;
   }

   private void setJumpTarget(int slot, int value) {
      this.pendingSlot = slot;
      this.pendingValue = value;
   }

   // Converts a tile coordinate to the pixel centre of that tile.
   public static int initSprite(int tile) {
      tile *= 20;
      int offset = tile < 0 ? tile - 10 : tile;
      tile = Math.abs(offset);
      return tile + 10;
   }

   /**
    * Loads game data for command 208. Section 16 reads records straight from the current script
    * position. Section 26 hands this handler to clock2.loadData, which reads from it. Any other
    * section goes to game.readSection.
    */
   private void initActor(int section) {
      String log = "  appDataEvent:" + section;
      GameScreen.reportL();
      switch (section) {
         case 16:
            // Copies 120 records of 9 bytes each into game.faceBytes, moving eventPos forward 9
            // bytes per record. That is 1080 bytes in all, so the script must hold that many bytes
            // after the section number.
            for (int i = 0; i < 120; i++) {
               System.arraycopy(this.jumpData[this.currentSlot], this.eventPos[this.currentSlot], this.game.faceBytes[i], 0, 9);
               this.eventPos[this.currentSlot] += 9;
            }
            break;
         case 26:
            this.game.clock2.loadData(this);
            break;
         default:
            this.game.readSection(section);
      }
   }

   /**
    * A negative id always resolves to defaultIndex. Any other id is looked up with game.findSlot,
    * and the resulting index is used directly into cachedBlocks.
    */
   private int resolveActorIndex(int actorId) {
      return actorId < 0 ? this.defaultIndex : this.game.findSlot(actorId);
   }

   /**
    * Scales a tile count to pixels without centring, for example 3 to 60. Used for offsets, while
    * initSprite is used for absolute positions.
    */
   private static int toPixels(int tile) {
      return tile * 20;
   }

   /**
    * Reads past three 2-byte arguments without using them, so the next command starts at the right
    * byte.
    */
   private boolean discardArgs() {
      this.readUnsigned(2);
      this.readUnsigned(2);
      this.readUnsigned(2);
      return false;
   }

   /**
    * Reads five argument bytes, then jumps: eventPos for the current slot becomes
    * jumpTables[currentSlot][first byte]. The & 255 treats the byte as unsigned, so a stored -1
    * selects entry 255 rather than a negative index.
    */
   private boolean readTableIndex() {
      this.tempBytes = new byte[5];

      for (int i = 0; i < 5; i++) {
         this.tempBytes[i] = (byte)this.readUnsigned(1);
      }

      GameScreen.reportL();
      int[] first = new int[6];
      int[] second = new int[6];
      int[] third = new int[6];

      for (int i = 0; i < 6; i++) {
         first[i] = 0;
         second[i] = 0;
         third[i] = 0;
      }

      GameScreen.reportL();
      this.eventPos[this.currentSlot] = this.jumpTables[this.currentSlot][this.tempBytes[0] & 255];
      this.tempBytes = null;
      return false;
   }

   /**
    * Sets flag 1426 only when every faceShorts row whose first column is positive has that flag
    * set. Rows with 0 or less in the first column are not checked. If no row qualifies, the flag
    * is set at once.
    */
   private void finishIfCleared() {
      for (int i = 0; i < this.game.faceShorts.length; i++) {
         if (this.game.faceShorts[i][0] > 0 && !this.isFlagSet(this.game.faceShorts[i][0])) {
            return;
         }
      }

      this.setFlag(1426);
   }

   @Override
   public final void updateFrame(boolean active) {
      super.updateFrame(active);
   }

   @Override
   public final boolean onUnknownEvent(int eventId) {
      String eventLog = "gameOriEvent:" + eventId;
      GameScreen.reportL();
      switch (eventId) {
         case 200:
            // Records the current screen as the chapter step and resets the chapter before
            // switching to state 20.
            this.game.chapterStep = this.game.currentScreen;
            this.game.currentChapter = 0;
            this.game.enterState(20);
            return false;
         case 201:
            // Stepping back two bytes makes this command run again next frame.
            if (this.game.destroyResources() == 20 || this.game.destroyResources() == 23) {
               this.eventPos[this.currentSlot] -= 2;
            }
            break;
         case 203:
            // Command 203 first reads one extra 2-byte value and then falls into 202's argument
            // reading. It only goes on to load when that value equals valueVars[1].
            this.eventParams[3] = this.readUnsigned(2);
         case 202:
            this.stringArgs[0] = this.readString();
            this.stringArgs[1] = this.readString();
            this.eventParams[0] = (short)this.readUnsigned(2);
            if (eventId == 203 && this.eventParams[3] != this.valueVars[1]) {
               return false;
            }

            // A flag argument of 0 means no condition. Any other value makes the load depend on
            // that flag.
            if (this.eventParams[0] != 0 && !this.isFlagSet(this.eventParams[0])) {
               return false;
            }

            if (this.stringArgs[0].equals("")) {
               this.stringArgs[0] = this.eventNames[this.currentSlot];
            }

            String checkLog = "■EV_EVT_CHECK_AREA_EF .evt:" + this.stringArgs[0] + " .java:" + this.stringArgs[1];
            GameScreen.reportL();
            // The new event replaces the current one. If the current slot was the pending
            // selection, the selection moves to the newly loaded slot before the current slot is
            // released, then true is returned.
            int loadedSlot = this.loadEvent(this.stringArgs[0], this.stringArgs[1]);
            if (this.pendingSelect == this.currentSlot) {
               this.pendingSelect = loadedSlot;
            }

            GameScreen.reportL();
            this.releaseEvent(this.currentSlot);
            GameScreen.reportL();
            return true;
         case 204:
            this.eventParams[0] = this.readUnsigned(2);
            this.game.enterState(this.eventParams[0]);
            return false;
         case 205:
            this.eventParams[0] = this.readUnsigned(2);
            this.readString();
            return false;
         case 206:
            // The second argument is read only to keep the stream aligned; only the first goes to
            // resetSlots.
            this.eventParams[0] = this.readUnsigned(2);
            this.eventParams[1] = this.readUnsigned(2);
            this.game.resetSlots(this.eventParams[0]);
            return false;
         case 207:
            GameScreen.prepare();
            return false;
         case 208:
            this.eventParams[0] = this.readUnsigned(2);
            byte[][] scriptData = this.jumpData;
            int slot = this.currentSlot;
            this.initActor(this.eventParams[0]);
            return false;
         case 209:
            GameScreen.reset();
            return false;
         case 214:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.game.setStage(this.eventParams[0]);
            return false;
         case 215:
            // The first argument is read as a signed byte and the other three as signed shorts, so
            // a stored 0xFFFF arrives as -1.
            this.eventParams[0] = (byte)this.readUnsigned(1);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.game.setStat(this.eventParams[0], this.eventParams[1], this.eventParams[2], this.eventParams[3]);
            return false;
         case 216:
            this.game.processQueue(this.defaultIndex);
            return false;
         case 217:
            this.game.rollSlotTable();
            return false;
         case 218:
            this.game.saveBgmName = this.game.soundPlayer.currentBgm;
            return false;
         case 219:
            this.playBgm(this.game.saveBgmName, 40);
            return false;
         case 220:
            // Draws an entry for each of the first critCount values in damageTable. Negative
            // values are skipped.
            for (int i = 0; i < this.game.battle.critCount; i++) {
               this.eventParams[0] = this.game.battle.damageTable[i];
               if (this.eventParams[0] >= 0) {
                  this.game.drawAt(1, 1, this.eventParams[0]);
               }
            }

            return false;
         case 221:
            this.game.questTable.refreshFlags(this.game);
            return false;
         case 222:
         case 223:
         case 224:
            return false;
         case 225:
            this.eventParams[0] = (short)this.readUnsigned(2);
            return false;
         case 226:
            this.eventParams[0] = this.readUnsigned(1);
            this.eventParams[1] = this.readUnsigned(1);
            this.eventParams[2] = this.readUnsigned(1);
            this.eventParams[3] = this.readUnsigned(1);
            this.eventParams[4] = this.readUnsigned(1);
            this.game.setEffectParams(this.eventParams[0], this.eventParams[1], this.eventParams[2], this.eventParams[3], this.eventParams[4]);
            return false;
         case 227:
            this.game.copyTempToSaved();
            return false;
         case 228:
            this.game.restoreTempCounts();
            return false;
         case 229:
            this.game.releaseMapImage();
            this.game.message = this.readString();
            return false;
         case 230:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.eventParams[1] = this.readUnsigned(1);
            this.game.cachedBlocks[this.eventParams[0]].displayMode = (byte)this.eventParams[1];
            return false;
         case 231:
            this.game.hideSystemUi();
            return false;
         case 232:
            return false;
         case 233:
            GameScreen.reportL();
            return false;
         case 234:
            // Keeps this command pending until encounterStep is no longer 0.
            if (this.game.encounterStep == 0) {
               this.eventPos[this.currentSlot] -= 2;
            }
            break;
         case 235:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.eventParams[1] = this.readUnsigned(1);
            this.game.cachedBlocks[this.eventParams[0]].setFrameOffset(this.eventParams[1]);
            return false;
         case 236:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.game.playTrack(this.eventParams[0]);
            return false;
         case 237:
            this.discardArgs();
            return false;
         case 238:
            this.readTableIndex();
            return false;
         case 239:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.game.counters2[43] = this.eventParams[0];
            this.game.cursorSpacing = this.eventParams[1] + 10;
            return false;
         case 240:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.stringArgs2[0] = this.readString();
            this.stringArgs2[1] = this.readString();
            // Stores the battle settings in equipSlots and pairs the current event's name with
            // each of the two file strings in labelTexts.
            this.game.equipSlots[1] = 1;
            this.game.equipSlots[7] = this.eventParams[0];
            this.game.labelTexts[0] = this.eventNames[this.currentSlot];
            this.game.labelTexts[1] = this.stringArgs2[0];
            this.game.labelTexts[2] = this.eventNames[this.currentSlot];
            this.game.labelTexts[3] = this.stringArgs2[1];
            String battleLog = "■イベント戦闘:"
               + this.game.labelTexts[0]
               + " "
               + this.game.labelTexts[1]
               + " "
               + this.game.labelTexts[2]
               + " "
               + this.game.labelTexts[3];
            GameScreen.reportL();
            return false;
         case 241:
            this.eventParams[0] = this.readUnsigned(4);
            this.game.addReward(this.eventParams[0]);
            return false;
         case 242:
            this.game.pausedByScript = true;
            return false;
         case 243:
            this.game.resetAllSlots();
            this.game.updateSlots();
            return false;
         case 244:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[8] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.eventParams[1] = this.resolveActorIndex(this.eventParams[8]);
            // Turns the tile offset into pixels, doubles it, and removes the letterbox and doubled
            // scroll. Example: an offset of 1 tile, letterboxX 0 and scrollX 10 give 40 - 0 - 20 =
            // 20. With the target at posX 100, startEffect then receives 20 + 200 = 220.
            this.eventParams[2] = toPixels(this.eventParams[2]) * 2 - this.painter.letterboxX - this.game.scrollX * 2;
            this.eventParams[3] = toPixels(this.eventParams[3]) * 2 - this.painter.letterboxY - this.game.scrollY * 2;
            CharacterMover target = this.game.cachedBlocks[this.eventParams[1]];
            String effectLog = "x:"
               + target.posX
               + " y:"
               + target.posY
               + " ex2:"
               + this.eventParams[2]
               + " ex3:"
               + this.eventParams[3]
               + " ex8:"
               + this.eventParams[8]
               + " ex1:"
               + this.eventParams[1];
            GameScreen.reportL();
            this.game.clock2.startEffect(
               this.eventParams[0],
               (int)((float)this.eventParams[2] + target.posX * 2.0F),
               (int)((float)this.eventParams[3] + target.posY * 2.0F)
            );
            return false;
         case 245:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            // Converts tile coordinates to tile-centre pixels; command 246 below passes its
            // coordinates through unchanged.
            this.eventParams[2] = initSprite(this.eventParams[2]);
            this.eventParams[3] = initSprite(this.eventParams[3]);
            this.game.clock2.startEffect(this.eventParams[0], this.eventParams[2], this.eventParams[3]);
            return false;
         case 246:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.game.clock2.startEffect(this.eventParams[0], this.eventParams[2], this.eventParams[3]);
            return false;
         case 247:
            this.eventParams[1] = this.resolveActorIndex((short)this.readUnsigned(2));
            // Starts a fade from level 0 on the actor. Command 248 waits until no actor is still
            // fading.
            this.game.cachedBlocks[this.eventParams[1]].fading = true;
            this.game.cachedBlocks[this.eventParams[1]].fadeLevel = 0.0F;
            break;
         case 248:
            // Stays on this command while any non-null actor still has fading set.
            for (int i = 0; i < this.game.cachedBlocks.length; i++) {
               if (this.game.cachedBlocks[i] != null && this.game.cachedBlocks[i].fading) {
                  this.eventPos[this.currentSlot] -= 2;
                  break;
               }
            }
            break;
         case 249:
            this.eventParams[0] = this.readUnsigned(2);
            this.game.battleState.handleBattleEvent(this.game, this.eventParams[0]);
            return false;
         case 250:
            // The jump index is a signed byte. A negative value records no effective jump, because
            // resetTextState only jumps for values of 0 or more, and it consumes one more argument
            // byte.
            this.eventParams[0] = (byte)this.readUnsigned(1);
            this.setJumpTarget(this.currentSlot, this.eventParams[0]);
            if (this.eventParams[0] < 0) {
               this.readUnsigned(1);
            }
            return false;
         case 251:
            this.eventParams[0] = this.readUnsigned(2);
            this.eventParams[1] = this.readUnsigned(2);
            this.game.loadBackground(this.eventParams[0], this.eventParams[1]);
            return false;
         case 252:
            this.eventParams[0] = this.readUnsigned(2);
            this.eventParams[1] = this.readUnsigned(2);
            this.game.setSpeed(this.eventParams[0], this.eventParams[1]);
            return false;
         case 253:
            this.eventParams[0] = this.readUnsigned(2);
            this.game.changeScreen(this.eventParams[0]);
            return false;
         case 254:
            this.stringArgs2[0] = this.readString();
            this.stringArgs2[1] = this.readString();
            this.stringArgs2[2] = this.readString();
            this.stringArgs2[3] = this.readString();
            this.stringArgs2[4] = this.readString();
            this.stringArgs2[5] = this.readString();
            this.stringArgs2[6] = this.readString();
            this.game.battle.eventFiles[0] = this.stringArgs2[0];
            this.game.battle.eventFiles[1] = this.stringArgs2[1];
            this.game.battle.eventFiles[2] = this.stringArgs2[2];
            this.game.battle.eventFiles[3] = this.stringArgs2[3];
            this.game.battle.eventFiles[4] = this.stringArgs2[4];
            this.game.battle.eventFiles[5] = this.stringArgs2[5];
            this.game.battle.eventFiles[6] = this.stringArgs2[6];
            return false;
         case 258:
            if (this.game.isUpdatePending()) {
               this.game.applyPendingUpdate();
            }
            return false;
         case 1001:
            this.game.setCursor(this.readUnsigned(2));
            return false;
         case 1002:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.applyTint(this.eventParams[0], this.eventParams[1]);
            return false;
         case 1003:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            // The offset is in whole tiles, uncentred, relative to the anchor actor's position.
            this.eventParams[2] = toPixels(this.eventParams[2]);
            this.eventParams[3] = toPixels(this.eventParams[3]);
            this.moveActorRelative(this.eventParams[0], this.eventParams[1], this.eventParams[2], this.eventParams[3]);
            return false;
         case 1004:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            // The target is the centre of the given tile; for example, tile 4 becomes pixel 90.
            this.eventParams[2] = initSprite(this.eventParams[2]);
            this.eventParams[3] = initSprite(this.eventParams[3]);
            this.moveActorTo(this.eventParams[0], this.eventParams[1], this.eventParams[2], this.eventParams[3]);
            return false;
         case 1005:
            // Stays on this command while any non-null actor has moveState 1.
            for (int i = 0; i < this.game.cachedBlocks.length; i++) {
               if (this.game.cachedBlocks[i] != null && this.game.cachedBlocks[i].moveState == 1) {
                  this.eventPos[this.currentSlot] -= 2;
                  break;
               }
            }
            break;
         case 1006:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.setActorLayer(this.eventParams[0], this.eventParams[1]);
            return false;
         case 1007:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = this.readUnsigned(1);
            this.setActorDirection(this.eventParams[0], this.eventParams[1]);
            return false;
         case 1008:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (byte)this.readUnsigned(1);
            this.setActorSprite(this.eventParams[0], this.eventParams[1]);
            return false;
         case 1009:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[8] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.eventParams[4] = (short)this.readUnsigned(2);
            this.eventParams[5] = (short)this.readUnsigned(2);
            this.eventParams[6] = (short)this.readUnsigned(2);
            this.eventParams[7] = (short)this.readUnsigned(2);
            this.eventParams[1] = this.resolveActorIndex(this.eventParams[8]);
            // The actor moved here is the one at the index returned by getDefaultMode, not the one
            // named in the script. The named actor only supplies the base position. Arguments 4 to
            // 7 are read only to keep the stream aligned.
            this.eventParams[9] = GameScreen.getDefaultMode();
            CharacterMover base = this.game.cachedBlocks[this.eventParams[1]];
            this.eventParams[2] = toPixels(this.eventParams[2]);
            this.eventParams[3] = toPixels(this.eventParams[3]);
            CharacterMover spawned = this.game.cachedBlocks[this.eventParams[9]];
            spawned.setPosition(
               (int)((float)this.eventParams[2] + base.posX), (int)((float)this.eventParams[3] + base.posY)
            );
            return false;
         case 1010:
            // Reads seven arguments without using them, so the following command starts in the
            // right place.
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.eventParams[4] = (short)this.readUnsigned(2);
            this.eventParams[5] = (short)this.readUnsigned(2);
            this.eventParams[6] = (short)this.readUnsigned(2);
            this.eventParams[7] = (short)this.readUnsigned(2);
            GameScreen.getDefaultMode();
            return false;
         case 1012:
            this.game.battleUi.clearAll();
            return false;
         case 1013:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.eventParams[4] = (short)this.readUnsigned(2);
            this.eventParams[5] = this.readUnsigned(1);
            this.eventParams[3] = initSprite(this.eventParams[3]);
            this.eventParams[4] = initSprite(this.eventParams[4]);
            this.game.enterAreaWithEffect(
               this.eventParams[0], this.eventParams[3], this.eventParams[4], this.eventParams[5]
            );
            return false;
         case 1014:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.eventParams[1] = this.readUnsigned(1);
            this.game.cachedBlocks[this.eventParams[0]].setAnimFrame(this.eventParams[1]);
            return false;
         case 1015:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.eventParams[1] = this.readUnsigned(1);
            this.game.cachedBlocks[this.eventParams[0]].setBaseFrame(this.eventParams[1]);
            return false;
         case 1016:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.game.cachedBlocks[this.eventParams[0]].pause();
            return false;
         case 1017:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.game.cachedBlocks[this.eventParams[0]].resume();
            return false;
         case 1018:
            this.stringArgs2[0] = this.readString();
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.addText(this.stringArgs2[0], this.eventParams[0], this.eventParams[1], this.eventParams[2]);
            return false;
         case 1019:
            this.eventParams[0] = this.readUnsigned(1);
            this.eventParams[1] = this.readUnsigned(1);
            this.eventParams[2] = this.readUnsigned(1);
            // Pure white (255, 255, 255) turns tinting off. Any other colour is scaled by 1/256
            // per channel, so 128 becomes 0.5 and 255 becomes about 0.996.
            if (this.eventParams[0] == 255 && this.eventParams[1] == 255 && this.eventParams[2] == 255) {
               this.restoreTint();
               this.setTintMode(0);
            } else {
               this.setTint(this.eventParams[0] / 256.0F, this.eventParams[1] / 256.0F, this.eventParams[2] / 256.0F);
               this.setTintMode(1);
            }
            return false;
         case 1020:
            this.eventParams[0] = this.readUnsigned(2);
            this.game.addPoints(this.eventParams[0]);
            return false;
         case 1021:
            // savedPos is the position after the command id but before its string. Going back to
            // it and then two more bytes makes the whole command, string included, run again while
            // the panel is open.
            int savedPos = this.eventPos[this.currentSlot];
            if (!this.game.textPanelOpen) {
               // On the first call the panel opens with the string. On later calls the string is
               // read only to skip it, and once textPanelWait reaches 0 the panel closes and the
               // script continues after the string.
               this.game.initTextPanel(this.readString(), true);
            } else {
               this.readString();
               if (this.game.textPanelWait == 0) {
                  this.game.textPanelOpen = false;
                  break;
               }
            }

            this.eventPos[this.currentSlot] = savedPos;
            this.eventPos[this.currentSlot] -= 2;
            break;
         case 1022:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = this.readUnsigned(2);
            this.eventParams[10] = this.readUnsigned(2);
            this.eventParams[11] = this.readUnsigned(2);
            // Combines two 2-byte values into one number as high * 5000 + low. For example, 2 and
            // 300 give 10300. The low value is also passed on separately as the second argument.
            this.eventParams[10] = this.eventParams[10] * 5000 + this.eventParams[11];
            this.eventParams[4] = (short)this.readUnsigned(2);
            this.eventParams[5] = (short)this.readUnsigned(2);
            this.eventParams[6] = this.readUnsigned(1);
            this.eventParams[7] = this.readUnsigned(1);
            this.eventParams[8] = this.readUnsigned(2);
            this.stringArgs2[1] = this.readString();
            this.eventParams[12] = 10;
            this.eventParams[13] = 10;
            // The object is placed only when the flag argument is set. The index placeObject
            // returns is then used to mark the placed actor's lastEvent.
            if (this.isFlagSet(this.eventParams[0])) {
               this.eventParams[19] = this.game
                  .placeObject(
                     this.eventParams[10],
                     this.eventParams[11],
                     this.eventParams[4],
                     this.eventParams[5],
                     this.eventParams[6],
                     this.eventParams[8],
                     this.stringArgs2[1],
                     this.eventParams[12],
                     this.eventParams[13],
                     this.eventParams[7]
                  );
               this.game.cachedBlocks[this.eventParams[19]].lastEvent = this.eventParams[1];
            }

            return false;
         case 1023:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.game.focusActor(this.eventParams[0]);
            return false;
         case 1024:
            this.eventParams[0] = this.readUnsigned(1);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[1] = initSprite(this.eventParams[1]);
            this.eventParams[2] = initSprite(this.eventParams[2]);
            // The byte argument is added straight onto the pixel x of the tile centre.
            this.game.setViewPosition(this.eventParams[0] + this.eventParams[1], this.eventParams[2]);
            return false;
         case 1025:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.game.resetEncounter(this.eventParams[0]);
            return false;
         case 1026:
            this.game.resetEncounter(-1);
            return false;
         case 1027:
            this.eventParams[1] = this.readUnsigned(1);
            // Only actor 0 is checked for null, yet actors at counters2[3], [4] and [5] are
            // changed. Mode 0 shows all three, mode 1 hides all three, mode 2 shows only the
            // first, and any other value changes nothing.
            if (this.game.cachedBlocks[0] == null) {
               return false;
            }

            if (this.eventParams[1] == 0) {
               this.game.cachedBlocks[this.game.counters2[3]].hidden = false;
               this.game.cachedBlocks[this.game.counters2[4]].hidden = false;
               this.game.cachedBlocks[this.game.counters2[5]].hidden = false;
            }

            if (this.eventParams[1] == 1) {
               this.game.cachedBlocks[this.game.counters2[3]].hidden = true;
               this.game.cachedBlocks[this.game.counters2[4]].hidden = true;
               this.game.cachedBlocks[this.game.counters2[5]].hidden = true;
            }

            if (this.eventParams[1] == 2) {
               this.game.cachedBlocks[this.game.counters2[3]].hidden = false;
               this.game.cachedBlocks[this.game.counters2[4]].hidden = true;
               this.game.cachedBlocks[this.game.counters2[5]].hidden = true;
            }

            return false;
         case 1028:
            this.eventParams[0] = this.resolveActorIndex((short)this.readUnsigned(2));
            this.eventParams[1] = this.readUnsigned(1);
            // Returns without any change when the resolved index is negative or the actor slot is
            // empty. Otherwise the actor is hidden when the argument is 1 and shown for any other
            // value.
            if (this.eventParams[0] < 0) {
               return false;
            }

            if (this.game.cachedBlocks[this.eventParams[0]] == null) {
               return false;
            }

            this.game.cachedBlocks[this.eventParams[0]].hidden = this.eventParams[1] == 1;
            return false;
         case 1029:
            this.eventParams[4] = (short)this.readUnsigned(2);
            this.eventParams[0] = this.resolveActorIndex(this.eventParams[4]);
            this.eventParams[1] = this.readUnsigned(1);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.eventParams[2] = initSprite(this.eventParams[2]);
            this.eventParams[3] = initSprite(this.eventParams[3]);
            if (this.eventParams[0] >= 0 && this.game.cachedBlocks[this.eventParams[0]] != null) {
               this.game
                  .cachedBlocks[this.eventParams[0]]
                  .setPosition(this.eventParams[1] * 0 + this.eventParams[2], this.eventParams[3]);
               // The raw id 1000 also moves the view to the same tile-centre position.
               if (this.eventParams[4] == 1000) {
                  this.game.syncViewPosition(this.eventParams[1] * 0 + this.eventParams[2], this.eventParams[3]);
               }

               return false;
            }

            return false;
         case 1030:
            this.eventParams[0] = (byte)this.readUnsigned(1);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.eventParams[2] = (short)this.readUnsigned(2);
            this.game.applyScriptValues(this.eventParams[0], this.eventParams[1], this.eventParams[2]);
            return false;
         case 1031:
            this.eventParams[1] = this.readUnsigned(1);
            // Opens a window and keeps it in objects[0]; command 1032 or 1054 reads the choice
            // from it later.
            this.objects[0] = this.game.buildTextWindow(this.eventParams[1], this.readString());
            break;
         case 1032:
            // Waits until an item is touched. The chosen index goes to dataOffset, the window is
            // cleared and released, and script pause ends.
            this.eventParams[0] = this.objects[0].findTouchedItem(this.resources);
            if (this.eventParams[0] >= 0) {
               this.game.message2 = null;
               this.dataOffset = this.objects[0].getSelectedIndex();
               this.objects[0].clearData();
               this.objects[0] = null;
               this.game.pausedByScript = false;
               break;
            }

            this.eventPos[this.currentSlot] -= 2;
            break;
         case 1033:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (byte)this.readUnsigned(1);
            HpStatus.addHp(this.game, this.eventParams[0], this.eventParams[1]);
            return false;
         case 1034:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (byte)this.readUnsigned(1);
            HpStatus.reduceHp(this.game, this.eventParams[0], this.eventParams[1]);
            return false;
         case 1036:
         case 1037:
            return false;
         case 1038:
            this.eventParams[0] = (byte)this.readUnsigned(1);
            this.game.addCharacter(this.eventParams[0]);
            this.game.updateCharacterStates();
            return false;
         case 1039:
            // Uses history[0] of the default actor as a row in faceShorts. Column 0 is the flag
            // for the chest, column 5 the reward type and column 6 its data. dataOffset is set to
            // 0 and becomes 1 when the reward cannot be taken.
            this.eventParams[0] = this.game.cachedBlocks[this.defaultIndex].history[0];
            this.eventParams[1] = this.game.faceShorts[this.eventParams[0]][0];
            this.eventParams[2] = this.game.faceShorts[this.eventParams[0]][5];
            this.eventParams[3] = this.game.faceShorts[this.eventParams[0]][6];
            this.game.cachedBlocks[this.defaultIndex].direction = 1;
            this.game.cachedBlocks[this.defaultIndex].animFrame = 1;
            this.game.cachedBlocks[this.defaultIndex].blocked = false;
            this.setDataOffset(0);
            String treasureLog = "宝イベント　no:"
               + this.eventParams[0]
               + " fl:"
               + this.eventParams[1]
               + " type:"
               + this.eventParams[2]
               + " dat:"
               + this.eventParams[3];
            GameScreen.reportL();
            switch (this.eventParams[2]) {
               case 0:
                  // An item is refused when 99 or more are already held. In that case no flag is
                  // set, so the chest can be opened again.
                  if (this.game.lookupStat(this.eventParams[3]) >= 99) {
                     this.message = "これ以上" + this.game.items[this.eventParams[3]].nameLabel + "%rを持てません";
                     this.setDataOffset(1);
                  } else {
                     HpStatus.addHp(this.game, this.eventParams[3], 1);
                     this.game.playSe(7);
                     this.message = this.game.items[this.eventParams[3]].nameLabel + "%rを手に入れた！";
                     this.setFlag(this.eventParams[1]);
                     this.finishIfCleared();
                     this.game.cachedBlocks[this.defaultIndex].label = "";
                  }
                  break;
               case 1:
                  // The data counts tens of gold, so 50 gives 500. The reward is refused if it
                  // would take counters2[2] past 99,999,999.
                  this.eventParams[3] *= 10;
                  if (this.game.counters2[2] + this.eventParams[3] > 99999999) {
                     this.message = "これ以上Goldを持てません";
                     this.setDataOffset(1);
                  } else {
                     this.game.addReward(this.eventParams[3]);
                     this.message = this.eventParams[3] + "Gold%rを手に入れた！";
                     this.game.playSe(7);
                     this.setFlag(this.eventParams[1]);
                     this.finishIfCleared();
                     this.game.cachedBlocks[this.defaultIndex].label = "";
                  }
                  break;
               case 4:
                  // Recipe data is stored offset by 900, so data 905 selects recipeNames[5]. Both
                  // the chest flag and the data value itself are set as flags. A type other than
                  // 0, 1 or 4 gives no reward and leaves message unchanged.
                  this.setFlag(this.eventParams[1]);
                  this.message = "強化レシピ「" + this.game.recipeNames[this.eventParams[3] - 900] + "」%rを手に入れた！";
                  this.setFlag(this.eventParams[3]);
                  this.finishIfCleared();
                  this.game.playSe(8);
                  this.game.cachedBlocks[this.defaultIndex].label = "";
            }

            String resultLog = "宝<" + this.message;
            GameScreen.reportL();
            break;
         case 1040:
            this.message = this.readString();
            return false;
         case 1041:
            // Shows the message again on each pass. The command stays pending while the queue
            // still has entries and no resource is held.
            this.game.showMessage(this.message);
            if (!this.game.isQueueEmpty() && !this.resources.anyHeld()) {
               this.eventPos[this.currentSlot] -= 2;
            }
            break;
         case 1042:
            this.game.resetAllSlots();
            break;
         case 1043:
            this.readUnsigned(1);
            this.game.prevState = 22;
            this.game.fadeSteps = 0;
            this.game.eventTicks = 0;
            this.game.lastFlag = this.game.flags2[7];
            this.waiting = true;

            // Clears the first five entries of each per-slot state array before the wait flag
            // starts the next phase.
            for (int i = 0; i < 5; i++) {
               this.game.expectedState[i] = 0;
               this.game.currentState[i] = 0;
               this.game.hpStep[i] = 0;
               this.game.fadeKinds[i] = 0;
            }
            break;
         case 1045:
            this.game.pauseResources();
            return false;
         case 1046:
            // First pass: moves to stage 1, creates the two-choice dialog in objects[1] with
            // labels in the current language, and stays pending. If no review was requested, the
            // analytics serializer is also started.
            if (this.reviewStage == 0) {
               this.reviewStage = 1;
               this.eventPos[this.currentSlot] -= 2;
               this.objects[1] = this.game.createDialog(0, "", 2);
               if (this.langIndex == 0) {
                  this.objects[1].setItemText(0, "閉じる");
                  this.objects[1].setItemText(1, "レビューを書く");
               } else {
                  this.objects[1].setItemText(0, "Close");
                  this.objects[1].setItemText(1, "Write a review");
               }

               if (!this.game.reviewRequested) {
                  this.game.analyticsSerializer.begin();
               }
               break;
            }

            // Stages 15 and above end the flow once textPanelWait has run out. Stage 200 stays
            // pending indefinitely. Stage 100 opens the market page and gives result 0. Any other
            // stage gives result 1.
            if (this.reviewStage >= 15 && this.game.textPanelWait <= 0) {
               if (this.reviewStage == 200) {
                  GameScreen.emptyHook();
                  this.eventPos[this.currentSlot] -= 2;
                  break;
               }

               if (this.reviewStage == 100) {
                  this.game.openMarketPage();
                  if (this.objects[1] != null) {
                     this.objects[1].clearData();
                     this.objects[1] = null;
                  }

                  this.reviewStage = 0;
                  this.game.reviewResult = 0;
                  this.game.reviewRequested = false;
                  this.game.message2 = null;
                  return false;
               }

               this.reviewStage = 0;
               this.game.reviewResult = 1;
               this.game.reviewRequested = false;
               this.game.message2 = null;
               return false;
            }

            boolean cancelled = false;
            // While the dialog is enabled, choosing item 1 moves to stage 100 and keeps the
            // command pending. Choosing any other item, the back button or an action key ends the
            // flow with result 1.
            if (this.objects[1].enabled) {
               if (this.objects[1].findTouchedItem(this.resources) >= 0) {
                  int selected = this.objects[1].getSelectedIndex();
                  this.objects[1].disable();
                  if (selected == 1) {
                     this.reviewStage = 100;
                     this.game.enableAllFlags();
                     this.eventPos[this.currentSlot] -= 2;
                     // When a review was already requested the serializer is cancelled; otherwise
                     // it is finished.
                     if (this.game.reviewRequested) {
                        this.game.analyticsSerializer.cancel();
                        break;
                     }

                     this.game.analyticsSerializer.finish();
                     break;
                  }

                  cancelled = true;
               }

               if (this.game.buttons[10].hitTest(this.resources) || this.game.isAnyActionPressed()) {
                  cancelled = true;
               }

               if (cancelled) {
                  if (this.objects[1] != null) {
                     this.objects[1].clearData();
                     this.objects[1] = null;
                  }

                  this.reviewStage = 0;
                  this.game.reviewResult = 1;
                  this.game.reviewRequested = false;
                  this.game.message2 = null;
                  return false;
               }
            }

            // Nothing was chosen yet, or the dialog is disabled while waiting for stage 100 to
            // end, so the command runs again.
            this.eventPos[this.currentSlot] -= 2;
            break;
         case 1048:
            this.textLimit = this.readUnsigned(1);
            return false;
         case 1049:
            this.colorRgba[0] = this.readUnsigned(1);
            this.colorRgba[1] = this.readUnsigned(1);
            this.colorRgba[2] = this.readUnsigned(1);
            this.colorRgba[3] = this.readUnsigned(1);
            return false;
         case 1050:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.game.removeCharacter(this.eventParams[0]);
            this.game.updateCharacterStates();
            return false;
         case 1051:
         case 1059:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            // Characters 6 and up hold visibility by character id, so id n uses entry n + 6. Only
            // command 1051 with id 6 runs the extra-member setup.
            this.game.characters[this.eventParams[0] + 6].visible = true;
            if (eventId != 1059 && this.eventParams[0] == 6) {
               this.game.setupExtraMember();
               this.game.characters[this.eventParams[0] + 6].kind = 6;
            }

            // When the slot argument is 0 or more, the character is placed into that party slot.
            // Whichever of the first six slots held it takes the slot's old character, as a swap.
            // Example: character 2 is in slot 0 and slot 3 holds 5; afterwards slot 0 holds 5 and
            // slot 3 holds 2.
            if (this.eventParams[1] >= 0) {
               for (int i = 0; i < 6; i++) {
                  if (this.game.characters[i].characterIndex == this.eventParams[0]) {
                     this.game.characters[i].characterIndex = this.game.characters[this.eventParams[1]].characterIndex;
                     this.game.characters[i].recalculate(this.game);
                     break;
                  }
               }

               this.game.characters[this.eventParams[1]].characterIndex = this.eventParams[0];
               this.game.characters[this.eventParams[1]].recalculate(this.game);
               return false;
            }

            return false;
         case 1052:
            this.eventParams[0] = (short)this.readUnsigned(2);
            // Hides the character and empties the first party slot among the first six that holds
            // it, setting it to -1.
            this.game.characters[this.eventParams[0] + 6].visible = false;

            for (int i = 0; i < 6; i++) {
               if (this.game.characters[i].characterIndex == this.eventParams[0]) {
                  this.game.characters[i].characterIndex = -1;
                  this.game.characters[i].recalculate(this.game);
                  break;
               }
            }

            return false;
         case 1053:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.game.characters[this.eventParams[0]].heroIndex = this.eventParams[1];
            return false;
         case 1054:
            // Like 1032, but first lets the list scroll. The script stays paused, since
            // pausedByScript is not cleared here.
            this.objects[0].updateScroll(this.resources);
            this.eventParams[0] = this.objects[0].findTouchedItem(this.resources);
            if (this.eventParams[0] >= 0) {
               this.dataOffset = this.objects[0].getSelectedIndex();
               this.objects[0].clearData();
               this.objects[0] = null;
               break;
            }

            this.eventPos[this.currentSlot] -= 2;
            break;
         case 1055:
            this.eventParams[1] = this.readUnsigned(1);
            this.stringArgs2[0] = this.readString();
            this.stringArgs2[1] = this.readString();
            this.stringArgs2[2] = this.readString();
            // Builds a two-item window in objects[0]; the window's text is the first string and
            // its items are the other two.
            this.objects[0] = this.game.buildTextWindow(this.eventParams[1], this.stringArgs2[0]);
            this.objects[0].setItemText(0, this.stringArgs2[1]);
            this.objects[0].setItemText(1, this.stringArgs2[2]);
            break;
         case 1056:
            this.eventParams[0] = this.readUnsigned(1);
            // The branch is skipped when the game is locked, when review mode is 1, or when
            // flags2[19] is set and no review was requested. Otherwise it branches on the flag and
            // sets reviewStage back to 0.
            if (!this.game.reviewRequested && this.game.flags2[19] != 0 || this.game.locked || this.game.getReviewMode() == 1) {
               return false;
            }

            this.branchOnFlag(this.eventParams[0], 0);
            this.reviewStage = 0;
            break;
         case 1057:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.eventParams[1] = (short)this.readUnsigned(2);
            this.eventParams[3] = (short)this.readUnsigned(2);
            this.game.characters[this.eventParams[0]].equipmentIds[this.eventParams[1]] = this.eventParams[3];
            this.game.characters[this.eventParams[0]].recalculate(this.game);
            this.game.drawAt(1, 0, this.eventParams[3]);
            return false;
         case 1058:
            this.eventParams[0] = (short)this.readUnsigned(2);
            this.game.registerEntry(this.eventParams[0]);
            return false;
         case 1060:
            this.game.battle.updateAllPositions();
            return false;
         case 1061:
            this.game.battle.setPhaseTimer(0);
            return false;
         case 1062:
            this.game.battle.setPhaseTimer(2);
            return false;
         case 1063:
            this.game.battle.setPhaseTimer(1);
            return false;
         case 1064:
            this.eventParams[1] = this.readUnsigned(1);
            this.stringArgs2[0] = this.readString();
            this.stringArgs2[1] = this.readString();
            this.stringArgs2[2] = this.readString();
            this.eventParams[2] = this.readUnsigned(1);
            this.objects[0] = this.game.createDialog(this.eventParams[1], this.stringArgs2[0], this.eventParams[2]);
            this.objects[0].setItemText(0, this.stringArgs2[1]);
            this.objects[0].setItemText(1, this.stringArgs2[2]);
            break;
         case 1065:
            this.eventParams[0] = this.readUnsigned(2);
            this.game.battle.state = this.eventParams[0];
            break;
         case 1066:
            this.eventParams[0] = this.readUnsigned(1);
            if (this.game.shouldSkipPrompt()) {
               return false;
            }

            this.branchOnFlag(this.eventParams[0], 0);
            this.reviewStage = 0;
            break;
         case 1067:
            this.eventParams[0] = this.readUnsigned(2);
            this.game.battle.battleSpeed = this.eventParams[0];
            return false;
         case 1068:
            this.eventParams[0] = this.readUnsigned(2);
            this.eventParams[1] = this.readUnsigned(2);
            this.eventParams[2] = this.readUnsigned(2);
            this.game.setEventValues(this.eventParams[0], this.eventParams[1], this.eventParams[2]);
            return false;
         case 1069:
            this.eventParams[0] = this.readUnsigned(2);
            // Stops the current slot before loading, and records which slot asked so the config
            // store can refer back to it. Command 1070 then waits for the store to drain.
            this.eventActive[this.currentSlot] = false;
            this.game.configStore.currentSlot = this.currentSlot;
            this.game.configStore.load(this.eventParams[0]);
            return false;
         case 1070:
            if (this.game.configStore.count > 0) {
               this.eventPos[this.currentSlot] -= 2;
            }
            break;
         default:
            break;
      }

      return true;
   }

   @Override
   public final boolean playActorAnimation(int actor, int animation, int mode) {
      return super.playActorAnimation(actor, animation, mode);
   }

   /**
    * Returns true when any of the first slotCount slots is active and runs the event with this
    * exact name. Despite the name, no flag is checked.
    */
   public final boolean isNamedFlagSet(String name) {
      boolean found = false;

      for (int i = 0; i < this.slotCount; i++) {
         if (this.eventActive[i] && this.eventNames[i].equals(name)) {
            found = true;
            break;
         }
      }

      return found;
   }

   @Override
   public final boolean playBgm(String name, int volume) {
      // An empty name stops the music rather than playing a track. The method always returns
      // false.
      if (name.equals("")) {
         this.sound.stopBgm();
      } else {
         this.sound.playBgmFade(name, volume);
      }

      return false;
   }

   @Override
   public final void renderFrame() {
      super.renderFrame();
      // Dims the screen with a translucent dark fill before overlays. The colour is then set back
      // to opaque black so later drawing is not tinted.
      if (this.game.isDone) {
         if (this.game.overlayLevel >= 2) {
            this.painter.setColor(0, 0, 10, 180);
            this.painter.beginDraw();
            this.painter.setColor(0, 0, 0, 255);
         }

         if (this.game.prevState == 2 || this.game.battleState.visible) {
            if (this.game.currentMonster != null) {
               this.painter.setColor(0, 0, 10, 180);
               this.painter.beginDraw();
               this.painter.setColor(0, 0, 0, 255);
            }
         }
      }

      if (this.game.battleState.visible) {
         if (this.game.currentMonster != null) {
            this.painter.setColor(0, 0, 10, 180);
            this.painter.beginDraw();
            this.painter.setColor(0, 0, 0, 255);
         }
      }

      // messageIndex chooses the layout of message2. Layout 0 is a box sized to the text: a 200 px
      // text gives a 280 px box at x = 480 - 140 = 340. Layout 1 is a fixed panel with a count
      // line. Layout 2 hands the text to game.drawText.
      if (this.game.message2 != null) {
         int boxWidth;
         switch (this.game.messageIndex) {
            case 0:
               this.game.setColorScheme(0);
               this.game.adjustLayoutOffset();
               boxWidth = this.painter.measureTextWidth(this.game.message2) + 80;
               this.game.drawSprite(480 - boxWidth / 2, 200, boxWidth, 80);
               this.game.adjustLayoutOffset();
               this.painter.drawText(this.game.message2, 480.0F, 240.0F, 3);
               break;
            case 1:
               this.game.drawSprite(252, 202, 471, 136);
               this.game.setColorScheme(0);
               this.game.adjustLayoutOffset();
               this.painter.drawText(this.game.message2, 480.0F, 234.0F, 1);
               // The count text sits to the right of an icon. The icon is drawn half the measured
               // width left of centre, and the text starts half the width right of it.
               String countText = "ｘ" + this.game.getProgressRank();
               boxWidth = this.game.measureMaxWidth(countText) + 32;
               this.painter.drawTextureAt(this.game.images[81], (float)(480 - boxWidth / 2), 282.0F, 0);
               this.painter.drawText(countText, (float)(boxWidth / 2 + 480), 282.0F, 4);
               this.game.drawFrame20();
               this.painter.setRgbKeepAlpha(255, 10, 10);
               this.game.setColorScheme(0);
               this.game.adjustLayoutOffset();
               break;
            case 2:
               this.game.drawText(this.game.message2);
         }
      }

      // The review prompt text is drawn only while command 1046 waits at stage 1, in the language
      // given by langIndex.
      if (this.reviewStage == 1) {
         this.game.drawSprite(200, 60, 560, 260);
         this.game.adjustLayoutOffset();
         if (this.langIndex == 0) {
            this.painter.drawText("このアプリのレビューをGoogle Play", 260.0F, 100.0F, 0);
            this.painter.drawText("に書いてみませんか？", 260.0F, 140.0F, 0);
            this.painter.drawText("あなたのご意見・ご感想はゲームの", 260.0F, 180.0F, 0);
            this.painter.drawText("発展に役立てられます！", 260.0F, 220.0F, 0);
         } else {
            this.painter.drawText("Would you like to write a review of", 260.0F, 100.0F, 0);
            this.painter.drawText("this app on Google Play?", 260.0F, 140.0F, 0);
            this.painter.drawText("Your thoughts and opinions", 260.0F, 180.0F, 0);
            this.painter.drawText("help us grow!", 260.0F, 220.0F, 0);
         }
      }
   }

   @Override
   public final void showMessage(String speaker, String text) {
      // Nothing is shown while the game is busy. When flags2[14] is non-zero, the text is passed
      // through formatMessage first.
      if (!this.game.busy) {
         if (this.game.flags2[14] != 0) {
            text = this.game.formatMessage(text);
         }

         this.game.battleUi.setText(speaker, text);
      }
   }

   @Override
   public final boolean sleepMillis(int time) {
      // When flags2[5] is 0 the sleep is skipped and false is returned without calling the base
      // method.
      return this.game.flags2[5] == 0 ? false : super.sleepMillis(time);
   }

   @Override
   public final boolean runMessageOp() {
      // Skips one 2-byte argument before the base handler reads the rest of the message command.
      this.readUnsigned(2);
      return super.runMessageOp();
   }

   @Override
   public final void beforeOp() {
      GameScreen.reportL();
   }

   @Override
   public final boolean setFlag(int eventId) {
      // Each flag set is also recorded by the analytics serializer, after the base method has run.
      boolean handled = super.setFlag(eventId);
      this.game.analyticsSerializer.record(eventId);
      return handled;
   }

   @Override
   public final boolean cancelEvent() {
      // Clears any pending jump. Slot 0 with value -1 makes resetTextState skip the jump.
      this.setJumpTarget(0, -1);
      return super.cancelEvent();
   }

   @Override
   public final boolean tickWait() {
      String log = "wait:" + this.waitCounts[this.currentSlot] + " gTime:" + this.game.frameCounter;
      GameScreen.reportL();
      // In debug builds, outside scene 0, the wait count is forced to 1 so waits end almost at
      // once.
      if (BuildInfo.debugEnabled && this.game.sceneId != 0) {
         this.waitCounts[this.currentSlot] = 1;
      }

      return super.tickWait();
   }

   @Override
   public final boolean readValueVar() {
      // Reads a 2-byte index and a 4-byte value and stores the value in counters2 at that index.
      this.eventParams[0] = this.readUnsigned(2);
      this.eventParams[1] = this.readUnsigned(4);
      this.game.counters2[this.eventParams[0]] = this.eventParams[1];
      return false;
   }

   @Override
   public final boolean readObjectSetup() {
      this.objectIndex = 0;
      this.objectKind = 0;
      this.objectEnabled = false;
      // The first 2-byte argument is the item count, and one string per item follows. The menu is
      // centred on x 480 with width 338, so spriteX = 480 - 169 = 311.
      this.stringCount = this.readUnsigned(2);
      this.spriteLayer = 338;
      this.spriteX = 480 - this.spriteLayer / 2;
      this.spriteY = 50;
      this.spriteHeight = 1;
      this.spriteWidth = this.stringCount;
      // The menu goes into objects[0]. It is set to interact and is selected, so the base
      // interpreter can poll it.
      this.objects[this.objectIndex] = new SelectableListMenu(this.game, this.painter);
      this.applyObjectSetup();
      this.objects[this.objectIndex].setGrid(6, 1);
      this.objects[this.objectIndex].setGap(this.kindParam1[this.objectKind], 32);
      this.objects[this.objectIndex].setStartIndex(14);
      this.objects[this.objectIndex].setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);

      for (int i = 0; i < this.spriteWidth; i++) {
         this.objects[this.objectIndex].addItem(this.readString());
      }

      this.objects[this.objectIndex].interacting = true;
      this.selectObject(0);
      return false;
   }

   /**
    * Draws and ages every queued floating text once per call, in the colour and font size set by
    * commands 1049 and 1048. A text's slot is freed once its time reaches its duration.
    */
   public final void resetFade() {
      int i = 0;
      this.painter.setColor(this.colorRgba[0], this.colorRgba[1], this.colorRgba[2], this.colorRgba[3]);
      this.painter.setFontSize(this.textLimit);

      for (; i < this.textLines.length; i++) {
         if (this.textLines[i] != null) {
            int alpha;
            // Fade in over the first 16 frames and out over the last 16.
            if (this.textTime[i] < 16) {
               alpha = this.textTime[i] * 16;
            } else if (this.textTime[i] > this.textDuration[i] - 16) {
               alpha = (this.textDuration[i] - this.textTime[i]) * 16;
            } else {
               alpha = 255;
            }

            if (i == 0) {
               String log = "テロップ！！["
                  + this.textLines[i]
                  + "] time:"
                  + this.textTime[i]
                  + " y:"
                  + this.textY[i]
                  + " alpha:"
                  + alpha
                  + " gTime:"
                  + this.game.frameCounter;
               GameScreen.reportL();
            }

            // Alpha goes back to 255 after each line so other drawing is not left faded.
            this.painter.setAlpha(alpha);
            this.painter.drawText(this.textLines[i], 480.0F, (float)this.textY[i], 1);
            this.painter.setAlpha(255);
            // Each frame the text moves up by its step and ages by one frame.
            this.textY[i] -= this.textStep[i];
            this.textTime[i]++;
            if (this.textTime[i] >= this.textDuration[i]) {
               this.textLines[i] = null;
            }
         }
      }
   }

   /**
    * Clears the battle message UI and all floating texts, then applies any jump stored by
    * setJumpTarget. pendingValue is reset afterwards, so a jump happens at most once.
    */
   public final void resetTextState() {
      this.game.battleUi.reset(false);
      this.game.battleUi.clearAll();
      this.game.battleUi.setVisible(false);
      this.game.battleUi.messageText = "";
      this.game.battleUi.active = false;
      this.game.hideSystemUi();

      for (int i = 0; i < this.textLines.length; i++) {
         this.textLines[i] = null;
         this.textY[i] = 0;
         this.textStep[i] = 0;
         this.textTime[i] = 0;
         this.textDuration[i] = 0;
      }

      if (this.pendingValue >= 0) {
         this.eventPos[this.pendingSlot] = this.jumpTables[this.pendingSlot][this.pendingValue];
      }
      this.pendingValue = -1;
   }
}
