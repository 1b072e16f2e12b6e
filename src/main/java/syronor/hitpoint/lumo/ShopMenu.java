/*
 * Runs a shop screen as a per-frame state machine over up to ten selectable lists, driven by the
 * GameScreen passed to every call. open resets the state, picks a mode and sets step 0; update
 * then runs that mode's steps: 0 builds the lists, 1 reads touch and key input, 2 shows a quantity
 * picker, 3 shows a confirm dialog, and 4 commits the order once the text panel closes. Picked
 * quantities live in column 5 of each list entry. computeCost and computeCostExcept total them to
 * cap quantities and gate the confirm button, and applyCost or chargeCost apply the totals to game
 * state. Until open is called, update does nothing, because active starts false and cooldown
 * starts at 0.
 */
package syronor.hitpoint.lumo;

/**
 * Shares its state with GameScreen: buttons, confirmDialog, maxIndex, currentQuantity, points and
 * the text panel are read and written here.
 */
final class ShopMenu {
   public boolean active;
   public boolean open;
   /**
    * Selects which branch of update runs; it is compared against the four mode fields below, and
    * modeNone has no branch, so in that mode update only scrolls the windows.
    */
   public int mode;
   public int modeNone = 0;
   public int modeBuy = 1;
   public int modeBuyAlt = 2;
   public int modeStone = 3;
   public int modeBulk = 4;
   /**
    * Position within the current mode's state machine: 0 builds the lists, 1 browses, 2 picks a
    * quantity, 3 confirms, 4 commits; open sets it back to 0.
    */
   public int step;
   /**
    * Frames left before the menu closes; while it is above zero update only counts down, and
    * reaching zero clears active and open.
    */
   public int cooldown;

   /**
    * Lists shown by the current mode; entries are read by column, with 0 as the item id, 5 as the
    * picked quantity and 6 as a row of battleEngine.itemTable in bulk mode; a null slot is skipped
    * by every loop.
    */
   public SelectableListMenu[] slots = new SelectableListMenu[10];

   /**
    * Index of the tab list that is enabled; it wraps over 0..4 in the selling tabs and 0..5 in
    * bulk mode.
    */
   public int cursor;
   /**
    * Set to 1 while focus is on the tab row or a tab button was touched, and back to 0 when Down
    * returns focus to the list or the lists are rebuilt.
    */
   public int pointerMode;
   /**
    * Quantity picker built from layout 13 during step 2, or the list built from layout 7 when
    * opened in modeNone; null when neither is showing.
    */
   public SelectableListMenu selectWindow = null;
   public int selectedId;
   /**
    * Entry index from the last findTouchedItem call; it can be negative when nothing was touched,
    * which the stone-mode rebuild checks before restoring it.
    */
   public int selectedIndex;
   /**
    * 1 while the key-driven side menu is active: lists stop scrolling and taking touches, and
    * Up/Down toggle subOption; it drops to 0 as soon as no action key is held.
    */
   public int phase;
   public int subOption;
   public int selectedSlot;
   /**
    * 0 while buying and 1 while selling; only ever toggled with ^= 1 or set to 0, so the confirm
    * dialog is always built for one of the two cases.
    */
   public int sellMode;
   /**
    * Column 6 of the entry picked in bulk mode, used as the row of battleEngine.itemTable for the
    * unit price (column 1), item id (column 0) and cap (column 8).
    */
   public int goodsIndex;

   /**
    * The field initializers have already set selectWindow to null and allocated slots, so reset
    * can run here without a null check on the array.
    */
   public ShopMenu() {
      for (int slot = 0; slot < 10; slot++) {
         this.slots[slot] = null;
      }

      this.reset();
   }

   /**
    * Commits the order in every list, slot 0 included. When buying it sums gold times quantity,
    * adds each quantity through HpStatus.addHp and passes the negated total to addReward. When
    * selling it sums exp times quantity, removes the quantities and adds the total. Example: two
    * of an item with gold 50 gives a total of 100 and addReward(-100).
    */
   private int applyCost(GameScreen game, int sellMode, boolean skip) {
      int total = 0;

      for (int slot = 0; slot < 10; slot++) {
         if (this.slots[slot] != null) {
            for (int entry = 0; entry < this.slots[slot].getItemCount(); entry++) {
               int itemId = this.slots[slot].getValue(entry, 0);
               int quantity = this.slots[slot].getValue(entry, 5);
               // With skip true nothing is summed and no HpStatus change is made, so total stays 0
               // and addReward receives 0.
               if (!skip) {
                  if (sellMode == 0) {
                     total += game.items[itemId].gold * quantity;
                     HpStatus.addHp(game, itemId, quantity);
                  } else {
                     total += game.items[itemId].exp * quantity;
                     HpStatus.addHp(game, itemId, -quantity);
                  }
               }
            }
         }
      }

      if (sellMode == 0) {
         game.addReward(-total);
      } else {
         game.addReward(total);
      }

      return total;
   }

   /**
    * Clears the flags, counters and selections and releases every list. It leaves mode, step and
    * cursor alone; open sets mode and step right after calling it.
    */
   private void reset() {
      this.active = false;
      this.open = false;
      this.cooldown = 0;
      this.sellMode = 0;
      this.selectedId = 0;
      this.selectedIndex = 0;
      this.selectedSlot = 0;
      this.phase = 0;
      this.subOption = 0;

      // clearItems is called on each list before its reference is dropped, so the list can release
      // its entries.
      if (this.selectWindow != null) {
         this.selectWindow.clearItems();
         this.selectWindow = null;
      }

      for (int slot = 0; slot < 10; slot++) {
         if (this.slots[slot] != null) {
            this.slots[slot].clearItems();
            this.slots[slot] = null;
         }
      }
   }

