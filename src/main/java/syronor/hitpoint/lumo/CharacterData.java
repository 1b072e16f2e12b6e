/*
 * Builds and keeps one party character's stats from the session tables. setup copies a row of
 * chapterTimes. recalculate then finds the level from the eventFlags thresholds, grows seven stats
 * from that level, scales them by the race percentages in enemies[raceId], adds equipment bonuses
 * through bonusValues and clamps the results. Most getters pass through getRaceLevel to pick a row
 * of enemies2. serialize and serializeName each handle both directions from one flag, so the read
 * branch must mirror the write branch byte for byte.
 */
package syronor.hitpoint.lumo;

import java.util.Arrays;
import jp.co.cymevan.library.IntTable;
import jp.co.cymevan.library.SpriteManager;

/**
 * キャラデータ：レベル、テーブルから計算するステータス、装備、セーブ用シリアライズ
 */
public final class CharacterData 
{
	/**
	 * savedExp and savedGold are copies of experience and gold taken by setup, saveDefaults and
	 * refreshSaved, and recalculate lowers them so they never exceed the new values.
	 */
	public int savedExp;
	public int savedGold;
    public int heroIndex; 			// -1 
	public int partyOrder; 			//  1 
	public boolean visible; 		// false
	public int experience; 		// 0
	public int gold; 				// 0
    public int hitPoints;	 		// 0	
    public int speed;  				// 0
	public int attack;				// 0		
    public int defense;				// 0
	public int magicDefense; 		// 0
	public String playerName; 		// "プレイヤープレイヤー"
	public int characterIndex; 		// -1
	public int formationRow; 		// 0
	public int levelValue; 			// 0
	public int expNeeded; 			// 0
	public int raceId; 				// 0
	public int baseHp; 				// 0
	public int baseMp; 				// 0
	public int baseAttack; 			// 0
	public int baseDefense; 		// 0
	public int baseMagic; 			// 0
	/**
	 * clampStats holds each entry to 0..200, and recalculate fills entries 0 to 4 from the race
	 * row.
	 */
	public int[] abilityValues = new int[20];
	/**
	 * Indexed by the attribute numbers stored on items. recalculate sums equipment amounts here,
	 * and only entries 0 to 6 reach the stats, through applyLevelBonuses.
	 */
	public int[] bonusValues	= new int[70];
	public int[] equipBonuses	 = new int[6]; 
	public int kind	 			= 0;
	public int[] derivedStats	= new int[7];
	public int[] passiveSlots	 = new int[6];
	public int[] equipmentIds	 = new int[8];
	public int[] spellIds 		= new int[6];
	public int[][] skillLevels	 = new int[30][5];
	public int[] itemCounts		 = new int[4];
	public int itemTotal		= 0; 
	/**
	 * Only bit 0 of flags[0] is read or changed, through handleFlag, and recalculate keeps that
	 * bit while clearing the rest.
	 */
	public int[] flags = new int[4];
	public int flagCount = 0;

	public CharacterData()
	{
		resetState();
	}

	/**
	 * 改行で終わる最大48バイトのUTF-8文字列を読む。失敗時はnull
	 */	
	private static String readPaddedString(byte[] buffer, int offset)
	{
		String result = null;

		byte[] stringData = new byte[48+1];
		Arrays.fill(stringData, (byte)0x00);	

		try
		{
			// 文字列を行末までコピー
			int n;
			for (n = 0; n < 48; n++)
			{
				byte defChar = (byte)buffer[((n - 0) + offset)];

				// 改行で終了
				if (defChar == (byte)0x0a)
				{
					stringData[n] = (byte)0x00;
					break;
				}

				stringData[n] = (byte)defChar;
			}

			result = new String(stringData, 0, n, "UTF-8");
		}
		catch(Exception e)
		{
		}

		return result;
	}

	/**
	 * Resets only visibility, character index, the skill table, the name and the race; setup and
	 * recalculate overwrite the stats.
	 */
	private void resetState()
	{
		visible				= false;
		characterIndex 		= -1;

		for (int n = 0; n < 30; n++)
		{
			skillLevels[n][0] = -1;
			for (int i = 1; i < 5; i++)	skillLevels[n][i] = 0;
		}
		playerName 			= "プレイヤープレイヤー";
		raceId 				= 0;
	}

