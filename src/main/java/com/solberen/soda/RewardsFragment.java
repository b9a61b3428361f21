/*
 * Fills the rewards screens' shared header, footer and points display, keeping the last points
 * text in one static cache that every instance reads and writes. onPause saves the on-screen
 * points, and setupRewardsPoints shows the cached text and starts loadLoyaltyInformation only when
 * that cache is null or empty. A successful load starts the redeemables and loyalty-event loads,
 * then updates the cache and the visible points view. Subclasses call setupFooterView before they
 * use footerView, which stays null until then.
 */
package com.solberen.soda;

import android.app.Activity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.LoyaltyInformationResource;

public class RewardsFragment extends CustomListFragment {
	static final String TAG = "RewardsFragment";
	/**
	 * Shared by all instances and kept across screens. It starts empty so the first
	 * setupRewardsPoints makes a request.
	 */
	private static String cachedPoints = "";
	/**
	 * Subclasses add this to their list only when it is non-null.
	 */
	protected View footerView = null;
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Cache the current points display
		final TextView tvPoints = (TextView) getActivity().findViewById(KR.get("id/solberen_soda_tvPoints"));
		// Only a layout with a points view updates the cache; otherwise the old value is kept.
		if (tvPoints != null) {
			cachedPoints = tvPoints.getText().toString();
		}
	}

	/**
	 * Inflates the footer view and sets up its terms link from the translations,
	 * with the link underlines removed.
	 */
	protected void setupFooterView( final LayoutInflater inflater ) {
		// Create the footer view
		footerView = inflater.inflate(KR.get("layout/solberen_soda_rewards_footer"), null);
		TextView tvLink = (TextView) footerView.findViewById(KR.get("id/solberen_soda_footer_link_terms"));
		
		// Get the link from translations and adjust it to remove the underlines
		Spannable sp = (Spannable) Html.fromHtml(Xlate.getTranslation("solberen.soda.rewards.footerlink", getActivity().getApplicationContext()));
		// Each link gets an extra span over the same range that turns underlining off when drawn.
		// The URL span itself stays in place.
		URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
		for (URLSpan url : urls) {
			UnderlineSpan ul = new UnderlineSpan() {
				@Override
				public void updateDrawState(final TextPaint ds) {
					ds.setUnderlineText(false);
				}
			};
			sp.setSpan(ul, sp.getSpanStart(url), sp.getSpanEnd(url), 0);
		}
		
		// And add the text to the view
		tvLink.setText(sp);
		tvLink.setContentDescription(sp);
		// Without this movement method the link spans are drawn but do not respond to taps.
		tvLink.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	protected void setupRewardsPoints(final View view) {
		// Update the tvSummary text
		final TextView tvSummary = (TextView) view.findViewById(KR.get("id/solberen_soda_tvSummary"));
		// All three views must exist before any text is set; if the loading view is missing, the
		// summary stays untranslated too.
		if (tvSummary != null) {
			final TextView tvLoading = (TextView) view.findViewById(KR.get("id/solberen_soda_rewardsLoading"));
			if (tvLoading != null) {
				final TextView tvEmpty = (TextView) view.findViewById(KR.get("id/solberen_soda_internalEmpty"));
				if (tvEmpty != null) {
					Xlate.setTextAndContentDescription(tvSummary, "solberen.soda.rewards.summary", getActivity().getApplicationContext());
					Xlate.setTextAndContentDescription(tvLoading, "solberen.soda.rewards.loading", getActivity().getApplicationContext());
					Xlate.setTextAndContentDescription(tvEmpty, "solberen.soda.rewards.failure", getActivity().getApplicationContext());
				}
			}
		}			

		// Setup the ListView headers, if this layout has them
		final TextView tvHeaderDate = (TextView) view.findViewById(KR.get("id/solberen_soda_headerDate"));
		// Same all-or-nothing rule for the history headers, so a layout without them skips this
		// block.
		if (tvHeaderDate != null) {
			final TextView tvHeaderActivity = (TextView) view.findViewById(KR.get("id/solberen_soda_headerActivity"));
			if (tvHeaderActivity != null) {
				final TextView tvHeaderDebitCredit = (TextView) view.findViewById(KR.get("id/solberen_soda_headerDebitCredit"));
				if (tvHeaderDebitCredit != null) {
					Xlate.setTextAndContentDescription(tvHeaderDate, "solberen.soda.yourpoints.listheader1", getActivity().getApplicationContext());
					Xlate.setTextAndContentDescription(tvHeaderActivity, "solberen.soda.yourpoints.listheader2", getActivity().getApplicationContext());
					Xlate.setTextAndContentDescription(tvHeaderDebitCredit, "solberen.soda.yourpoints.listheader3", getActivity().getApplicationContext());
				}
			}
		}
		
		// Show the cached points
		final TextView tvPoints = (TextView) view.findViewById(KR.get("id/solberen_soda_tvPoints"));
		if (tvPoints != null) {
			tvPoints.setText(cachedPoints);
		}
		
		// Request the information from WSKE if nothing is cached
		try {
			// An empty string at start and a null after clearCachedPoints both start a request
			// with timestamp 0. Any other cached text is shown with no network call.
			if (cachedPoints == null || cachedPoints.isEmpty()) {
				loadLoyaltyInformation(getActivity(), 0);
			}
		}
		catch (SolberenException ke) {
			Log.e(TAG, "setupRewardsPoints(): " + ke.getMessage(), ke);
		}
	}
	
	public static void loadLoyaltyInformation(final Activity activity, long timestamp) throws SolberenException {
		// Nothing to do without an activity
		if (activity == null) {
			Log.e(TAG, "loadLoyaltyInformation():activity==null");
			return;
		}
		
		// Otherwise get the information
		WSKE.getLoyaltyInformation(activity, SolberenSession.getSettings(), timestamp,
				new WSKECallback<LoyaltyInformationResource>() {
			
			@Override
			public void onSuccess(LoyaltyInformationResource resource) {
				// A response with null points is ignored: there are no reloads and no cache
				// change.
				if (resource.getPoints() != null) {
					TextView tvPoints = null;
					try {
						// Load the rewards and history
						RedeemFragment.loadRedeemables(activity);
						YourPointsFragment.loadLoyaltyEvents(activity);
						
						// Update the points display
						tvPoints = (TextView) SolberenSession.getSodaActivity().findViewById(KR.get("id/solberen_soda_tvPoints"));
					}
					catch (SolberenException ke) {
						Log.w(TAG, "Not updating points display because: " + ke);
					}
					
					// Update the cached points
					String formattedPoints = resource.getPoints().toString();
					if (!formattedPoints.equals(cachedPoints)) {
						cachedPoints = formattedPoints;
					}
					
					// The view is null after an exception or when the layout lacks it. The next
					// setupRewardsPoints then shows the updated cache.
					if (tvPoints != null) {
						tvPoints.setText(formattedPoints);
					}
				}
			}

			@Override
			public void onError(String errorMsg, Throwable caught, int statusCode) {
				// Failures are only logged and the cache is left as is, so an empty cache is tried
				// again on the next setup.
				Log.e(TAG, "Error on getLOYALTYInformation(): " + errorMsg);
			}

		}, SolberenSession.getPlayerId());
	}
	
	/**
	 * Null counts as empty, so the next setupRewardsPoints fetches again.
	 */
	public static void clearCachedPoints() {
		cachedPoints = null;
	}
}
