/*
 * Plays three scripted overlay sequences on top of the game screen using a pool of 200 MotionDebug
 * actors. start creates the actors and arms a 20-step fade-in. update advances every active actor
 * and then runs the current mode's chain of handlers. Each handler waits for one actor to reach a
 * step reported by MotionDebug.isAtStep, switches it off and starts or copies the next actor, so
 * the sequence moves through fixed slot numbers like a relay. Mode 0 reveals sequenceCount pieces
 * and then presents them one by one, while modes 1 and 2 show the classMenu source unit giving way
 * to its target unit. Every path ends in resetActors, reached when the fade-out completes or Skip
 * is touched, which clears running so update and draw do nothing until start is called again.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.GlCanvas;

/**
 * Callers must call start before update or draw can do anything, because both methods test running
 * and only start sets it.
 */
public final class CutscenePlayer {
    /**
     * True from start until resetActors. While it is false, update and draw return without
     * touching the actors array, which is still empty before the first start.
     */
    public boolean running;
    GameScreen game;
    /**
     * Fixed pool of 200 actor slots. The constructor only sizes the array, and start fills every
     * slot with a fresh MotionDebug, discarding whatever the previous run left. The slot fields
     * below are indexes into this array.
     */
    public MotionDebug[] actors;
    /**
     * Holds the name of the music that was playing when start ran, so that music can be restarted
     * when the sequence fades out or is skipped.
     */
    public String scriptName;
    public int maxSpan;
    public int offsetBase;
    public int extendedLimit;
    /**
     * Number of items the sequence walks through, as passed to start: pieces in mode 0 and
     * orbiting icons in mode 1.
     */
    public int sequenceCount;
    /**
     * Cursor over those items. Mode 0 runs it from 0 to sequenceCount three times: once during the
     * reveal, once in the layout loop and once while presenting each piece.
     */
    public int sequenceIndex;
    /**
     * Selects which case of update runs (0, 1 or 2). Any other value runs no scripted steps, so
     * only actor motion, the timers and Skip stay active.
     */
    public int mode;
    /**
     * Counts down from fadeDuration after start and then stays at 0. Each mode does its one-time
     * setup on the update where it equals 1, and draw uses it for the fade-in.
     */
    public int delayTimer;
    /**
     * Length in updates of both the fade-in and the fade-out. It is static and not final, so a
     * change affects every player.
     */
    public static int fadeDuration = 20;
    /**
     * Stays 0 while no fade-out is running. A handler sets it to 1 to begin one; it then rises by
     * one per update up to fadeDuration, at which point the mode calls resetActors.
     */
    public int fadeProgress;
    public final boolean locked;
    public int cursorSlot;
    /**
     * Mode 0 keeps each piece in two slots: the glow copy at pieceBaseSlot + i and the drawn piece
     * at pieceBaseSlot + i + 11.
     */
    public int pieceBaseSlot;
    /**
     * The same pairing for each presented card: glow at effectBaseSlot + i and card at
     * effectBaseSlot + i + 11.
     */
    public int effectBaseSlot;
    public int orbitSlotA;
    public int orbitSlotB;
    public int orbitSlotC;
    public int stepSlot;
    public int resultSlot;
    /**
     * First slot of mode 1's orbiting icons, which take one slot per item from bulletBase to
     * bulletBase + sequenceCount - 1.
     */
    public int bulletBase;
    public int playerSlot;
    public int counterSlot;
    public int warpSlot;
    public int flashSlot;
    public int endSlot;
    public int finishSlot;
    public int iconSlot;
    public int iconSlotTwo;
    public int iconSlotThree;
    public int menuSlotA;
    public int menuSlotB;
    public int menuSlotC;

    /**
     * Sets the fixed slot map but creates no actors, so start must run before anything reads
     * actors. With these values, pieces use slots 15 to 25 and 26 to 36, and those two ranges stay
     * apart only while sequenceCount is at most 11. Cards use slots 55 and 66 onward, and mode 1
     * icons start at 120.
     */
    public CutscenePlayer(GameScreen game) {
        this.locked = false;
        this.actors = new MotionDebug[200];
        this.cursorSlot = 8;
        this.pieceBaseSlot = 15;
        this.effectBaseSlot = 55;
        this.playerSlot = 38;
        this.counterSlot = 40;
        this.warpSlot = 41;
        this.flashSlot = 42;
        this.endSlot = 43;
        this.finishSlot = 44;
        this.menuSlotA = 80;
        this.menuSlotB = 81;
        this.menuSlotC = 82;
        this.orbitSlotA = 83;
        this.orbitSlotB = 84;
        this.orbitSlotC = 85;
        this.iconSlot = 86;
        this.iconSlotTwo = 87;
        this.iconSlotThree = 88;
        this.stepSlot = 90;
        this.resultSlot = 91;
        this.offsetBase = 25;
        this.maxSpan = 150;
        // With offsetBase 25 this gives 175.
        this.extendedLimit = this.offsetBase + 150;
        this.bulletBase = 120;
        this.sequenceCount = 0;
        this.mode = 0;
        this.game = game;
        this.running = false;
    }

    /**
     * Ends the sequence at once. It releases the stage effects that start loaded, clears running
     * and returns every actor to its idle fields. It touches all 200 slots, so it relies on start
     * having filled them; that holds because only update calls it, and only while running.
     */
    private void resetActors() {
        this.game.releaseStageEffects();
        this.running = false;
        // A fade-out already restarted the saved music when fadeProgress was 1. So the music is
        // restarted here only when the sequence ends without a fade-out, as when Skip is touched
        // mid-show.
        if (this.fadeProgress == 0) {
            this.game.soundPlayer.stopBgm();
            this.game.playMusic(this.scriptName, 20);
        }
        for (int i = 0; i < 200; i++) {
            this.actors[i].active = false;
            this.actors[i].params.reset();
            this.actors[i].mode = 0;
            this.actors[i].layer = 0;
            this.actors[i].blend = 0;
            this.actors[i].timer = 0;
            this.actors[i].drawType = 0;
            this.actors[i].imageType = 0;
            this.actors[i].imageDraw = 0;
        }
    }

