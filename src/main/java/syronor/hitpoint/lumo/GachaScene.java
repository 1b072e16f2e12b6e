/*
 * Runs the slot (gacha) screen as a state machine: onReady handles input for currentState and
 * onEnterStep draws it. From the menu (state 0), calcGroupCount prices four spin options. Special
 * spins first pass a confirmation dialog (state 5). State 1 rolls results with rollSpins and
 * charges the cost, then the screen animator plays (states 2 and 3) before a result grid (state 4)
 * and per-result detail pages (state 9). rollSpins picks a rate bucket from the stage's rate
 * table, maps it through rankGroups to a groupTable row and draws a member soul. States 7 and 8
 * list and detail every soul reachable at a non-zero rate, and a rate popup behind panels[9]
 * blocks input in several states.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.MathUtils;
import jp.co.cymevan.library.PagedGrid;

public final class GachaScene extends ScreenState implements Scene
{
	/**
	 * selectedIndex is the result slot shown in state 9, and selectedResult is the soul id at
	 * spinResults[selectedIndex][1]. leaveRequested is recomputed every frame in onReady and is 1
	 * when back was pressed or a back button was tapped. slotViews is the screen's dialogs array,
	 * so slotViews[2] holds the soul list and dialogs[1] the confirmation window.
	 */
	private int selectedIndex; private int selectedResult; private int leaveRequested; private SelectableListMenu[] slotViews;
	/**
	 * Shared with screen.animFrames and indexed by fixed ids: 0 back, 1 previous, 2 next, 3 and 4
	 * polled with isHeld for the preview, 5 results back, 6 training, and 10 + i for result card
	 * i.
	 */
	private ActorSprite[] buttonSprites;
	/**
	 * Index 0-3 are the four spin options, 7 and 8 open the normal and special soul lists, and 9
	 * is the rate popup button.
	 */
	public ActorSprite[] panels;
	/**
	 * spinCount, crystalCost and gachaType are set together when an option is picked in state 0;
	 * gachaType is 0 for normal and 1 for special there, while rollSpins also accepts 2 for
	 * ultraRates.
	 */
	public int spinCount;
	public int crystalCost;
	public int gachaType;
	/**
	 * Ten independent streams; special (type 1) rolls draw from randoms[0] and randoms[1], other
	 * types from randoms[2] and randoms[3]. Only streams 0 and 1 are copied by saveRandomState and
	 * loadRandomState.
	 */
	public XorShiftRandom[] randoms;
	/**
	 * gachaMode selects the rate table used to build the soul list (0 baseRates, 1 specialRates).
	 * fadeAlpha and overlayAlpha move by 35 per frame within 0..180.
	 */
	private int previewIndex; private int gachaMode; public float zoomLevel; public boolean overlayShown; public int fadeAlpha;
	public int overlayAlpha;
	private int rankNormal; private int rankRare; private int rankSuperRare; private int rankSuperRareAlt; private int rankUltraRare; private int rank5; private int rank6; private int rank7; private int rank8; private int rank9; private int rank10; private int rank10Alt; private int rank11; private int rank12; private int rank13; private int randomRange; private int groupMultiplier; private int[][] rankGroups; private int weightIndex; private int countIndex; private int valueOffset; public int lastResult; public int lastGroup;
	/**
	 * Tally rows are [count, totalSpins value at first occurrence]: tierCounts by draw value minus
	 * one, groupCounts by group, resultCounts by soul id. spinResults rows are [group, soul id]
	 * per accepted spin.
	 */
	public int[] lastPicked; public int[][] tierCounts; public int[][] groupCounts; public int[][] resultCounts; public int[][] spinResults; public int totalSpins; public int duplicateCount;
	// Rate tables, one row per game data version (getStage): percentages summing to 100, entry i
	// for group rankGroups[type][i] (baseRates type 0, specialRates type 1, ultraRates type 2).
	private static final double[][] baseRates = {
			{70.0, 25.0, 5.0, 0.0, 0.0, 0.0, 0.0},
			{65.0, 25.0, 5.0, 5.0, 0.0, 0.0, 0.0}
	};
	private static final double[][] specialRates = {
			{75.0, 12.0, 8.0, 3.0, 0.0, 0.0, 2.0, 0.0},
			{70.0, 12.0, 8.0, 3.0, 1.0, 1.0, 5.0, 0.0}
	};
	private static final double[][] ultraRates = {
			{0.0, 0.0, 60.0, 30.0, 10.0, 0.0, 0.0, 0.0, 0.0, 0.0},
			{0.0, 0.0, 55.0, 30.0, 10.0, 0.0, 0.0, 5.0, 0.0, 0.0}
	};
	// One row per group: [weight flag (0 = a repeat in one draw is rolled again), member count,
	// class soul ids...]
	private static final int[][] groupTable = {
			{1, 2, 0, 3},
			{1, 2, 1, 4},
			{1, 1, 2},
			{1, 1, 5},
			{0, 2, 2, 5},
			{1, 1, 0},
			{1, 1, 1},
			{1, 1, 3},
			{1, 2, 2, 4},
			{1, 1, 4}
	};

	public GachaScene()
	{
		this.panels = new ActorSprite[10];
		this.previewIndex = -1;
		this.gachaMode = 0;
		this.zoomLevel = 0.0f;
		this.overlayShown = false;
		this.rankNormal = 0;
		this.rankRare = 1;
		this.rankSuperRare = 2;
		this.rankSuperRareAlt = 3;
		this.rankUltraRare = 4;
		this.rank5 = 5;
		this.rank6 = 6;
		this.rank7 = 7;
		this.rank8 = 8;
		this.rank9 = 9;
		this.rank10 = 10;
		this.rank10Alt = 10;
		this.rank11 = 11;
		this.rank12 = 12;
		this.rank13 = 13;
		this.randomRange = 1000;
		this.groupMultiplier = 25;
		// rank groups per gacha type, in the order of the rate tables
		this.rankGroups = new int[][] {
				{rankNormal, rankRare, rank5, rank6, rank7, rank8, rank9},
				{rankRare, rankSuperRare, rankSuperRareAlt, rankUltraRare, rank6, rank7, rank8, rank9},
				{rankNormal, rankRare, rankSuperRare, rankSuperRareAlt, rankUltraRare, rank5, rank6, rank7, rank8, rank9}
		};
		// Column positions inside a groupTable row: the weight flag, the member count, and the
		// first member id.
		this.weightIndex = 0;
		this.countIndex = 1;
		this.valueOffset = 2;
		this.lastResult = -1;
		this.lastGroup = -1;
		// lastPicked holds the previous pick per group. tierCounts has one row per draw value
		// 1..1000, groupCounts covers the ten groups, and spinResults keeps at most 100 spins.
		this.lastPicked = new int[100];
		this.tierCounts = new int[1000][2];
		this.groupCounts = new int[20][2];
		this.resultCounts = new int[500][2];
		this.spinResults = new int[100][2];
		this.totalSpins = 0;
		this.duplicateCount = 0;
		for (int i = 0; i < this.panels.length; i++)
		{
			this.panels[i] = new ActorSprite();
		}
		// Runs last because initRandoms zeroes the first ten entries of lastPicked, which must
		// already be allocated.
		this.initRandoms();
	}
	/**
	 * Draws one option column's backdrop from four copies of image 158 (159 when n is 1) in a
	 * two-by-two block from (n2, 240). Each later copy starts one pixel inside the previous edge,
	 * so a 200-pixel-wide image puts the right copies at n2 + 199. The last argument differs per
	 * copy (0, 64, 128, 192) and is passed straight to drawTextureAt.
	 */
	private void drawFrame(final int n, final int n2)
	{
		BitmapBuffer partSpriteAt = this.screen.images[158];
		if (n == 1)
		{
			partSpriteAt = this.screen.images[159];
		}
		this.view.drawTextureAt(partSpriteAt, n2, 240.0f, 0);
		final float n3 = partSpriteAt.width + n2 - 1;
		this.view.drawTextureAt(partSpriteAt, n3, 240.0f, 64);
		final float n4 = partSpriteAt.height + 240 - 1;
		this.view.drawTextureAt(partSpriteAt, n2, n4, 128);
		final float n5 = partSpriteAt.width + n2 - 1;
		final float n6 = partSpriteAt.height + 240 - 1;
		this.view.drawTextureAt(partSpriteAt, n5, n6, 192);
	}
	/**
	 * Draws the detail page for soul n: name, rarity and image on the left, a stat column at x
	 * 350, and weapon, class, skill and resistance blocks from x 550. n2/n3 are the 1-based
	 * position and total shown at the bottom right, and an n3 of 0 hides that counter. savedN
	 * picks which of the two label texts each row uses.
	 */
	private void drawSoulDetail(final int n, final int n2, final int n3)
	{
		final EnemyTemplate enemyTemplate = this.screen.enemies2[n];
		this.screen.drawSpriteAt(80, 175, 225, 295);
		final String name = enemyTemplate.name;
		final int drawGauge = this.screen.drawGauge(4, 80, 115, 225);
		this.screen.drawFrame20();
		// Name and rarity badge share one line, half the height returned by drawGauge below y 115.
		final float n4 = drawGauge / 2 + 115;
		this.view.drawText(name, 202.0f, n4, 3);
		int n5 = drawGauge / 2 + 115;
		this.screen.drawRarityBadge(enemyTemplate, 90, n5, 2);
		if (this.screen.checkFlag9(n))
		{
			final BitmapBuffer bufferAt = this.screen.getButtonImage(83);
			// When checkFlag9 holds for this soul, an extra badge goes 30 pixels above the name
			// line.
			n5 -= 30;
			this.view.drawTextureAt(bufferAt, 202.0f, n5, 3);
		}
		this.screen.drawEnemy(4, enemyTemplate, 192, 365);
		this.screen.drawSpriteAt(330, 120, 540, 355);
		this.screen.drawFrame20();
		this.screen.drawTextShadow("ClassLv.", 350, 160, 8);
		this.screen.drawFrame22();
		final String string = "1/" + EnemyTemplate.getExpForLevel(0);
		this.screen.drawTextShadow(string, 450, 160, 8);
		this.screen.drawFrame20();
		// Each stat row repeats one pattern: drawFrame20 before the label, drawFrame22 before the
		// value, then drawPercent with the row's y, stepping 30 from 190 to 370.
		this.screen.drawTextShadow("HP", 350, 190, 8);
		this.screen.drawFrame22();
		this.screen.drawPercent(enemyTemplate.magicDefenseBase, 190);
		this.screen.drawFrame20();
		this.screen.drawTextShadow("SP", 350, 220, 8);
		this.screen.drawFrame22();
		this.screen.drawPercent(enemyTemplate.speedBase, 220);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u653b\u6483\u529b", 350, 250, 8);
		}
		else
		{
			this.screen.drawTextShadow("ATK", 350, 250, 8);
		}
		this.screen.drawFrame22();
		this.screen.drawPercent(enemyTemplate.luckBase, 250);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u9632\u5fa1\u529b", 350, 280, 8);
		}
		else
		{
			this.screen.drawTextShadow("DEF", 350, 280, 8);
		}
		this.screen.drawFrame22();
		this.screen.drawPercent(enemyTemplate.evasionBase, 280);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u9b54\u529b", 350, 310, 8);
		}
		else
		{
			this.screen.drawTextShadow("MAG", 350, 310, 8);
		}
		this.screen.drawFrame22();
		this.screen.drawPercent(enemyTemplate.accuracyBase, 310);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u7d20\u65e9\u3055", 350, 340, 8);
		}
		else
		{
			this.screen.drawTextShadow("SPD", 350, 340, 8);
		}
		this.screen.drawFrame22();
		this.screen.drawPercent(enemyTemplate.hpGrowth, 340);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u904b", 350, 370, 8);
		}
		else
		{
			this.screen.drawTextShadow("LUK", 350, 370, 8);
		}
		this.screen.drawFrame22();
		this.screen.drawPercent(enemyTemplate.mpGrowth, 370);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u6b66\u5668\u30bf\u30a4\u30d7", 550, 160, 8);
		}
		else
		{
			this.screen.drawTextShadow("Weapon Type", 550, 160, 8);
		}
		final BitmapBuffer image = this.screen.getImage(enemyTemplate);
		this.view.drawTextureAt(image, 680.0f, 160.0f, 8);
		// The weapon name starts right after the weapon icon's width.
		final int n6 = image.width + 680;
		this.screen.drawFrame22();
		final String itemName = this.screen.getItemName(enemyTemplate);
		this.screen.drawTextShadow(itemName, n6, 160, 8);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u30af\u30e9\u30b9\u30bf\u30a4\u30d7", 550, 190, 8);
		}
		else
		{
			this.screen.drawTextShadow("Class Type", 550, 190, 8);
		}
		this.screen.drawFrame22();
		final String className = this.screen.getClassName(enemyTemplate);
		this.screen.drawTextShadow(className, 680, 190, 8);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u30b9\u30ad\u30eb", 550, 220, 8);
		}
		else
		{
			this.screen.drawTextShadow("Skill", 550, 220, 8);
		}
		this.screen.drawItemPanel(this.buttonSprites, 4, 3, enemyTemplate, 630, 220);
		this.screen.drawFrame20();
		if (savedN == 0)
		{
			this.screen.drawTextShadow("\u8010\u6027", 550, 310, 8);
		}
		else
		{
			this.screen.drawTextShadow("Resistance", 550, 310, 8);
		}
		// Resistance numbers sit beside icons 21-25 in a grid at x 600/690/780 and y 340/370, each
		// 5 pixels right of its icon and truncated to int.
		final BitmapBuffer loadIcon = this.screen.loadIcon(0, 21);
		this.view.drawTextureAt(loadIcon, 600.0f, 340.0f, 8);
		final int n7 = loadIcon.width + 5 + 600;
		this.screen.drawFrame20();
		final String string2 = "" + (int) enemyTemplate.evasionGrowth;
		this.screen.drawTextShadow(string2, n7, 340, 8);
		final BitmapBuffer loadIcon2 = this.screen.loadIcon(0, 24);
		this.view.drawTextureAt(loadIcon2, 600.0f, 370.0f, 8);
		final int n8 = loadIcon2.width + 5 + 600;
		this.screen.drawFrame20();
		final String string3 = "" + (int) enemyTemplate.dropRate;
		this.screen.drawTextShadow(string3, n8, 370, 8);
		final BitmapBuffer loadIcon3 = this.screen.loadIcon(0, 22);
		this.view.drawTextureAt(loadIcon3, 690.0f, 340.0f, 8);
		final int n9 = loadIcon3.width + 5 + 690;
		this.screen.drawFrame20();
		final String string4 = "" + (int) enemyTemplate.rewardExp;
		this.screen.drawTextShadow(string4, n9, 340, 8);
		final BitmapBuffer loadIcon4 = this.screen.loadIcon(0, 25);
		this.view.drawTextureAt(loadIcon4, 690.0f, 370.0f, 8);
		final int n10 = loadIcon4.width + 5 + 690;
		this.screen.drawFrame20();
		final String string5 = "" + (int) enemyTemplate.dropItem;
		this.screen.drawTextShadow(string5, n10, 370, 8);
		final BitmapBuffer loadIcon5 = this.screen.loadIcon(0, 23);
		this.view.drawTextureAt(loadIcon5, 780.0f, 340.0f, 8);
		final int n11 = loadIcon5.width + 5 + 780;
		this.screen.drawFrame20();
		final String string6 = "" + (int) enemyTemplate.rewardGold;
		this.screen.drawTextShadow(string6, n11, 340, 8);
		if (n3 > 0)
		{
			final String string7 = n2 + "/" + n3;
			this.screen.drawTextShadow(string7, 870, 480, 4);
		}
		this.screen.drawSpriteAt(330, 375, 540, 100);
		this.screen.drawFrame20();
		this.screen.drawTextWrapped(enemyTemplate.iconPath, 350, 387, 25, 0);
		// previewIndex is set only while button 3 or 4 is held in states 8 and 9; -1 draws no
		// preview.
		if (this.previewIndex >= 0)
		{
			this.screen.skillPreview.draw(this.screen, 188, 129, this.previewIndex);
		}
	}
	/**
	 * Kinds 0 and 1 draw a priced option: gauge style 0 or 2, the text "n2 spins", currency icon
	 * 82 or 81, and cost n3. Kinds 2 and 3 draw a holdings line: icon 82 or 81 with amount n3
	 * drawn 220 pixels further right. (n4, n5) match the panel positions set in onStart.
	 */
	private void drawSpinCost(final int n, final int n2, final int n3, final int n4, final int n5)
	{
		if (n != 0 && n != 1)
		{
			final int n6 = n4 + 28;
			if (n == 2)
			{
				final BitmapBuffer bitmapBuffer = this.screen.images[82];
				this.view.drawTextureAt(bitmapBuffer, n6, n5, 3);
			}
			else
			{
				final BitmapBuffer bitmapBuffer2 = this.screen.images[81];
				this.view.drawTextureAt(bitmapBuffer2, n6, n5, 3);
			}
			final int n9 = n6 + 28;
			final String s = (savedN == 0) ? "\u6240\u6301\u6570" : "x ";
			this.screen.drawTextShadow(s, n9, n5, 2);
			final String s2 = "" + n3;
			this.screen.drawTextShadow(s2, n9 + 220, n5, 6);
		}
		else
		{
			if (n == 0)
			{
				this.screen.drawGauge(0, n4, n5, 280);
			}
			else
			{
				this.screen.drawGauge(2, n4, n5, 280);
			}
			final int n11 = n4 + 120;
			final int n12 = n5 + 32;
			final String s2 = (savedN == 0) ? (n2 + "\u56de\u5f15\u304f") : (n2 + " spins");
			this.screen.drawTextShadow(s2, n11, n12, 6);
			int n14 = n11 + 32;
			if (n == 0)
			{
				final BitmapBuffer bitmapBuffer3 = this.screen.images[82];
				this.view.drawTextureAt(bitmapBuffer3, n14, n12, 3);
			}
			else
			{
				final BitmapBuffer bitmapBuffer4 = this.screen.images[81];
				this.view.drawTextureAt(bitmapBuffer4, n14, n12, 3);
			}
			n14 += 28;
			final String s3 = "\uff58" + n3;
			this.screen.drawTextShadow(s3, n14, n12, 2);
		}
	}
	/**
	 * Prepares sprite n on first use, draws it only while isVisible holds, and always draws its
	 * text with anchor n5.
	 */
	private void drawButton(final int n, final int n2, final int n3, final int n4, final String s, final int n5)
	{
		if (!GameScreen.isPrepared(buttonSprites, n))
		{
			loadSprite(n);
		}
		if (isVisible(n))
		{
			drawSprite(n, n4, 64, n2, n3);
		}
		this.screen.drawPanelText(buttonSprites[n], s, n5);
	}
	private void drawButtonOption(final int n, final int n2, final int n3, final int n4, final String s, final boolean b)
	{
		// Passing true resets sprite n's counter on every call; drawBack does this and
		// drawBackButton does not.
		if (b)
		{
			GameScreen.resetCounter(buttonSprites, n);
		}
		drawButton(n, n2, n3, n4, s, 0);
	}
	private void drawBackButton(final String s)
	{
		drawButtonOption(5, 190, 418, 260, s, false);
	}
	// type 0 = normal, 1 = special; kind 0/2 = spin count, kind 1/3 = price (single / multi)
	private int calcGroupCount(final int n, final int n2)
	{
		int n4 = 0;
		if (n == 0)
		{
			if (n2 == 0 || n2 == 1)
			{
				n4 = 1;
			}
			// Normal multi: getCounter2()/100, capped at 10 and at availableSlots, and any result
			// of 1 or less becomes 10. For example, 750 gives 7, and 5 free slots cut that to 5,
			// priced 500. A value of 150 gives 1 and is raised to 10, priced 1000.
			if (n2 == 2 || n2 == 3)
			{
				n4 = this.screen.getCounter2() / 100;
				if (n4 >= 10)
				{
					n4 = 10;
				}
				if (n4 >= this.availableSlots())
				{
					n4 = this.availableSlots();
				}
				if (n4 <= 1)
				{
					n4 = 10;
				}
			}
			if (n2 == 1)
			{
				n4 *= 100;
			}
			if (n2 == 3)
			{
				n4 *= 100;
			}
		}
		else
		{
			if (n2 == 0 || n2 == 1)
			{
				n4 = 1;
			}
			// Special spins cost 25 each. The multi option gives 11 spins at the price of ten: (11
			// - 1) * 25 = 250.
			if (n2 == 2 || n2 == 3)
			{
				n4 = 11;
			}
			if (n2 == 1)
			{
				n4 *= 25;
			}
			if (n2 == 3)
			{
				n4--;
				n4 *= 25;
			}
		}
		return n4;
	}
	private void rollSpins(final int n, final int n2, final int n3)
	{
		// Slots are preset to -1, so any slot not filled by this roll reads as empty;
		// getResultValue maps it to 0.
		for (int i = 0; i < this.spinResults.length; ++i)
		{
			this.spinResults[i][0] = -1;
			this.spinResults[i][1] = -1;
		}
		// n4 counts accepted results. A rejected spin decrements it, so the loop runs until n
		// results are kept, while totalSpins counts every attempt, including rejected ones.
		for (int n4 = 0; n4 < n; ++n4)
		{
			++this.totalSpins;
			int nextRange;
			// Special rolls call saveState before each draw on the two persisted streams; every
			// other type uses randoms[2] for the tier draw and randoms[3] for the member draw.
			if (n3 == 1)
			{
				this.randoms[0].saveState();
				nextRange = this.randoms[0].nextRange(1000) + 1;
			}
			else
			{
				nextRange = this.randoms[2].nextRange(1000) + 1;
			}
			// n6 is the draw over 10, a percentage in 0.1 steps, and n7 turns it back into the
			// draw minus one. A value of 734 after the +1 gives n6 = 73.4 and tally row 733.
			double n6 = nextRange / 10.0;
			final int n7 = (int)(10.0 * n6 - 1.0);
			this.tierCounts[n7][0]++;
			if (this.tierCounts[n7][1] == 0)
			{
				this.tierCounts[n7][1] = this.totalSpins;
			}
			int n9 = 0;
			double[] array2 = baseRates[n2];
			if (n3 == 1)
			{
				n9 = this.rankRare;
				array2 = specialRates[n2];
			}
			if (n3 == 2)
			{
				array2 = ultraRates[n2];
			}
			int n10;
			// Subtracts each rate in turn; the first index where n6 reaches zero or below picks
			// the group through rankGroups[n3]. With baseRates row 0 and n6 = 73.4: 73.4 - 70 =
			// 3.4, then 3.4 - 25 = -21.6 at index 1, giving rankRare. With specialRates row 1 and
			// 95.0, the walk hits 0 at index 5, giving rank7, whose row holds only soul 3. If
			// nothing reaches zero, n9 keeps 0, or rankRare for type 1.
			for (n10 = 0; n10 < array2.length; ++n10)
			{
				n6 -= array2[n10];
				if (n6 <= 0.0)
				{
					n9 = this.rankGroups[n3][n10];
					break;
				}
			}
			if (n10 >= array2.length)
			{
				final String s = "group error:group[" + n10 + "] ver:" + n2 + " type" + n3 + " ans:" + n6;
				GameScreen.debugLog();
			}
			// lastGroup holds the group of the most recent attempt, and spinResults copies it only
			// for kept spins.
			this.lastGroup = n9;
			this.groupCounts[n9][0]++;
			if (this.groupCounts[n9][1] == 0)
			{
				this.groupCounts[n9][1] = this.totalSpins;
			}
			int n12 = 0;
			// pick a soul from the group, avoiding the previous pick when the group has more than one
			for (int j = 0; j < 1000; ++j)
			{
				int a2;
				if (n3 == 1)
				{
					this.randoms[1].saveState();
					// The member index is drawn below the group's count and offset by valueOffset.
					// In group 8 ({1, 2, 2, 4}), index 0 is soul 2 and index 1 is soul 4. The pick
					// is redrawn while it equals lastPicked for that group, up to 1000 tries;
					// after that, n12 keeps the last drawn soul.
					a2 = this.randoms[1].nextRange(groupTable[n9][this.countIndex]);
				}
				else
				{
					a2 = this.randoms[3].nextRange(groupTable[n9][this.countIndex]);
				}
				n12 = groupTable[n9][a2 + this.valueOffset];
				this.lastResult = n12;
				if (groupTable[n9][this.countIndex] < 2 || this.lastPicked[n9] != n12)
				{
					this.lastPicked[n9] = n12;
					break;
				}
			}
			this.resultCounts[n12][0]++;
			int accepted;
			// A zero in column 1 means the soul has not appeared yet in this roll, because state 1
			// calls resetStats before each roll. A repeat is kept unless the group's weight flag
			// is 0; only group 4 (souls 2 and 5) has that flag, and it is reached through
			// rankUltraRare.
			if (this.resultCounts[n12][1] == 0)
			{
				this.resultCounts[n12][1] = this.totalSpins;
				accepted = 1;
			}
			else if (groupTable[n9][this.weightIndex] == 0)
			{
				this.resultCounts[n12][0]--;
				accepted = 0;
			}
			else
			{
				accepted = 1;
			}
			if (accepted == 0)
			{
				// already owned from a unique group: roll this spin again
				++this.duplicateCount;
				--n4;
			}
			else if (n4 < this.spinResults.length)
			{
				this.spinResults[n4][0] = this.lastGroup;
				this.spinResults[n4][1] = this.lastResult;
			}
		}
	}
	private void drawSprite(final int n, final int n2, final int n3, final int n4, final int n5)
	{
		GameScreen.showSpriteAt(buttonSprites, n, n2, n3, n4, n5);
	}
	private void drawTrainingButton(final String s)
	{
		drawButton(6, 510, 418, 260, s, 2);
	}
	/**
	 * Draws the next button (sprite 2) centred at (n, n2). Its touch viewport is the image size
	 * plus 100 in each dimension, so it reaches 50 pixels past the image on every side.
	 */
	private void drawSelectedCard(final int n, final int n2)
	{
		final BitmapBuffer partSpriteAt = this.screen.getPartSpriteAt(0, 20);
		if (!this.isLoaded(2))
		{
			this.loadSprite(2);
		}
		if (this.isVisible(2))
		{
			final int n3 = n - partSpriteAt.width / 2;
			final int n4 = n2 - partSpriteAt.height / 2;
			GameScreen.setViewport(buttonSprites[2], partSpriteAt.width + 100, partSpriteAt.height + 100, n3 - 50, n4 - 50);
		}
		// The colour is reset to white after the draw, so whatever applyScale set on the view does
		// not carry into later drawing.
		buttonSprites[2].applyScale(this.view);
		this.view.drawTextureAt(partSpriteAt, n, n2, 67);
		this.view.setColorRgb(1.0f, 1.0f, 1.0f);
	}
	/**
	 * True when n is the final result slot: with 11 spins, index 10 is last, and 9 is not.
	 */
	private boolean isLastPage(final int n)
	{
		return this.spinCount - 1 <= n;
	}
	private void drawBack(final int n)
	{
		// Sprite 0 at y 20, width 200, with its counter reset each frame; states 7, 8 and 9 use it
		// as back.
		if (savedN == 0)
		{
			this.drawButtonOption(0, n, 20, 200, "\u623b\u308b", true);
		}
		else
		{
			this.drawButtonOption(0, n, 20, 200, "Back", true);
		}
	}
	/**
	 * Draws the previous button (sprite 1) with the same widened touch viewport as
	 * drawSelectedCard; only the anchor differs (3 instead of 67).
	 */
	private void drawNavRight(final int n, final int n2)
	{
		final BitmapBuffer partSpriteAt = this.screen.getPartSpriteAt(0, 20);
		if (!this.isLoaded(1))
		{
			this.loadSprite(1);
		}
		if (this.isVisible(1))
		{
			final int n3 = n - partSpriteAt.width / 2;
			final int n4 = n2 - partSpriteAt.height / 2;
			GameScreen.setViewport(buttonSprites[1], partSpriteAt.width + 100, partSpriteAt.height + 100, n3 - 50, n4 - 50);
		}
		buttonSprites[1].applyScale(this.view);
		this.view.drawTextureAt(partSpriteAt, n, n2, 3);
		this.view.setColorRgb(1.0f, 1.0f, 1.0f);
	}
	/**
	 * This wrapper and the four after it only forward the sprite id and buttonSprites to
	 * GameScreen or screen.
	 */
	private void loadSprite(final int n)
	{
		GameScreen.clearGrid(buttonSprites, n);
	}
	private boolean wasTapped(final int n)
	{
		return this.screen.canUseItem(buttonSprites, n);
	}
	private boolean isHeld(final int n)
	{
		return GameScreen.isEmptyArea(buttonSprites, n);
	}
	private boolean isVisible(final int n)
	{
		return GameScreen.isIdle(buttonSprites, n);
	}
	private boolean isLoaded(final int n)
	{
		return GameScreen.isValid(buttonSprites, n);
	}
	/**
	 * When fadeAlpha is positive, the view's colour is set with that alpha around beginDraw. The
	 * colour always ends as opaque black.
	 */
	private void drawFade()
	{
		if (this.fadeAlpha > 0)
		{
			this.view.setColor(0, 0, 10, this.fadeAlpha);
			this.view.beginDraw();
			this.view.setColor(0, 0, 0, 255);
		}
		this.view.setColor(0, 0, 0, 255);
	}
	private boolean handlePopup()
	{
		// Returns true while the rate popup is open, so the calling state skips its own input that
		// frame.
		boolean b = false;
		if (this.panels[9].hitTest(this.input))
		{
			final int stage = this.screen.getStage();
			// The popup groups specialRates entries: R is entry 0, SR entries 1, 2 and 6, and UR
			// entries 3 to 5. Row 0 gives 75, 22 and 3; row 1 gives 70, 25 and 5.
			final double n = specialRates[stage][0] + 0.0;
			final double n2 = specialRates[stage][1] + 0.0 + specialRates[stage][2];
			final double n3 = specialRates[stage][3] + 0.0 + specialRates[stage][4] + specialRates[stage][5];
			final double n4 = n2 + specialRates[stage][6];
			final String s = ((savedN == 0) ? "\u25a0\u7279\u5225\u30ac\u30c1\u30e3\u51fa\u73fe\u78ba\u7387%r%r"
					: "\u25a0Special Slots Appearance Rate   " + "%r%r")
					+ "R  \uff65\uff65\uff65 " + n + "%%r";
			final String s2 = s + "SR \uff65\uff65\uff65 " + n4 + "%%r";
			final String s3 = s2 + "UR \uff65\uff65\uff65 " + n3 + "%";
			this.screen.showMessage(s3, true);
			this.screen.playSe(1);
			this.overlayShown = true;
			b = true;
		}
		else
		{
			// The popup counts as open until battleUi becomes inactive.
			if (!this.screen.battleUi.active)
			{
				this.overlayShown = false;
			}
			if (this.overlayShown)
			{
				b = true;
			}
		}
		return b;
	}
	private void handleSlotChoice()
	{
		if (this.wasTapped(5))
		{
			this.leaveRequested = 1;
		}
		if (this.leaveRequested == 1)
		{
			// While configStore.running is 6, back stops configStore instead of leaving to state
			// 6.
			if (this.screen.configStore != null && this.screen.configStore.running == 6)
			{
				this.screen.configStore.stop();
			}
			else
			{
				this.screen.playSe(1);
				this.setState(6);
			}
		}
		else
		{
			// The training button is reset every frame, and it is made inactive while
			// configStore.running is 6.
			GameScreen.resetSlot(buttonSprites, 6);
			if (this.screen.configStore != null && this.screen.configStore.running == 6)
			{
				GameScreen.setInactive(buttonSprites, 6);
			}
			if (!this.wasTapped(6))
			{
				// Tapping result card i (sprite 10 + i) opens its detail in state 9 and shows that
				// soul through resetSlot.
				for (int i = 0; i < this.spinCount; ++i)
				{
					if (this.wasTapped(i + 10))
					{
						this.screen.playSe(1);
						this.selectedIndex = i;
						this.selectedResult = this.spinResults[i][1];
						this.screen.resetSlot(this.selectedResult);
						this.setState(9);
						return;
					}
				}
				return;
			}
			this.screen.playSe(1);
			this.screen.setMapIndex(4);
		}
	}
	/**
	 * Draws the menu under states 0, 5, 7 and 8. Panels 0-3 apply their scale to the painter
	 * before each option and the colour goes back to white after. Panel 9 is repositioned every
	 * frame from computeX(0), image 13's width and getColumnX(0).
	 */
	private void setupPanels()
	{
		this.drawFrame(0, 75);
		this.panels[0].applyScale(this.screen.painter);
		this.drawSpinCost(0, this.calcGroupCount(0, 0), this.calcGroupCount(0, 1), 113, 276);
		this.screen.painter.setColorRgb(1.0f, 1.0f, 1.0f);
		this.panels[1].applyScale(this.screen.painter);
		this.drawSpinCost(0, this.calcGroupCount(0, 2), this.calcGroupCount(0, 3), 113, 360);
		this.screen.painter.setColorRgb(1.0f, 1.0f, 1.0f);
		this.drawSpinCost(2, 0, this.screen.getCounter2(), 113, 454);
		this.drawFrame(1, 530);
		this.panels[2].applyScale(this.screen.painter);
		this.drawSpinCost(1, this.calcGroupCount(1, 0), this.calcGroupCount(1, 1), 568, 276);
		this.screen.painter.setColorRgb(1.0f, 1.0f, 1.0f);
		this.panels[3].applyScale(this.screen.painter);
		this.drawSpinCost(1, this.calcGroupCount(1, 2), this.calcGroupCount(1, 3), 568, 360);
		this.screen.painter.setColorRgb(1.0f, 1.0f, 1.0f);
		this.drawSpinCost(3, 0, this.screen.getProgressRank(), 568, 454);
		final BitmapBuffer bitmapBuffer = this.screen.images[14];
		this.panels[7].draw(this.view, bitmapBuffer);
		this.panels[8].draw(this.view, bitmapBuffer);
		final BitmapBuffer bitmapBuffer2 = this.screen.images[13];
		final int n3 = this.screen.computeX(0) + 15 + 1 + 15 + bitmapBuffer2.width + 15;
		final int n4 = this.screen.getColumnX(0) + 15;
		this.panels[9].set(true, bitmapBuffer2.width, bitmapBuffer2.height, n3, n4);
		this.panels[9].setTargetAlpha(1.0f);
		this.panels[9].useLargeBox = true;
		this.panels[9].state = 1;
		this.panels[9].setMargin(15);
	}
	/**
	 * Free soul slots, for example a capacity of 50 with 45 items counted leaves 5. It both caps
	 * the normal multi spin count and blocks spins in state 0.
	 */
	private int availableSlots()
	{
		return this.screen.getSlotCapacity() - this.screen.countCheckedItems();
	}
	/**
	 * Must run before rollSpins, whose duplicate check depends on resultCounts column 1 being
	 * zero.
	 */
	private void resetStats()
	{
		for (int i = 0; i < this.groupCounts.length; ++i)
		{
			for (int j = 0; j < this.groupCounts[i].length; ++j)
			{
				this.groupCounts[i][j] = 0;
			}
		}
		for (int k = 0; k < this.tierCounts.length; ++k)
		{
			for (int l = 0; l < this.tierCounts[k].length; ++l)
			{
				this.tierCounts[k][l] = 0;
			}
		}
		for (int n = 0; n < this.resultCounts.length; ++n)
		{
			for (int n2 = 0; n2 < this.resultCounts[n].length; ++n2)
			{
				this.resultCounts[n][n2] = 0;
			}
		}
		for (int n3 = 0; n3 < this.spinResults.length; ++n3)
		{
			for (int n4 = 0; n4 < this.spinResults[n3].length; ++n4)
			{
				this.spinResults[n3][n4] = 0;
			}
		}
		this.totalSpins = 0;
		this.duplicateCount = 0;
	}
	private boolean hasSlotView()
	{
		return this.slotViews != null && this.slotViews[2] != null;
	}
	/**
	 * Built once and cached in slotViews[2] until releaseSlotView clears it, so states 7 and 8
	 * share one list and its selection.
	 */
	private SelectableListMenu buildSlotView()
	{
		SelectableListMenu list;
		if (this.hasSlotView())
		{
			list = this.slotViews[2];
		}
		else
		{
			this.releaseSlotView();
			final int gachaMode = this.gachaMode;
			// The 630-pixel-wide grid is centred horizontally; a design width of 960 puts it at x
			// 165.
			final int n = (this.view.designWidth - 630) / 2;
			double[][] rates = null;
			final int stage = this.screen.getStage();
			int n2 = 0;
			if (gachaMode == 0)
			{
				rates = baseRates;
			}
			if (gachaMode == 1)
			{
				rates = specialRates;
			}
			// Sizes the list from the groups with a non-zero rate for this stage. specialRates row
			// 0 reaches groups 1, 2, 3, 4 and 8, giving 2 + 1 + 1 + 2 + 2 = 8 souls.
			for (int i = 0; i < rates[stage].length; ++i)
			{
				if (rates[stage][i] > 0.0)
				{
					final int group = this.rankGroups[gachaMode][i];
					n2 += groupTable[group][this.countIndex];
				}
			}
			list = new SelectableListMenu(this.screen, this.screen.painter);
			list.initialize(n2, 3);
			list.setGrid(3, 6);
			list.setMenuType(64);
			list.setOrigin(n, 140);
			list.setCellSize(80, 80);
			list.setGap(30, 30);
			list.flingLimit = 80;
			list.setLayoutMode(PagedGrid.LAYOUT_INDICATOR_LIST);
			// Groups are added from the last rate entry to the first, so the rarest groups come
			// first in the list. Column 0 of each item holds the soul id that drawCell and
			// getSelectedValue read.
			for (int j = rates[stage].length - 1; j >= 0; --j)
			{
				if (rates[stage][j] > 0.0)
				{
					final int n5 = this.rankGroups[gachaMode][j];
					final int n6 = groupTable[n5][this.countIndex];
					for (int k = 0; k < n6; ++k)
					{
						final int n7 = groupTable[n5][this.valueOffset + k];
						final String str = "i:" + k + "," + n7 + ", gr:" + n5;
						GameScreen.debugTrace();
						final int a2 = list.addItem((String) null);
						list.setValue(a2, 0, n7);
						list.setValue(a2, 1, 0);
						list.setValue(a2, 2, -1);
					}
				}
			}
			list.setSelectedIndex(0);
			this.slotViews[2] = list;
			list.enable();
		}
		return list;
	}
	private void releaseSlotView()
	{
		if (this.hasSlotView())
		{
			this.slotViews[2].clearData();
			this.slotViews[2] = null;
		}
	}
	private int currentSlotIndex()
	{
		final SelectableListMenu slotView = this.buildSlotView();
		// Builds the list on demand, so it always has a value to return; -1 covers a null list.
		return slotView == null ? -1 : slotView.getSelectedValue();
	}
	private int getLayoutOffset()
	{
		return this.screen.computeX(0);
	}
	/**
	 * Draws a 710x380 panel starting 40 pixels up and left of (n, n2) with an "index/count"
	 * counter under its right edge, then limits the view to a 360-pixel-high region inside it.
	 */
	public final void drawBackground(final SelectableListMenu list, final int n, final int n2)
	{
		final int n3 = n - 40;
		final int n4 = n2 - 40;
		this.screen.drawSpriteAt(n3, n4, 710, 380);
		this.screen.drawSpriteAt2(n3, n4, 710, 380);
		this.screen.drawFrame22();
		final String s = list.getSelectedIndex() + 1 + "/" + list.getItemCount();
		this.screen.drawTextShadow(s, n3 + 710, n4 + 380 + 5, 4);
		this.view.setViewRegion(n3, n4 + 5, 710, 360);
	}
	@Override
	public final void onStart(final boolean b)
	{
		for (int i = 0; i < this.panels.length; ++i)
		{
			this.panels[i].reset();
		}
		// The four spin-option panels are 300x64 hit areas at the same origins setupPanels passes
		// to drawSpinCost.
		this.panels[0].set(true, 300, 64, 113, 276);
		this.panels[1].set(true, 300, 64, 113, 360);
		this.panels[2].set(true, 300, 64, 568, 276);
		this.panels[3].set(true, 300, 64, 568, 360);
		final BitmapBuffer bitmapBuffer = this.screen.images[158];
		final int n = bitmapBuffer.width;
		final int n2 = bitmapBuffer.height;
		final BitmapBuffer bitmapBuffer2 = this.screen.images[14];
		// Panels 7 and 8 are centred on the right edge of the backdrop that drawFrame draws from x
		// 75 and 530, at its top y 240.
		this.panels[7].set(true, bitmapBuffer2.width, bitmapBuffer2.height, n * 2 + 75 - bitmapBuffer2.width / 2, 240 - bitmapBuffer2.height / 2);
		this.panels[8].set(true, bitmapBuffer2.width, bitmapBuffer2.height, n * 2 + 530 - bitmapBuffer2.width / 2, 240 - bitmapBuffer2.height / 2);
		for (int j = 0; j < this.panels.length; ++j)
		{
			this.panels[j].useLargeBox = true;
			this.panels[j].state = 1;
			this.panels[j].setTargetAlpha(1.0f);
		}
		// buttonSprites and slotViews point at the screen's own arrays, so sprite and dialog state
		// is shared with GameScreen rather than owned here.
		this.buttonSprites = this.screen.animFrames;
		this.screen.updateStoryEvents();
		this.slotViews = this.screen.dialogs;
		GameScreen.releaseAll(this.slotViews, 3);
		this.fadeAlpha = 0;
		this.overlayAlpha = 0;
		this.setState(0);
	}
	public final void saveRandomState(final int[] array)
	{
		// Layout of the 8 ints: stream 0's four state words, then stream 1's. loadRandomState
		// reads the same order.
		array[0] = this.randoms[0].stateA;
		array[1] = this.randoms[0].stateB;
		array[2] = this.randoms[0].stateC;
		array[3] = this.randoms[0].stateD;
		array[4] = this.randoms[1].stateA;
		array[5] = this.randoms[1].stateB;
		array[6] = this.randoms[1].stateC;
		array[7] = this.randoms[1].stateD;
	}
	public final int getResultValue(final int index)
	{
		// Returns the soul id in a result slot, mapping an unfilled (-1) slot to 0.
		return (this.spinResults[index][1] > 0) ? this.spinResults[index][1] : 0;
	}
	public final void drawForeground(final SelectableListMenu list, final int n, final int n2)
	{
		// Draws the selected soul's name in a label below the 380-high panel that drawBackground
		// lays out.
		final int e = list.getSelectedValue();
		final String name = this.screen.enemies2[e].name;
		this.screen.drawLabel(name, 4, n - 40, n2 - 40 - 30 + 380 + 10, 400);
	}
	public final void loadRandomState(final int[] array)
	{
		this.randoms[0].stateA = array[0];
		this.randoms[0].stateB = array[1];
		this.randoms[0].stateC = array[2];
		this.randoms[0].stateD = array[3];
		this.randoms[1].stateA = array[4];
		this.randoms[1].stateB = array[5];
		this.randoms[1].stateC = array[6];
		this.randoms[1].stateD = array[7];
		for (int i = 0; i < 2; ++i)
		{
			// A stream whose four state words are all zero is reseeded from the clock, and its
			// first 400 outputs are discarded.
			if (this.randoms[i].stateA == 0 && this.randoms[i].stateB == 0 && this.randoms[i].stateC == 0 && this.randoms[i].stateD == 0)
			{
				this.randoms[i].seed(System.currentTimeMillis());
				for (int j = 0; j < 400; ++j)
				{
					this.randoms[i].nextInt();
				}
			}
		}
	}
	public final void drawCell(final SelectableListMenu list, final int n, final int n2)
	{
		// Draws the card for the soul id stored in column 0 of the item being drawn.
		final int f = list.getValue(list.getCurrentItem(), 0);
		final EnemyTemplate[] enemies2 = this.screen.enemies2;
		this.screen.drawCard(f, n, n2);
	}
	@Override
	public final int onExit()
	{
		return -2;
	}
	@Override
	public final void onCleanup()
	{
		// When leaving from the confirmation state, the dialog and its message are released here,
		// since state 5 frees them only on a choice or back.
		if (this.currentState == 5)
		{
			this.screen.message2 = null;
			GameScreen.releaseIfPresent(this.screen.dialogs, 1);
		}
		GameScreen.releaseAll(this.slotViews, 3);
		this.slotViews = null;
	}
	@Override
	public final void onReady()
	{
		// Every panel advances its own animation before any hit test this frame.
		for (int i = 0; i < this.panels.length; ++i)
		{
			this.panels[i].update();
		}
		// Back counts only when no HUD events are active and configStore is not running; otherwise
		// leaveRequested is cleared, and states set it again from their own back buttons.
		if (this.screen.hud.countActiveEvents() <= 0
				&& (this.screen.configStore == null || this.screen.configStore.running <= 0)
				&& this.screen.isBackPressed())
		{
			this.leaveRequested = 1;
			this.screen.playSe(1);
		}
		else
		{
			this.leaveRequested = 0;
		}
		switch (this.currentState)
		{
			case 0:
			{
				if (this.leaveRequested == 1)
				{
					this.screen.setMapIndex(0);
					break;
				}
				if (!this.handlePopup())
				{
					int n = 0;
					int n2 = 0;
					int n3 = 0;
					int n4 = 0;
					int i = 0;
					// Checks options 0-3 in order and stops at the first tapped one. It then tests
					// the two list buttons (panels 7 and 8) once and exits.
					while (true)
					{
						if (i < 4)
						{
							// While configStore.running is 6, options 1-3 are marked highlighted
							// and skipped, leaving only the single normal spin.
							if (this.screen.configStore != null && this.screen.configStore.running == 6 && i != 0)
							{
								n = i;
								this.panels[n].highlighted = true;
								i++;
								continue;
							}
							switch (i)
							{
								case 0:
									n4 = this.calcGroupCount(0, 0);
									n3 = this.calcGroupCount(0, 1);
									// highlighted marks an option the player cannot pay for. It
									// blocks the tap just like an active battleUi.
									this.panels[0].highlighted = !this.screen.isHpAtLeast(n3);
									n = 0;
									n2 = 0;
									break;
								case 1:
									n4 = this.calcGroupCount(0, 2);
									n3 = this.calcGroupCount(0, 3);
									this.panels[1].highlighted = !this.screen.isHpAtLeast(n3);
									n = 1;
									n2 = 0;
									break;
								case 2:
									n4 = this.calcGroupCount(1, 0);
									n3 = this.calcGroupCount(1, 1);
									this.panels[2].highlighted = !this.screen.isPointsAtLeast(n3);
									n = 2;
									n2 = 1;
									break;
								case 3:
									n4 = this.calcGroupCount(1, 2);
									n3 = this.calcGroupCount(1, 3);
									this.panels[3].highlighted = !this.screen.isPointsAtLeast(n3);
									n = 3;
									n2 = 1;
									break;
								default:
									break;
							}
							if (this.panels[n].highlighted || this.screen.battleUi.active || !this.panels[n].hitTest(this.input))
							{
								i++;
								continue;
							}
							this.screen.playSe(1);
							this.spinCount = n4;
							this.crystalCost = n3;
							this.gachaType = n2;
							// The spin count is compared with free slots before charging. Normal
							// options go straight to the roll, and special options open the
							// confirmation dialog.
							if (n4 > this.availableSlots())
							{
								if (savedN == 0)
								{
									this.screen.showMessage("\u30af\u30e9\u30b9\u30bd\u30a6\u30eb\u306e\u6240\u6301\u4e0a\u9650\u3092\u8d85\u3048\u308b\u305f\u3081\u5f15\u3051\u307e\u305b\u3093%r\u6240\u6301\u3057\u3066\u3044\u308b\u30af\u30e9\u30b9\u30bd\u30a6\u30eb\u3092\u5f37\u5316\u3057\u3066\u7a7a\u304d\u3092\u78ba\u4fdd\u3059\u308b\u304b%r\u767a\u5c55\u3067\u300c\u4fdd\u7ba1\u5eab\u300d\u306e\u30ec\u30d9\u30eb\u3092\u4e0a\u3052\u3066\u304f\u3060\u3055\u3044", true);
								}
								else
								{
									this.screen.showMessage("Cannot hold any more Class Souls.%rPlease enhance a Class Soul to create more space%ror raise the level of your vault by expanding it.", true);
								}
							}
							else if (i < 2)
							{
								this.setState(1);
							}
							else
							{
								this.setState(5);
								GameScreen.releaseIfPresent(this.screen.dialogs, 1);
							}
						}
						if (this.panels[7].hitTest(this.input))
						{
							this.gachaMode = 0;
							this.nextState = 7;
							this.screen.playSe(1);
							break;
						}
						if (this.panels[8].hitTest(this.input))
						{
							this.gachaMode = 1;
							this.nextState = 7;
							this.screen.playSe(1);
						}
						break;
					}
				}
				break;
			}
			case 1:
			{
				if (this.screen.hud.countActiveEvents() <= 0)
				{
					// Normal spins add their spin count to the progress counter. Special spins add
					// 1 to separate counters for the 1-spin and 11-spin options.
					if (this.gachaType == 0)
					{
						final AnalyticsSerializer analyticsSerializer = this.screen.analyticsSerializer;
						final int spinCount = this.spinCount;
						analyticsSerializer.app.tracker.incrementBy("lumo_progress_data", AnalyticsSerializer.toProgressKey(analyticsSerializer.getProgressStage()), "count_NormalGacha", spinCount);
					}
					if (this.gachaType == 1)
					{
						if (this.spinCount == 1)
						{
							final AnalyticsSerializer analyticsSerializer2 = this.screen.analyticsSerializer;
							analyticsSerializer2.app.tracker.incrementBy("lumo_progress_data", AnalyticsSerializer.toProgressKey(analyticsSerializer2.getProgressStage()), "count_SpecialGacha1", 1L);
							this.screen.analyticsSerializer.app.tracker.incrementBy("lumo_trend", "crystal", "count_SpacialGacha1", 1L);
						}
						if (this.spinCount == 11)
						{
							final AnalyticsSerializer analyticsSerializer4 = this.screen.analyticsSerializer;
							analyticsSerializer4.app.tracker.incrementBy("lumo_progress_data", AnalyticsSerializer.toProgressKey(analyticsSerializer4.getProgressStage()), "count_SpecialGacha11", 1L);
							this.screen.analyticsSerializer.app.tracker.incrementBy("lumo_trend", "crystal", "count_SpacialGacha11", 1L);
						}
					}
					// Order matters: tallies are cleared before rolling, results are passed to
					// unlockPairs, and only then is the cost deducted (crystals for normal, points
					// for special) and saved.
					final int stage = this.screen.getStage();
					this.resetStats();
					this.rollSpins(this.spinCount, stage, this.gachaType);
					this.screen.unlockPairs(this.spinResults, this.spinCount);
					if (this.gachaType == 0)
					{
						this.screen.addCrystals(-this.crystalCost);
					}
					else
					{
						this.screen.addPoints(-this.crystalCost);
					}
					this.screen.markDirtyNormal();
					this.setState(2);
				}
				// falls through
			}
			case 2:
			{
				// Reached in the same frame as the roll when no HUD events are pending. The
				// animator is started with the spin count and state 3 waits for it to stop.
				if (this.screen.hud.countActiveEvents() <= 0)
				{
					this.screen.animator.running = true;
					this.screen.animator.start(0, this.spinCount);
					this.setState(3);
				}
				break;
			}
			case 3:
			{
				if (!this.screen.animator.running)
				{
					this.setState(4);
				}
				break;
			}
			case 4:
			{
				if (!this.handlePopup())
				{
					this.handleSlotChoice();
				}
				break;
			}
			case 5:
			{
				if (!this.handlePopup())
				{
					// The confirmation window is built once in dialogs[1] with the current cost
					// and reused until a choice, back, or onCleanup releases it.
					if (this.screen.dialogs[1] == null)
					{
						if (savedN == 0)
						{
							this.screen.dialogs[1] = this.screen.buildTextWindow(0, "\u30af\u30ea\u30b9\u30bf\u30eb" + this.crystalCost + "\u500b\u3092\u4f7f\u3063\u3066\u30ac\u30c1\u30e3\u3092\u5f15\u304d\u307e\u3059\u304b\uff1f");
							this.screen.dialogs[1].setItemText(0, "\u30ad\u30e3\u30f3\u30bb\u30eb");
							this.screen.dialogs[1].setItemText(1, "\u5f15\u304f");
						}
						else
						{
							this.screen.dialogs[1] = this.screen.buildTextWindow(0, "Use " + this.crystalCost + " crystals to spin slots?");
							this.screen.dialogs[1].setItemText(0, "Cancel");
							this.screen.dialogs[1].setItemText(1, "Spin");
						}
					}
					boolean b5;
					this.screen.dialogs[1].updateScroll(this.input);
					if (this.screen.dialogs[1].findTouchedItem(this.input) >= 0)
					{
						// A selected value of 0 proceeds to the roll in state 1, and any other
						// value returns to the menu.
						if (this.screen.dialogs[1].getSelectedValue() == 0)
						{
							this.setState(1);
						}
						else
						{
							this.setState(0);
						}
						b5 = true;
					}
					else
					{
						b5 = false;
					}
					if (this.leaveRequested == 1)
					{
						this.setState(0);
						b5 = true;
					}
					if (b5)
					{
						this.screen.message2 = null;
						GameScreen.releaseIfPresent(this.screen.dialogs, 1);
					}
				}
				break;
			}
			case 6:
			{
				// Returns to state 0 once isHit over the 960x640 area is false or back is
				// requested.
				if (!this.input.isHit(0, 0, 960, 640))
				{
					this.leaveRequested = 1;
				}
				if (this.leaveRequested == 1)
				{
					this.nextState = 0;
				}
				break;
			}
			case 7:
			{
				if (!this.handlePopup())
				{
					final SelectableListMenu slotView = this.buildSlotView();
					if (this.wasTapped(0))
					{
						this.leaveRequested = 1;
						this.screen.playSe(1);
					}
					if (this.leaveRequested == 1)
					{
						this.releaseSlotView();
						this.setState(0);
						break;
					}
					slotView.updateScroll(this.input);
					if (slotView.findTouchedItem(this.input) >= 0)
					{
						// The tapped soul is shown through resetSlot, and the list stops taking
						// touches while its detail is open in state 8.
						final int e = slotView.getSelectedValue();
						this.screen.resetSlot(e);
						slotView.disable();
						this.setState(8);
					}
				}
				break;
			}
			case 8:
			{
				if (!this.handlePopup())
				{
					final SelectableListMenu slotView2 = this.buildSlotView();
					if (this.wasTapped(0))
					{
						this.leaveRequested = 1;
						this.screen.playSe(1);
					}
					if (this.leaveRequested == 1)
					{
						// Re-enables the list before returning to state 7, so it takes touches
						// again.
						slotView2.enable();
						slotView2.findTouchedItem(this.input);
						this.nextState = 7;
						break;
					}
					// Buttons 1 and 2 step the cached list and show the newly selected soul. They
					// use the same isEmptyBuffer and isAtEnd checks that decide whether
					// onEnterStep draws them.
					if (!GameScreen.isEmptyBuffer(slotView2) && this.wasTapped(1))
					{
						GameScreen.setLoopFrame(slotView2);
						final int slotIndex = this.currentSlotIndex();
						this.screen.resetSlot(slotIndex);
						this.screen.playSe(0);
						break;
					}
					if (!GameScreen.isAtEnd(slotView2) && this.wasTapped(2))
					{
						GameScreen.setRandomFrame(slotView2);
						final int slotIndex2 = this.currentSlotIndex();
						this.screen.resetSlot(slotIndex2);
						this.screen.playSe(0);
						break;
					}
					this.wasTapped(3);
					this.wasTapped(4);
					// Holding button 3 previews the soul's resist and holding 4 its skillId;
					// releasing both sets previewIndex back to -1.
					if (this.isHeld(3))
					{
						final int slotIndex3 = this.currentSlotIndex();
						this.previewIndex = this.screen.enemies2[slotIndex3].resist;
						break;
					}
					if (this.isHeld(4))
					{
						final int slotIndex4 = this.currentSlotIndex();
						this.previewIndex = this.screen.enemies2[slotIndex4].skillId;
						break;
					}
					this.previewIndex = -1;
				}
				break;
			}
			case 9:
			{
				if (!this.handlePopup())
				{
					if (this.wasTapped(0))
					{
						this.leaveRequested = 1;
						this.screen.playSe(1);
					}
					if (this.leaveRequested == 1)
					{
						this.nextState = 4;
						break;
					}
					// Previous and next are allowed only away from the first and last slot,
					// matching the drawNavRight and drawSelectedCard conditions in onEnterStep.
					if (this.selectedIndex > 0 && this.wasTapped(1))
					{
						this.selectedIndex = MathUtils.clampOffset(this.selectedIndex, 0, this.spinCount - 1, -1);
						this.selectedResult = this.spinResults[this.selectedIndex][1];
						this.screen.resetSlot(this.selectedResult);
						this.screen.playSe(0);
						break;
					}
					if (!this.isLastPage(this.selectedIndex) && this.wasTapped(2))
					{
						this.selectedIndex = MathUtils.clampOffset(this.selectedIndex, 0, this.spinCount - 1, 1);
						this.selectedResult = this.spinResults[this.selectedIndex][1];
						this.screen.resetSlot(this.selectedResult);
						this.screen.playSe(0);
						break;
					}
					this.wasTapped(3);
					this.wasTapped(4);
					if (this.isHeld(3))
					{
						final int selectedResult = this.selectedResult;
						this.previewIndex = this.screen.enemies2[selectedResult].resist;
						break;
					}
					if (this.isHeld(4))
					{
						final int selectedResult2 = this.selectedResult;
						this.previewIndex = this.screen.enemies2[selectedResult2].skillId;
						break;
					}
					this.previewIndex = -1;
				}
				break;
			}
			default:
				break;
		}
	}
	@Override
	public final void onEnterStep()
	{
		// States 5, 7, 8 and 9 fade the dim layer in by 35 per frame up to 180, reached on the
		// sixth frame (35, 70, ..., 175, 180); other states fade it out the same way.
		if (this.currentState != 5 && this.currentState != 7 && this.currentState != 8 && this.currentState != 9)
		{
			this.fadeAlpha -= 35;
			if (this.fadeAlpha <= 0)
			{
				this.fadeAlpha = 0;
			}
		}
		else
		{
			this.fadeAlpha += 35;
			if (this.fadeAlpha >= 180)
			{
				this.fadeAlpha = 180;
			}
		}
		switch (this.currentState)
		{
			case 0:
			case 5:
			{
				this.setupPanels();
				this.drawFade();
				break;
			}
			case 4:
			{
				this.screen.drawTiledFrame(0, 30, 112, 900, 406);
				final BitmapBuffer bitmapBuffer = this.screen.images[30];
				this.view.drawTextureAt(bitmapBuffer, 480.0f, 112.0f, 3);
				String s = "";
				for (int i = 0; i < this.spinCount; ++i)
				{
					// Six cards per row, 130 apart and rows 115 apart: card 7 lands at (257, 305).
					final int n2 = i % 6 * 130 + 127;
					final int n3 = i / 6 * 115 + 190;
					final int n4 = i + 10;
					final int n5 = this.spinResults[i][1];
					if (!this.isLoaded(n4))
					{
						this.loadSprite(n4);
					}
					if (this.isVisible(n4))
					{
						this.drawSprite(n4, 80, 80, n2, n3);
					}
					this.buttonSprites[n4].applyScale(this.view);
					this.screen.drawCard(n5, n2, n3);
					this.view.setColorRgb(1.0f, 1.0f, 1.0f);
					// Debug builds label each card with its rank group and soul id; groups without
					// a case keep the previous card's label.
					if (BuildInfo.debugEnabled && this.screen.debugInfoVisible)
					{
						if (this.spinResults[i][0] == this.rankNormal)
						{
							s = "\uff2e" + this.spinResults[i][1];
						}
						if (this.spinResults[i][0] == this.rankRare)
						{
							s = "\uff32" + this.spinResults[i][1];
						}
						if (this.spinResults[i][0] == this.rankSuperRare)
						{
							s = "\uff33\uff32" + this.spinResults[i][1];
						}
						if (this.spinResults[i][0] == this.rankSuperRareAlt)
						{
							s = "\uff33\uff32" + this.spinResults[i][1];
						}
						if (this.spinResults[i][0] == this.rankUltraRare)
						{
							s = "\uff35\uff32" + this.spinResults[i][1];
						}
						final int n6 = i % 6 * 130 + 106;
						final int n7 = i / 6 * 115 + 188;
						this.screen.drawTextShadow(s, n6, n7, 8);
					}
				}
				if (savedN == 0)
				{
					this.drawBackButton("\u623b\u308b");
				}
				else
				{
					this.drawBackButton("Back");
				}
				if (savedN == 0)
				{
					this.drawTrainingButton("\u8a13\u7df4\u6240\u3078");
				}
				else
				{
					this.drawTrainingButton("To the Training Gym");
				}
				this.drawFade();
				break;
			}
			case 7:
			{
				this.setupPanels();
				this.drawFade();
				final int n8 = this.screen.computeX(1) - 175;
				final String s2 = savedN == 0
						? this.gachaMode == 1
						? "\u51fa\u73fe\u30af\u30e9\u30b9\u30bd\u30a6\u30eb(\u7279\u5225\u30ac\u30c1\u30e3)"
						: "\u51fa\u73fe\u30af\u30e9\u30b9\u30bd\u30a6\u30eb(\u901a\u5e38\u30ac\u30c1\u30e3)"
						: this.gachaMode == 1 ? "Available Class Souls (Special)" : "Available Class Souls (Regular)";
				this.screen.drawLabel(s2, 4, n8, 30, 350);
				this.drawBack(this.view.designWidth - 200 - 30);
				break;
			}
			case 8:
			{
				this.setupPanels();
				this.drawFade();
				final int n10 = this.screen.computeX(1) - 175;
				if (savedN == 0)
				{
					this.screen.drawLabel("\u30af\u30e9\u30b9\u30bd\u30a6\u30eb\u8a73\u7d30", 4, n10, 30, 350);
				}
				else
				{
					this.screen.drawLabel("Class Soul Details", 4, n10, 30, 350);
				}
				this.drawBack(this.view.designWidth - 200 - 30);
				final SelectableListMenu slotView = this.buildSlotView();
				this.drawSoulDetail(slotView.getSelectedValue(), slotView.getSelectedIndex() + 1, slotView.getItemCount());
				final int layoutOffset = this.getLayoutOffset();
				final int n12 = this.screen.getColumnX(2) - 50;
				if (!GameScreen.isEmptyBuffer(slotView))
				{
					this.drawNavRight(layoutOffset + 15, n12);
				}
				if (!GameScreen.isAtEnd(slotView))
				{
					this.drawSelectedCard(this.view.designWidth - layoutOffset - 15, n12);
				}
				break;
			}
			case 9:
			{
				this.drawFade();
				final int n13 = this.screen.computeX(1) - 175;
				if (savedN == 0)
				{
					this.screen.drawLabel("\u30af\u30e9\u30b9\u30bd\u30a6\u30eb\u8a73\u7d30", 4, n13, 30, 350);
				}
				else
				{
					this.screen.drawLabel("Class Soul Details", 4, n13, 30, 350);
				}
				this.drawBack(this.view.designWidth - 200 - 30);
				this.drawSoulDetail(this.selectedResult, this.selectedIndex + 1, this.spinCount);
				final int layoutOffset2 = this.getLayoutOffset();
				final int n14 = this.screen.getColumnX(2) - 50;
				if (this.selectedIndex > 0)
				{
					this.drawNavRight(layoutOffset2 + 15, n14);
				}
				if (!this.isLastPage(this.selectedIndex))
				{
					this.drawSelectedCard(this.view.designWidth - layoutOffset2 - 15, n14);
				}
				break;
			}
			default:
				break;
		}
		if (this.overlayShown)
		{
			// The popup dim layer fades with the same step and cap as fadeAlpha, following
			// overlayShown from handlePopup.
			this.overlayAlpha += 35;
			if (this.overlayAlpha >= 180)
			{
				this.overlayAlpha = 180;
			}
		}
		else
		{
			this.overlayAlpha -= 35;
			if (this.overlayAlpha <= 0)
			{
				this.overlayAlpha = 0;
			}
		}
		if (this.overlayAlpha > 0)
		{
			this.view.setColor(0, 0, 10, this.overlayAlpha);
			this.view.beginDraw();
			this.view.setColor(0, 0, 0, 255);
		}
		this.view.setColor(0, 0, 0, 255);
		final BitmapBuffer bitmapBuffer2 = this.screen.images[13];
		// The rate button is drawn last, so it sits above every state's content and both dim
		// layers.
		this.panels[9].draw(this.view, bitmapBuffer2);
		if (BuildInfo.debugEnabled && this.screen.debugInfoVisible)
		{
			this.screen.drawMessage2("\u30ac\u30c1\u30e3", 0, 0, 0);
		}
	}
	@Override
	public final void onExitStep()
	{
	}
	public final void initRandoms()
	{
		// Stream 0 is seeded from the clock, and streams 1-9 are seeded from stream 0's outputs.
		// Every stream then discards 400 values, and lastPicked is cleared for the ten groups.
		this.randoms = new XorShiftRandom[10];
		for (int i = 0; i < this.randoms.length; ++i)
		{
			this.randoms[i] = new XorShiftRandom(this);
		}
		this.randoms[0].seed(System.currentTimeMillis());
		for (int j = 0; j < 400; ++j)
		{
			this.randoms[0].nextInt();
		}
		for (int k = 1; k < this.randoms.length; ++k)
		{
			this.randoms[k].seed((long) this.randoms[0].nextInt());
		}
		for (int l = 0; l < this.randoms.length; ++l)
		{
			for (int n = 0; n < 400; ++n)
			{
				this.randoms[l].nextInt();
			}
		}
		for (int n2 = 0; n2 < this.randoms.length; ++n2)
		{
			this.lastPicked[n2] = 0;
		}
	}
}
