/*
 * Plain holder of two strings set at construction; both fields stay public and writable
 * afterwards.
 */
package syronor.hitpoint.lumo;

/**
 * One quest of the quest list (list type 57): its name and the text of its reward.
 */
public final class Quest {
    public String name;
    public String rewardText;

    public Quest(String name, String rewardText) {
        this.name = name;
        this.rewardText = rewardText;
    }
}