	/**
	 * Holds experience to 0..99999; gold, defense and magicDefense to 0..999; hitPoints, speed and
	 * attack to 0..9999; and each abilityValues entry to 0..200.
	 */
	private void clampStats()
	{
		if (experience >= 99999) experience = 99999;
		if (experience <= 0) experience = 0;

		if (gold >= 999) gold = 999;
		if (gold <= 0	) gold = 0;

		if (hitPoints >= 9999) hitPoints = 9999;
		if (hitPoints <= 0	) hitPoints = 0;

		if (speed >= 9999) speed = 9999;
		if (speed <= 0) speed = 0;

		if (attack >= 9999) attack = 9999;
		if (attack <= 0	) attack = 0;

		if (defense >= 999) defense = 999;
		if (defense <= 0 ) defense = 0;

		if (magicDefense >= 999) magicDefense = 999;
		if (magicDefense <= 0) magicDefense = 0;

		for (int n = 0; n < 20; n++)
		{
			if (abilityValues[n] >= 200) abilityValues[n] = 200;
			if (abilityValues[n] <= 0) abilityValues[n] = 0;
		}		
	}

	/**
	 * Adds bonusValues entries 0 to 6 to experience, gold, hitPoints, speed, attack, defense and
	 * magicDefense in that order. Entries 7 to 69 fall to the default case and change nothing
	 * here.
	 */
	private void applyLevelBonuses()
	{
		for (int i = 0; i < 70; i++)
		{
			switch(i)
			{
			case	 0:
				experience += bonusValues[i];
				break;
			case	 1:
				gold += bonusValues[i];
				break;
			case	 2:
				hitPoints += bonusValues[i];
				break;
			case	 3:
				speed += bonusValues[i];
				break;
			case	 4:
				attack	 += bonusValues[i];
				break;
			case	 5:
				defense	 += bonusValues[i];
				break;
			case	 6:
				magicDefense += bonusValues[i];
				break;
			default:
				break;
			}
		}
	}

	private  EnemyTemplate getStatusRow(GameScreen session)
	{
		return session.enemies2[(int)getRaceLevel(session)];
	}

	/**
	 * Maps 0 to the race row's magicBase, 1 to 6, 2 to 7, and any other index to 0. getEquipSlot
	 * uses the result as an index into equipmentIds, so 1 and 2 pick the last two of the eight
	 * entries.
	 */
	public final int getElementAttr(int index, GameScreen session)
	{
		int defAttack 	= 0;

		defAttack = (index == 0) ? (int)session.enemies2[(int)getRaceLevel(session)].magicBase	: defAttack;
		defAttack = (index == 2) ? 7 : ((index == 1) ? 6 : defAttack);
		return defAttack;
	}

	/**
	 * The chained conditionals pick by index: 0 gives the kind of the item in equipment slot 0, 1
	 * gives the race row's resist, 2 gives its skillId, and 3 or any other index falls through to
	 * 6. Each value is narrowed to short first.
	 */
	public final int getEquipStat(GameScreen session, int index)
	{
		short defAttack;
		short defDefense;
		short defMagicAttack;
		short defMagicDefense;

		defAttack = (index == 0) ? (short)session.items[(int)getEquipSlot(0,  session)].kind	: 6;
		defDefense = (index == 1) ? (short)session.enemies2[(int)getRaceLevel(session)].resist	: defAttack;
		defMagicAttack = (index == 2) ? (short)session.enemies2[(int)getRaceLevel(session)].skillId 	: defDefense;
		defMagicDefense = (index == 3) ? 6 	: defMagicAttack;
		return (int)defMagicDefense;
	}
		
	/**
	 * Reads enemies[raceId] directly, unlike the getters that go through getRaceLevel to reach
	 * enemies2.
	 */
	public final int getRaceValue(GameScreen session)
	{
		return (int)session.enemies[raceId].level	;
	}

