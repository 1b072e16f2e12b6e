/*
 * Lists the activity's purchasable items followed by one extra trailing row. itemMap, stored on
 * the activity and so shared, maps a list position to an index in activity.items. It keeps only
 * items that pass canPurchase, so filtered items leave no gaps. The map is rebuilt in the
 * constructor, in refreshItems and at the start of every getView call. Item rows show title,
 * price, status and an optional icon; the trailing row uses a separate layout.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public final class ItemListAdapter extends BaseAdapter {
  final SyronorBillingBaseActivity activity;

  public ItemListAdapter(SyronorBillingBaseActivity activity){
    this.activity = activity;
    int index = 0;
    // For example, if items 0 and 2 pass canPurchase and item 1 does not, itemMap becomes {0→0,
    // 1→2}.
    for(int i = 0; i < this.activity.items.size(); i++){
      if(this.activity.canPurchase((ItemInfo) this.activity.items.get(i))){
        this.activity.itemMap.put(index, i);
        index++;
      }
    }
  }

  protected final void refreshItems(){
    // Clearing first drops entries left over from a longer earlier list; the other rebuilds only
    // overwrite keys.
    this.activity.itemMap.clear();
    int index = 0;
    for(int i = 0; i < this.activity.items.size(); i++){
      if(this.activity.canPurchase((ItemInfo) this.activity.items.get(i))){
        this.activity.itemMap.put(index, i);
        index++;
      }
    }
    super.notifyDataSetChanged();
  }

  @Override
  public final int getCount() {
    // The +1 is the trailing row, so the list has one row even when nothing can be purchased.
    return this.activity.itemMap.size() + 1;
  }

  @Override
  public final Object getItem(int index) {
    // Takes an index into activity.items, not a list position; getView translates the position
    // through itemMap first.
    if (index < this.activity.items.size())
      return this.activity.items.get(index);
    else
      return null;
  }

  @Override
  public final long getItemId(int index) {
    return index;
  }

  @Override
  public final View getView(int index, View convertView, ViewGroup viewGroup) {
    int count = 0;
    for(int i = 0; i < this.activity.items.size(); i++){
      if(this.activity.canPurchase((ItemInfo) this.activity.items.get(i))){
        this.activity.itemMap.put(count, i);
        count++;
      }
    }

    // When nothing can be purchased, a message built from a null list is shown, and this check
    // runs on each getView call.
    if(this.activity.itemMap.size() == 0){
      String message = this.activity.buildMessage((ArrayList) null);
      this.activity.showMessage(message);
    }

    if (index < this.activity.itemMap.size()) {
      ItemInfo item = (ItemInfo) getItem((Integer) this.activity.itemMap.get(index));
      boolean createView = true;
      // A recycled view is reused only if it is an item row whose icon visibility matches this
      // item. A view whose icon is GONE is not reused for an item with an icon, because this code
      // never sets the icon back to VISIBLE.
      if(convertView != null && convertView.findViewById(ViewIds.g) != null){
        if((convertView.findViewById(ViewIds.e).getVisibility() == View.GONE && item.icon != null) ||
           convertView.findViewById(ViewIds.e).getVisibility() == View.VISIBLE && item.icon == null){
        }
        else {
          createView = false;
        }
      }

      if(createView){
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(LayoutIds.g, null);
      }
      if (item != null) {
        TextView title = (TextView) convertView.findViewById(ViewIds.f);
        TextView price = (TextView) convertView.findViewById(ViewIds.g);
        TextView status = (TextView) convertView.findViewById(ViewIds.h);
        ImageView icon = (ImageView) convertView.findViewById(ViewIds.e);
        if (title != null) {
          title.setText(item.title);
        }
        if (price != null) {
          if (item.priceText != null && !"".equals(item.priceText)) {
            price.setText(item.priceText);
          } else if (Math.ceil(item.price) != Math.floor(item.price)) {
            price.setText(this.activity.getString(StringIds.g) + item.price + this.activity.getString(StringIds.c));
          } else {
            price.setText(this.activity.getString(StringIds.g) + ((int) item.price) + this.activity.getString(StringIds.c));
          }
        }

        if (status != null) {
          // Status priority: statusText first, then a fixed string when quantity is 0 or less,
          // then quantityText, then the quantity wrapped in two localized strings.
          if(item.statusText != null){
            status.setText(item.statusText);
          } else if (item.quantity <= 0) {
            status.setText(this.activity.getString(StringIds.t));
          } else if (item.quantityText != null && !"".equals(item.quantityText)) {
            status.setText(item.quantityText);
          } else {
            status.setText(this.activity.getString(StringIds.h) + item.quantity + this.activity.getString(StringIds.d));
          }
        }

        if (icon != null) {
          if(item.icon != null){
            icon.setImageDrawable(item.icon);
          } else {
            icon.setVisibility(View.GONE);
          }
        }
      }
    } else {
      // The trailing row reuses convertView only when it is not an item row.
      boolean createView = false;
      if(convertView == null){
        createView = true;
      } else if(convertView.findViewById(ViewIds.g) != null){
        // アイテム表示のビューなので再作成
        createView = true;
      }

      if(createView){
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(LayoutIds.d, null);
      }
    }
    return convertView;
  }
}
