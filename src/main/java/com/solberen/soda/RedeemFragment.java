package com.solberen.soda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.soda.adapters.RedeemListAdapter;
import com.solberen.soda.models.RedeemItem;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.LoyaltyRedeemableResource;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Shows the loyalty items the player can redeem. The item list and adapter are static, so they
 * outlive this fragment and can be filled before it is shown.
 */
public class RedeemFragment extends RewardsFragment {
	static final String TAG = "RedeemFragment";
	/**
	 * Null or empty means the list must be fetched. clearCachedItems() resets it to null.
	 */
	private static AtomicReference<List<RedeemItem>> redeemables = new AtomicReference<List<RedeemItem>>();
	/**
	 * Holds the most recent adapter so setLoyaltyRedeemData() can refresh a list that is already
	 * on screen.
	 */
	private static AtomicReference<com.solberen.soda.adapters.RedeemListAdapter> adapter = new AtomicReference<com.solberen.soda.adapters.RedeemListAdapter>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated - savedInstanceState is " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);

		// Set up the list on every create: a fragment restored after a rotation has new views.
		try {
			setupListView();
		} catch (JSONException je) {
			Log.e(TAG, "JSON Error: " + je.toString());
		} catch (ParseException pe) {
			Log.e(TAG, "Parsing Error: " + pe.toString());
		} catch (SolberenException ke) {
			Log.e(TAG, ke.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter holds this screen's activity; later loads only refresh the cached list.
		adapter.set(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the footer before the list
		setupFooterView(inflater);
		View inflatedView = inflater.inflate(KR.get("layout/solberen_soda_redeem"), container, false);
		
		// Setup our header
		setupRewardsPoints(inflatedView);
		
		// setup our ListView; the empty view gets the internal empty id (0x00ff0001)
		View emptyView = inflatedView.findViewById(KR.get("id/solberen_soda_internalEmpty"));
		// INTERNAL_EMPTY_ID is 0x00ff0001, the internal empty id the list fragment looks up to find its
		// empty view.
		emptyView.setId(INTERNAL_EMPTY_ID);

		mList = (ListView) inflatedView.findViewById(android.R.id.list);
		mListContainer = inflatedView.findViewById(KR.get("id/solberen_soda_listContainer"));
		mProgressContainer = inflatedView.findViewById(KR.get("id/solberen_soda_progressContainer"));
		mListShown = true;
		
		return inflatedView;
	}
	
	/**
	 * Needs the activity's views to exist, so it runs from onActivityCreated. The footer is added
	 * before any adapter is set.
	 */
	private void setupListView() throws JSONException, ParseException, SolberenException {
		// Setup the ListView headers
		TextView tvHeaderReward = (TextView) getActivity().findViewById(KR.get("id/solberen_soda_headerReward"));
		TextView tvHeaderCost = (TextView) getActivity().findViewById(KR.get("id/solberen_soda_headerCost"));
		Xlate.setTextAndContentDescription(tvHeaderReward, "solberen.soda.rewards.listheader1", getActivity().getApplicationContext());
		Xlate.setTextAndContentDescription(tvHeaderCost, "solberen.soda.rewards.listheader2", getActivity().getApplicationContext());
		
		// Setup the ListView
		mList = (ListView) getActivity().findViewById(android.R.id.list);
		// The footer is built in onCreateView. A null footer is skipped.
		if (footerView != null) {
			mList.addFooterView(footerView);
		}
		
		// If we have a default list, use it
		if (redeemables.get() != null && !redeemables.get().isEmpty()) {
			setAdapter();
		}
		else {
			// Show the progress spinner
			setListShownNoAnimation(false);

			// Otherwise get the list from WSKE
			WSKE.getLoyaltyRedeemables(getActivity(), SolberenSession.getSettings(), new WSKECallback<List<LoyaltyRedeemableResource>>() {
				@Override
				public void onSuccess(List<LoyaltyRedeemableResource> resource) {
					// The callback can arrive after the fragment is detached. Touching views then
					// would fail.
					if (getActivity() == null) {
						Log.i(TAG, "getActivity() == null; did screen rotate?");
						return;
					}
					// An empty result sets no adapter, and the list's empty view shows.
					if (!resource.isEmpty()) {
						setLoyaltyRedeemData(resource);
						setAdapter();
					}
					// Remove the progress spinner
					setListShownNoAnimation(true);
				}
	
				@Override
				public void onError(String errorMsg, Throwable caught, int statusCode) {
					Log.e(TAG, "Get redeemables from WSKE failure. Error: " + errorMsg);
	
					if (getActivity() == null) {
						Log.i(TAG, "getActivity() == null; did screen rotate?");
						return;
					}

					// Inform the user of the connection failure
					AlertDialog.Builder confirmBuilder = DialogBuilder.getDialogBuilder(
							DialogBuilder.getDialog(Xlate.getTranslation("solberen.soda.error.noconnectiontitle", getActivity()),
									Xlate.getTranslation("solberen.soda.error.noconnection", getActivity()), "solberen.soda.error.noconnection",
									DialogBuilder.DialogType.ERROR, getActivity()),
							getActivity());
					// Backing out of the dialog and pressing the close button both reveal the
					// list, so the spinner never stays up after an error.
					confirmBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Show the list
							setListShownNoAnimation(true);
						}
					});
					confirmBuilder.setNegativeButton( Xlate.getTranslation("solberen.soda.login.errorclose", getActivity()),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Show the list
									setListShownNoAnimation(true);
								}
							});
	
					confirmBuilder.show();
				}
			}, SolberenSession.getPlayerId(), 1);
		}
	}
	
	/**
	 * A null or empty icon URL leaves the item's icon unset.
	 */
	private static RedeemItem createItem( LoyaltyRedeemableResource redeemable) {
		RedeemItem item = new RedeemItem();
		item.setCost(redeemable.getPrice());
		item.setTitle(redeemable.getDescription());
		String icon = redeemable.getIconUrl();
		if (icon != null && icon.length() > 0) {
			item.setIcon(icon);
		}
		item.setProductId(redeemable.getProductId());
		item.setCanRedeem(redeemable.getCanRedeem());

		return item;
	}

	/**
	 * Builds a new adapter over the shared cached list and stores it, so later loads update this
	 * same adapter.
	 */
	private void setAdapter() {
			adapter.set(new RedeemListAdapter(getActivity(),
					android.R.id.list, redeemables.get()));
			mList.setAdapter(adapter.get());
	}

	/**
	 * Loads the static redeem data from WSKE.
	 */
	public static void loadRedeemables(Activity activity) throws SolberenException {
		// Loads items in the background with no UI. The result only refreshes the cache and any
		// adapter already shown, and errors are only logged.
		WSKE.getLoyaltyRedeemables(activity, SolberenSession.getSettings(), new WSKECallback<List<LoyaltyRedeemableResource>>() {
			@Override
			public void onSuccess(List<LoyaltyRedeemableResource> resource) {
				setLoyaltyRedeemData(resource);
			}

			@Override
			public void onError(String errorMsg, Throwable caught, int statusCode) {
				Log.e(TAG, "Get redeemables from WSKE failure. Error: " + errorMsg);
			}
		}, SolberenSession.getPlayerId(), 1);
	}

	/**
	 * Converts the resources into redeem items, caches them and updates the adapter if present.
	 */
	private static void setLoyaltyRedeemData(List<LoyaltyRedeemableResource> resource) {
		// Builds a fresh list instead of changing the cached one, because the current adapter may
		// still be backed by it.
		List<RedeemItem> loyaltyRedeemables = new ArrayList<RedeemItem>();
		for (int i = 0; i < resource.size(); i++) {
			RedeemItem singleRedeemItem = createItem(resource.get(i));
			loyaltyRedeemables.add(singleRedeemItem);
		}
		redeemables.set(loyaltyRedeemables);

		// Update the adapter with the new item list
		RedeemListAdapter redeemListAdapter = adapter.get();
		if (redeemListAdapter != null) {
			// The adapter is refilled item by item from the new list. The adapter itself is not
			// replaced.
			redeemListAdapter.clear();
			for ( RedeemItem redeemItem : redeemables.get() ) {
				redeemListAdapter.add(redeemItem);
			}
			redeemListAdapter.notifyDataSetChanged();
			adapter.set(redeemListAdapter);
		}
	}
	
	public static void clearCachedItems() {
		redeemables.set(null);
	}
}