	public final IntTable fillInfo(GameScreen session, IntTable synthesisTable)
	{
		// Only entries that are 0 or more are overwritten, so a negative entry keeps its value.
		// Entries 0 and 19 both receive equipment slot 0, and the same table is returned for
		// chaining.
		if (synthesisTable.get(4) >=  0) synthesisTable.set(4, baseHp	);
		if (synthesisTable.get(6) >=  0) synthesisTable.set(6, baseMp	);
		if (synthesisTable.get(7) >=  0) synthesisTable.set(7, baseAttack	);
		if (synthesisTable.get(17) >=  0) synthesisTable.set(17, baseMagic	);
		if (synthesisTable.get(0) >=  0) synthesisTable.set(0, getEquipSlot(0, session));
		if (synthesisTable.get(19) >=  0) synthesisTable.set(19, getEquipSlot(0, session));
		return synthesisTable;
	}
		
	///<summary>
	/// 各値の保存
	///</summary>
	public final void saveDefaults()
	{
		// Snapshots experience and gold, then clears bit 0 of flags[0].
		savedExp	= experience	;
		savedGold	= gold	;
		handleFlag(2);
	}

	public final void setup(GameScreen session, int characters, int slot)
	{
		int level;
		resetState();
		// characterIndex is assigned before any table read because every lookup below uses it.
		// Level comes from column 14 and must be 1 or more, since expNeeded reads
		// eventFlags[0][level - 1].
		characterIndex = characters	;
		formationRow  = slot	;
		heroIndex = -1		;
		partyOrder = 1			;

		level = session.chapterTimes[characterIndex][14	];
		for (int n = 0;n < 8; n++)
		{
			// Columns 6 to 13 become the eight equipment ids, with negative entries replaced by 0;
			// columns 1 to 5 become the base stats.
			equipmentIds[n] = session.chapterTimes[characterIndex][(n + 6)];
			if (equipmentIds[n] < 0 ) equipmentIds[n] = 0	;
		 }

		baseHp = session.chapterTimes[characters][1	];
		baseMp = session.chapterTimes[characters][2	];
		baseAttack = session.chapterTimes[characters][3	];
		baseDefense = session.chapterTimes[characters][4	];	
		baseMagic = session.chapterTimes[characters][5	];
		for (int n = 0;n < 6; n++) passiveSlots[n] = 0	;		

		levelValue = level		;
		expNeeded = session.eventFlags[0][level - 1];
		playerName = session.chapterTitles[characterIndex]; // uses characterIndex after assignment
		recalculate(session);
		// Copied after recalculate, so the saved values start equal to the computed experience and
		// gold.
		savedExp = experience;
		savedGold = gold;
	}


