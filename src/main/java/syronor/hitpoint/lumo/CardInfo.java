/*
 * Holds one card's item id, which CrystalShop.findItemIndex compares with an item's bag id.
 */
package syronor.hitpoint.lumo;

/** A special-attack card sold in the crystal shop (GameScreen.cardInfo). */
public final class CardInfo {
    /** Item id of the card in the crystal shop table (ShopData.itemTable column 0). */
    public int cardId;

    public CardInfo(int cardId) {
        this.cardId = cardId;
    }
}
