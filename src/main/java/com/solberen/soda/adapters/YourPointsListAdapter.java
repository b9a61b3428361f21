/*
 * Binds points history items to rows showing a date, an activity label and a signed points amount.
 * The date is formatted in the short style of the session's locale, and the amount is coloured
 * gold when zero or positive, red when negative.
 */
package com.solberen.soda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solberen.soda.KR;
import com.solberen.soda.SolberenSession;
import com.solberen.soda.models.YourPointsItem;

import java.text.DateFormat;
import java.util.List;

public class YourPointsListAdapter extends ArrayAdapter<YourPointsItem> {

	public YourPointsListAdapter(Context context, int resource, List<YourPointsItem> list) {
		super(context, resource, list);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
        YourPointsItem item = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(KR.get("layout/solberen_soda_rewards_listitem"), null);
        }

        TextView date = (TextView) convertView.findViewById(KR.get("id/solberen_soda_itemDate"));
        TextView activity = (TextView) convertView.findViewById(KR.get("id/solberen_soda_itemActivity"));
        TextView points = (TextView) convertView.findViewById(KR.get("id/solberen_soda_itemPoints"));
        // A new DateFormat is built on each bind, so rows drawn after the session locale changes
        // use the new locale.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, SolberenSession.getLocale());
        // With no date the text is cleared, so a recycled row keeps no older date.
        if(item.getDate() != null) {
        	date.setText(df.format(item.getDate()));
        } else {
        	date.setText("");
        }
        // Content descriptions here are fixed labels, not the row's values.
        date.setContentDescription("Your Points list entry - date");
        activity.setText(item.getActivity());
		activity.setContentDescription("Your Points list entry - activity");
    	final int gold = getContext().getResources().getColor(KR.get("color/solberen_soda_gold"));
    	final int red = getContext().getResources().getColor(KR.get("color/solberen_soda_red"));
    	// Zero counts as a credit: 0 and 25 show gold, -10 shows red, and the number keeps its
    	// sign either way.
    	if (item.getPoints() >= 0) {
    		points.setTextColor(gold);
    	} else {
    		points.setTextColor(red);
    	}
    	points.setText(String.valueOf(item.getPoints()));
		points.setContentDescription("Your Points list entry - debit/credit");
        
        return convertView;
    }
}