	///<summary>
	/// フラグの確認(0)・設定(1)・解除(2)
	///</summary>
	public final boolean handleFlag(int slot)
	{
		// Slot 0 tests bit 0 of flags[0] and returns false only when it is clear. Slot 1 sets the
		// bit and slot 2 clears it; these and any other slot return true, and other bits stay
		// untouched.
		boolean success = true;

		switch(slot)
		{
			case 0: if ((flags[0] & 1) == 0) success = false;
				 break;
			case 1: flags[0] = flags[0] | 1;
				 break;
			case 2: flags[0] = flags[0] & ~1;
				 break;		
			default:
				 break;			
		}
		return success;
	}
	///<summary>
	/// キャラデータのシリアライズ
	///</summary>
	public final byte[] serialize(boolean saving, byte[] data, int d)
	{
		// With saving true, fields are written at d; otherwise they are read back in the same
		// order. The layout is 1 byte for visible, then 4-byte ints for characterIndex,
		// formationRow, levelValue, expNeeded and raceId, six passiveSlots, eight equipmentIds and
		// the five base stats: 1 + 20 + 24 + 32 + 20 = 97 bytes. Any reordering must be made in
		// both branches and stops data saved earlier from loading correctly.
		int n = 0;
		int index = 0;
		if (saving)
		{
			SpriteManager.writeIntBytes((visible ?  1 :  0), data, d + (index + 0),1); index = index + 1;
		}
		else 
		{ 
			// Any stored byte other than 1 loads as false.
			visible = ((SpriteManager.readInt(data, d + (index + 0),1) == 1) ? true :  false); index = index + 1;
		}

		if (saving)
		{
			SpriteManager.writeIntBytes(characterIndex, data, d + (index + 0), 4); index = index + 4;
		}
		else
		{
			characterIndex	= SpriteManager.readInt(data, d + (index + 0), 4); index = index + 4;
		}

		if (saving)
		{
			SpriteManager.writeIntBytes(formationRow, data, d + (index + 0), 4); index  = index + 4;
		}
		else{
			formationRow= SpriteManager.readInt(data, d + (index + 0), 4); index = index + 4;
		}

		if (saving)
		{
			SpriteManager.writeIntBytes(levelValue, data, d + (index + 0), 4); index = index + 4;
		}
		else
		{
			levelValue= SpriteManager.readInt(data, d + (index + 0), 4); index = index + 4;
		}

		if (saving)
		{
			SpriteManager.writeIntBytes(expNeeded, data, d + (index + 0),4); index = index + 4;
		}
		else
		{
			expNeeded	= SpriteManager.readInt(data, d + (index + 0), 4); index = index + 4;
		}

		if (saving)
		{
			SpriteManager.writeIntBytes(raceId, data, d + (index + 0),4); index = index + 4;
		}
		else
		{
			raceId = SpriteManager.readInt(data, d + (index + 0),4); index = index + 4;
		}

		for (n = 0; n < 6; n++)
		{
			if (saving)
			{
				SpriteManager.writeIntBytes(passiveSlots[n], data, d + (index + 0),4); index = index + 4;
			}
			else  
			{
				passiveSlots[n] = SpriteManager.readInt(data, d + (index + 0),4); index = index + 4;
			}
		}

		for (n = 0; n < 8; n++)
		{
			if (saving) 
			{
				SpriteManager.writeIntBytes(equipmentIds[n], data, d + (index + 0),4); index  = index + 4;
			}
			else 
			{
				equipmentIds[n] = SpriteManager.readInt(data, d + (index + 0),4); index  = index + 4;
			}
		}

		if (saving) 
		{
			SpriteManager.writeIntBytes(baseHp, data, d + (index + 0), 4); index = index + 4;
		}
		else 
		{
			baseHp = SpriteManager.readInt(data, d + (index + 0), 4); index = index + 4;
		}
	
		if (saving) 
		{
			SpriteManager.writeIntBytes(baseMp, data, d + (index + 0), 4); index = index + 4;
		}
		else 
		{
			baseMp = SpriteManager.readInt(data, d + (index + 0),4); index = index + 4;
		}

		if (saving) 
		{
			SpriteManager.writeIntBytes(baseAttack, data, d + (index + 0), 4); index = index + 4;
		}
		else 
		{
			baseAttack = SpriteManager.readInt(data, d + (index + 0), 4); index = index + 4;
		}
		
		if (saving) 
		{
			SpriteManager.writeIntBytes(baseDefense, data, d + (index + 0), 4); index = index + 4;
		}
		else 
		{
			baseDefense = SpriteManager.readInt(data, d + (index + 0),4); index = index + 4;
		}

		if (saving) 
		{
			SpriteManager.writeIntBytes(baseMagic, data, d + (index + 0), 4); index = index + 4;
		}
		else 
		{
			baseMagic = SpriteManager.readInt(data, d + (index + 0), 4); index = index + 4;
		}
		String defText ="■キャラデータ セーブサイズ:"+index+"/100";		
		GameScreen.reportL();
		return data;
	}

