/*
 * Holds one item's display and pricing fields. Each item starts visible and available until a
 * loader sets available to false.
 */
package jp.syronor.billing;

import android.graphics.drawable.Drawable;

public final class ItemInfo {
  public double price;
  public String title;
  public String sku;
  public String priceText;
  public String quantityText;
  public String statusText;
  public Drawable icon;
  public int quantity;
  public boolean visible = true;
  public boolean available = true;

  public ItemInfo(){
  }
}
