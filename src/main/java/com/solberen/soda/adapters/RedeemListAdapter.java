/*
 * Binds redeemable reward items to rows with an icon, title, price and redeem button. The icon
 * loads through Picasso, and the button and price are styled per row from the item's canRedeem
 * flag. Only redeemable rows get a click handler, which logs an analytics event and opens a
 * ConfirmRedeemFragment dialog for that item.
 */
package com.solberen.soda.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberen.soda.Analytics;
import com.solberen.soda.ConfirmRedeemFragment;
import com.solberen.soda.KR;
import com.solberen.soda.Xlate;
import com.solberen.soda.models.RedeemItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RedeemListAdapter extends ArrayAdapter<RedeemItem> {

	public RedeemListAdapter(Context context, int resource, List<RedeemItem> list) {
		super(context, resource, list);
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RedeemItem item = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(KR.get("layout/solberen_soda_redeem_listitem"), null);
        }
        // Read on every bind, since a recycled row may move between the redeemable and
        // unredeemable styles.
        boolean canRedeem = item.getCanRedeem();

        final ImageView iv = (ImageView) convertView.findViewById(KR.get("id/solberen_soda_itemImageView1"));
        TextView title = (TextView) convertView.findViewById(KR.get("id/solberen_soda_itemTextView1"));
        final Button redeemButton = (Button) convertView.findViewById(KR.get("id/solberen_soda_itemBtnSubmit"));
        TextView price = (TextView) convertView.findViewById(KR.get("id/solberen_soda_itemTextView2"));

        // Use Picasso to lazyload the icons and fit them to the image view
        Picasso
                .with(getContext())
                .load(item.getIcon())
                .placeholder(KR.get("drawable/solberen_soda_redeem_item_placeholder"))
                .fit()
                .into(iv);
        title.setText(item.getTitle());
        Xlate.setTextAndContentDescription(redeemButton, "solberen.soda.rewards.listitem.button", getContext());
        // The cost is shown as a plain integer, e.g. 250 becomes "250".
        price.setText(Integer.toString(item.getCost()));

        // Both button backgrounds and both text colours are loaded on each bind; only one of each
        // pair is used below.
        Drawable selected = getContext().getResources().getDrawable(KR.get("drawable/solberen_soda_redeem_listitem_button"));
        Drawable disabled = getContext().getResources().getDrawable(KR.get("drawable/solberen_soda_redeem_listitem_button_disabled"));
        final int white = getContext().getResources().getColor(KR.get("color/solberen_soda_white"));
        final int whiteTranslucent = getContext().getResources().getColor(KR.get("color/solberen_soda_white_translucent"));

        if(canRedeem) {
        	redeemButton.setTextColor(white);
            redeemButton.setBackground(selected);
        	price.setAlpha(1.0f);
        	redeemButton.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
	            	Analytics.sendEvent("Redeem", "Redeem", item.getProductId(), getContext());
	            	ConfirmRedeemFragment confirmRedeemDialog = new ConfirmRedeemFragment();
	            	confirmRedeemDialog.setItem(item);
	            	Bundle args = new Bundle();
	            	// The item reaches the dialog twice, through setItem and as the serializable
	            	// "item" argument.
	            	args.putSerializable("item", item);
	            	confirmRedeemDialog.setArguments(args);
	            	// The adapter's context is cast to FragmentActivity to reach its support
	            	// fragment manager, so the adapter must be built with such an activity.
	            	confirmRedeemDialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), ConfirmRedeemFragment.TAG);
	            }
	        });
        } else {
        	redeemButton.setTextColor(whiteTranslucent);
            redeemButton.setBackground(disabled);
        	// Unredeemable rows dim the price to 40% opacity and the button text to the
        	// translucent white.
        	price.setAlpha(0.4f);
        	// Clearing the listener matters on recycling: a view that last showed a redeemable
        	// item would otherwise still open the dialog for that item.
        	redeemButton.setOnClickListener(null);
        }

        return convertView;
    }
}
