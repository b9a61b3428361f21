/*
 * Binds navigation drawer items to rows showing an icon and a title, inflating the row layout only
 * when no view is offered for recycling.
 */
package com.solberen.soda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberen.soda.KR;
import com.solberen.soda.models.NavDrawerItem;

import java.util.List;

public class NavDrawerListAdapter extends ArrayAdapter<NavDrawerItem> {

	public NavDrawerListAdapter(Context context, int resource, List<NavDrawerItem> list) {
		super(context, resource, list);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
        NavDrawerItem item = getItem(position);
        // Title and icon are bound on every call, so a recycled convertView shows its new row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(KR.get("layout/solberen_soda_navdrawer_listitem"), null);
        }
        ImageView iv = (ImageView) convertView.findViewById(KR.get("id/solberen_soda_navImageView1"));
        TextView title = (TextView) convertView.findViewById(KR.get("id/solberen_soda_navTextView1"));
        title.setText(item.getTitle());
        title.setContentDescription(item.getTitle());
        // The icon is set from a drawable resource id held by the item, and its content
        // description reuses the title, so both views announce the same text.
        iv.setImageResource(item.getIconId());
        iv.setContentDescription(item.getTitle());

		return convertView;
	}
}