   /**
    * Adds every picked quantity to goodsCounts and subtracts the unit cost times the quantity from
    * points (crystals). It returns the tokens spent.
    */
   private int chargeCost(GameScreen game) {
      int total = 0;

      // Starts at slot 1: in bulk mode slot 0 is the combined list, whose quantities mirror those
      // in the category lists, so counting it too would charge each item twice. Example: 3 picked
      // at a unit price of 70 takes 210 off points.
      for (int slot = 1; slot < 10; slot++) {
         if (this.slots[slot] != null) {
            for (int entry = 0; entry < this.slots[slot].getItemCount(); entry++) {
               int goods = this.slots[slot].getValue(entry, 6);
               int quantity = this.slots[slot].getValue(entry, 5);
               game.goodsCounts[goods] += quantity;
               total += game.battleEngine.itemTable[goods][1] * quantity;
            }
         }
      }

      game.points -= total;
      return total;
   }

   /**
    * Totals the picked quantities at gold (buying) or exp (selling) prices, leaving out the one
    * entry at exceptIndex in exceptSlot. Example: item A at gold 50 with quantity 2 and item B at
    * gold 20 with quantity 1 gives 120; excluding A gives 20.
    */
   public final int computeCost(GameScreen game, int sellMode, int exceptIndex, int exceptSlot) {
      int total = 0;

      for (int slot = 0; slot < 10; slot++) {
         if (this.slots[slot] != null) {
            for (int entry = 0; entry < this.slots[slot].getItemCount(); entry++) {
               // An entry is skipped only when both its index and its slot match, so passing -1,
               // -1 skips nothing, because entry indices start at 0.
               if (entry != exceptIndex || slot != exceptSlot) {
                  int itemId = this.slots[slot].getValue(entry, 0);
                  int quantity = this.slots[slot].getValue(entry, 5);
                  if (sellMode == 0) {
                     total += game.items[itemId].gold * quantity;
                  } else {
                     total += game.items[itemId].exp * quantity;
                  }
               }
            }
         }
      }

      return total;
   }