	///<summary>
	/// 名前のシリアライズ
	///</summary>
	public final byte[] serializeName(boolean saving, byte[] data, int d)
	{
		// Writes the name as UTF-8 followed by a newline, the byte readPaddedString stops on. On
		// load the name is replaced only when the decoded text is non-empty and at most 16 chars;
		// otherwise playerName keeps its value.
		int index = 0;
		if (saving)
		{
			byte[] stringData = null;
			try
			{
				stringData = (playerName + "\n").getBytes("UTF-8");
			}
			catch(Exception e)
			{
			}
			if (stringData != null)
				System.arraycopy(stringData, 0, data, (index + 0 + d), stringData.length);
			String defText = "■セーブ文字:"+playerName+" 長:"+stringData.length;
			GameScreen.reportL();
		}
		else 
		{
			String defText = readPaddedString(data, d + (index + 0));
			if (defText != null)
			{
				String logText = "■げっと文字:"+defText+" 長さ:"+defText.length();
				GameScreen.reportL();
				if (!defText.equals(""))
				{
					if (defText.length() <= 16)
					{
						playerName = defText;
					}				
				}	
			}
		}
		GameScreen.reportL();
		return data;
	}

	public final int getCritRate(GameScreen session)
	{
		return session.enemies2[getRaceLevel(session)].stealRate	;
	}

	public final int getElement(GameScreen session)
	{
		// Two lookups: the race row's magicBase is itself an index into elementTable.
		return session.elementTable[(int)session.enemies2[getRaceLevel(session)].magicBase];
	}
		
	public final int getDefense(GameScreen session)
	{
		return session.enemies2[getRaceLevel(session)].mpBase	;
	}
		
	public final int getEquipSlot(int n, GameScreen session)
	{
		return (int)equipmentIds[getElementAttr(n, session)];
	}
		
	public final String getNameOf(GameScreen session)
	{
		return session.enemies2[getRaceLevel(session)].name;
	}
		
	public final int getSpeed(GameScreen session)
	{
		return (int)session.enemies2[(int)getRaceLevel(session)].defenseBase;
	}
		
	public final int getMagicRate(GameScreen session)
	{
		return (int)session.enemies2[(int)getRaceLevel(session)].weakness;
	}
		
	public final int getFlag(GameScreen session)
	{
		return (int)session.enemies2[(int)getRaceLevel(session)].height	;
	}

	public final int getRaceLevel(GameScreen session)
	{
		// Turns raceId into an enemies2 row index through enemies[raceId].charIndex. getStatusRow,
		// getElementAttr, getEquipStat and the one-line stat getters all read that row, so raceId
		// must be valid in enemies and charIndex must be valid in enemies2.
		return (int)session.enemies[raceId].charIndex;
	}

	/**
	 * 保存値を更新してステータスを再計算
	 * @param session
	 */
	public final void refreshSaved(GameScreen session)
	{
		// Copying before recalculate means the saved values can only be lowered to the new
		// experience and gold, never raised above the old ones.
		savedExp	= experience	;
		savedGold	= gold	;
		recalculate(session);
	}
	
