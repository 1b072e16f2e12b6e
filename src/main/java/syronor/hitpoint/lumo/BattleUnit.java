/*
 * Holds one unit's battle values. init loads the starting values and lines up the mirror fields,
 * setHp and setMp change actionFrame and turnOrder, and addGauge grows gauge. updateGauges is
 * called repeatedly and moves hpMirror, mpMirror, shownGauge and ratioCurrent part of the way
 * toward their sources each time, so shown values slide rather than jump.
 */
package syronor.hitpoint.lumo;

/**
 * Runtime values of a unit, with smoothed shown values, a gauge and slot tables.
 */
public final class BattleUnit
{
	public int stepCount;
	public int hitCount;
	public int missCount;
	public int damageDealt;
	public int healDealt;
	public int hp;
	public int mp;
	public int strength;
	public int agility;
	public int defense;
	public int targetX;
	public int targetY;
	public int maxHp;
	public int maxMp;
	public int moveProgress;
	public int statusTimer;
	public int posX;
	public int posY;
	public int counterA;
	public int counterB;
	String name;
	public int shownHp;
	public int shownMp;
	public float ratioCurrent;
	public float ratioTarget;
	public float ratioScale;
	public boolean isActive;
	public int hitStreak;
	public boolean flagA;
	public boolean flagB;
	public int cooldown;
	public boolean flagC;
	public byte statusKind;
	public float speedScale;
	public short spriteId;
	public byte kindByte;

	public int attackPower;
	public int critRate;
	public int magicPower;
	public int spellPower;
	public int actionFrame;
	public int turnOrder;
	public int fleeRate;
	public int slotIndex;
	public int evadeRate;
	public int reflectRate;
	public int waitFrames;
	public int maxHpBase;		// hpPercent() の分母
	public int maxMpBase;
	public int baseHp;
	public int baseMp;
	public int lastPosX;
	public int lastPosY;
	public int seedCounter;
	public float gauge;
	public int shownGauge;		// gauge に徐々に追従する表示値
	public int hpMirror;		// actionFrame に徐々に追従する表示値
	public int mpMirror;		// turnOrder に徐々に追従する表示値
	public int speedStat;
	public int luckStat;
	public int magicStat;
	public int statusTimers[] = new int[4];

	public short[][] itemSlots = new short[2][128];
	public int[][]	skillSlots	 = new int[30][5];
	public short[] equipIds	 = new short[17];
	public int[] buffValues 	 = new int[70];
	public int queuedAction	 = 0;
	public int queuedTarget	 = 0;
	public int chargeSteps 	 = 0;
	public int actionSpeed 	 = 1;
	public int spellIndex		 = 0;
	public int comboIndex		 = 0;
	public int stanceIndex		 = 0;
	public int turnDelay		 = 0;
	public byte statusByte		 = 0;
	public int randomSeedValue	 = 0;
	public int[] damageHistory = new int[5];

	BattleUnit()
	{
		reset();
	}

	/**
	 * 駒のデータを初期化
	 * Resets all values to their initial state
	 */
	public final void reset()
	{
		isActive		= false;
		attackPower 	= 0;
		spellPower 		= 0;
		actionFrame 	= 0;
		turnOrder 		= 0;
		fleeRate 		= 0;
		slotIndex		= 0;
		evadeRate 		= 0;
		reflectRate		= 0;
		waitFrames		= 0;
		maxHpBase		= 0;
		maxMpBase		= 0;
		baseHp			= 0;
		baseMp			= 0;
		lastPosY		= 0;
		magicStat		= 0;
		stepCount 		= 0;
		hitCount 		= 0;
		missCount 		= 0;
		damageDealt 	= 0;
		healDealt 		= 0;
		hp		 		= 0;
		mp 				= 0;
		strength		= 0;
		counterA		= 0;
		counterB		= 0;
		hitStreak 		= 0;
		agility 		= 0;
		defense			= 0;
		shownGauge		= 0;
		shownHp		 	= 0;
		shownMp		 	= 0;
		targetX			= 0;
		targetY 		= 0;
		maxHp		 	= 0;
		maxMp		 	= 0;
		name		 	= "";
		moveProgress	= 0;
		statusTimer		= 0;

		for (int i = 0; i < 4; i++)
			statusTimers[i] = 0;

		for (int	i	 = 0; i < 128; i++)
		{
			itemSlots[0][i] = 0;
			itemSlots[1][i] = 0;
		}

		for (int	i	 = 0; i < 30; i++)
		{
			// Column 0 of every skill row gets -1, while columns 1 to 4 are zeroed.
			skillSlots[i][0]	= -1;
			for (int j = 1; j < 5; j++)
				skillSlots[i][j]	= 0;
		}
		
		for (int i = 0; i < 5; i++)
		{
			damageHistory[i] = 0;
		}
		ratioCurrent	= 0.0f;
		ratioTarget	 	= 0.0f;
		ratioScale	 	= 1.0f;
		flagA				= false;
		chargeSteps 	= 0;
		actionSpeed 	= 1;
		spellIndex		= 0;
		comboIndex		= 0;
		stanceIndex		= 0;
		turnDelay		= 0;
		queuedAction 	= 0;
		queuedTarget	= 0;
		randomSeedValue= 0;
		flagB				= false;
		speedStat		= 0;
		luckStat		= 0;
		flagC				= false;
		statusKind 		= 0;
		speedScale		= 1.0f;
		spriteId			= (short)96;
		kindByte			= (byte)0;
	}

