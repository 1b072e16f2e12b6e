/*
 * Plain holder for one mission; the fields are public and mutable, and the constructor copies its
 * six arguments in declaration order. The title is a template, so a single %d in it is filled with
 * the target, for example 50.
 */
package syronor.hitpoint.lumo;

/**
 * Mission record: the title template, the progress it counts and the reward it gives.
 */
public final class Armor {
    public String title;      // format template, %d = target
    public int category;      // 0 item kinds, 1 equipment kinds, 2 enemies defeated, 3 play hours, 4-6 facility levels
    public int target;        // value the progress must reach
    public int rewardType;    // 0 vault level, 1 value (crystals), 2 hair style, 3 eyes
    public int rewardValue;
    public int rewardId;      // style given by reward types 2 and 3

    public Armor(String title, int category, int target, int rewardType, int rewardValue, int rewardId) {
        this.title = title;
        this.category = category;
        this.target = target;
        this.rewardType = rewardType;
        this.rewardValue = rewardValue;
        this.rewardId = rewardId;
    }
}