   /**
    * Called once per frame. Either the close countdown runs or, when active, the current mode's
    * step is processed; while counting down, no input is handled.
    */
   public final void update(GameScreen game) {
      if (this.cooldown > 0) {
         this.cooldown--;
         if (this.cooldown <= 0) {
            this.active = false;
            this.open = false;
         }
      } else if (this.active) {
         // Releasing the action keys always returns to touch browsing, so phase 1 lasts only while
         // key input continues.
         if (!game.actionPressed) {
            this.phase = 0;
            this.subOption = 0;
         }

         // The lists and picker scroll only outside phase 1, so they hold still while the side
         // menu has focus.
         if (this.phase != 1) {
            if (this.selectWindow != null) {
               this.selectWindow.updateScroll(game.drawer);
            }

            for (int slot = 0; slot < 10; slot++) {
               if (this.slots[slot] != null) {
                  this.slots[slot].updateScroll(game.drawer);
               }
            }
         }

         int originX = game.painter.letterboxX;
         int originY = game.painter.letterboxY;

         // a finished purchase sets pass back to -1 so the lists are rebuilt in the same frame
         for (int pass = 0; pass <= 0; pass++) {
            // The buy and sell flow; modeBuy and modeBuyAlt differ only in the layout built for
            // buying.
            if (this.mode == this.modeBuy || this.mode == this.modeBuyAlt) {
               switch (this.step) {
                  case 0: {
                     // Rebuilding starts from empty slots, so lists left over from the other sell
                     // mode or from the last order are released first.
                     for (int slot = 0; slot < 10; slot++) {
                        if (this.slots[slot] != null) {
                           this.slots[slot].clearItems();
                           this.slots[slot] = null;
                        }
                     }

                     // Buying shows one list (layout 14 or 15). Selling shows five skill windows
                     // with ids 11..15 in slots 0..4, and the tab code below relies on all five
                     // existing.
                     if (this.sellMode == 0) {
                        if (this.mode == this.modeBuy) {
                           this.slots[0] = game.buildLayout(14);
                        } else {
                           this.slots[0] = game.buildLayout(15);
                        }

                        this.slots[0].disable();
                     } else {
                        for (int slot = 0; slot < 5; slot++) {
                           this.slots[slot] = game.buildSkillWindow(0, slot + 11, false);
                           this.slots[slot].disable();
                        }
                     }

                     this.cursor = 0;
                     this.pointerMode = 0;
                     // Only the list under the cursor takes input; the rest stay disabled until a
                     // tab switch.
                     this.slots[this.cursor].enable();
                     this.step = 1;
                     // falls through: the new list is handled in the same frame
                  }
                  case 1: {
                     if (!game.textPanelOpen) {
                        // While introPending is set, input is held off: animIndex counts down once
                        // per call, and at 0 destroyEgl is retried each call until it returns
                        // true, which clears introPending.
                        if (game.battle.introPending) {
                           game.battle.animIndex--;
                           if (game.battle.animIndex <= 0) {
                              game.battle.animIndex = 0;
                              if (game.destroyEgl()) {
                                 game.battle.introPending = false;
                              }
                           }
                           break;
                        }

                        // Setting flag 1455 before starting the 60-call countdown makes this
                        // branch run only while the flag is clear.
                        if (!game.hud.isFlagSet(1455)) {
                           game.setFlagBit(true, 1455);
                           game.battle.introPending = true;
                           game.battle.animIndex = 60;
                           game.battle.spriteIndex = 5;
                           break;
                        }

                        int action = 0;
                        // Key handling for phase 1: Up or Down toggles subOption between 0 and 1,
                        // Left leaves the side menu, Confirm picks action 3 or 4 by subOption, and
                        // Back picks action 1.
                        if (game.actionPressed && this.phase == 1) {
                           if (game.isUpPressed() || game.isDownPressed()) {
                              this.subOption ^= 1;
                              game.playSe(0);
                           }

                           if (game.isLeftPressed()) {
                              game.playSe(0);
                              this.phase = 0;
                              this.subOption = 0;
                           }

                           if (game.isConfirmPressed()) {
                              // Confirming needs a non-zero order total, so an empty order cannot
                              // open the dialog.
                              if (this.subOption == 0 && this.computeCost(game, this.sellMode, -1, -1) > 0) {
                                 game.playSe(1);
                                 action = 3;
                              }

                              if (this.subOption == 1) {
                                 game.playSe(1);
                                 action = 4;
                              }
                           } else {
                              // With neither Confirm nor Back pressed, this break leaves the
                              // switch, so this frame skips the touch and button handling below.
                              if (!game.isBackPressed()) {
                                 break;
                              }

                              game.playSe(1);
                              action = 1;
                           }
                        }

                        // Tab handling exists only while selling, since only then are there five
                        // tab lists.
                        if (this.sellMode != 0) {
                           boolean tabFocused = false;
                           // With keys in use, a pending exitRequested on any tab moves focus to
                           // the tab row: all five get exitRequested, Down returns focus to the
                           // list, and Left or Right move the cursor.
                           if (game.actionPressed) {
                              for (int tab = 0; tab < 5; tab++) {
                                 this.slots[tab].canExit = true;
                                 this.slots[tab].disable();
                                 if (this.slots[tab].exitRequested) {
                                    tabFocused = true;
                                 }
                              }

                              if (tabFocused) {
                                 for (int tab = 0; tab < 5; tab++) {
                                    this.slots[tab].exitRequested = true;
                                 }

                                 if (game.isDownPressed()) {
                                    this.pointerMode = 0;

                                    for (int tab = 0; tab < 5; tab++) {
                                       this.slots[tab].canExit = false;
                                       this.slots[tab].exitRequested = false;
                                    }

                                    game.playSe(0);
                                    tabFocused = false;
                                 } else {
                                    if (game.isLeftPressed()) {
                                       game.playSe(0);
                                       this.cursor--;
                                    }

                                    if (game.isRightPressed()) {
                                       game.playSe(0);
                                       this.cursor++;
                                    }

                                    // The cursor wraps, so Left on tab 0 goes to tab 4 and Right
                                    // on tab 4 goes back to tab 0.
                                    if (this.cursor < 0) {
                                       this.cursor = 4;
                                    }

                                    if (this.cursor >= 5) {
                                       this.cursor = 0;
                                    }

                                    this.pointerMode = 1;
                                 }
                              }
                           }

                           // One button object is moved to each tab position in turn and
                           // hit-tested there; tab 2 sits at x = 2 * 100 + 64 = 264. A hit selects
                           // the tab, and a touch that does not complete a hit also sets
                           // pointerMode to 1.
                           for (int tab = 0; tab < 5; tab++) {
                              game.buttons[1].setHomePosition(tab * 100 + 64, 20);
                              if (game.buttons[1].hitTest(game.drawer)) {
                                 this.cursor = tab;
                              } else if (game.buttons[1].touched) {
                                 this.cursor = tab;
                                 this.pointerMode = 1;
                              }
                           }

                           // All tabs are disabled and then only the cursor tab is enabled. While
                           // focus is on the tab row, even that one is left disabled so the list
                           // takes no touches.
                           for (int tab = 0; tab < 5; tab++) {
                              this.slots[tab].disable();
                           }

                           this.slots[this.cursor].enable();
                           if (tabFocused) {
                              this.slots[this.cursor].enabled = false;
                           }
                        }

                        // The first enabled list with a touched entry supplies the item id, its
                        // slot and its current quantity; the break only ends the slot loop.
                        if (this.phase != 1) {
                           for (int slot = 0; slot < 10; slot++) {
                              if (this.slots[slot] != null && this.slots[slot].enabled) {
                                 this.selectedIndex = this.slots[slot].findTouchedItem(game.drawer);
                                 if (this.selectedIndex >= 0) {
                                    this.selectedId = this.slots[slot].getValue(this.selectedIndex, 0);
                                    this.selectedSlot = slot;
                                    game.currentQuantity = this.slots[slot].getValue(this.selectedIndex, 5);
                                    action = 2;
                                    break;
                                 }
                              }
                           }
                        }

                        // The on-screen confirm button (buttons[4]) works only while the order
                        // total is above zero; buttons[5] switches between buying and selling.
                        if (this.computeCost(game, this.sellMode, -1, -1) > 0 && game.buttons[4].hitTest(game.drawer)) {
                           game.playSe(1);
                           action = 3;
                        }

                        if (game.buttons[5].hitTest(game.drawer)) {
                           game.playSe(1);
                           action = 4;
                        }

                        // Back: when phase is 0 with keys in use, the side menu opens instead.
                        // Otherwise every list is released and the 10-frame cooldown closes the
                        // menu.
                        if (action == 1) {
                           if (game.actionPressed && this.phase == 0) {
                              this.phase = 1;
                              this.subOption = 0;
                              break;
                           }

                           for (int slot = 0; slot < 10; slot++) {
                              if (this.slots[slot] != null) {
                                 this.slots[slot].clearItems();
                                 this.slots[slot] = null;
                              }
                           }

                           this.cooldown = 10;
                        }

                        // Works out maxIndex, the largest quantity the picker may offer for the
                        // touched entry, before opening it.
                        if (action == 2) {
                           if (this.sellMode == 0) {
                              // Buying: the money left after the rest of the order, divided by the
                              // unit gold, capped so stock does not go past 99. Example: 500
                              // money, 120 in other picks, gold 50 gives (500 - 120) / 50 = 7;
                              // with 95 in stock, 95 + 7 >= 99 lowers it to 4.
                              game.maxIndex = (game.counters2[2] - this.computeCost(game, this.sellMode, this.selectedIndex, this.selectedSlot)) / game.items[this.selectedId].gold;
                              if (game.itemStock[this.selectedId] + game.maxIndex >= 99) {
                                 game.maxIndex = 99 - game.itemStock[this.selectedId];
                              }
                           } else if (this.computeCost(game, this.sellMode, this.selectedIndex, this.selectedSlot)
                               + game.items[this.selectedId].exp * game.itemStock[this.selectedId]
                               + game.counters2[2]
                              > 99999999) {
                              // Selling when the proceeds would pass 99999999: the quantity is cut
                              // to what still fits. Example: other picks 0, counters2[2] at
                              // 99999000 and exp 100 give (99999999 - 99999000) / 100 = 9.
                              game.maxIndex = (99999999 - (this.computeCost(game, this.sellMode, this.selectedIndex, this.selectedSlot) + game.counters2[2]))
                                 / game.items[this.selectedId].exp;
                           } else {
                              // Otherwise selling may offer the whole stock of the item.
                              game.maxIndex = game.itemStock[this.selectedId];
                           }

                           // With nothing affordable or sellable, the picker is not opened and the
                           // step stays at 1.
                           if (game.maxIndex <= 0) {
                              break;
                           }

                           // Every list is disabled so touches go only to the picker while step 2
                           // runs.
                           for (int slot = 0; slot < 10; slot++) {
                              if (this.slots[slot] != null) {
                                 this.slots[slot].enabled = false;
                              }
                           }

                           this.step = 2;
                           this.selectWindow = game.buildLayout(13);
                        }

                        if (action == 3) {
                           // The last enabled list becomes selectedSlot and is disabled, so
                           // cancelling in step 3 re-enables that same list.
                           for (int slot = 0; slot < 10; slot++) {
                              if (this.slots[slot] != null && this.slots[slot].enabled) {
                                 this.slots[slot].enabled = false;
                                 this.selectedSlot = slot;
                              }
                           }

                           if (this.sellMode == 0) {
                              game.confirmDialog = game.buildTextWindow(0, "\u9078\u629e\u3057\u305f\u5546\u54c1\u3092\u8cfc\u5165\u3057\u307e\u3059\u304b\uff1f");
                              game.confirmDialog.setItemText(0, "\u30ad\u30e3\u30f3\u30bb\u30eb");
                              game.confirmDialog.setItemText(1, "\u8cfc\u5165");
                           }

                           if (this.sellMode == 1) {
                              game.confirmDialog = game.buildTextWindow(0, "\u9078\u629e\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u3092\u58f2\u5374\u3057\u307e\u3059\u304b\uff1f");
                              game.confirmDialog.setItemText(0, "\u30ad\u30e3\u30f3\u30bb\u30eb");
                              game.confirmDialog.setItemText(1, "\u58f2\u5374");
                           }

                           this.step = 3;
                        }

                        // Switching between buying and selling rebuilds the lists in step 0, but
                        // only while countEquippable reports something above zero; otherwise a
                        // message is shown and the mode stays.
                        if (action == 4) {
                           if (game.countEquippable() > 0) {
                              this.sellMode ^= 1;
                              this.step = 0;
                           } else {
                              game.initTextPanel("\u58f2\u308c\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u306a\u3044", true);
                           }
                        }
                     }
                     break;
                  }
                  // A touched picker row writes its column 0 value as the entry's quantity (column
                  // 5). Either that or isOnScreen reporting true for the picker closes it and
                  // re-enables the list.
                  case 2: {
                     int result = 0;
                     if (this.selectWindow != null) {
                        int touched = this.selectWindow.findTouchedItem(game.drawer);
                        if (touched >= 0) {
                           int quantity = this.selectWindow.getValue(touched, 0);
                           this.slots[this.selectedSlot].setValue(this.selectedIndex, 5, quantity);
                           result = 2;
                        }
                     }

                     // A quantity written in the same call stays in place when this check also
                     // closes the picker.
                     if (game.isOnScreen(this.selectWindow)) {
                        result = 1;
                     }

                     if (result == 1 || result == 2) {
                        if (this.selectWindow != null) {
                           this.selectWindow.clearItems();
                           this.selectWindow = null;
                        }

                        this.slots[this.selectedSlot].enabled = true;
                        this.step = 1;
                     }
                     break;
                  }
                  // The dialog built in step 1 is updated here; choice 0 from getSelectedValue
                  // commits the order, and any other choice re-enables the list and returns to
                  // step 1.
                  case 3: {
                     game.confirmDialog.updateScroll(game.drawer);
                     if (game.confirmDialog.findTouchedItem(game.drawer) >= 0) {
                        int choice = game.confirmDialog.getSelectedValue();
                        game.message2 = null;
                        game.confirmDialog.disable();
                        game.confirmDialog = null;
                        if (choice == 0) {
                           if (this.sellMode == 0) {
                              game.initTextPanel("\u5546\u54c1\u3092\u8cfc\u5165\u3057\u307e\u3057\u305f", true);
                           } else {
                              // The selling message is built by placing the order total in front
                              // of the message text.
                              game.initTextPanel(this.computeCost(game, this.sellMode, -1, -1) + "Gold\u624b\u306b\u5165\u308c\u305f", true);
                           }

                           this.step = 4;
                        } else {
                           this.slots[this.selectedSlot].enabled = true;
                           this.step = 1;
                        }
                     }
                     break;
                  }
                  case 4:
                     // Waits while game.textPanelOpen is set before the change is applied.
                     if (!game.textPanelOpen) {
                        // Passing skip as false applies every picked quantity. Setting pass to -1
                        // makes the loop run again, so step 0 rebuilds the lists in this same
                        // frame.
                        this.applyCost(game, this.sellMode, false);
                        this.step = 0;
                        pass = -1;
                        // Once nothing is left to sell, the menu goes back to buying and rebuilds
                        // in step 0.
                        if (game.countEquippable() <= 0) {
                           game.initTextPanel("\u58f2\u308c\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u7121\u304f\u306a\u3063\u305f", true);
                           this.sellMode = 0;
                           this.step = 0;
                        }
                     }
                     break;
                  default:
                     break;
               }
            }

            // Same step layout as the buy and sell flow, with one list per sell mode (layout 16 or
            // 17) and no tabs.
            if (this.mode == this.modeStone) {
               switch (this.step) {
                  case 0: {
                     for (int slot = 0; slot < 10; slot++) {
                        if (this.slots[slot] != null) {
                           this.slots[slot].clearItems();
                           this.slots[slot] = null;
                        }
                     }

                     if (this.sellMode == 0) {
                        this.slots[0] = game.buildLayout(16);
                        this.slots[0].disable();
                        // The previous list position is restored after rebuilding, unless the last
                        // touch lookup found nothing and left the index negative.
                        if (this.selectedIndex >= 0) {
                           this.slots[0].setSelectedIndex(this.selectedIndex);
                        }

                        this.cursor = 0;
                        this.pointerMode = 0;
                        this.slots[this.cursor].enable();
                     } else {
                        this.slots[0] = game.buildLayout(17);
                        this.slots[0].disable();
                        this.cursor = 0;
                        this.pointerMode = 0;
                        this.slots[this.cursor].enable();
                     }

                     this.step = 1;
                     // falls through: the new list is handled in the same frame
                  }
                  case 1: {
                     if (!game.textPanelOpen) {
                        if (game.battle.introPending) {
                           game.battle.animIndex--;
                           if (game.battle.animIndex <= 0) {
                              game.battle.animIndex = 0;
                              if (game.destroyEgl()) {
                                 game.battle.introPending = false;
                              }
                           }
                           break;
                        }

                        if (!game.hud.isFlagSet(1455)) {
                           game.setFlagBit(true, 1455);
                           game.battle.introPending = true;
                           game.battle.animIndex = 60;
                           game.battle.spriteIndex = 5;
                           break;
                        }

                        int action = 0;
                        if (game.actionPressed && this.phase == 1) {
                           if (game.isUpPressed() || game.isDownPressed()) {
                              this.subOption ^= 1;
                              game.playSe(0);
                           }

                           if (game.isLeftPressed()) {
                              game.playSe(0);
                              this.phase = 0;
                              this.subOption = 0;
                           }

                           if (game.isConfirmPressed()) {
                              if (this.subOption == 0 && this.computeCost(game, this.sellMode, -1, -1) > 0) {
                                 game.playSe(1);
                                 action = 3;
                              }

                              if (this.subOption == 1) {
                                 game.playSe(1);
                                 action = 4;
                              }
                           } else {
                              if (!game.isBackPressed()) {
                                 break;
                              }

                              game.playSe(1);
                              action = 1;
                           }
                        }

                        if (this.phase != 1) {
                           for (int slot = 0; slot < 10; slot++) {
                              if (this.slots[slot] != null && this.slots[slot].enabled) {
                                 this.selectedIndex = this.slots[slot].findTouchedItem(game.drawer);
                                 if (this.selectedIndex >= 0) {
                                    this.selectedId = this.slots[slot].getValue(this.selectedIndex, 0);
                                    this.selectedSlot = slot;
                                    game.currentQuantity = this.slots[slot].getValue(this.selectedIndex, 5);
                                    action = 2;
                                    break;
                                 }
                              }
                           }
                        }

                        if (this.computeCost(game, this.sellMode, -1, -1) > 0 && game.buttons[4].hitTest(game.drawer)) {
                           game.playSe(1);
                           action = 3;
                        }

                        if (game.buttons[5].hitTest(game.drawer)) {
                           game.playSe(1);
                           action = 4;
                        }

                        if (action == 1) {
                           if (game.actionPressed && this.phase == 0) {
                              this.phase = 1;
                              this.subOption = 0;
                              break;
                           }

                           for (int slot = 0; slot < 10; slot++) {
                              if (this.slots[slot] != null) {
                                 this.slots[slot].clearItems();
                                 this.slots[slot] = null;
                              }
                           }

                           this.cooldown = 10;
                        }

                        // Buying opens the picker directly. Selling instead clears a touched
                        // entry's quantity when it is non-zero, so a second touch cannot pick a
                        // quantity again.
                        if (action == 2) {
                           if (this.sellMode == 0) {
                              for (int slot = 0; slot < 10; slot++) {
                                 if (this.slots[slot] != null) {
                                    this.slots[slot].enabled = false;
                                 }
                              }

                              this.step = 2;
                              this.selectWindow = game.buildLayout(13);
                           } else if (this.slots[this.selectedSlot].getValue(this.selectedIndex, 5) != 0) {
                              this.slots[this.selectedSlot].setValue(this.selectedIndex, 5, 0);
                           }
                        }

                        if (action == 3) {
                           for (int slot = 0; slot < 10; slot++) {
                              if (this.slots[slot] != null && this.slots[slot].enabled) {
                                 this.slots[slot].enabled = false;
                                 this.selectedSlot = slot;
                              }
                           }

                           if (this.sellMode == 0) {
                              game.confirmDialog = game.buildTextWindow(0, "\u9078\u629e\u3057\u305f\u9b54\u661f\u77f3\u3092\u8cfc\u5165\u3057\u307e\u3059\u304b\uff1f");
                              game.confirmDialog.setItemText(0, "\u30ad\u30e3\u30f3\u30bb\u30eb");
                              game.confirmDialog.setItemText(1, "\u8cfc\u5165");
                           }

                           if (this.sellMode == 1) {
                              game.confirmDialog = game.buildTextWindow(0, "\u9078\u629e\u3057\u305f\u9b54\u661f\u77f3\u3092\u58f2\u5374\u3057\u307e\u3059\u304b\uff1f");
                              game.confirmDialog.setItemText(0, "\u30ad\u30e3\u30f3\u30bb\u30eb");
                              game.confirmDialog.setItemText(1, "\u58f2\u5374");
                           }

                           this.step = 3;
                        }

                        // The switch button here always shows the no-stock message and never
                        // toggles sellMode.
                        if (action == 4) {
                           GameScreen.getMinLevel();
                           game.initTextPanel("\u58f2\u308c\u308b\u9b54\u661f\u77f3\u304c\u306a\u3044", true);
                        }
                     }
                     break;
                  }
                  case 2: {
                     int result = 0;
                     if (this.selectWindow != null) {
                        int touched = this.selectWindow.findTouchedItem(game.drawer);
                        if (touched >= 0) {
                           int quantity = this.selectWindow.getValue(touched, 0);
                           this.slots[this.selectedSlot].setValue(this.selectedIndex, 5, quantity);
                           result = 2;
                        }
                     }

                     if (game.isOnScreen(this.selectWindow)) {
                        result = 1;
                     }

                     if (result == 1 || result == 2) {
                        if (this.selectWindow != null) {
                           this.selectWindow.clearItems();
                           this.selectWindow = null;
                        }

                        this.slots[this.selectedSlot].enabled = true;
                        this.step = 1;
                     }
                     break;
                  }
                  case 3: {
                     game.confirmDialog.updateScroll(game.drawer);
                     if (game.confirmDialog.findTouchedItem(game.drawer) >= 0) {
                        int choice = game.confirmDialog.getSelectedValue();
                        game.message2 = null;
                        game.confirmDialog.disable();
                        game.confirmDialog = null;
                        if (choice == 0) {
                           if (this.sellMode == 0) {
                              game.initTextPanel("\u9b54\u661f\u77f3\u3092\u8cfc\u5165\u3057\u307e\u3057\u305f", true);
                           } else {
                              game.initTextPanel(this.computeCost(game, this.sellMode, -1, -1) + "Gold\u624b\u306b\u5165\u308c\u305f", true);
                           }

                           this.step = 4;
                        } else {
                           this.slots[this.selectedSlot].enabled = true;
                           this.step = 1;
                        }
                     }
                     break;
                  }
                  case 4:
                     if (!game.textPanelOpen) {
                        // skip is true here, so applyCost makes no per-entry changes and passes 0
                        // to addReward. sellMode is then flipped, the list index reset to 0 and
                        // the lists rebuilt in this same frame.
                        this.applyCost(game, this.sellMode, true);
                        this.step = 0;
                        pass = -1;
                        GameScreen.getMinLevel();
                        this.sellMode ^= 1;
                        this.selectedIndex = 0;
                        this.step = 0;
                        game.initTextPanel("\u58f2\u308c\u308b\u9b54\u661f\u77f3\u304c\u7121\u304f\u306a\u3063\u305f", true);
                     }
                     break;
                  default:
                     break;
               }
            }

            // Bulk mode shows six lists from layout 35, one per filterMode from 0 to 5. Its costs
            // come from battleEngine.itemTable and are paid from game.points.
            if (this.mode == this.modeBulk) {
               switch (this.step) {
                  case 0: {
                     for (int slot = 0; slot < 10; slot++) {
                        if (this.slots[slot] != null) {
                           this.slots[slot].clearItems();
                           this.slots[slot] = null;
                        }
                     }

                     // filterMode is read while each layout is built, so it is set before each
                     // buildLayout call and put back to 0 afterwards.
                     game.filterMode = 0;
                     game.filterMode = 0;
                     this.slots[0] = game.buildLayout(35);
                     this.slots[0].disable();
                     game.filterMode = 1;
                     this.slots[1] = game.buildLayout(35);
                     this.slots[1].disable();
                     game.filterMode = 2;
                     this.slots[2] = game.buildLayout(35);
                     this.slots[2].disable();
                     game.filterMode = 3;
                     this.slots[3] = game.buildLayout(35);
                     this.slots[3].disable();
                     game.filterMode = 4;
                     this.slots[4] = game.buildLayout(35);
                     this.slots[4].disable();
                     game.filterMode = 5;
                     this.slots[5] = game.buildLayout(35);
                     this.slots[5].disable();
                     game.filterMode = 0;
                     this.cursor = 0;
                     this.pointerMode = 0;
                     this.slots[this.cursor].enable();
                     this.step = 1;
                     // falls through: the new lists are handled in the same frame
                  }
                  case 1: {
                     int action = 0;
                     // The bulk side menu has no subOption toggle; Confirm orders only when the
                     // total from computeCostExcept is above zero, and Back requests closing.
                     if (game.actionPressed && this.phase == 1) {
                        if (game.isLeftPressed()) {
                           game.playSe(0);
                           this.phase = 0;
                           this.subOption = 0;
                        }

                        if (!game.isConfirmPressed()) {
                           if (!game.isBackPressed()) {
                              break;
                           }

                           game.playSe(1);
                           action = 1;
                        } else if (this.subOption == 0 && this.computeCostExcept(game, -1) > 0) {
                           game.playSe(1);
                           action = 3;
                        }
                     }

                     // Same tab-row focus handling as the selling tabs, over six tabs; the cursor
                     // wraps from 0 to 5 and back.
                     boolean tabFocused = false;
                     if (game.actionPressed) {
                        for (int tab = 0; tab < 6; tab++) {
                           this.slots[tab].canExit = true;
                           this.slots[tab].disable();
                           if (this.slots[tab].exitRequested) {
                              tabFocused = true;
                           }
                        }

                        if (tabFocused) {
                           for (int tab = 0; tab < 6; tab++) {
                              this.slots[tab].exitRequested = true;
                           }

                           if (game.isDownPressed()) {
                              this.pointerMode = 0;

                              for (int tab = 0; tab < 6; tab++) {
                                 this.slots[tab].canExit = false;
                                 this.slots[tab].exitRequested = false;
                              }

                              game.playSe(0);
                              tabFocused = false;
                           } else {
                              if (game.isLeftPressed()) {
                                 game.playSe(0);
                                 this.cursor--;
                              }

                              if (game.isRightPressed()) {
                                 game.playSe(0);
                                 this.cursor++;
                              }

                              if (this.cursor < 0) {
                                 this.cursor = 5;
                              }

                              if (this.cursor >= 6) {
                                 this.cursor = 0;
                              }

                              this.pointerMode = 1;
                           }
                        }
                     }

                     // Tab buttons here are 122 apart, so tab 3 sits at x = 3 * 122 + 64 = 430.
                     for (int tab = 0; tab < 6; tab++) {
                        game.buttons[7].setHomePosition(tab * 122 + 64, 20);
                        if (game.buttons[7].hitTest(game.drawer)) {
                           this.cursor = tab;
                        } else if (game.buttons[7].touched) {
                           this.cursor = tab;
                           this.pointerMode = 1;
                        }
                     }

                     for (int tab = 0; tab < 6; tab++) {
                        this.slots[tab].disable();
                     }

                     this.slots[this.cursor].enable();
                     if (tabFocused) {
                        this.slots[this.cursor].enabled = false;
                     }

                     if (this.phase != 1) {
                        for (int slot = 0; slot < 10; slot++) {
                           if (this.slots[slot] != null && this.slots[slot].enabled) {
                              this.selectedIndex = this.slots[slot].findTouchedItem(game.drawer);
                              if (this.selectedIndex >= 0) {
                                 this.selectedId = this.slots[slot].getValue(this.selectedIndex, 0);
                                 // Column 6 is kept so the cost cap below can read this entry's
                                 // row in battleEngine.itemTable.
                                 this.goodsIndex = this.slots[slot].getValue(this.selectedIndex, 6);
                                 this.selectedSlot = slot;
                                 game.currentQuantity = this.slots[slot].getValue(this.selectedIndex, 5);
                                 action = 2;
                                 break;
                              }
                           }
                        }
                     }

                     if (this.computeCostExcept(game, -1) > 0 && game.buttons[4].hitTest(game.drawer)) {
                        game.playSe(1);
                        action = 3;
                     }

                     if (action == 1) {
                        if (game.actionPressed && this.phase == 0) {
                           this.phase = 1;
                           this.subOption = 0;
                           break;
                        }

                        for (int slot = 0; slot < 10; slot++) {
                           if (this.slots[slot] != null) {
                              this.slots[slot].clearItems();
                              this.slots[slot] = null;
                           }
                        }

                        this.cooldown = 10;
                     }

                     if (action == 2) {
                        int balance = game.points;
                        int index = this.selectedIndex;
                        int slotIndex = this.selectedSlot;
                        // Points minus the rest of the order, divided by the unit price. Every
                        // entry with the same item id is left out, so the same item listed in
                        // other tabs is not counted against itself. Example: 1000 points, 300 in
                        // other picks and price 70 give 10.
                        game.maxIndex = (balance - this.computeCostExcept(game, game.battleEngine.itemTable[this.goodsIndex][0]))
                           / game.battleEngine.itemTable[this.goodsIndex][1];
                        // Item ids below 1000 also count equipped copies against the column 8 cap.
                        // Example: 3 owned + 10 + 2 equipped >= a cap of 12 gives 12 - 3 - 2 = 7;
                        // ids of 1000 or more count only owned copies.
                        if (game.battleEngine.itemTable[this.goodsIndex][0] < 1000) {
                           if (game.goodsCounts[this.goodsIndex]
                                 + game.maxIndex
                                 + game.countEquipped(game.battleEngine.itemTable[this.goodsIndex][0])
                              >= game.battleEngine.itemTable[this.goodsIndex][8]) {
                              game.maxIndex = game.battleEngine.itemTable[this.goodsIndex][8]
                                 - game.goodsCounts[this.goodsIndex]
                                 - game.countEquipped(game.battleEngine.itemTable[this.goodsIndex][0]);
                           }
                        } else if (game.goodsCounts[this.goodsIndex] + game.maxIndex >= game.battleEngine.itemTable[this.goodsIndex][8]) {
                           game.maxIndex = game.battleEngine.itemTable[this.goodsIndex][8] - game.goodsCounts[this.goodsIndex];
                        }

                        // A non-positive result leaves the picker closed, just as in the buy flow.
                        if (game.maxIndex <= 0) {
                           break;
                        }

                        for (int slot = 0; slot < 10; slot++) {
                           if (this.slots[slot] != null) {
                              this.slots[slot].enabled = false;
                           }
                        }

                        this.step = 2;
                        this.selectWindow = game.buildLayout(13);
                     }

                     if (action == 3) {
                        for (int slot = 0; slot < 10; slot++) {
                           if (this.slots[slot] != null && this.slots[slot].enabled) {
                              this.slots[slot].enabled = false;
                              this.selectedSlot = slot;
                           }
                        }

                        if (this.sellMode == 0) {
                           game.confirmDialog = game.buildTextWindow(0, "\u9078\u629e\u3057\u305f\u5546\u54c1\u3092\u8cfc\u5165\u3057\u307e\u3059\u304b\uff1f");
                           game.confirmDialog.setItemText(0, "\u30ad\u30e3\u30f3\u30bb\u30eb");
                           game.confirmDialog.setItemText(1, "\u8cfc\u5165");
                        }

                        if (this.sellMode == 1) {
                           game.confirmDialog = game.buildTextWindow(0, "\u9078\u629e\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u3092\u58f2\u5374\u3057\u307e\u3059\u304b\uff1f");
                           game.confirmDialog.setItemText(0, "\u30ad\u30e3\u30f3\u30bb\u30eb");
                           game.confirmDialog.setItemText(1, "\u58f2\u5374");
                        }

                        this.step = 3;
                     }
                     break;
                  }
                  case 2: {
                     int result = 0;
                     if (this.selectWindow != null) {
                        int touched = this.selectWindow.findTouchedItem(game.drawer);
                        if (touched >= 0) {
                           int quantity = this.selectWindow.getValue(touched, 0);
                           this.slots[this.selectedSlot].setValue(this.selectedIndex, 5, quantity);

                           // keep the quantities of the combined list and the category lists in step
                           for (int item = 0; item < this.slots[0].getItemCount(); item++) {
                              for (int tab = 1; tab < 6; tab++) {
                                 for (int entry = 0; entry < this.slots[tab].getItemCount(); entry++) {
                                    if (this.slots[0].getValue(item, 0) == this.slots[tab].getValue(entry, 0)) {
                                       if (this.selectedSlot == 0) {
                                          this.slots[tab].setValue(entry, 5, this.slots[0].getValue(item, 5));
                                       } else {
                                          this.slots[0].setValue(item, 5, this.slots[tab].getValue(entry, 5));
                                       }
                                    }
                                 }
                              }
                           }

                           result = 2;
                        }
                     }

                     if (game.isOnScreen(this.selectWindow)) {
                        result = 1;
                     }

                     if (result == 1 || result == 2) {
                        if (this.selectWindow != null) {
                           this.selectWindow.clearItems();
                           this.selectWindow = null;
                        }

                        this.slots[this.selectedSlot].enabled = true;
                        this.step = 1;
                     }
                     break;
                  }
                  // Only the buying message is used here, since nothing in bulk mode changes
                  // sellMode from the 0 that reset sets.
                  case 3: {
                     game.confirmDialog.updateScroll(game.drawer);
                     if (game.confirmDialog.findTouchedItem(game.drawer) >= 0) {
                        int choice = game.confirmDialog.getSelectedValue();
                        game.message2 = null;
                        game.confirmDialog.disable();
                        game.confirmDialog = null;
                        if (choice == 0) {
                           game.initTextPanel("\u5546\u54c1\u3092\u8cfc\u5165\u3057\u307e\u3057\u305f", true);
                           this.step = 4;
                        } else {
                           this.slots[this.selectedSlot].enabled = true;
                           this.step = 1;
                        }
                     }
                     break;
                  }
                  case 4:
                     if (!game.textPanelOpen) {
                        int currentSellMode = this.sellMode;
                        // chargeCost adds the quantities to goodsCounts and deducts their cost
                        // from points; pass -1 then rebuilds the six lists with fresh quantities
                        // in this same frame.
                        this.chargeCost(game);
                        this.step = 0;
                        pass = -1;
                     }
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Starts a session: reset releases any earlier lists, then mode is stored and the flags set, so
    * update handles step 0 on its next call.
    */
   public final void open(GameScreen game, int mode) {
      this.reset();

      this.mode = mode;
      if (this.mode == this.modeNone) {
         QuestTable quests = game.questTable;
         boolean added = false;

         // Scans quest indices 0..999. A quest is added when flag 2300 + q is set and flags 2400 +
         // q, 2500 + q and 2600 + q are all clear; setting 2400 + q stops it from being added on
         // later opens.
         for (int quest = 0; quest < 1000; quest++) {
            if (!game.hud.isFlagSet(quest + 2600)
               && !game.hud.isFlagSet(quest + 2400)
               && !game.hud.isFlagSet(quest + 2500)
               && game.hud.isFlagSet(quest + 2300)) {
               quests.shortTable[quest][1] = 1;
               game.setFlagBit(true, quest + 2400);
               int[][] table = game.questTable.statTable;
               added = true;
            }
         }

         // The notice appears at most once per open, however many quests were added.
         if (added) {
            game.initTextPanel("\u4f9d\u983c\u304c\u8ffd\u52a0\u3055\u308c\u307e\u3057\u305f", true);
         }

         this.selectWindow = game.buildLayout(7);
      }

      this.step = 0;
      this.active = true;
      this.open = true;
      this.cooldown = 0;
   }

   /**
    * Totals bulk-order cost over slots 1..9 at itemTable[goods][1] per unit, skipping every entry
    * whose item id equals exceptId; -1 skips nothing. Slot 0 is left out for the same mirroring
    * reason as in chargeCost.
    */
   public final int computeCostExcept(GameScreen game, int exceptId) {
      int total = 0;

      for (int slot = 1; slot < 10; slot++) {
         if (this.slots[slot] != null) {
            for (int entry = 0; entry < this.slots[slot].getItemCount(); entry++) {
               if (exceptId != this.slots[slot].getValue(entry, 0)) {
                  int goods = this.slots[slot].getValue(entry, 6);
                  int quantity = this.slots[slot].getValue(entry, 5);
                  total += game.battleEngine.itemTable[goods][1] * quantity;
               }
            }
         }
      }

      return total;
   }
}