	/**
	 * actionFrame is the value hpPercent divides and hpMirror follows, so a change made here shows
	 * gradually through updateGauges.
	 */
	public final void setHp(int newHp)
	{
		actionFrame = newHp;
	}

	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	/**
	 * maxHp is replaced and maxMp is always cleared, so a caller that needs a nonzero maxMp must
	 * set it after this call.
	 */
	public final void setTarget(int x, int y, int newMaxHp)
	{
		targetX = x;
		targetY = y;
		maxHp = newMaxHp;
		maxMp = 0;
	}
	
	/**
	 * Several parameters feed two fields: defPower goes to fleeRate and baseHp, defMagicPower to
	 * slotIndex and baseMp, defAccuracy to evadeRate and lastPosX, defSpeed to reflectRate and
	 * lastPosY, and defMagicDefense to waitFrames and seedCounter.
	 */
	public final void init(int newHp, int newMp, int defHp, int defMp, int defPower, int defMagicPower, int defAccuracy, int defSpeed, int defMagicDefense)
	{
		actionFrame	= newHp;
		turnOrder	= newMp;
		fleeRate	= defPower;
		slotIndex	= defMagicPower;
		reflectRate	= defSpeed;
		evadeRate	= defAccuracy;
		waitFrames	= defMagicDefense;
		lastPosX	= defAccuracy;
		seedCounter	= defMagicDefense;
		maxHpBase	= defHp;
		maxMpBase	= defMp;
		baseHp		= defPower;
		baseMp		= defMagicPower;
		lastPosY	= defSpeed;
		// Starting the mirrors at the new values leaves the next updateGauges no gap to animate.
		hpMirror	= actionFrame;
		mpMirror	= turnOrder;
		gauge 		= 0.0f;
	}

	/**
	 * Resets the gauge and its shown value
	 */
	public final void syncShownValues()
	{
		// Both values become 0, so the gauge display drops at once instead of sliding down through
		// updateGauges.
		gauge 		= 0.0f;
		shownGauge	= (int)gauge;
	}

	public final void setMp(int newMp)
	{
		turnOrder = newMp;
	}

	/**
	 * Gets the hp percent
	 * Returns: the result
	 */
	public final int hpPercent()
	{
		return (actionFrame * 100) / maxHpBase;
	}	

	/**
	 * Sets the gauge
	 * Params: defGauge – the new gauge value
	 */
	public final void setGauge(int defGauge)
	{
		gauge = defGauge;
	}
	
	/**
	 * ゲージ加算
	 * Adds the gauge
	 * Returns: the result
	 */
	public final int addGauge(int number)
	{
		// Adds (number + 300) / 15 plus a tenth of number. With number 30 that is 330 / 15 = 22
		// plus 3.0, so gauge grows by 25. The sum is worked in double, narrowed back to float, and
		// the truncated new total is returned.
		float defGauge = number;
		gauge = (float)(gauge + ((defGauge + 300.0f)/15.0f + (defGauge*0.1)));
		return (int)gauge;
	}
	
	/**
	 * Updates the gauges
	 */
	public final void updateGauges()
	{
		// Each shown value halves its gap to the source and snaps once the gap is 2 or less.
		// hpMirror at 100 chasing actionFrame 40 goes 70, 55, 47, 43, 41, 40 over six calls.
		// Integer halving truncates, so the snap is what lands it exactly.
		if ((int)Math.abs(actionFrame - hpMirror) <= 2)
			hpMirror = actionFrame;
		else
			hpMirror = (hpMirror + actionFrame) / 2;

		if ((int)Math.abs(turnOrder - mpMirror) <= 2)
			mpMirror = turnOrder;
		else
			mpMirror = (mpMirror + turnOrder) / 2;

		if ((int)Math.abs(((int)gauge) - shownGauge) <= 2)
			shownGauge = (int)gauge;
		else
			shownGauge = (shownGauge + ((int)gauge)) / 2;

		// shownHp counts down by one per call and stops at 0.
		if (shownHp > 0)
			shownHp--;

		// The float ratio halves the same way but snaps within 0.01 instead of 2.
		ratioCurrent = (ratioCurrent + ratioTarget) / (float)2.0f;
		if ( Math.abs(ratioCurrent - ratioTarget) <=  0.01f )
		{
			ratioCurrent = ratioTarget;
		}
	}
}
