/*
 * Centres on boxX + 345, drawing the icon 150 left of that centre and the text 100 left of it,
 * both at y 300.
 */
package syronor.hitpoint.lumo;

/**
 * The vault level-up line of a received mission reward: the vault icon, then the level before and
 * after.
 */
public final class VaultView {
    public void drawLevelUp(GameScreen screen, int boxX, int previousLevel, int level) {
        int centerX = boxX + 345;
        screen.painter.drawTextureAt(ExpansionScene.imageFor(screen, 10, 0), centerX - 150, 300.0f, 3);
        // Language 0 picks the first text, any other value the English one; levels 2 and 3 give
        // "Vault LEV 2 → LEV 3".
        String text = screen.language == 0 ? "\u4fdd\u7ba1\u5eab Lv" + previousLevel + " \u2192 Lv" + level
                : "Vault LEV " + previousLevel + " \u2192 LEV " + level;
        screen.setDefaultFont();
        screen.painter.drawText(text, centerX - 100, 300.0f, 2);
    }
}
