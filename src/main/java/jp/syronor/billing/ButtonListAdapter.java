/*
 * Feeds the fragment's buttons list into the age-check ListView, one row per ButtonInfo showing
 * its age text and limit text.
 */
package jp.syronor.billing;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class ButtonListAdapter extends BaseAdapter {

    final AgeCheckFragment fragment;

    ButtonListAdapter(AgeCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // Reads the fragment's list live, so rows match its current contents.
        return fragment.buttons.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null; callers take the ButtonInfo straight from fragment.buttons instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as is; only a missing one is inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.m().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutIds.ageCheckButtonItem, null);
        }

        // Both texts are rendered as HTML, so markup from the server JSON is shown formatted.
        if (fragment.buttons.size() > 0) {
            ButtonInfo button = (ButtonInfo)fragment.buttons.get(position);
            TextView ageText = (TextView) view.findViewById(ViewIds.ageText);
            if (ageText != null) ageText.setText(Html.fromHtml(button.ageText));
            TextView pLimitText = (TextView) view.findViewById(ViewIds.pLimitText);
            if (pLimitText != null) pLimitText.setText(Html.fromHtml(button.pLimitText));
        }

        return view;
    }
}
