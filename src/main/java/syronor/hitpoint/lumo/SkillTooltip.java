/*
 * Draws the box, then the name at y + 45 and the wrapped description at y + 80, both 20 right of
 * x, and ends with adjustLayoutOffset. skillId must be a valid index into screen.skills.
 */
package syronor.hitpoint.lumo;

/**
 * The tooltip box of one skill: its name over its description, drawn while a skill button is
 * held.
 */
public final class SkillTooltip
{
	public final void draw(GameScreen screen, int x, int y, int skillId)
	{
		screen.drawSpriteAt(x, y, 560, 120);
		screen.drawFrame20();
		screen.setHighlightColor();
		screen.drawTextShadow(screen.skills[skillId].name, x + 20, y + 45, 8);
		screen.setValueColor();
		screen.drawTextWrapped(screen.skills[skillId].description, x + 20, y + 80, 25, 8);
		screen.adjustLayoutOffset();
	}
}
