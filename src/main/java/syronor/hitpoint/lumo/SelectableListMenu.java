/*
 * Draws and drives a paged grid of selectable entries whose look and input handling all switch on
 * a numeric menu type kept in the grid's start index. drawBackground places frames, captions or a
 * scene's panel and sets the clipping region, while drawCell, drawItem and drawIconCell render
 * single entries and drawScrollbar, drawOverlay and drawSelection add frames, captions and the
 * scroll bar. drawCell and drawItem share the drawState sprite: they set its pulsing and touched
 * flags, apply its scale, draw, then clear the flags and reset the colour to white. updateScroll
 * turns directional input into row and column moves with key repeat, and findTouchedItem turns a
 * confirm press into a chosen index. The holdFrames countdown in updateScroll is what lets
 * findTouchedItem accept confirm.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.PagedGrid;
import jp.co.cymevan.library.SpriteManager;

/**
 * A PagedGrid whose drawing and input behaviour is chosen by getMenuType(); many types hand
 * rendering to menus held by GameScreen. drawState must be created through onInitialized before
 * any draw method runs, since drawCell and drawItem dereference it unconditionally.
 */
public final class SelectableListMenu extends PagedGrid
{
	public int[] cursorSlots = new int[10];
	/**
	 * Per-entry scratch sprite: onInitialized creates it once, and each cell or item draw sets its
	 * flags, calls applyScale on game.painter, and clears pulsing and touched before returning so
	 * they do not carry into the next entry.
	 */
	public ActorSprite drawState = null;
	/**
	 * When true, pressing up on the top row in updateScroll requests exit instead of wrapping to
	 * the bottom row; menu type 26 ignores it.
	 */
	public boolean canExit = false;
	/**
	 * Set by updateScroll when an exit is requested; drawCell then stops pulsing the selected cell
	 * and stops drawing the selection sprite over it.
	 */
	public boolean exitRequested = false;
	GlCanvas painter;
	GameScreen game;
	private int holdFrames;
	private boolean redrawNeeded;
	/**
	 * Frames that a direction or reset has been held. Once it reaches 15, a held direction counts
	 * as a press and the counter drops by 4. It then climbs back to 15 after four more frames, so
	 * a held key fires after 15 frames and then every 4 frames.
	 */
	private int repeatDelay;
	/**
	 * Read only by drawScrollbar; drawOverlay uses a fixed gap of 10 instead.
	 */
	private int labelOffset;
	
	/**
	 * painter is the canvas for this list's own drawing, and game supplies images, fonts, sounds,
	 * input and the scene menus that many types hand rendering to.
	 */
	public SelectableListMenu(GameScreen game1, GlCanvas painter1)
	{
		painter = painter1;
		game = game1;
		repeatDelay = 0;
		// Confirm is ignored by findTouchedItem until updateScroll has counted this down to zero, so
		// a press that opened the menu is not taken as a choice in the first two frames.
		holdFrames = 2;
		canExit = false;
		exitRequested = false;
		// Horizontal gap between the list's right edge and the scroll bar drawn in drawScrollbar;
		// shiftScrollBar and hideScrollBar overwrite it.
		labelOffset = 10;
	}
	
	@Override
	public final int findLongPressedItem(final SpriteManager manager, final int x)
	{
		return super.findLongPressedItem(manager, x);
	}
	