    public final void update() {
        if (this.running) {
            if (this.running) {
                // Every active actor's motions advance once per update whatever the mode. The mode
                // handlers below then react to the new steps.
                for (int j = 0; j < 200; j++) {
                    if (this.actors[j].active) {
                        this.actors[j].params.update();
                        // Counts updates while the actor is active and is capped at 100000 so it
                        // cannot overflow. draw reads it for the flicker and spin of glow images.
                        this.actors[j].timer++;
                        if (this.actors[j].timer >= 100000) {
                            this.actors[j].timer = 100000;
                        }
                    }
                }
            }
            // Example: start sets 20, so the first update leaves 19 and the 19th update leaves 1,
            // which is the frame on which each mode runs its setup. After that it stays at 0.
            this.delayTimer--;
            if (this.delayTimer <= 0) {
                this.delayTimer = 0;
            }
            // The fade-out restarts the saved music on its first step, when fadeProgress is 1,
            // before incrementing. Example: a handler sets 1; the next update plays the music and
            // moves to 2; 18 updates later it reaches 20, and the mode's check calls resetActors
            // in that same update.
            if (this.fadeProgress > 0) {
                if (this.fadeProgress == 1) {
                    this.game.soundPlayer.stopBgm();
                    this.game.playMusic(this.scriptName, 20);
                }
                this.fadeProgress++;
                if (this.fadeProgress >= fadeDuration) {
                    this.fadeProgress = fadeDuration;
                }
            }
            switch (this.mode) {
                case 0: {
                    // Mode 0 setup starts actor 0. Each later handler passes control to the next
                    // slot when the previous actor reports its step.
                    if (this.delayTimer == 1) {
                        this.actors[0].start(0, 480, 320);
                        this.actors[0].imageDraw = 8;
                        this.game.playTrack(2);
                    }
                    // Marks the end of the fade-out. The rest of this case still runs this frame,
                    // but every actor has already been switched off.
                    if (this.fadeProgress >= fadeDuration) {
                        resetActors();
                    }
                    // Actor 0 hands over to actor 2 by copying its state with a new script
                    // argument.
                    if (MotionDebug.isAtStep(this.actors[0], 8)) {
                        this.actors[0].active = false;
                        this.actors[2].copyFrom(this.actors[0], 2);
                    }
                    // The check on actor 3 keeps this branch from restarting actors 3 and 5 while
                    // actor 3 is already running.
                    if (MotionDebug.isAtStep(this.actors[2], 1) && !this.actors[3].active) {
                        this.actors[2].active = false;
                        this.actors[3].copyFrom(this.actors[2], 3);
                        this.actors[3].imageDraw = 7;
                        this.actors[5].start(5, 480, 500);
                        this.actors[5].imageDraw = 5;
                    }
                    if (MotionDebug.isAtStep(this.actors[3], 5)) {
                        this.actors[3].active = false;
                        this.actors[4].copyFrom(this.actors[3], 4);
                    }
                    // When actor 5 finishes, it starts playerSlot and the counterSlot actor, whose
                    // step 8 drives the reveal of each piece.
                    if (MotionDebug.isAtStep(this.actors[5], 2)) {
                        this.actors[5].active = false;
                        this.actors[this.playerSlot].start(6, 480, 500);
                        this.actors[this.playerSlot].imageDraw = 4;
                        this.actors[this.playerSlot].blend = 1;
                        this.actors[this.counterSlot].start(22, 20, 20);
                        this.actors[this.counterSlot].imageDraw = 0;
                    }
                    if (MotionDebug.isAtStep(this.actors[this.playerSlot], 2)) {
                        this.actors[this.playerSlot].active = false;
                    }
                    // offsetX and offsetY anchor the 1138 by 768 touch area that every
                    // tap-to-hurry check in this mode uses.
                    int offsetX = this.game.computeX(0);
                    int offsetY = this.game.getColumnX(0);
                    // Touching the screen fast-forwards the running rotation
                    if (this.game.drawer.isHit(offsetX, offsetY, 1138, 768)) {
                        // Setting value equal to target makes the counter's rotation jump straight
                        // to its end point.
                        Motion rotation = this.actors[this.counterSlot].params.rotation;
                        rotation.value = rotation.target;
                    }
                    // Each time the counter reaches step 8, one more piece is revealed while
                    // sequenceIndex < sequenceCount. Once all pieces are out, the else branch lays
                    // them out and starts warpSlot.
                    if (MotionDebug.isAtStep(this.actors[this.counterSlot], 8)) {
                        if (this.sequenceIndex < this.sequenceCount) {
                            this.actors[this.counterSlot].start(22, 20, 20);
                            this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].start(11, 480, 580);
                            this.game.gridMenu.getResultValue(this.sequenceIndex);
                            this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].drawType = 1;
                            // imageDraw holds the gridMenu result for this item, which draw uses
                            // as an index into enemies2 for drawTypes 1 and 2.
                            this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].imageDraw = this.game.gridMenu.getResultValue(this.sequenceIndex);
                            this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].blend = 1;
                            Motion pieceX = this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].params.x;
                            // The piece is aimed at a random point: x target 240 plus random(480)
                            // and y target 40 plus random(200). The spread depends on the range
                            // GameScreen.random returns.
                            pieceX.target = 240.0f + GameScreen.random(480) / 1.0f;
                            Motion pieceY = this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].params.y;
                            pieceY.target = 40.0f + GameScreen.random(200) / 1.0f;
                            // The glow copy at pieceBaseSlot + i takes the piece's state and is
                            // drawn as drawType 2.
                            this.actors[(this.pieceBaseSlot + this.sequenceIndex)].copyFrom(this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)], 4);
                            this.actors[(this.pieceBaseSlot + this.sequenceIndex)].drawType = 2;
                            this.game.playSe(4);
                            this.sequenceIndex++;
                            // playerSlot restarts only if another piece remains. counterSlot was
                            // restarted above either way, so after the last piece its next step 8
                            // reaches the else branch.
                            if (this.sequenceIndex < this.sequenceCount) {
                                this.actors[this.playerSlot].start(6, 480, 500);
                                this.actors[this.playerSlot].imageDraw = 4;
                                this.actors[this.playerSlot].blend = 1;
                            }
                        } else {
                            this.sequenceIndex = 0;
                            this.actors[this.counterSlot].active = false;
                            this.sequenceIndex = 0;
                            // Lay the pieces out in rows of six
                            while (this.sequenceIndex < this.sequenceCount) {
                                int margin = Math.abs(this.game.computeX(0));
                                // Columns split a width of 960 plus twice the margin into seven
                                // equal gaps, use gap positions 1 to 6, and shift left by the
                                // margin; rows are 160 apart. Example with margin 89: (178 + 960)
                                // / 7 = 162, so item 0 sits at x 73 and item 5 at 883. Item 6
                                // starts row two at x 73, y 320.
                                this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].params.x.target = (margin * 2 + 960) / 7 * (this.sequenceIndex % 6 + 1) + (0 - margin);
                                this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].params.y.target = (this.sequenceIndex / 6 + 1) * 160 + 0;
                                // Blend 0 replaces the blend 1 set during the reveal.
                                this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)].blend = 0;
                                // The glow copy is refreshed so it carries the new layout target.
                                this.actors[(this.pieceBaseSlot + this.sequenceIndex)].copyFrom(this.actors[((this.pieceBaseSlot + this.sequenceIndex) + 11)], 4);
                                this.actors[(this.pieceBaseSlot + this.sequenceIndex)].drawType = 2;
                                this.sequenceIndex++;
                            }
                            this.actors[this.warpSlot].start(23, 20, 20);
                        }
                    }
                    // When warpSlot finishes, every active actor's alpha heads for 0 at step 0.1,
                    // and flashSlot then times the fade.
                    if (MotionDebug.isAtStep(this.actors[this.warpSlot], 8)) {
                        this.actors[this.warpSlot].active = false;
                        for (int i = 0; i < 200; i++) {
                            if (this.actors[i].active) {
                                Motion motion = this.actors[i].params.alpha;
                                motion.target = 0.0f;
                                motion.step = 0.1f;
                            }
                        }
                        this.actors[this.flashSlot].start(23, 20, 20);
                    }
                    // When flashSlot finishes, every actor is switched off and sequenceIndex
                    // returns to 0 for the presentation pass. cursorSlot and endSlot then start
                    // that pass.
                    if (MotionDebug.isAtStep(this.actors[this.flashSlot], 8)) {
                        this.actors[this.flashSlot].active = false;
                        this.sequenceIndex = 0;
                        for (int i = 0; i < 200; i++) {
                            if (this.actors[i].active) {
                                this.actors[i].active = false;
                            }
                        }
                        this.actors[this.cursorSlot].start(12, 480, 382);
                        this.actors[this.endSlot].start(22, 20, 20);
                    }
                    // This tap only hurries endSlot while it is active, unlike the tap on the
                    // counter above.
                    if (this.game.drawer.isHit(offsetX, offsetY, 1138, 768) && this.actors[this.endSlot].active) {
                        Motion rotation = this.actors[this.endSlot].params.rotation;
                        rotation.value = rotation.target;
                    }
                    // When endSlot reaches step 8, it presents item sequenceIndex. After the last
                    // item it instead fades every actor out and arms the fade-out with
                    // fadeProgress = 1.
                    if (MotionDebug.isAtStep(this.actors[this.endSlot], 8)) {
                        this.actors[this.endSlot].active = false;
                        if (this.sequenceIndex < this.sequenceCount) {
                            // Switching the orbit slots off removes the previous item's menu
                            // actors, which finishSlot had sent toward x -300.
                            this.actors[this.orbitSlotA].active = false;
                            this.actors[this.orbitSlotB].active = false;
                            this.actors[this.orbitSlotC].active = false;
                            this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].start(11, 240, -500);
                            this.game.gridMenu.getResultValue(this.sequenceIndex);
                            this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].drawType = 1;
                            this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].imageDraw = this.game.gridMenu.getResultValue(this.sequenceIndex);
                            this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].blend = 1;
                            // The card's targets are set to x 480 and y 382 right after start.
                            this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].params.x.target = 480.0f;
                            this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].params.y.target = 382.0f;
                            this.actors[(this.effectBaseSlot + this.sequenceIndex)].copyFrom(this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)], 4);
                            this.actors[(this.effectBaseSlot + this.sequenceIndex)].drawType = 2;
                        } else {
                            this.sequenceIndex = 0;
                            for (int i = 0; i < 200; i++) {
                                if (this.actors[i].active) {
                                    Motion motion2 = this.actors[i].params.alpha;
                                    motion2.target = 0.0f;
                                    motion2.step = 0.1f;
                                }
                            }
                            this.fadeProgress = 1;
                        }
                    }
                    // Tapping while the glow copy is active snaps its y to its target.
                    if (this.actors[(this.effectBaseSlot + this.sequenceIndex)].active && this.game.drawer.isHit(offsetX, offsetY, 1138, 768)) {
                        Motion pieceY = this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.y;
                        pieceY.value = pieceY.target;
                    }
                    // While the glow copy reports step 1, the color targets of both slots go to 10
                    // and their alpha targets go to 0. The glow copy's scale targets also go to 0
                    // with step 0.1. These targets are set again on every frame that the step
                    // holds.
                    if (MotionDebug.isAtStep(this.actors[(this.effectBaseSlot + this.sequenceIndex)], 1)) {
                        Motion red = this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].params.red;
                        red.target = 10.0f;
                        // The sound depends on red.value being exactly 1.0, so it is not replayed
                        // on frames where the value differs.
                        if (red.value == 1.0f) {
                            this.game.playSe(32);
                        }
                        this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].params.green.target = 10.0f;
                        this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].params.blue.target = 10.0f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.red.target = 10.0f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.green.target = 10.0f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.blue.target = 10.0f;
                        this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].params.alpha.target = 0.0f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.alpha.target = 0.0f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.scaleX.target = 0.0f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.scaleY.target = 0.0f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.scaleX.step = 0.1f;
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].params.scaleY.step = 0.1f;
                    }
                    // The 7.8 threshold lies below the red target of 10 set above. Once it is
                    // passed, the glow copy is dropped, the gridMenu result goes to resetSlot, and
                    // menuSlotA, B and C start as drawTypes 3, 4 and 5 at y 382, 482 and 562.
                    if (MotionDebug.isAtStep(this.actors[(this.effectBaseSlot + this.sequenceIndex)], 1) && this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].params.red.value >= 7.8f) {
                        this.actors[(this.effectBaseSlot + this.sequenceIndex)].active = false;
                        this.game.resetSlot(this.game.gridMenu.getResultValue(this.sequenceIndex));
                        this.actors[this.menuSlotA].start(17, 480, 382);
                        this.actors[this.menuSlotA].drawType = 3;
                        this.actors[this.menuSlotA].imageDraw = this.game.gridMenu.getResultValue(this.sequenceIndex);
                        this.actors[this.menuSlotB].start(17, 480, 482);
                        this.actors[this.menuSlotB].drawType = 4;
                        this.actors[this.menuSlotB].imageDraw = this.game.gridMenu.getResultValue(this.sequenceIndex);
                        this.actors[this.menuSlotC].start(18, 480, 562);
                        this.actors[this.menuSlotC].drawType = 5;
                        this.actors[this.menuSlotC].imageDraw = this.game.gridMenu.getResultValue(this.sequenceIndex);
                    }
                    // At step 5, menuSlotA moves all three menu actors into the orbit slots and
                    // drops the card. The orbit slots keep them visible while finishSlot runs.
                    if (MotionDebug.isAtStep(this.actors[this.menuSlotA], 5)) {
                        this.actors[this.orbitSlotA].copyFrom(this.actors[this.menuSlotA], 4);
                        this.actors[this.orbitSlotB].copyFrom(this.actors[this.menuSlotB], 4);
                        this.actors[this.orbitSlotC].copyFrom(this.actors[this.menuSlotC], 4);
                        this.actors[this.menuSlotA].active = false;
                        this.actors[this.menuSlotB].active = false;
                        this.actors[this.menuSlotC].active = false;
                        this.actors[((this.effectBaseSlot + this.sequenceIndex) + 11)].active = false;
                        this.actors[this.finishSlot].start(24, 20, 20);
                    }
                    if (this.game.drawer.isHit(offsetX, offsetY, 1138, 768)) {
                        Motion rotation = this.actors[this.finishSlot].params.rotation;
                        rotation.value = rotation.target;
                    }
                    // When finishSlot reaches step 8, the three orbit actors head for x -300 with
                    // mode 0, and endSlot restarts with first argument 25 instead of 22.
                    // sequenceIndex then advances, so endSlot's next step 8 presents the next item
                    // or ends the show.
                    if (MotionDebug.isAtStep(this.actors[this.finishSlot], 8)) {
                        this.actors[this.finishSlot].active = false;
                        Motion slideOut = this.actors[this.orbitSlotA].params.x;
                        slideOut.target = -300.0f;
                        slideOut.mode = 0;
                        slideOut = this.actors[this.orbitSlotB].params.x;
                        slideOut.target = -300.0f;
                        slideOut.mode = 0;
                        slideOut = this.actors[this.orbitSlotC].params.x;
                        slideOut.target = -300.0f;
                        slideOut.mode = 0;
                        this.actors[this.endSlot].start(25, 20, 20);
                        this.sequenceIndex++;
                    }
                    break;
                }
                case 1: {
                    // Mode 1 setup: menuSlotA shows the classMenu source unit, the class menu is
                    // put in state 700, and the icons are placed.
                    if (this.delayTimer == 1) {
                        BattleStats battleStats = this.game.classMenu.getSourceUnit();
                        this.game.resetSlot(battleStats.charIndex);
                        this.actors[this.menuSlotA].start(18, 480, 382);
                        this.actors[this.menuSlotA].drawType = 3;
                        this.actors[this.menuSlotA].imageDraw = battleStats.charIndex;
                        this.actors[this.cursorSlot].start(12, 480, 382);
                        this.actors[this.cursorSlot].imageDraw = 0;
                        this.game.classMenu.setState(700);
                        // angleOffset grows by 33 before it is used, so item i sits at 810 + 33(i
                        // + 1) degrees. 2 asin(1) is pi, so the factor converts degrees to
                        // radians.
                        float angleOffset = 0.0f;
                        // Spread the icons on a circle, 33 degrees apart
                        for (int i8 = 0; i8 < this.sequenceCount; i8++) {
                            // Every icon starts at the same point, and the offsets below spread
                            // them around it.
                            this.actors[(this.bulletBase + i8)].start(34, 480, 322);
                            this.actors[(this.bulletBase + i8)].drawType = 6;
                            this.actors[(this.bulletBase + i8)].imageDraw = this.game.classMenu.getSavedSelection(i8);
                            angleOffset += 33.0f;
                            double radians = (810.0f + angleOffset) * (2.0 * Math.asin(1.0) / 180.0);
                            // Example for item 0: 843 degrees equals 123 degrees, giving a
                            // radius-270 offset of (-147, 226) after the int cast.
                            int shieldX = (int) (Math.cos(radians) * 270.0);
                            int shieldY = (int) (Math.sin(radians) * 270.0);
                            Motion posX = this.actors[(this.bulletBase + i8)].params.x;
                            // The start position becomes the icon's home, stored in target, while
                            // value is pushed out onto the circle. The icon therefore begins
                            // displaced, and the spiral below centres on that stored home.
                            posX.target = posX.value;
                            posX.value = shieldX + posX.value;
                            posX.mode = 5;
                            Motion posY = this.actors[(this.bulletBase + i8)].params.y;
                            posY.target = posY.value;
                            posY.value = shieldY + posY.value;
                            posY.mode = 5;
                            Motion rotation = this.actors[(this.bulletBase + i8)].params.rotation;
                            // 2700 divided by 10 in the spiral step below gives radius 270,
                            // matching the circle used here.
                            rotation.value = 2700.0f;
                            rotation.mode = 5;
                        }
                    }
                    if (this.fadeProgress >= fadeDuration) {
                        resetActors();
                    }
                    // At step 4, menuSlotA passes to orbitSlotA and starts track 3. Mode 2 plays
                    // the same track at setup instead.
                    if (MotionDebug.isAtStep(this.actors[this.menuSlotA], 4)) {
                        this.actors[this.menuSlotA].active = false;
                        this.actors[this.orbitSlotA].copyFrom(this.actors[this.menuSlotA], 4);
                        this.game.playTrack(3);
                    }
                    int coneTopX = this.game.computeX(0);
                    int coneTopY = this.game.getColumnX(0);
                    // Icon 0's step stands for the whole group. While it is at step 4, each icon's
                    // position is recomputed every frame from its own rotation.
                    if (MotionDebug.isAtStep(this.actors[this.bulletBase], 4)) {
                        // A tap runs 60 extra motion updates on every icon within one frame,
                        // moving the spiral ahead by 60 frames of motion.
                        if (this.game.drawer.isHit(coneTopX, coneTopY, 1138, 768)) {
                            for (int shieldFrame = 0; shieldFrame < 60; shieldFrame++) {
                                for (int decoyIndex = 0; decoyIndex < this.sequenceCount; decoyIndex++) {
                                    this.actors[(this.bulletBase + decoyIndex)].params.update();
                                }
                            }
                        }
                        float angleOffset = 0.0f;
                        for (int decoyIndex2 = 0; decoyIndex2 < this.sequenceCount; decoyIndex2++) {
                            angleOffset += 33.0f;
                            Motion rotation = this.actors[(this.bulletBase + decoyIndex2)].params.rotation;
                            // Radius is rotation / 10, and the angle is three times the radius
                            // plus the item's offset. At rotation 2700 this gives radius 270 and
                            // angle 810 + offset, exactly the setup placement. As rotation.value
                            // falls, radius and angle shrink together and the icon spirals in,
                            // reaching its home at rotation 0.
                            float radius = rotation.value / 10.0f;
                            rotation.mode = 1;
                            double radians = (3.0f * radius + angleOffset) * (2.0 * Math.asin(1.0) / 180.0);
                            int shieldX = (int) (Math.cos(radians) * radius);
                            int shieldY = (int) (Math.sin(radians) * radius);
                            Motion posX = this.actors[(this.bulletBase + decoyIndex2)].params.x;
                            // Position is rebuilt from target every frame, so the home point
                            // stored at setup is the spiral's centre.
                            posX.value = shieldX + posX.target;
                            Motion posY = this.actors[(this.bulletBase + decoyIndex2)].params.y;
                            posY.value = shieldY + posY.target;
                            this.actors[(this.bulletBase + decoyIndex2)].params.red.mode = 1;
                            this.actors[(this.bulletBase + decoyIndex2)].params.green.mode = 1;
                            this.actors[(this.bulletBase + decoyIndex2)].params.blue.mode = 1;
                            this.actors[(this.bulletBase + decoyIndex2)].params.scaleX.mode = 1;
                            this.actors[(this.bulletBase + decoyIndex2)].params.scaleY.mode = 1;
                        }
                    }
                    // When icon 0 reaches step 8, the orbit ends: all icons switch off, iconSlot
                    // takes over from orbitSlotA with argument 35, and resultSlot plays.
                    if (MotionDebug.isAtStep(this.actors[this.bulletBase], 8)) {
                        for (int decoyIndex3 = 0; decoyIndex3 < this.sequenceCount; decoyIndex3++) {
                            this.actors[(this.bulletBase + decoyIndex3)].active = false;
                        }
                        this.actors[this.iconSlot].copyFrom(this.actors[this.orbitSlotA], 35);
                        this.actors[this.resultSlot].start(6, 480, 322);
                        this.actors[this.resultSlot].imageDraw = 4;
                        this.actors[this.resultSlot].blend = 1;
                    }
                    if (MotionDebug.isAtStep(this.actors[this.resultSlot], 5)) {
                        this.actors[this.resultSlot].active = false;
                    }
                    // Tapping while iconSlot is active snaps its alpha to its target.
                    if (this.game.drawer.isHit(coneTopX, coneTopY, 1138, 768) && this.actors[this.iconSlot].active) {
                        Motion alpha = this.actors[this.iconSlot].params.alpha;
                        alpha.value = alpha.target;
                    }
                    if (MotionDebug.isAtStep(this.actors[this.iconSlot], 5)) {
                        this.actors[this.iconSlot].active = false;
                        // The enhanced unit (the target) is shown here; the call made when
                        // iconSlotTwo finishes does not use its result.
                        BattleStats battleStats = this.game.classMenu.getTargetUnit();
                        this.actors[this.iconSlotTwo].copyFrom(this.actors[this.iconSlot], 36);
                        this.actors[this.iconSlotTwo].drawType = 3;
                        this.actors[this.iconSlotTwo].imageDraw = battleStats.charIndex;
                    }
                    if (this.game.drawer.isHit(coneTopX, coneTopY, 1138, 768) && this.actors[this.iconSlotTwo].active) {
                        Motion alpha = this.actors[this.iconSlot].params.alpha;
                        alpha.value = alpha.target;
                    }
                    // When iconSlotTwo finishes, it hands over to iconSlotThree and starts
                    // finishSlot, which closes the mode.
                    if (MotionDebug.isAtStep(this.actors[this.iconSlotTwo], 5)) {
                        this.actors[this.iconSlotTwo].active = false;
                        this.actors[this.iconSlotThree].copyFrom(this.actors[this.iconSlotTwo], 4);
                        this.game.classMenu.getTargetUnit();
                        this.actors[this.finishSlot].start(24, 20, 20);
                    }
                    // A tap while iconSlotThree is active snaps the rotation of both finishSlot
                    // and iconSlotThree.
                    if (this.game.drawer.isHit(coneTopX, coneTopY, 1138, 768) && this.actors[this.iconSlotThree].active) {
                        Motion rotation = this.actors[this.finishSlot].params.rotation;
                        rotation.value = rotation.target;
                        rotation = this.actors[this.iconSlotThree].params.rotation;
                        rotation.value = rotation.target;
                    }
                    // When finishSlot reaches step 8, every active actor fades and the fade-out is
                    // armed, as at the end of mode 0.
                    if (MotionDebug.isAtStep(this.actors[this.finishSlot], 8)) {
                        this.actors[this.finishSlot].active = false;
                        this.sequenceIndex = 0;
                        for (int i = 0; i < 200; i++) {
                            if (this.actors[i].active) {
                                Motion motion3 = this.actors[i].params.alpha;
                                motion3.target = 0.0f;
                                motion3.step = 0.1f;
                                // Unlike mode 0's fade, this one also sets done.
                                motion3.done = true;
                            }
                        }
                        this.fadeProgress = 1;
                    }
                    break;
                }
                case 2: {
                    // Mode 2 setup starts track 3 at once, where mode 1 waits for menuSlotA's step
                    // 4.
                    if (this.delayTimer == 1) {
                        this.game.playTrack(3);
                        BattleStats battleStats = this.game.classMenu.getSourceUnit();
                        this.game.resetSlot(battleStats.charIndex);
                        this.actors[this.menuSlotA].start(18, 480, 382);
                        this.actors[this.menuSlotA].drawType = 3;
                        this.actors[this.menuSlotA].imageDraw = battleStats.charIndex;
                        this.actors[this.cursorSlot].start(12, 480, 382);
                        this.actors[this.cursorSlot].imageDraw = 0;
                        // Mode 2 plays the same member chain as mode 1 without the orbiting icons,
                        // and sets the scene to state 800 instead of 700.
                        this.game.classMenu.setState(800);
                    }
                    if (this.fadeProgress >= fadeDuration) {
                        resetActors();
                    }
                    // The relay from here runs menuSlotA, stepSlot, iconSlot, iconSlotTwo and then
                    // finishSlot, each started when the previous one reports its step.
                    if (MotionDebug.isAtStep(this.actors[this.menuSlotA], 4)) {
                        this.actors[this.menuSlotA].active = false;
                        this.actors[this.orbitSlotA].copyFrom(this.actors[this.menuSlotA], 4);
                        this.actors[this.stepSlot].start(5, 480, 382);
                        this.actors[this.stepSlot].imageDraw = 6;
                    }
                    if (MotionDebug.isAtStep(this.actors[this.stepSlot], 2)) {
                        this.actors[this.stepSlot].active = false;
                        this.actors[this.iconSlot].copyFrom(this.actors[this.orbitSlotA], 30);
                    }
                    if (MotionDebug.isAtStep(this.actors[this.iconSlot], 5)) {
                        this.actors[this.iconSlot].active = false;
                        // The target unit goes to resetSlot before iconSlotTwo shows it, the same
                        // preparation that setup gave the source unit.
                        BattleStats battleStats = this.game.classMenu.getTargetUnit();
                        this.game.resetSlot(battleStats.charIndex);
                        this.actors[this.iconSlotTwo].copyFrom(this.actors[this.iconSlot], 31);
                        this.actors[this.iconSlotTwo].drawType = 3;
                        this.actors[this.iconSlotTwo].imageDraw = battleStats.charIndex;
                    }
                    if (MotionDebug.isAtStep(this.actors[this.iconSlotTwo], 5)) {
                        this.actors[this.iconSlotTwo].active = false;
                        this.actors[this.iconSlotThree].copyFrom(this.actors[this.iconSlotTwo], 4);
                        // The new class (the target) is shown by both menuSlotB and menuSlotC.
                        BattleStats battleStats = this.game.classMenu.getTargetUnit();
                        this.actors[this.menuSlotB].start(32, 480, 482);
                        this.actors[this.menuSlotB].drawType = 4;
                        this.actors[this.menuSlotB].imageDraw = battleStats.charIndex;
                        this.actors[this.menuSlotC].start(33, 480, 562);
                        this.actors[this.menuSlotC].drawType = 5;
                        this.actors[this.menuSlotC].imageDraw = battleStats.charIndex;
                        this.actors[this.finishSlot].start(24, 20, 20);
                    }
                    // This mode has no tap-to-hurry checks, so only Skip shortens it.
                    if (MotionDebug.isAtStep(this.actors[this.finishSlot], 8)) {
                        this.actors[this.finishSlot].active = false;
                        this.sequenceIndex = 0;
                        for (int i12 = 0; i12 < 200; i12++) {
                            if (this.actors[i12].active) {
                                Motion motion4 = this.actors[i12].params.alpha;
                                motion4.target = 0.0f;
                                motion4.step = 0.1f;
                                motion4.done = true;
                            }
                        }
                        this.fadeProgress = 1;
                    }
                    break;
                }
                default:
                    break;
            }
            // Touch area of the "Skip" label
            int startX = this.game.computeX(4) - 300;
            // The Skip check runs after the mode's handlers on every frame while running,
            // including during the fade-in and fade-out. A tap ends the sequence at once through
            // resetActors.
            int startY = this.game.getColumnX(0);
            if (this.game.drawer.isHit(startX, startY, 300, 240)) {
                this.game.playSe(1);
                resetActors();
            }
        }
    }

    /**
     * Starts a sequence. Every actor slot gets a new MotionDebug, the current music is saved in
     * scriptName for the end, and delayTimer is set to fadeDuration so the mode's setup runs when
     * it counts down to 1. The loadStageEffects call here pairs with releaseStageEffects in
     * resetActors.
     */
    public final void start(int mode, int count) {
        this.running = true;
        for (int i = 0; i < 200; i++) {
            this.actors[i] = new MotionDebug(this);
        }
        this.scriptName = this.game.soundPlayer.currentBgm;
        this.game.playSe(1);
        this.sequenceIndex = 0;
        this.sequenceCount = count;
        this.mode = mode;
        this.delayTimer = fadeDuration;
        this.fadeProgress = 0;
        this.game.loadStageEffects();
    }

    public final void draw() {
        if (this.running) {
            GlCanvas c = this.game.painter;
            // The black color's alpha is (fadeDuration - delayTimer - fadeProgress) * 255 /
            // fadeDuration. Example: at start it is 20 - 20 - 0, giving 0; at delayTimer 10 it is
            // 127; at delayTimer 0 it is 255; during the fade-out, fadeProgress 20 brings it back
            // to 0.
            this.game.painter.setColor(0, 0, 0, ((fadeDuration - this.delayTimer) - this.fadeProgress) * 255 / fadeDuration);
            this.game.painter.beginDraw();
            this.game.painter.setAlpha(255);
            this.game.painter.setColor(255, 255, 255, 255);
            if (this.running) {
                for (int j = 0; j < 200; j++) {
                    if (this.actors[j].active) {
                        MotionDebug obj = this.actors[j];
                        if (obj.active) {
                            GlCanvas g = this.game.painter;
                            g.setBlendMode(obj.blend);
                            GlCanvas c3 = this.game.painter;
                            int offsetX = (int) obj.params.x.value;
                            int offsetY = (int) obj.params.y.value;
                            float rotation = obj.params.rotation.value;
                            float scaleX = obj.params.scaleX.value;
                            float scaleY = obj.params.scaleY.value;
                            // Rotation is wrapped into the range -360 to 360, so 2700 becomes 180.
                            float angle = rotation % 360.0f;
                            // An alpha motion of 0 to 1 maps to 0 to 255 and is clamped. For
                            // example, 0.5 gives 127, and 1.2 gives 306, which is clamped to 255.
                            int alpha = (int) (obj.params.alpha.value * 255.0f);
                            if (alpha >= 255) {
                                alpha = 255;
                            }
                            if (alpha <= 0) {
                                alpha = 0;
                            }
                            // Alpha and color are saved because each actor tints the canvas with
                            // its red, green and blue values. Both are restored after the switch
                            // so the next actor starts from the same color.
                            int previousAlpha = c3.setAlpha(alpha);
                            float[] savedColor = new float[4];
                            c3.getColorRgba(savedColor);
                            c3.scaleRgb(obj.params.red.value, obj.params.green.value, obj.params.blue.value);
                            switch (obj.drawType) {
                                case 0: {
                                    BitmapBuffer image = null;
                                    // imageType 0 picks from configButtons and imageType 1 from
                                    // images, both indexed by imageDraw.
                                    switch (obj.imageType) {
                                        case 0:
                                            image = this.game.configButtons[obj.imageDraw];
                                            break;
                                        case 1:
                                            image = this.game.images[obj.imageDraw];
                                            break;
                                        default:
                                            break;
                                    }
                                    float bufferWidth = image.width;
                                    float bufferHeight = image.height;
                                    c3.drawTextureRotated(image, bufferWidth, bufferHeight, offsetX, offsetY, 3, 0.0f, 0.0f, angle, scaleX, scaleY);
                                    break;
                                }
                                case 1: {
                                    EnemyTemplate enemy = this.game.enemies2[obj.imageDraw];
                                    BitmapBuffer baseImage = null;
                                    BitmapBuffer glowImage;
                                    // mpBase 0 to 3 picks a base and glow pair from configButtons:
                                    // 9 and 10, 11 and 12, 13 and 14, or 15 and 16.
                                    switch (enemy.mpBase) {
                                        case 0:
                                            glowImage = this.game.configButtons[10];
                                            baseImage = this.game.configButtons[9];
                                            break;
                                        case 1:
                                            glowImage = this.game.configButtons[12];
                                            baseImage = this.game.configButtons[11];
                                            break;
                                        case 2:
                                            glowImage = this.game.configButtons[14];
                                            baseImage = this.game.configButtons[13];
                                            break;
                                        case 3:
                                            glowImage = this.game.configButtons[16];
                                            baseImage = this.game.configButtons[15];
                                            break;
                                        default:
                                            glowImage = null;
                                            break;
                                    }
                                    // timer % 2 alternates between 0 and 1, so the glow's added
                                    // scale flips between 4.0 and 4.1 on alternate frames.
                                    float glowScale = 4.0f + obj.timer % 2 / 10.0f;
                                    c3.setAlpha(alpha);
                                    c3.setBlendMode(0);
                                    // The base image is drawn using the glow image's width and
                                    // height.
                                    c3.drawTextureRotated(baseImage, glowImage.width, glowImage.height, offsetX, offsetY, 3, 0.0f, 0.0f, angle, scaleX, scaleY);
                                    // The glow is drawn at a fifth of the actor's alpha with the
                                    // actor's blend mode, and spun by timer degrees on top of the
                                    // actor's angle.
                                    c3.setAlpha(alpha / 5);
                                    c3.setBlendMode(obj.blend);
                                    float glowAngle = (obj.timer + angle) % 360.0f;
                                    c3.drawTextureRotated(glowImage, glowImage.width, glowImage.height, offsetX, offsetY, 3, 0.0f, 0.0f, glowAngle, scaleX + glowScale, scaleY + glowScale);
                                    c3.setAlpha(alpha);
                                    break;
                                }
                                // drawType 2 draws only the glow, at a third of the alpha, with
                                // blend 0 and no spin. Mode 0 uses it for the copy slot of each
                                // piece.
                                case 2: {
                                    EnemyTemplate enemy2 = this.game.enemies2[obj.imageDraw];
                                    BitmapBuffer glowImage = null;
                                    switch (enemy2.mpBase) {
                                        case 0:
                                            glowImage = this.game.configButtons[10];
                                            break;
                                        case 1:
                                            glowImage = this.game.configButtons[12];
                                            break;
                                        case 2:
                                            glowImage = this.game.configButtons[14];
                                            break;
                                        case 3:
                                            glowImage = this.game.configButtons[16];
                                            break;
                                        default:
                                            break;
                                    }
                                    float glowScale = 4.0f + obj.timer % 2 / 10.0f;
                                    c3.setAlpha(alpha / 3);
                                    c3.setBlendMode(0);
                                    c3.drawTextureRotated(glowImage, glowImage.width, glowImage.height, offsetX, offsetY, 3, 0.0f, 0.0f, angle, scaleX + glowScale, scaleY + glowScale);
                                    c3.setAlpha(alpha);
                                    break;
                                }
                                case 3:
                                    // This call gets alpha.value directly rather than the clamped
                                    // integer alpha.
                                    this.game.drawMonsterAlpha3(4, c3, this.game.characterSprites[4], offsetX, offsetY, obj.params.alpha.value);
                                    break;
                                case 4: {
                                    // The badge is chosen by the same mpBase that selects the glow
                                    // images in drawTypes 1 and 2.
                                    short enemyType = this.game.enemies2[obj.imageDraw].mpBase;
                                    this.game.drawRankBadge(enemyType, offsetX, offsetY, 3, 1.0f);
                                    break;
                                }
                                case 5: {
                                    EnemyTemplate enemy4 = this.game.enemies2[obj.imageDraw];
                                    short stealRate = enemy4.stealRate;
                                    short weakness = enemy4.weakness;
                                    this.game.drawFrame20();
                                    // Center the sprite and the name together around the actor position
                                    int labelStartX = offsetX + 14 - (c3.fontSize * enemy4.name.length() + 24) / 2;
                                    // Example: fontSize 20 and a five-letter name give (100 + 24)
                                    // / 2 = 62, so the sprite starts 48 left of the actor position
                                    // and the name 22 further right.
                                    this.game.drawSprite(stealRate, weakness, labelStartX, offsetY, 3);
                                    this.game.drawTextShadow(enemy4.name, labelStartX + 22, offsetY, 2);
                                    break;
                                }
                                case 6: {
                                    // drawType 6 reads enemies rather than enemies2. The 80-pixel
                                    // icon is scaled by scaleX and scaleY, and icon 452 is drawn
                                    // over it 2 pixels larger.
                                    int iconIndex = GameScreen.toIndex(this.game.enemies[obj.imageDraw].charIndex);
                                    float iconWidth = 80.0f * scaleX;
                                    float iconHeight = 80.0f * scaleY;
                                    BitmapBuffer iconBitmap = this.game.loadIcon(3, iconIndex);
                                    c3.drawTexture(iconBitmap, offsetX, offsetY, iconWidth, iconHeight, 3);
                                    BitmapBuffer frameBitmap = this.game.loadIcon(3, 452);
                                    c3.drawTexture(frameBitmap, offsetX, offsetY, iconWidth + 2.0f, iconHeight + 2.0f, 3);
                                    break;
                                }
                                default:
                                    break;
                            }
                            c3.setColorRgba(savedColor);
                            c3.setAlpha(previousAlpha);
                            // Alpha and blend are reset to 255 and 0 after each actor, so the next
                            // actor does not inherit this one's settings.
                            g.setAlpha(255);
                            g.setBlendMode(0);
                        }
                    }
                }
                // Debug overlay, shown only when both the build flag and the screen's toggle are
                // on. It draws one debug panel per active actor, 210 apart, plus one text line per
                // active actor at x 800, 20 apart, listing its index and fields.
                if (BuildInfo.debugEnabled && this.game.debugInfoVisible) {
                    int row = 0;
                    this.game.drawFrame18();
                    for (int k = 0; k < 200; k++) {
                        if (this.actors[k].active) {
                            this.actors[k].drawDebug(this.game, row * 210 + 10, k);
                            row++;
                        }
                    }
                    int line = 0;
                    for (int j2 = 0; j2 < 200; j2++) {
                        if (this.actors[j2].active) {
                            MotionDebug obj = this.actors[j2];
                            GlCanvas g2 = this.game.painter;
                            String info = "/ind:" + j2 + "/ms:" + obj.mode + "/ly:" + obj.layer + "/bl:" + obj.blend
                                    + "/ti:" + obj.timer + "/drT:" + obj.drawType + "/imT:" + obj.imageType
                                    + "/imD:" + obj.imageDraw;
                            g2.drawText(info, 800.0f, line * 20 + 10, 0);
                            line++;
                        }
                    }
                    this.game.adjustLayoutOffset();
                }
            }
            // The Skip label uses the same fade alpha as the background, so it fades in and out
            // with the sequence. It is drawn near the touch area that update tests for Skip.
            this.game.painter.setColor(255, 255, 255, ((fadeDuration - this.delayTimer) - this.fadeProgress) * 255 / fadeDuration);
            int skipX = this.game.computeX(4) - 40;
            int skipY = this.game.getColumnX(0) + 20;
            this.game.drawFrame20();
            c.drawText("Skip", skipX, skipY, 4);
            this.game.painter.setAlpha(255);
            this.game.adjustLayoutOffset();
        }
    }

}
