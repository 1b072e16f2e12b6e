/*
 * Holds ten display names in Japanese and English, plus ten rows of eight integer stats, one row
 * per character index. The three arrays are parallel by index, and stats rows 3 through 9 are
 * identical.
 */
package syronor.hitpoint.lumo;

public interface CharacterData2 {
	String[] japaneseNames =
			{"ティンクル", "イシュクル", "スキャット", "予備1", "予備2", "予備3", "予備4", "予備5", "予備6", "予備7"};
	String[] englishNames =
			{"Twinkle", "Ishkur", "Skat", "予備1", "予備2", "予備3", "予備4", "予備5", "予備6", "予備7"};

	/**
	 * Each row has eight values. A character's row is found by the same index as its entry in the
	 * two name arrays.
	 */
	public final int[][] stats = {{305, 183, 78, 237, 325, 244, 23, 63},
			{161, 193, 78, 123, 188, 237, 28, 63},
			{168, 137, 72, 162, 173, 189, 59, 135}, {250, 167, 116, 189, 288, 235, 40, 81},
			{250, 167, 116, 189, 288, 235, 40, 81}, {250, 167, 116, 189, 288, 235, 40, 81},
			{250, 167, 116, 189, 288, 235, 40, 81}, {250, 167, 116, 189, 288, 235, 40, 81},
			{250, 167, 116, 189, 288, 235, 40, 81}, {250, 167, 116, 189, 288, 235, 40, 81},};
}
