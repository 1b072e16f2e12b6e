/*
 * Holds both arrays by reference, so element changes made through the GameHelpText show here too.
 */
package syronor.hitpoint.lumo;

/**
 * Help section titles in both languages, read by the home help screen for its header (indexed by
 * the chosen section).
 */
public final class MenuText {
    public String[] japanese;
    public String[] english;

    public MenuText(GameHelpText help) {
        japanese = help.jaSectionTitles;
        english = help.enSectionTitles;
    }
}
