/*
 * The constructor sets only name and description. Every numeric parameter starts at 0 until
 * whoever builds the table fills it in, so an entry left unfilled reads as zeros in the debug
 * view.
 */
package syronor.hitpoint.lumo;

/**
 * One skill of the skill table: name, description and the parameters the debug view of the skill
 * list (list type 10) shows.
 */
public final class SkillData {
    public String name;
    public String description;
    public int physicalPower;
    public int formula;
    public int attribute;
    public int effectTarget;
    public int effectRange;
    public int aiWeight;
    public int effectId;
    public int displayRange;
    public int effect;
    public int effectSuccessRate;
    public int statusEffect;
    public int criticalRate;
    public int hitRate;
    public int extraSkill;
    public int powerStars;
    public int attackMovement;
    public int actionGauge;

    public SkillData(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