	/**
	 * Chooses by menu type what goes behind the list. Cases that return set their own clipping
	 * region or, as for type 20, none at all. Cases that break fall through to the shared
	 * setViewRegion with the list's exact bounds at the end.
	 */
	@Override
	public final void drawBackground(final int x, final int y, final int width, final int height)
	{
		redrawNeeded = false;
		switch (getMenuType())
		{
			// Dark backdrop 10 pixels larger on every side, widened by flingLimit. With width 400
			// and flingLimit 0 the rectangle is 420 wide, starting at x - 10.
			case 0:
			case 16:
				painter.setColorRgb(32, 32, 32);
				painter.fillRect((float)(x - 10), (float)(y - 10), (float)(width + 20 + flingLimit), (float)(height + 20));
				break;
			// These types share the two-frame layout of types 1 to 5, 24 and 32 below.
			case 6:
			case 7:
			case 8:
			case 9:
			case 28:
				if (getMenuType() == 28)
				{
					getItemCount();
				}
				// fall through
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 24:
			case 32:
			{
				// With gapY 10, frameInset is 52 and rowOffset is 20. The upper frame then starts
				// at x - 52 and y - 142 and is width + 112 wide.
				final int frameInset = gapY * 2 + 32;
				final int rowOffset = gapY * 2;
				painter.setColorRgb(255, 255, 255);
				// Types 3, 4, 8 and 9 get an upper frame raised a further 42 pixels and one
				// frameInset narrower.
				if (getMenuType() != 3 && getMenuType() != 8 && getMenuType() != 9 && getMenuType() != 4)
				{
					game.drawFrame(x + 0 - frameInset, y - 122 - rowOffset, frameInset * 2 + (width + 0) + 8);
				}
				else
				{
					game.drawFrame(x + 0 - frameInset, y - 122 - rowOffset - 42, frameInset * 1 + (width + 0) + 8);
				}
				// The lower frame sits just above the list, at y - rowOffset + 12.
				game.drawFrame(x, y - rowOffset + 12, width);
				final int gap = gapY * 2;
				// The caption below is drawn only when the list is empty; with entries present
				// this branch adds nothing after the frames.
				if (getItemCount() > 0)
				{
					getValue(getSelectedIndex(), 3);
					if (getMenuType() != 32 && getMenuType() != 3 && getMenuType() != 8 && getMenuType() != 9 && game.items[getValue(getSelectedIndex(), 0)] != null)
					{
						getMenuType();
					}
					if (getMenuType() == 24 && getValue(getSelectedIndex(), 5) > 0)
					{
					}
				}
				else
				{
					// Places the caption halfway into the gap above the upper frame; with gapY
					// 10, gap is 20 and textY is y - 132.
					final int textY = gap / 2 + (y - gap - 122);
					game.setColorScheme(0);
					// Types 3, 8 and 9 show the second empty-list caption, and every other type in
					// this group shows the first.
					if (getMenuType() != 3 && getMenuType() != 8 && getMenuType() != 9)
					{
						painter.drawText("\u30a2\u30a4\u30c6\u30e0\u306a\u3057", x, textY, 0);
					}
					else
					{
						painter.drawText("\u9b54\u661f\u77f3\u306a\u3057", x, textY, 0);
					}
				}
				// The region is set after the frames so that the entries drawn later clip to the
				// list bounds.
				painter.setViewRegion(x, y, width, height);
				return;
			}
			// Describes the selected skill. Column 0 indexes game.skills, column 1 is the icon,
			// column 2 the grade, and column 6 the level stored from zero. A column 6 value of 2
			// gives the title name + "Lv.3".
			case 10:
			{
				final int frameInset = gapY * 2 + 32;
				final int rowOffset = gapY * 2;
				painter.setColorRgb(255, 255, 255);
				game.drawFrame(x, y - rowOffset + 12, width);
				game.drawFrame(x + 0 - frameInset, y - 122 - rowOffset, frameInset * 2 + (width + 0) + 8);
				final int gap = gapY * 2;
				// Uses the same caption height as the empty-list text in the frame layout above.
				final int textY = y - gap - 122 + gap / 2;
				if (getItemCount() > 0)
				{
					final int iconId = getValue(getSelectedIndex(), 1);
					final int level = getValue(getSelectedIndex(), 6) + 1;
					final String title = game.skills[getValue(getSelectedIndex(), 0)].name + "Lv." + level;
					final String description = game.skills[getValue(getSelectedIndex(), 0)].description;
					final int gradeId = getValue(getSelectedIndex(), 2);
					game.drawSkillInfo(iconId, title, description, gradeId, x, textY);
					// Each of the 17 rows places a label at x 770 and its value at x 920, 25
					// pixels apart from y 10 down to y 410, in the small font. The default font is
					// restored afterwards.
					if (BuildInfo.debugEnabled)
					{
						// skill parameter dump
						painter.setColorRgb(255, 0, 0);
						game.setSmallFont();
						game.drawText("\u7269\u7406\u5a01\u529b    :", 770, 10, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].physicalPower, 920, 10, 0);
						game.drawText("\u8a08\u7b97\u5f0f      :", 770, 35, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].formula, 920, 35, 0);
						game.drawText("\u5c5e\u6027        :", 770, 60, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].attribute, 920, 60, 0);
						game.drawText("\u52b9\u679c\u5bfe\u8c61    :", 770, 85, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].effectTarget, 920, 85, 0);
						game.drawText("\u52b9\u679c\u7bc4\u56f2    :", 770, 110, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].effectRange, 920, 110, 0);
						game.drawText("\u601d\u8003\u7528      :", 770, 135, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].aiWeight, 920, 135, 0);
						game.drawText("\uff74\uff8c\uff6a\uff78\uff84\u756a\u53f7   :", 770, 160, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].effectId, 920, 160, 0);
						game.drawText("\u8868\u793a\u7bc4\u56f2    :", 770, 185, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].displayRange, 920, 185, 0);
						game.drawText("\u52b9\u679c        :", 770, 210, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].effect, 920, 210, 0);
						game.drawText("\u52b9\u679c\u6210\u529f(%) :", 770, 235, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].effectSuccessRate, 920, 235, 0);
						game.drawText("\u72b6\u614b\uff74\uff8c\uff6a\uff78\uff84   :", 770, 260, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].statusEffect, 920, 260, 0);
						game.drawText("\uff78\uff98\uff83\uff68\uff76\uff99\u7387(%) :", 770, 285, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].criticalRate, 920, 285, 0);
						game.drawText("\u547d\u4e2d\u7387(%)   :", 770, 310, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].hitRate, 920, 310, 0);
						game.drawText("\u8ffd\u52a0\u6280      :", 770, 335, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].extraSkill, 920, 335, 0);
						game.drawText("\u5a01\u529b\u2606      :", 770, 360, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].powerStars, 920, 360, 0);
						game.drawText("\u653b\u6483\u79fb\u52d5\u65b9\u6cd5:", 770, 385, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].attackMovement, 920, 385, 0);
						game.drawText("\u884c\u52d5\uff79\uff9e\uff70\uff7c\uff9e\uff80\uff9e\uff92:", 770, 410, 0);
						game.drawText("" + game.skills[getValue(getSelectedIndex(), 0)].actionGauge, 920, 410, 0);
						game.setDefaultFont();
					}
				}
				painter.setViewRegion(x, y, width, height);
				return;
			}
			// The backdrop reaches 50 pixels left and 15 pixels up and down. The clipping region
			// sits one pixel inside it on every side: x - 49 against x - 50, and a width 2
			// smaller.
			case 12:
			case 15:
			case 19:
				painter.setColorRgb(32, 32, 32);
				painter.fillRect((float)(x - 50), (float)(y - 15), (float)(flingLimit + width + 50), (float)(height + 30));
				painter.setViewRegion(x - 49, y - 14, flingLimit + width + 48, height + 28);
				return;
			case 13:
				getItemCount();
				break;
			// Type 20 returns without setting any clipping region.
			case 20:
				return;
			case 21:
				getItemCount();
				break;
			case 22:
			case 27:
				painter.setViewRegion(x, y, width, height);
				return;
			// Calls refreshStatus only when the list has at least one entry.
			case 23:
				if (getItemCount() > 0)
				{
					getValue(getSelectedIndex(), 0);
					game.refreshStatus();
				}
				painter.setViewRegion(x, y, width, height);
				return;
			// The clipping region is widened by 200 pixels on each side, so type 26 entries can be
			// drawn outside the list bounds.
			case 26:
				painter.setViewRegion(x - 200, y, width + 400, height);
				return;
			// Sets a translucent colour and calls beginDraw, then restores opaque black for what
			// follows. Animation frame 12 is drawn only when game.stateCode is 0.
			case 29:
				painter.setColor(0, 0, 10, 180);
				painter.beginDraw();
				painter.setColor(0, 0, 0, 255);
				if (game.stateCode == 0)
				{
					game.animFrames[12].draw(game.painter, game.images[17]);
				}
				painter.setViewRegion(x, y, width, height);
				return;
			case 30:
				painter.setColor(0, 0, 10, 80);
				painter.beginDraw();
				painter.setColor(0, 0, 0, 255);
				break;
			// Draws the name of the selected entry 42 pixels above the list. Column 0 of the
			// selected entry must index a non-null entry in game.items.
			case 33:
				game.setColorScheme(0);
				painter.drawText(game.items[getValue(getSelectedIndex(), 0)].nameLabel, x, y - 42, 0);
				break;
			case 38:
				game.listMenu.setClipRegion(x, y, width, height);
				return;
			case 39:
				game.listMenu.drawDungeonHeader(x, y, width, height);
				return;
			// Fixed 775 by 355 panel at x - 50, y - 25. The footer sits 5 pixels under the panel,
			// with the count text unitCount/unitCapacity at the panel's right edge. The hint text
			// depends on savedN, where 0 selects the first string. The list clips 5 pixels below
			// the panel top and is 335 tall.
			case 44:
			{
				final ClassEnhanceScene classMenu = game.classMenu;
				final int left = x - 50;
				final int top = y - 25;
				classMenu.screen.drawSpriteAt(left, top, 775, 355);
				final int unitCount = classMenu.screen.getUnitCount();
				final int unitCapacity = classMenu.screen.getSlotCapacity();
				final int footerY = top + 355 + 5;
				final String countText = unitCount + "/" + unitCapacity;
				classMenu.screen.setCaptionFont();
				classMenu.screen.drawText(countText, left + 775, footerY, 4);
				final int hintX = left + 387 + 40;
				final String hint = classMenu.savedN == 0 ? "\u203b\u9577\u62bc\u3057\u3067\u30af\u30e9\u30b9\u8a73\u7d30"
						: "\u203bHold for class details";
				classMenu.screen.setSmallFont();
				classMenu.screen.drawText(hint, hintX, footerY, 0);
				classMenu.view.setViewRegion(left, top + 5, 775, 335);
				return;
			}
			case 45:
				game.classMenu.drawMaterialDialog(x, y, width, height);
				return;
			case 46:
				game.infoMenu.view.setViewRegion(x, y, width, height);
				return;
			// Same layout as type 44 but sized from the list. With width 600 and height 300 the
			// panel is 706 by 380 at x - 53, y - 40, and the footer is at top + 385. The list
			// clips from top + 20 with height 340. savedN 0 selects the same hint as type 44,
			// though the ternary is written the other way round.
			case 47:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				final int left = x - 53;
				final int top = y - 40;
				final int panelWidth = width + 106;
				final int panelHeight = height + 80;
				infoMenu.screen.drawSpriteAt(left, top, panelWidth, panelHeight);
				final int footerY = top + panelHeight + 5;
				getSelectedIndex();
				final int unitCount = infoMenu.screen.getUnitCount();
				final int unitCapacity = infoMenu.screen.getSlotCapacity();
				infoMenu.screen.setCaptionFont();
				final String countText = unitCount + "/" + unitCapacity;
				infoMenu.screen.drawText(countText, left + panelWidth, footerY, 4);
				final int hintX = panelWidth / 2 + left + 60;
				final String hint = infoMenu.savedN != 0 ? "\u203bHold for class details"
						: "\u203b\u9577\u62bc\u3057\u3067\u30af\u30e9\u30b9\u8a73\u7d30";
				infoMenu.screen.setSmallFont();
				infoMenu.screen.drawText(hint, hintX, footerY, 0);
				infoMenu.view.setViewRegion(left, top + 20, panelWidth, panelHeight - 40);
				return;
			}
			// Types 48 and 49 clip 10 pixels higher than the list bounds.
			case 48:
				painter.setViewRegion(x, y - 10, width, height);
				return;
			case 49:
				painter.setViewRegion(x, y - 10, width, height);
				return;
			case 51:
				game.drawPanel(1, x, y, width, height);
				break;
			// The page counter is 1-based: selected index 0 of 12 entries reads "1/12". It is
			// drawn at the panel's right edge, 5 pixels below the 710 by 350 panel.
			case 52:
			{
				final MuseumScene encyclopediaMenu = game.encyclopediaMenu;
				final int left = x - 40;
				final int top = y - 25;
				encyclopediaMenu.screen.drawSpriteAt(left, top, 710, 350);
				encyclopediaMenu.screen.setCaptionFont();
				final String pageText = getSelectedIndex() + 1 + "/" + getItemCount();
				encyclopediaMenu.screen.drawText(pageText, left + 710, top + 350 + 5, 4);
				encyclopediaMenu.view.setViewRegion(left, top + 5, 710, 330);
				return;
			}
			// Stores the enlarged panel bounds in the scene, which then reads them, and clips to
			// the same rectangle: 15 pixels further left and 10 higher.
			case 53:
			{
				final MuseumScene encyclopediaMenu = game.encyclopediaMenu;
				encyclopediaMenu.panelX = x - 15;
				encyclopediaMenu.panelY = y - 10;
				encyclopediaMenu.panelWidth = width + 15;
				encyclopediaMenu.panelHeight = height + 10;
				encyclopediaMenu.view.setViewRegion(x - 15, y - 10, width + 15, height + 10);
				return;
			}
			// Hands the list bounds to the scene: width and height are stored in its pageX and
			// pageY fields.
			case 56:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				infoMenu.menuX = x;
				infoMenu.menuY = y;
				infoMenu.pageX = width;
				infoMenu.pageY = height;
				infoMenu.view.setViewRegion(x, y, width, height);
				return;
			}
			case 57:
				game.infoMenu.view.setViewRegion(x, y, width, height);
				return;
			case 58:
				game.infoMenu.view.setViewRegion(x, y - 10, width, height);
				return;
			case 59:
				game.infoMenu.view.setViewRegion(x, y, width, height);
				return;
			case 60:
				game.infoMenu.view.setViewRegion(x, y - 10, width, height);
				return;
			// The gift box types mirror types 57 and 58, clipping on the gift box scene's view,
			// with type 63 raised by 10.
			case 62:
				game.giftBoxMenu.view.setViewRegion(x, y, width, height);
				return;
			case 63:
				game.giftBoxMenu.view.setViewRegion(x, y - 10, width, height);
				return;
			// Type 64 draws its background through game.gridMenu and sets no clipping region here.
			case 64:
				game.gridMenu.drawBackground(this, x, y);
				return;
			default:
				break;
		}
		painter.setViewRegion(x, y, width, height);
	}
	
	/**
	 * Draws one icon cell. It works out a zoom from touch state, draws the monster image from
	 * column 2, then overlays the selection sprite and per-type decorations, and finally resets
	 * the shared draw state.
	 */
	@Override
	public final void drawCell(final int x, final int y, final int width, final boolean touched, final boolean selected)
	{
		// A selected cell pulses unless an exit has been requested.
		if (selected && !exitRequested)
		{
			drawState.pulsing = true;
		}
		// Normal cells draw at zoom 1.0. A touched cell squares drawState.zoom less 0.05, so 1.05
		// gives 1.0 and 1.15 gives about 1.21. Type 10 starts at 0.52, and touched cells use
		// drawState.zoom less 0.48, which gives 0.52 again at zoom 1.0.
		float zoom = 1.0f;
		if (getMenuType() == 10)
		{
			zoom = 0.52f;
			if (touched)
			{
				drawState.touched = touched;
				drawState.updateZoom();
				zoom = drawState.zoom - 0.48000002f;
			}
		}
		else if (touched)
		{
			drawState.touched = touched;
			drawState.updateZoom();
			zoom = (drawState.zoom - 0.05f) * (drawState.zoom - 0.05f);
		}
		// Type 10 marks cells whose column 9 is zero or less as highlighted. This lasts only until
		// the image is drawn and is cleared below so it cannot leak into the next cell.
		if (getMenuType() == 10 && getValue(getCurrentItem(), 9) <= 0)
		{
			drawState.highlighted = true;
		}
		drawState.applyScale(game.painter);
		// Images are centred 36 pixels into the cell, and a negative column 2 draws none. Type 33
		// uses drawMonster, while every other type uses drawMonsterAlpha.
		if (getMenuType() == 23)
		{
			if (getValue(getCurrentItem(), 2) >= 0)
			{
				game.drawMonsterAlpha(getValue(getCurrentItem(), 2), x + 36, y + 36, zoom, 3);
			}
		}
		else
		{
			final int imageId = getValue(getCurrentItem(), 2);
			if (imageId >= 0)
			{
				if (getMenuType() == 33)
				{
					game.drawMonster(imageId, x + 36, y + 36, zoom, 3);
				}
				else
				{
					game.drawMonsterAlpha(imageId, x + 36, y + 36, zoom, 3);
				}
			}
		}
		if (getMenuType() == 10)
		{
			drawState.highlighted = false;
		}
		// The selection sprite can be drawn up to three times on one cell: for the selection, for
		// the active slot in type 23, and for a positive column 5 in the listed types.
		if (selected && !exitRequested)
		{
			game.drawSpriteAlpha(x + 36, y + 36, zoom);
		}
		if (getMenuType() == 23 && getValue(getCurrentItem(), 2) >= 0 && game.activeSlot == getCurrentItem())
		{
			game.drawSpriteAlpha(x + 36, y + 36, zoom);
		}
		if ((getMenuType() == 7 || getMenuType() == 6 || getMenuType() == 28 || getMenuType() == 8 || getMenuType() == 9) && getValue(getCurrentItem(), 5) > 0)
		{
			game.drawSpriteAlpha(x + 36, y + 36, zoom);
		}
		switch (getMenuType())
		{
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 24:
			case 28:
			{
				// Types 6 to 9 and 28 draw effect 3 at the cell's left edge, 72 pixels down, with
				// value 8. Types 5 and 24 draw it at x + 72, y + 72 with value 12. Type 4 does the
				// same only when column 1 is positive.
				if (getMenuType() != 7 && getMenuType() != 9 && getMenuType() != 28)
				{
					if (getMenuType() != 6 && getMenuType() != 8)
					{
						if (getMenuType() == 4)
						{
							if (getValue(getCurrentItem(), 1) > 0)
							{
								game.drawEffect(3, getValue(getCurrentItem(), 1), x + 72, y + 72, 12);
							}
							break;
						}
						game.drawEffect(3, getValue(getCurrentItem(), 1), x + 72, y + 72, 12);
						break;
					}
					game.drawEffect(3, getValue(getCurrentItem(), 1), x, y + 72, 8);
					break;
				}
				game.drawEffect(3, getValue(getCurrentItem(), 1), x, y + 72, 8);
				if (getValue(getCurrentItem(), 5) > 0)
				{
				}
				break;
			}
			// Column 7 is the star count, drawn 8 pixels apart from x along the cell's top. Three
			// stars land at x, x + 8 and x + 16.
			case 10:
			{
				final int starCount = getValue(getCurrentItem(), 7);
				getValue(getCurrentItem(), 7);
				for (int star = 0; star < starCount; star++)
				{
					painter.drawTextureAt(game.images[86], star * 8 + x, y, 0);
				}
				game.drawEffect(2, getValue(getCurrentItem(), 0), x, y + 30, 0);
				break;
			}
			// The HUD flags are indexed by column 0 plus a fixed offset, so entry 7 checks flags
			// 2507 and 2707. Image 124 appears when the first flag is set, and image 128 appears
			// when the second is clear.
			case 13:
				if (game.hud.isFlagSet(getValue(getCurrentItem(), 0) + 2500))
				{
					painter.drawTextureAt(game.images[124], x, y, 0);
				}
				else
				{
					game.hud.isFlagSet(getValue(getCurrentItem(), 0) + 2600);
				}
				if (!game.hud.isFlagSet(getValue(getCurrentItem(), 0) + 2700))
				{
					painter.drawTextureAt(game.images[128], x, y, 0);
				}
				break;
			case 25:
				game.drawEffect(3, getValue(getCurrentItem(), 0), x, y, 0);
				break;
			case 33:
				// The effect value comes from game.itemStock, indexed by column 0, not from the
				// column itself.
				game.drawEffect(3, game.itemStock[getValue(getCurrentItem(), 0)], x + 72, y + 72, 12);
				break;
			case 44:
			{
				final ClassEnhanceScene classMenu = game.classMenu;
				final BattleStats unit = classMenu.units[getValue(getCurrentItem(), 0)];
				classMenu.screen.drawUnit(unit, x, y);
				break;
			}
			case 45:
				game.classMenu.drawListItem(this, x, y);
				break;
			case 47:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				final BattleStats unit = infoMenu.screen.enemies[getValue(getCurrentItem(), 0)];
				infoMenu.screen.drawUnit(unit, x, y);
				break;
			}
			// Entries that are not unlocked are drawn at 0.35 brightness between saveColor and
			// restoreColor. Both isEntryUnlocked calls must give the same answer so that each save
			// is matched by a restore. Image 83 is centred on the cell 5 pixels above it when
			// checkFlag9 holds.
			case 52:
			{
				final MuseumScene encyclopediaMenu = game.encyclopediaMenu;
				final int centerX = width / 2 + x;
				final int entry = getValue(getCurrentItem(), 0);
				if (!encyclopediaMenu.screen.isEntryUnlocked(entry))
				{
					encyclopediaMenu.view.saveColor();
					encyclopediaMenu.view.scaleBrightness(0.35f);
				}
				encyclopediaMenu.screen.drawEntryImage(entry, x, y);
				if (encyclopediaMenu.screen.checkFlag9(entry))
				{
					final BitmapBuffer newMark = encyclopediaMenu.screen.getButtonImage(83);
					encyclopediaMenu.view.drawTextureAt(newMark, centerX, y - 5, 3);
				}
				if (!encyclopediaMenu.screen.isEntryUnlocked(entry))
				{
					encyclopediaMenu.view.restoreColor();
				}
				break;
			}
			case 64:
				game.gridMenu.drawCell(this, x, y);
				break;
			default:
				break;
		}
		// Clears the per-entry flags and resets the colour to white so the next cell starts from a
		// known state.
		drawState.touched = false;
		drawState.pulsing = false;
		game.painter.setColorRgb(1.0f, 1.0f, 1.0f);
	}
	
	/**
	 * Runs once per update: counts down holdFrames, clamps the selection, maps held and pressed
	 * directions to one move, applies the move with wrapping or paging, keeps the selected row
	 * visible, then lets PagedGrid update. It plays sound 0 when the selected index changed.
	 */
	@Override
	public final void updateScroll(final SpriteManager manager)
	{
		// The countdown runs even when the list is empty or disabled, since it comes before both
		// early returns.
		if (holdFrames > 0)
		{
			--holdFrames;
		}
		if (getItemCount() == 0)
		{
			return;
		}
		// Keeps the selection inside a list that has shrunk: with 5 entries and selected index 7,
		// the selection becomes 4.
		if (getSelectedIndex() >= getItemCount())
		{
			setSelectedIndex(getItemCount() - 1);
		}
		final int selectedIndex = getSelectedIndex();
		// Direction codes are -1 for none, 0 for down, 1 for up, 2 for left and 3 for right. Later
		// checks overwrite earlier ones, so vertical beats horizontal and down beats up.
		int direction = -1;
		if (!enabled)
		{
			return;
		}
		// The reset button also keeps the repeat counter running, although reset itself moves
		// nothing here.
		if (game.isLeftHeld() || game.isRightHeld() || game.isUpHeld() || game.isDownHeld() || game.isResetPressed())
		{
			++repeatDelay;
		}
		else
		{
			repeatDelay = 0;
		}
		// Type 22 ignores left and right.
		if (getMenuType() != 22)
		{
			if (game.isLeftPressed() || game.isLeftHeld() && repeatDelay >= 15)
			{
				direction = 2;
			}
			if (game.isRightPressed() || game.isRightHeld() && repeatDelay >= 15)
			{
				direction = 3;
			}
		}
		if (game.isUpPressed() || game.isUpHeld() && repeatDelay >= 15)
		{
			direction = 1;
		}
		if (game.isDownPressed() || game.isDownHeld() && repeatDelay >= 15)
		{
			direction = 0;
		}
		if (repeatDelay >= 15)
		{
			repeatDelay -= 4;
		}
		// Moving down past the last entry in a column wraps to row 0. With 3 columns and 7
		// entries, down from index 5 (row 1, column 2) tries index 8 and wraps to row 0. Type 26
		// wraps to row 2 instead and keeps scrollRow two rows above the selection.
		if (direction == 0)
		{
			++selectedRow;
			if (getMenuType() == 26)
			{
				if (selectedColumn + selectedRow * columns >= getItemCount())
				{
					selectedRow = 2;
				}
				scrollRow = selectedRow - 2;
			}
			else if (selectedColumn + selectedRow * columns >= getItemCount())
			{
				selectedRow = 0;
			}
		}
		else if (direction == 1)
		{
			// Type 26 treats row 2 as its top. Moving up from there wraps to the last row that
			// holds the current column.
			if (getMenuType() == 26)
			{
				if (selectedRow > 2)
				{
					--selectedRow;
				}
				else
				{
					// Overshoots well past the end, then walks back to the last row holding this
					// column. With 3 columns, 7 entries and column 1, the row jumps by 9 and then
					// steps down until index 4 on row 1 is valid.
					selectedRow += getItemCount() / columns * columns + columns;
					while (selectedColumn + selectedRow * columns >= getItemCount())
					{
						--selectedRow;
					}
				}
				scrollRow = selectedRow - 2;
			}
			else if (selectedRow > 0)
			{
				--selectedRow;
			}
			else if (canExit)
			{
				exitRequested = true;
				game.playSe(0);
			}
			else
			{
				selectedRow += getItemCount() / columns * columns + columns;
				while (selectedColumn + selectedRow * columns >= getItemCount())
				{
					--selectedRow;
				}
			}
		}
		else if (direction == 2)
		{
			if (selectedColumn > 0)
			{
				--selectedColumn;
			}
			else if (columns >= 2)
			{
				selectedColumn = columns - 1;
				while (selectedColumn + selectedRow * columns >= getItemCount())
				{
					--selectedColumn;
				}
			}
			else if (scrollRow == 0)
			{
				selectedColumn = 0;
				selectedRow = 0;
			}
			else
			{
				this.scrollByRows(-visibleRows);
			}
		}
		else if (direction == 3)
		{
			// Right moves only when the selection is not already on the last entry; on the last
			// entry it resets the column to 0.
			if (selectedColumn + selectedRow * columns < getItemCount() - 1)
			{
				if (selectedColumn < columns - 1)
				{
					++selectedColumn;
				}
				else if (columns < 2)
				{
					// In a single column, right pages forward by visibleRows unless the last page
					// is already shown or the list fits on one page. In that case it selects the
					// last entry. With 25 entries and visibleRows 10, the last page begins at
					// scrollRow 15.
					if (scrollRow != (getItemCount() + columns - 1) / columns - visibleRows && rowCount >= visibleRows)
					{
						this.scrollByRows(visibleRows);
					}
					else
					{
						selectedRow = (getItemCount() - 1) / columns;
						selectedColumn = (getItemCount() - 1) % columns;
					}
				}
				else
				{
					selectedColumn = 0;
				}
			}
			else
			{
				selectedColumn = 0;
			}
		}
		// Scrolls just enough to show the selected row. With visibleRows 5, scrollRow 0 and
		// selectedRow 7, scrollRow becomes 3.
		if (selectedRow < scrollRow)
		{
			scrollRow = selectedRow;
		}
		else if (selectedRow >= scrollRow + visibleRows)
		{
			scrollRow = selectedRow - (visibleRows - 1);
		}
		super.updateScroll(manager);
		// Type 26 never plays the move sound here.
		if (getMenuType() == 26 || getSelectedIndex() == selectedIndex)
		{
			return;
		}
		game.playSe(0);
	}
	
	/**
	 * Copies scroll position and motion so the target list scrolls in step with this one. The
	 * selection is not copied; copySelectionTo handles that.
	 */
	public final void copyStateTo(final SelectableListMenu target)
	{
		target.scrollOffset = scrollOffset;
		target.accel = accel;
		target.velocity = velocity;
		target.lastTouch = lastTouch;
		target.scrollRow = scrollRow;
	}
	
	/**
	 * Draws one text or button row by menu type. Unlike drawCell, the selected row pulses even
	 * while an exit is requested. The font, drawState flags and colour are reset at the end.
	 */
	@Override
	public final void drawItem(final String[] labels, int x, final int y, final int width, final int height, final boolean touched, final boolean selected, final int index)
	{
		if (selected)
		{
			drawState.pulsing = true;
		}
		if (touched)
		{
			drawState.touched = touched;
			drawState.updateZoom();
		}
		drawState.applyScale(game.painter);
		game.setColorScheme(0);
		switch (getMenuType())
		{
			// Image 18 marks an empty label and image 19 any other label. Every tenth index, such
			// as 0, 10 and 20, gets a "No:" tag at x 10. The selected index is also shown at the
			// top left, at x 10, y 20.
			case 20:
				if (labels[0].equals(""))
				{
					painter.drawTextureAt(game.images[18], (float)(width / 2 + x), (float)(height / 2 + y), 3);
				}
				else
				{
					painter.drawTextureAt(game.images[19], (float)(width / 2 + x), (float)(height / 2 + y), 3);
				}
				if (index % 10 == 0)
				{
					game.setSmallFont();
					painter.setColorRgb(255, 255, 255);
					painter.drawText("No:" + index, 10.0f, (float)(height / 2 + y), 2);
				}
				if (selected)
				{
					game.setDefaultFont();
					painter.setColorRgb(255, 255, 255);
					painter.drawText("Select No:" + index, 10.0f, 20.0f, 0);
				}
				break;
			// Types 22 and 27 draw their entry, then marker image 115 180 pixels into the row when
			// the row is selected.
			case 22:
				game.drawPartyEntry(getValue(getCurrentItem(), 0), x, y, height);
				if (selected)
				{
					painter.drawTextureAt(game.images[115], x + 180, (float)(height / 2 + y), 3);
				}
				break;
			case 26:
				game.setNumberFont();
				painter.setColorRgb(245, 245, 255);
				painter.drawText("" + getValue(getCurrentItem(), 0), (float)(width / 2 + x), (float)(height / 2 + y), 3);
				break;
			case 27:
				game.drawStockEntry(getValue(getCurrentItem(), 0), x, y, height);
				if (selected)
				{
					painter.drawTextureAt(game.images[115], x + 180, (float)(height / 2 + y), 3);
				}
				break;
			case 38:
				game.listMenu.drawMemberDetail(this, labels, x, y, width, index);
				break;
			case 39:
				game.listMenu.drawMemberCard(this, x, y, width, height, index);
				break;
			// getSlotIndex decides the row's state. State 10 dims the row to 0.6 and shows no
			// cost. State 9 shows image 81 with slotCounts[0], and any other state shows image 82
			// with entry.cost. With x 0, the icon is at 10, the name at 100, the description at
			// 240, the cost icon at 600 and its label at 630.
			case 40:
			{
				final ExpansionScene developmentMenu = game.developmentMenu;
				final int entryIndex = getValue(index, 0);
				final CharacterRecord entry = developmentMenu.screen.encounters[entryIndex];
				final int state = developmentMenu.screen.getSlotIndex(entryIndex);
				if (state == 10)
				{
					developmentMenu.view.saveColor();
					developmentMenu.view.scaleBrightness(0.6f);
				}
				developmentMenu.screen.drawGauge(3, x, y, width);
				final int innerX = x + 10;
				final int innerWidth = width - 20;
				developmentMenu.screen.drawGauge(0, innerX, y + 10, innerWidth);
				final int centerY = height / 2 + y;
				final BitmapBuffer icon = developmentMenu.itemImage(entry);
				if (icon != null)
				{
					developmentMenu.view.drawTextureAt(icon, innerX, centerY, 2);
				}
				final int nameX = innerX + 90;
				developmentMenu.screen.setDefaultFont();
				developmentMenu.view.drawText(entry.title, nameX, centerY, 2);
				final int descriptionX = nameX + 140;
				developmentMenu.screen.setDetailFont();
				developmentMenu.view.drawText(entry.description, descriptionX, centerY, 2);
				final int costIconX = descriptionX + 360;
				switch (state)
				{
					case 9:
					{
						developmentMenu.view.drawTextureAt(developmentMenu.screen.images[81], costIconX, centerY, 2);
						final int costLabelX = costIconX + 30;
						developmentMenu.screen.setSmallFont();
						if (developmentMenu.savedN == 0)
						{
							developmentMenu.view.drawText("\u767a\u5c55\u8cbb\u7528", costLabelX, centerY, 2);
						}
						else
						{
							developmentMenu.view.drawText("Cost", costLabelX, centerY, 2);
						}
						final int costX = innerX + innerWidth - 30;
						developmentMenu.view.drawText("" + entry.slotCounts[0], costX, centerY, 6);
						break;
					}
					case 10:
						break;
					default:
					{
						developmentMenu.view.drawTextureAt(developmentMenu.screen.images[82], costIconX, centerY, 2);
						final int costLabelX = costIconX + 30;
						developmentMenu.screen.setSmallFont();
						if (developmentMenu.savedN == 0)
						{
							developmentMenu.view.drawText("\u767a\u5c55\u8cbb\u7528", costLabelX, centerY, 2);
						}
						else
						{
							developmentMenu.view.drawText("Cost", costLabelX, centerY, 2);
						}
						final int costX = innerX + innerWidth - 30;
						developmentMenu.view.drawText("" + entry.cost, costX, centerY, 6);
						break;
					}
				}
				// getSlotIndex is asked again, so it must still return 10 here for the earlier
				// saveColor to be matched.
				if (developmentMenu.screen.getSlotIndex(entryIndex) == 10)
				{
					developmentMenu.view.restoreColor();
				}
				break;
			}
			case 41:
				game.drawMenuRow(this, x, y, width, height, index);
				break;
			case 42:
				game.drawMenuRowDetail(this, x, y, width, height, index);
				break;
			case 43:
				game.rowMenu.drawItemRow(this, x, y, width, height, index);
				break;
			// A negative statusTimers[1] gives one slot line in the default font. Otherwise two
			// slots are drawn 12 pixels above and below centre in the caption font. Rows whose
			// name is the dash separator get no count. For savedN other than 0 the count label
			// moves 60 pixels right, and the number follows 5 pixels after the label's measured
			// width.
			case 46:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				infoMenu.screen.drawGauge(3, x, y, width);
				final int innerX = x + 10;
				final int innerWidth = width - 20;
				infoMenu.screen.drawGauge(0, innerX, y + 10, innerWidth);
				final int centerY = y + height / 2;
				final int itemIndex = getValue(index, 0);
				final HpStatus item = infoMenu.screen.items[itemIndex];
				infoMenu.screen.drawItemIcon(item, innerX + 20, centerY);
				infoMenu.screen.setDefaultFont();
				infoMenu.view.drawText(item.nameLabel, innerX + 55, centerY, 2);
				final int slotX = innerX + 300;
				if (item.statusTimers[1] < 0)
				{
					infoMenu.screen.setDefaultFont();
					infoMenu.screen.drawItemSlot(item, 0, slotX, centerY);
				}
				else
				{
					infoMenu.screen.setCaptionFont();
					infoMenu.screen.drawItemSlot(item, 0, slotX, centerY - 12);
					infoMenu.screen.drawItemSlot(item, 1, slotX, centerY + 12);
				}
				if (!item.nameLabel.equals("-----------------"))
				{
					infoMenu.screen.setDefaultFont();
					int countLabelX;
					String countLabel;
					if (infoMenu.savedN == 0)
					{
						countLabelX = innerX + innerWidth - 140;
						countLabel = "\u6240\u6301\u6570";
					}
					else
					{
						countLabelX = innerX + innerWidth - 140 + 60;
						countLabel = "#";
					}
					infoMenu.view.drawText(countLabel, countLabelX, centerY, 2);
					final int countX = countLabelX + infoMenu.view.getTextWidth(countLabel) + 5;
					infoMenu.view.drawText("" + (int)infoMenu.screen.itemStock[itemIndex], countX, centerY, 2);
				}
				break;
			}
			case 48:
				game.drawLabel(getItemText(getCurrentItem()), 2, x, y, width);
				break;
			case 49:
				game.drawLabel(getItemText(getCurrentItem()), 0, x, y, width);
				break;
			// The selected row is white and the others grey 128. A separator frame is drawn under
			// every row except the last.
			case 50:
			case 51:
				game.setSmallFont();
				if (getSelectedIndex() == getCurrentItem())
				{
					painter.setColorRgb(255, 255, 255);
				}
				else
				{
					painter.setColorRgb(128, 128, 128);
				}
				painter.drawText(getItemText(getCurrentItem()), (float)(width / 2 + x), (float)(height / 2 + y), 3);
				painter.setColorRgb(255, 255, 255);
				game.painter.setColorRgb(1.0f, 1.0f, 1.0f);
				if (getCurrentItem() != getItemCount() - 1)
				{
					game.drawFrame(x, y + height, width);
				}
				break;
			// drawGauge's return value centres the image. For a discovered enemy, parameter 35
			// picks scale mode 3 for 1, 6 for 2 and 2 otherwise, and the image is drawn at 80
			// percent, so 200 by 150 becomes 160 by 120. The image sits 20 pixels above centre,
			// moved back down 20 for sizes 0 and 2 and 15 for size 1. Undiscovered enemies show
			// only the placeholder name.
			case 53:
			{
				final MuseumScene encyclopediaMenu = game.encyclopediaMenu;
				final int centerY = y + height / 2;
				final int frameWidth = encyclopediaMenu.screen.drawGauge(3, x, y, width);
				final int enemyIndex = getValue(index, 0);
				if (encyclopediaMenu.screen.isEnemyDiscovered(enemyIndex))
				{
					final int imageId = encyclopediaMenu.screen.enemyParams[enemyIndex][33];
					final int sizeClass = encyclopediaMenu.screen.enemyParams[enemyIndex][35];
					int scaleMode = 2;
					if (sizeClass == 1)
					{
						scaleMode = 3;
					}
					else if (sizeClass == 2)
					{
						scaleMode = 6;
					}
					final BitmapBuffer image = GameScreen.loadPart(encyclopediaMenu.screen, "swfimg_parts_00enemy", imageId, scaleMode);
					final int imageX = frameWidth / 2 + (x + 30);
					int imageY = centerY - 20;
					final int size = encyclopediaMenu.screen.enemyParams[enemyIndex][35];
					if (size == 0)
					{
						imageY += 20;
					}
					else if (size == 1)
					{
						imageY += 15;
					}
					else if (size == 2)
					{
						imageY += 20;
					}
					final int drawWidth = (int)(image.width * 0.8);
					final int drawHeight = (int)(image.height * 0.8);
					encyclopediaMenu.view.drawTexture(image, imageX, imageY, drawWidth, drawHeight, 3);
				}
				if (encyclopediaMenu.screen.isEnemyDiscovered(enemyIndex))
				{
					encyclopediaMenu.screen.drawEnemyIcon(enemyIndex, x + 5, y + 15);
				}
				final String name = encyclopediaMenu.screen.isEnemyDiscovered(enemyIndex) ? encyclopediaMenu.screen.enemyNames[enemyIndex][0] : "\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d";
				final int nameX = x + 120;
				encyclopediaMenu.view.drawText(name, nameX, centerY, 2);
				break;
			}
			// Types 54 and 55 differ only in the item image call and the count source:
			// getStoredItemCount for 54, itemStock truncated to int for 55. Undiscovered items
			// show a placeholder name and "--".
			case 54:
			{
				final MuseumScene encyclopediaMenu = game.encyclopediaMenu;
				final int centerY = y + height / 2;
				encyclopediaMenu.screen.drawGauge(3, x, y, width);
				final int itemIndex = getValue(index, 0);
				final HpStatus item = encyclopediaMenu.screen.items[itemIndex];
				encyclopediaMenu.screen.drawItemSymbol(item, x + 40, centerY);
				final int nameX = x + 100;
				encyclopediaMenu.screen.setDefaultFont();
				final String name = encyclopediaMenu.screen.isItemDiscovered(itemIndex) ? item.nameLabel : "\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d";
				encyclopediaMenu.view.drawText(name, nameX, centerY, 2);
				final int countLabelX = x + width - 160;
				if (encyclopediaMenu.savedN == 0)
				{
					encyclopediaMenu.view.drawText("\u6240\u6301\u6570", countLabelX, centerY, 2);
				}
				else
				{
					encyclopediaMenu.view.drawText("#", countLabelX, centerY, 2);
				}
				final int countX = x + width - 50;
				final String countText = encyclopediaMenu.screen.isItemDiscovered(itemIndex) ? "" + encyclopediaMenu.screen.getStoredItemCount(itemIndex) : "--";
				encyclopediaMenu.view.drawText(countText, countX, centerY, 6);
				break;
			}
			case 55:
			{
				final MuseumScene encyclopediaMenu = game.encyclopediaMenu;
				final int centerY = y + height / 2;
				encyclopediaMenu.screen.drawGauge(3, x, y, width);
				final int itemIndex = getValue(index, 0);
				final HpStatus item = encyclopediaMenu.screen.items[itemIndex];
				encyclopediaMenu.screen.drawItemIcon(item, x + 40, centerY);
				final int nameX = x + 100;
				encyclopediaMenu.screen.setDefaultFont();
				final String name = encyclopediaMenu.screen.isItemDiscovered(itemIndex) ? item.nameLabel : "\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d";
				encyclopediaMenu.view.drawText(name, nameX, centerY, 2);
				final int countLabelX = x + width - 160;
				if (encyclopediaMenu.savedN == 0)
				{
					encyclopediaMenu.view.drawText("\u6240\u6301\u6570", countLabelX, centerY, 2);
				}
				else
				{
					encyclopediaMenu.view.drawText("#", countLabelX, centerY, 2);
				}
				final int countX = x + width - 50;
				final String countText = encyclopediaMenu.screen.isItemDiscovered(itemIndex) ? "" + (int)encyclopediaMenu.screen.itemStock[itemIndex] : "--";
				encyclopediaMenu.view.drawText(countText, countX, centerY, 6);
				break;
			}
			// prepareSharedState runs before each badge row is drawn, and the badge icon is drawn
			// at size 64.
			case 56:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				GameScreen.prepareSharedState();
				final int centerY = y + height / 2;
				infoMenu.screen.drawGauge(3, x, y, width);
				final int badgeIndex = getValue(index, 0);
				infoMenu.screen.drawSkillIcon(badgeIndex, x + 48, centerY, 64, 3);
				infoMenu.view.drawText(infoMenu.screen.getBadgeName(badgeIndex), x + 100, centerY, 2);
				break;
			}
			// A quest with no party bonus unlocked is dimmed to 0.4, and its name and reward
			// become placeholders chosen by savedN. A reward with more than one line is drawn 12
			// pixels higher, so it stays centred across two lines.
			case 57:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				int centerY = y + height / 2;
				final int questIndex = getValue(index, 0);
				final Quest quest = infoMenu.screen.quests[questIndex];
				if (!infoMenu.screen.isPartyBonusUnlocked(questIndex))
				{
					infoMenu.view.saveColor();
					infoMenu.view.scaleBrightness(0.4f);
				}
				infoMenu.screen.drawGauge(3, x, y, width);
				final int markX = x + 15;
				if (infoMenu.screen.hasQuestMark(questIndex))
				{
					infoMenu.view.drawTextureAt(infoMenu.screen.images[128], markX, centerY, 2);
				}
				final int nameX = x + 90;
				final String unknownName = infoMenu.savedN == 0 ? "\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f" : "???????";
				final String name = infoMenu.screen.isPartyBonusUnlocked(questIndex) ? quest.name : unknownName;
				infoMenu.screen.setDefaultFont();
				infoMenu.view.drawText(name, nameX, centerY, 2);
				final int rewardX = x + 380;
				String reward = infoMenu.savedN == 0 ? "\uff1f\uff1f\uff1f\uff1f\uff1f" : "?????";
				if (infoMenu.screen.isPartyBonusUnlocked(questIndex))
				{
					reward = quest.rewardText;
				}
				if (1 < GameScreen.countLines(reward))
				{
					infoMenu.screen.setCaptionFont();
					centerY -= 12;
					infoMenu.screen.drawWrappedText(reward, rewardX, centerY, 24, 2);
				}
				else
				{
					infoMenu.screen.setCaptionFont();
					infoMenu.screen.drawWrappedText(reward, rewardX, centerY, 24, 2);
				}
				if (!infoMenu.screen.isPartyBonusUnlocked(questIndex))
				{
					infoMenu.view.restoreColor();
				}
				break;
			}
			// A locked bonus row is drawn half grey. The label uses style 1 when the bonus is
			// active and 0 otherwise.
			case 58:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				final int questIndex = getValue(index, 0);
				if (!infoMenu.screen.isPartyBonusUnlocked(questIndex))
				{
					infoMenu.view.saveColor();
					infoMenu.view.setColorRgb(0.5f, 0.5f, 0.5f);
				}
				final int labelStyle = infoMenu.screen.isPartyBonusActive(questIndex) ? 1 : 0;
				infoMenu.screen.drawLabel(labels[0], labelStyle, x, y, width);
				if (!infoMenu.screen.isPartyBonusUnlocked(questIndex))
				{
					infoMenu.view.restoreColor();
				}
				break;
			}
			case 59:
				game.infoMenu.drawItemRow(this, x, y, width, height, index);
				break;
			// Both language branches map state the same way: a done mission shows a details label
			// in style 0 and is dimmed to 0.4. A complete mission not yet done shows the receive
			// label in style 2, and an unfinished one shows the in-progress label in style 0.
			case 60:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				final int missionIndex = getValue(index, 0);
				if (infoMenu.screen.isMissionDone(missionIndex))
				{
					infoMenu.view.saveColor();
					infoMenu.view.scaleBrightness(0.4f);
				}
				String label;
				int labelStyle;
				if (infoMenu.savedN == 0)
				{
					if (infoMenu.screen.isMissionComplete(missionIndex))
					{
						if (infoMenu.screen.isMissionDone(missionIndex))
						{
							label = "\u8a73\u7d30";
							labelStyle = 0;
						}
						else
						{
							label = "\u53d7\u3051\u53d6\u308b";
							labelStyle = 2;
						}
					}
					else
					{
						label = "\u9032\u884c\u4e2d";
						labelStyle = 0;
					}
				}
				else if (infoMenu.screen.isMissionComplete(missionIndex))
				{
					if (infoMenu.screen.isMissionDone(missionIndex))
					{
						label = "Details";
						labelStyle = 0;
					}
					else
					{
						label = "Receive";
						labelStyle = 2;
					}
				}
				else
				{
					label = "In progress";
					labelStyle = 0;
				}
				infoMenu.screen.drawLabel(label, labelStyle, x, y, width);
				if (infoMenu.screen.isMissionDone(missionIndex))
				{
					infoMenu.view.restoreColor();
				}
				break;
			}
			case 61:
				game.drawPairEntry(getValue(getCurrentItem(), 0), getValue(getCurrentItem(), 1), x, y);
				break;
			// The received date is joined with slashes from the year, month and day helpers, with
			// no padding added here. Gift type 0 draws a plain number, type 1 a named amount from
			// giftIds, type 2 a count number, and other types no amount. The expiry label sits 630
			// pixels into the row, with the date 50 pixels left of it and 15 below centre.
			case 62:
			{
				final KirariCollectScene giftBoxMenu = game.giftBoxMenu;
				final int centerY = y + height / 2;
				giftBoxMenu.screen.drawGauge(3, x, y, width);
				final int giftIndex = getValue(index, 0);
				final long receivedAt = giftBoxMenu.screen.giftDates[giftIndex];
				final int year = GameScreen.getYear(receivedAt);
				final int month = GameScreen.getMonth(receivedAt);
				final String dateText = year + "/" + month + "/" + GameScreen.getDay(receivedAt);
				final int textX = x + 20;
				giftBoxMenu.screen.setSmallFont();
				giftBoxMenu.view.drawText(dateText, textX, centerY - 20, 2);
				final String title = giftBoxMenu.screen.giftTitles[giftIndex];
				giftBoxMenu.view.setColorRgb(255, 204, 0);
				giftBoxMenu.screen.setDefaultFont();
				giftBoxMenu.view.drawText(title, textX, centerY + 10, 2);
				switch (giftBoxMenu.screen.giftTypes[giftIndex])
				{
					case 0:
						giftBoxMenu.view.setColorRgb(255, 255, 255);
						giftBoxMenu.screen.setDefaultFont();
						giftBoxMenu.screen.drawNumber(1, giftBoxMenu.screen.giftAmounts[giftIndex], x + 330 - 20, centerY, 10);
						break;
					case 1:
					{
						giftBoxMenu.view.setColorRgb(255, 255, 255);
						giftBoxMenu.screen.setDefaultFont();
						final String giftName = giftBoxMenu.screen.getItemName(giftBoxMenu.screen.giftIds[giftIndex]);
						giftBoxMenu.screen.drawNamedAmount(giftName, giftBoxMenu.screen.giftAmounts[giftIndex], x + 310 - 20, centerY);
						break;
					}
					case 2:
						giftBoxMenu.view.setColorRgb(255, 255, 255);
						giftBoxMenu.screen.setDefaultFont();
						giftBoxMenu.screen.drawCountNumber(1, giftBoxMenu.screen.giftAmounts[giftIndex], x + 330 - 20, centerY, 10);
						break;
					default:
						break;
				}
				final String expiryLabel = giftBoxMenu.savedN == 0 ? "\u4fdd\u7ba1\u671f\u9593" : "Deposit expires on:";
				final int labelX = x + 630;
				final int labelY = centerY - 15;
				giftBoxMenu.screen.setSmallFont();
				giftBoxMenu.view.setColorRgb(255, 204, 0);
				giftBoxMenu.view.drawText(expiryLabel, labelX, labelY, 2);
				final int expiryX = labelX - 50;
				final int expiryY = centerY + 15;
				String expiryText;
				if (giftBoxMenu.savedN == 0)
				{
					expiryText = GameScreen.formatDate(giftBoxMenu.screen.giftExpiry[giftIndex]) + "\u307e\u3067";
				}
				else
				{
					expiryText = "" + GameScreen.formatDate(giftBoxMenu.screen.giftExpiry[giftIndex]);
				}
				giftBoxMenu.screen.setDetailFont();
				giftBoxMenu.view.setColorRgb(255, 255, 255);
				giftBoxMenu.view.drawText(expiryText, expiryX, expiryY, 2);
				break;
			}
			case 63:
			{
				final KirariCollectScene giftBoxMenu = game.giftBoxMenu;
				final String label = giftBoxMenu.savedN == 0 ? "\u53d7\u3051\u53d6\u308b" : "Receive";
				giftBoxMenu.screen.drawLabel(label, 2, x, y, width);
				break;
			}
			// Every other type draws a button: image 113 by default, or 114 for a type 35 label
			// that meets its flag or dungeon condition and for a type 36 entry whose column 1 is
			// 1. Any entry that fails isItemVisible uses 114 regardless. One label turns red while
			// flags2[19] is not 111.
			default:
			{
				int buttonImage = 113;
				if (getMenuType() == 35)
				{
					if (labels[0].equals("\u8131\u51fa") && (game.hud.isFlagSet(816) || game.dungeonInfo[1] >= 0 && game.dungeonInfo[1] < 3))
					{
						buttonImage = 114;
					}
					else if (labels[0].equals("\u30af\u30a8\u30b9\u30c8"))
					{
						GameScreen.updateQuestState();
						buttonImage = 114;
					}
				}
				final int typedImage = getMenuType() == 36 && getValue(getCurrentItem(), 1) == 1 ? 114 : buttonImage;
				final int imageIndex = !isItemVisible(getCurrentItem()) ? 114 : typedImage;
				painter.drawTextureAt(game.images[imageIndex], (float)(width / 2 + x), (float)(height / 2 + y), 3);
				game.setSmallFont();
				game.setColorScheme(0);
				if (labels[0].equals("\u30ec\u30d3\u30e5\u30fc") && game.flags2[19] != 111)
				{
					painter.setColorRgb(255, 10, 10);
				}
				// For the type 14 row that shows a count, the label is centred 24 pixels left of
				// centre. Its icon then lands 2 pixels right of the original centre and the count
				// 32 pixels right of it.
				if (getMenuType() == 14)
				{
					game.setDefaultFont();
					if (labels[0].equals("\u5fa9\u6d3b"))
					{
						// shift the label left to make room for the revive icon and count
						x -= 24;
						painter.drawTextureAt(game.images[81], (float)(width / 2 + x + 24 + 2), (float)(height / 2 + y), 2);
						painter.drawText("x" + GameScreen.getReviveCount(), (float)(width / 2 + x + 24 + 28 + 4), (float)(height / 2 + y), 2);
					}
				}
				painter.drawText(labels[0], (float)(width / 2 + x), (float)(height / 2 + y), 3);
				break;
			}
		}
		game.setDefaultFont();
		drawState.touched = false;
		drawState.pulsing = false;
		game.painter.setColorRgb(1.0f, 1.0f, 1.0f);
	}
	
	/**
	 * Draws column text for types 0, 16 and 31 and nothing for other types. Each column's text
	 * starts at x + 5 plus its offset, is centred on the row's height, has anchor bit 2 added, and
	 * is skipped when null.
	 */
	@Override
	public final void drawIconCell(final String[] texts, final int[] offsets, final int[] anchors, final int x, final int y, final int height)
	{
		int column = 0;
		switch (getMenuType())
		{
			case 0:
				game.setDefaultFont();
				game.setColorScheme(0);
				for (; column < texts.length; column++)
				{
					if (texts[column] != null)
					{
						painter.drawText(texts[column], (float)(x + 5 + offsets[column]), (float)(height / 2 + y), anchors[column] | 2);
					}
				}
				break;
			case 16:
				game.setColorScheme(0);
				// In type 16, row 0 is a heading in yellow and the heading font, drawn twice at
				// the same spot. Later rows shift 20 pixels right and take their colour from
				// columns 0 to 2 as red, green and blue, unless column 0 is negative.
				if (getCurrentItem() == 0)
				{
					painter.setColorRgb(255, 210, 0);
					game.setHeadingFont();
					if (texts[0] != null)
					{
						painter.drawText(texts[0], (float)(x + 5 + offsets[0] + 20), (float)(height / 2 + y), anchors[0] | 2);
						painter.drawText(texts[0], (float)(x + 5 + offsets[0] + 20), (float)(height / 2 + y), anchors[0] | 2);
					}
					break;
				}
				game.setDefaultFont();
				if (getValue(getCurrentItem(), 0) < 0)
				{
					game.setColorScheme(0);
				}
				else
				{
					painter.setColorRgb(getValue(getCurrentItem(), 0), getValue(getCurrentItem(), 1), getValue(getCurrentItem(), 2));
				}
				for (; column < texts.length; column++)
				{
					if (texts[column] != null)
					{
						painter.drawText(texts[column], (float)(x + 5 + offsets[column] + 20), (float)(height / 2 + y), anchors[column] | 2);
					}
				}
				break;
			// Type 31 draws only the first text, in the small font.
			case 31:
				game.setColorScheme(0);
				game.setSmallFont();
				painter.drawText(texts[0], (float)(x + 5 + offsets[0]), (float)(height / 2 + y), anchors[0] | 2);
				game.setDefaultFont();
				break;
			default:
				break;
		}
		game.setDefaultFont();
	}
	
	/**
	 * Returns PagedGrid's pick if there is one. Otherwise a confirm press after holdFrames reaches
	 * zero picks index row * columns + column, so row 2, column 1 in 4 columns gives 9. Type 26
	 * uses one row less. An index past the end becomes -1, and a failed isItemVisible check,
	 * applied afterwards, gives -2. Sound 1 plays for any pick of zero or more.
	 */
	@Override
	public final int findTouchedItem(final SpriteManager manager)
	{
		int decided = super.findTouchedItem(manager);
		if (decided == -1)
		{
			if (game.isConfirmPressed() && holdFrames == 0 && getItemCount() > 0)
			{
				decided = selectedColumn + selectedRow * columns;
				if (getMenuType() == 26)
				{
					decided = selectedColumn + (selectedRow - 1) * columns;
				}
				if (decided >= getItemCount())
				{
					decided = -1;
				}
				if (!isItemVisible(decided))
				{
					decided = -2;
				}
			}
			// In type 14 the reset button selects entry 0 outright, without the holdFrames or
			// visibility checks.
			if (getMenuType() == 14 && game.isResetPressed())
			{
				selectedRow = 0;
				selectedColumn = 0;
				decided = 0;
			}
		}
		if (decided >= 0)
		{
			game.playSe(1);
		}
		return decided;
	}
	
	/**
	 * Draws the scroll bar 10 pixels right of the list, and only when there are more rows than
	 * fit. The previous painter alpha is restored afterwards. With scrollbarAlpha 0.5 the bar is
	 * drawn at alpha 127.
	 */
	@Override
	public final void drawOverlay(final int x, final int y, final int width)
	{
		int alpha = 255;
		painter.resetViewport();
		// Scroll bar opacity follows scrollbarAlpha; values above 1 are capped at 255 and negative ones
		// raised to 0.
		final int scaled = (int)(scrollbarAlpha * 255.0f);
		if (scaled < 255)
		{
			alpha = scaled;
		}
		final int clamped = alpha <= 0 ? 0 : alpha;
		final int previousAlpha = game.painter.setAlpha(clamped);
		if (rowCount > visibleRows)
		{
			game.drawScrollBar(x + width + 10, y, getThumbPosition(), getThumbLength());
		}
		game.painter.setAlpha(previousAlpha);
	}
	
	/**
	 * Adds frames and captions by type, then the scroll bar at labelOffset. Types 44, 45 and 47
	 * caption the selected unit as its class name, followed by ":" and the player name when
	 * getTitleIndex is zero or more. Their captions sit at y + 310 for types 44 and 45 and at y +
	 * height + 10 for type 47.
	 */
	@Override
	public final void drawScrollbar(final int x, final int y, final int width, final int height)
	{
		painter.resetViewport();
		switch (getMenuType())
		{
			case 0:
			case 16:
				game.drawWindowFrame(x - 10, y - 10, width + 20 + flingLimit, height + 20);
				break;
			case 26:
				game.drawImageLine(game.images[84], x, y, x + width, y, 3);
				game.drawImageLine(game.images[84], x, y + height, x + width, y + height, 3);
				break;
			case 44:
			{
				final ClassEnhanceScene classMenu = game.classMenu;
				final int left = x - 50;
				final int top = y - 25 - 30 + 355 + 10;
				final int unitIndex = getSelectedValue();
				// getHighlightedItem is used directly as a unit index, so the list order must
				// match game.enemies.
				final String className = classMenu.screen.enemies2[classMenu.screen.enemies[unitIndex].charIndex].name;
				final int titleIndex = classMenu.screen.getTitleIndex(getSelectedValue());
				final String caption = titleIndex >= 0 ? className + ":" + classMenu.screen.characters[titleIndex].playerName : className;
				classMenu.screen.drawLabel(caption, 4, left, top, 400);
				break;
			}
			case 45:
			{
				final ClassEnhanceScene classMenu = game.classMenu;
				final int left = x - 50;
				final int top = y - 70 - 30 + 400 + 10;
				final int unitIndex = getSelectedValue();
				final String className = classMenu.screen.enemies2[classMenu.screen.enemies[unitIndex].charIndex].name;
				final int titleIndex = classMenu.screen.getTitleIndex(getSelectedValue());
				final String caption = titleIndex >= 0 ? className + ":" + classMenu.screen.characters[titleIndex].playerName : className;
				classMenu.screen.drawLabel(caption, 4, left, top, 400);
				break;
			}
			case 47:
			{
				final CharacterMenuScene infoMenu = game.infoMenu;
				final int left = x - 53;
				final int top = height + 80 + (y - 40 - 30);
				final int unitIndex = getSelectedValue();
				final String className = infoMenu.screen.enemies2[infoMenu.screen.enemies[unitIndex].charIndex].name;
				final int titleIndex = infoMenu.screen.getTitleIndex(getSelectedValue());
				final String caption = titleIndex >= 0 ? className + ":" + infoMenu.screen.characters[titleIndex].playerName : className;
				infoMenu.screen.drawLabel(caption, 4, left, top, 400);
				break;
			}
			case 64:
				game.gridMenu.drawForeground(this, x, y);
				break;
			default:
				break;
		}
		// Type 26 never gets a scroll bar here. Otherwise the alpha is clamped to 0 to 255 as in
		// drawOverlay.
		if (getMenuType() != 26 && labelOffset >= -1000)
		{
			int scaled = (int)(scrollbarAlpha * 255.0f);
			if (scaled >= 255)
			{
				scaled = 255;
			}
			final int clamped = scaled <= 0 ? 0 : scaled;
			final int previousAlpha = game.painter.setAlpha(clamped);
			if (rowCount > visibleRows)
			{
				game.drawScrollBar(x + width + labelOffset, y, getThumbPosition(), getThumbLength());
			}
			game.painter.setAlpha(previousAlpha);
		}
	}
	
	/**
	 * Applies this list's scroll row first and then its selected index to the target.
	 */
	public final void copySelectionTo(final SelectableListMenu target)
	{
		target.scrollToRow(scrollRow);
		target.setSelectedIndex(getSelectedIndex());
	}
	
	/**
	 * Types 0 and 16 draw their window frame and then share type 31's clipping to the list bounds.
	 * Every other type draws nothing here.
	 */
	@Override
	public final void drawSelection(final int x, final int y, final int width, final int height)
	{
		switch (getMenuType())
		{
			case 0:
			case 16:
				game.drawWindowFrame(x - 10, y - 10, width + 20 + flingLimit, height + 20);
				// fall through
			case 31:
				painter.setViewRegion(x, y, width, height);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Creates drawState only once; later calls keep the same sprite and its flags.
	 */
	@Override
	public final void onInitialized()
	{
		if (drawState == null)
		{
			drawState = new ActorSprite();
		}
	}
	
	/**
	 * Moves the scroll bar to 165 pixels right of the list edge, from the default of 10.
	 */
	public final void shiftScrollBar()
	{
		labelOffset = 165;
	}
	
	public final void hideScrollBar()
	{
		// Any value below -1000 stops drawScrollbar from drawing the scroll bar.
		labelOffset = -2000;
	}
	
	/**
	 * The list type chosen by each screen; kept in PagedGrid's start index, which initialize
	 * resets to 0.
	 */
	public final int getMenuType()
	{
		return getStartIndex();
	}
	
	/**
	 * Every switch in this class reads this value, so changing it changes drawing, input and
	 * confirm handling together.
	 */
	public final void setMenuType(final int type)
	{
		setStartIndex(type);
	}
	
	/**
	 * Stops any scroll motion and clears the offset and last touch. It leaves scrollRow and the
	 * selection unchanged, unlike copyStateTo, which also copies scrollRow.
	 */
	public final void resetScroll()
	{
		scrollOffset = 0;
		accel = 0.0f;
		velocity = 0.0f;
		lastTouch = -100;
	}
}
