/*
 * Shows the rewards "how it works" explanation, and in first-time mode lets the player claim
 * points. The constructor does not show itself; it builds and shows a separate AlertDialog stored
 * in a static field, dismissing the previous one first so only one of these is open. In first-time
 * mode the positive button sends a "loyaltyFteViewed" event, and on success reloads the feature
 * config and loyalty information. The button is restyled after show(), once the dialog's views
 * exist.
 */
package com.solberen.soda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;

public class HowItWorksDialog extends AlertDialog {
	public static final String TAG = "HowItWorksDialog";
	/**
	 * Last dialog shown by any instance; shared so a new one can close the old one.
	 */
	private static AlertDialog alert;
	
	protected HowItWorksDialog(final Context context, final boolean isFirstTimeExperience) {
		super(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if(alert != null){
			alert.dismiss();
		}

		View view = getView(context, isFirstTimeExperience);
		// Click tracking is attached before the view is handed to the builder.
		Analytics.setViewOnClickTracker(view, TAG, context);
		
		String buttonKey;
		// First-time mode also logs a "Show" analytics event and uses a different button label.
		if (isFirstTimeExperience) {
			Analytics.sendEvent("RewardsFTE", "Show",  null, context);
			buttonKey = "solberen.soda.fte.buttonredeem";
		} else {
			buttonKey = "solberen.soda.howitworks.buttonredeem";
		}
		
		builder.setView(view)
				.setPositiveButton(Xlate.getTranslation(buttonKey, context), new OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (isFirstTimeExperience) {
							try {
								Analytics.sendEvent("FTE", "ClaimPoints", null, context);
								// The context must be an Activity here; the cast is also repeated
								// inside the callback.
								WSKE.sendEvent((Activity) context, SolberenSession.getSettings(), new WSKECallback<Boolean>() {

									@Override
									public void onSuccess(Boolean response) {
										try {
											// The reload runs only after the server accepts the
											// event, so the fresh config and points reflect the
											// claim.
											FeatureConfig.get();
										} catch (SolberenException e) {
											Log.e(TAG, "Could not reload config: " + e.getMessage());
										}
										
										try {
											RewardsFragment.loadLoyaltyInformation((Activity) context, 0);
										} catch (SolberenException e) {
											Log.e(TAG, "Could not reload loyalty events or points: " + e.getMessage());
										}
									}

									// On failure nothing is reloaded and the player sees no
									// message.
									@Override
									public void onError(String message, Throwable error, int statusCode) {
										// ignore error
									}
									
								}, SolberenSession.getPlayerId(), "loyaltyFteViewed");
							} catch (SolberenException e) {
								Log.e(TAG, "Could not sendLoyaltyFTEViewedEvent(): " + e.getMessage());
							}
						}
					}
		});

		alert = builder.create();
		alert.show();

		// Width is forced to full screen once the window exists, after show().
		alert.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// android.R.id.button1 is the positive button; it is styled and stretched to the full
		// width through new layout params.
		alert.findViewById(android.R.id.button1).setBackgroundColor(
				context.getResources().getColor(KR.get("color/solberen_soda_orange")));
		((Button) alert.findViewById(android.R.id.button1)).setTextColor(
				context.getResources().getColor(KR.get("color/solberen_soda_white")));
		((Button) alert.findViewById(android.R.id.button1)).setTypeface(null, Typeface.BOLD);
		((Button) alert.findViewById(android.R.id.button1)).setTextSize(21);
		((Button) alert.findViewById(android.R.id.button1)).setSingleLine();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		((Button) alert.findViewById(android.R.id.button1)).setLayoutParams(lp);
	}
	
	/**
	 * Inflates with this dialog's own inflater, then fills the four text views from translation
	 * keys.
	 */
	private View getView(final Context context, final boolean isFirstTimeExperience) {
		View view = getLayoutInflater().inflate(KR.get("layout/solberen_soda_howitworks"), null);
		if (!isFirstTimeExperience) {
			// The fourth text and its bottom stroke are hidden outside first-time mode but are
			// still given text below.
			view.findViewById(KR.get("id/solberen_soda_fte_stroke_bottom")).setVisibility(View.GONE);
			view.findViewById(KR.get("id/solberen_soda_fte_text4")).setVisibility(View.GONE);
		}
		
		Xlate.setTextAndContentDescription(view, new Pair[] {
				new Pair(KR.get("id/solberen_soda_fte_text1"), "solberen.soda.fte.text1"),
				new Pair(KR.get("id/solberen_soda_fte_text2"), "solberen.soda.fte.text2"),
				new Pair(KR.get("id/solberen_soda_fte_text3"), "solberen.soda.fte.text3"),
				new Pair(KR.get("id/solberen_soda_fte_text4"), "solberen.soda.fte.text4")
		}, context);
		return view;
	}

}