	/**
	 * ステータス更新
	 * recalculate stats
	 */
	public final void recalculate(GameScreen session)
	{
		int n = 0;
		int i = 0;

		// スキル表の15番以降を初期化
		for (n = 15; n < 30; n++)
		{
			skillLevels[n][0] = -1;
			for (i = 1; i< 5; i++) skillLevels[n][i] = 0;
		}
		
		// Bit 0 of flags[0] is read before every flag word is cleared and is set again afterwards,
		// so it survives a recalculation.
		boolean hasFlag = handleFlag(0);

		for (n = 0; n < 4; n++)	flags[n] = 0	;
		if (hasFlag) handleFlag(1);

		for (n = 0; n < 70; n++) bonusValues[n] = 0	;
		itemTotal = 0	;

		// Takes the level just before the first threshold above expNeeded. With thresholds 0, 10,
		// 30 and expNeeded 15, the loop stops at n = 3 and gives level 2. A threshold of -1 means
		// level 99; if neither case is hit by n = 99, levelValue keeps its old value.
		for (n = 1; n < 100; n++)
		{
			if (expNeeded < session.eventFlags[0][n - 1])
			{
				n--;
				levelValue = n;
				break;
			}
			else if ((int)session.eventFlags[0][n - 1] == -1)
			{
				levelValue = 99;
				break;
			}
		}

		double level = (double)levelValue;
		for (i = 0; i < 7; i++)
		{					
			double s = (double)((double)(session.chapterTimes[characterIndex][i + 15]));
			double t = (double)((double)(session.chapterTimes[characterIndex][i + 22]));
			// Growth is s × (level / 10) + 0.7 × s + (t / 2.5) × level, truncated. With s = 50, t
			// = 5 and level 10 that is 50 + 35 + 20 = 105. Columns 15 to 21 hold s and columns 22
			// to 28 hold t for the seven stats.
			derivedStats[i] = (int)((double)(s * (double)(level/10.0) + (double)(0.7*s) + (double)((t/2.5)*(double)level) ) );
		}

		String s = "■ステータスLv"+level+":"+derivedStats[0]+":"+derivedStats[1]+":"+derivedStats[2]+":"+derivedStats[3]+":"+derivedStats[4]+":"+derivedStats[5]+":"+derivedStats[6];
		GameScreen.reportL();

		abilityValues[0] 	= getStatusRow(session).evasionGrowth;
	 	abilityValues[1] 	= getStatusRow(session).rewardGold;
		abilityValues[2]	= getStatusRow(session).rewardExp;
		abilityValues[3]	 = getStatusRow(session).dropRate;
		abilityValues[4] = getStatusRow(session).dropItem;

		// derivedStats 0 to 6 map in order onto experience, gold, hitPoints, speed, attack,
		// defense and magicDefense.
		experience = derivedStats[0];
		gold  = derivedStats[1];
		hitPoints = derivedStats[2];
		speed = derivedStats[3];
		attack = derivedStats[4];
		defense = derivedStats[5];
		magicDefense = derivedStats[6];

		s = "■ステータスLv"+level+":"+derivedStats[0]+":"+derivedStats[1]+":"+derivedStats[2]+":"+derivedStats[3]+":"+derivedStats[4]+":"+derivedStats[5]+":"+derivedStats[6];
		GameScreen.reportL();
			
		// Race fields act as percentages under integer division: 105 at 120 becomes 12600 / 100 =
		// 126. Pairing is by position, not by name, so experience scales by the race attack field,
		// gold by defense, and so on.
		experience = (experience * (int)session.enemies[raceId].attack	)/100;
		gold = (gold  * (int)session.enemies[raceId].defense	 )/100;
		hitPoints = (hitPoints * (int)session.enemies[raceId].magic	 )/100;
		speed = (speed * (int)session.enemies[raceId].magicDefense  )/100;
		attack = (attack * (int)session.enemies[raceId].speed	  )/100;
		defense = (defense * (int)session.enemies[raceId].accuracy	)/100;
		magicDefense = (magicDefense * (int)session.enemies[raceId].evasion )/100;

		// This clamp bounds the level and race values before equipment bonuses are added; the
		// clamp after applyLevelBonuses bounds the totals.
		clampStats();
		
		int defEquipMax = 2;

		// Sums equipment slots 0, 1 and 2 through getEquipSlot; each item carries seven attribute
		// and amount pairs.
		for (n = 0; n <  (defEquipMax +  1); n++)
		{
			int defId  = getEquipSlot(n, session);
			for (i = 0; i <  7;  i++)
			{
				// The attribute is narrowed to byte, and a negative value skips the pair;
				// otherwise it indexes bonusValues.
				byte defAttr  = (byte) session.items[defId].statusTimers[i];
				if (defAttr >= 0)
				{
					bonusValues[defAttr] +=  (int)session.items[defId].statusValues[i];
					String  t =  "効果追加[" + n  + "/" + i + "]：";
					t += session.items[defId].nameLabel + "=" + (int)session.items[defId].statusValues[i] + "(" + bonusValues[defAttr] + ")";
					GameScreen.reportL();
				}
			}
		}
		applyLevelBonuses();
		clampStats();
		
		// 保存値を新しい上限に合わせる
		if(savedExp >= experience) savedExp = experience;
		if(savedGold >= gold) savedGold = gold;
	}

}
