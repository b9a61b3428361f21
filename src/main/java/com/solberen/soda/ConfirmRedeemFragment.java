/*
 * Shows a modal dialog that asks the player to confirm redeeming one RedeemItem for loyalty
 * points, then submits the redemption and reports the outcome. onCreateDialog builds the view and
 * starts an asynchronous points lookup that fills in the current points, the cost and the
 * resulting balance. It also wires the close, no-thanks and submit controls. Submit locks the
 * dialog and calls WSKE.createLoyaltyRedemption; the callback passes the result to
 * setupRedeemConfirmation, or opens a LoginFragment on error 1006 while the retry count allows it.
 * The view fields, confirmDialog and redeemRetryCount are shared by these callbacks, so
 * lockConfirmDialog, unlockConfirmDialog and clickRedeemButton rely on onCreateDialog having run
 * first.
 */
package com.solberen.soda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solberen.soda.models.RedeemItem;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.LoyaltyInformationResource;
import com.solberen.wske.model.LoyaltyRedemptionInput;
import com.solberen.wske.model.LoyaltyRedemptionReceipt;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class ConfirmRedeemFragment extends TrackedDialogFragment {

	/**
	 * Item being redeemed. It is set through setItem before the dialog is created, or read from
	 * the "item" argument in onCreateDialog when still null. Every click handler dereferences it,
	 * so it must be non-null by then.
	 */
	private RedeemItem item;
	private Dialog confirmDialog = null;
	/**
	 * Counts failed redemption calls over this fragment's life. Only resetRedeemRetryCount sets it
	 * back to zero, so it is not cleared between submit clicks.
	 */
	private int redeemRetryCount = 0;
	
	public final static String TAG = "ConfirmRedeemFragment";	

	private final static String REDEEM_FAILURE = "RedeemFailure";
	private final static String REDEEM_SUCCESS = "RedeemSuccess";

	/**
	 * With a max of 2, the first and second error 1006 open the login screen and the third is
	 * shown as a failure, because the check uses a strict greater-than.
	 */
	private final static int REDEEM_RETRY_COUNT_MAX = 2;
	  
  /**
   * Selects which outcome dialog setupRedeemConfirmation builds.
   */
  public enum DialogConfirmationResult {
    SUCCESS,
    FAILURE,
  }
  
  public ConfirmRedeemFragment() {}

  public RedeemItem getItem() {
    return item;
  }

  public void setItem(RedeemItem item) {
    this.item = item;
  }

  /**
   * Inflated root view, kept so clickRedeemButton can look up the submit button again.
   */
  private View confirmView = null;
	
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Log.d(TAG, "onCreateDialog");
    super.onCreateDialog(savedInstanceState);
    
    Bundle bundle = this.getArguments();
    
    // An item passed through setItem wins over the argument bundle; the argument is only read when
    // no item was set.
    if (item == null && bundle != null) {
    	item = (RedeemItem) bundle.getSerializable("item");
    }
		
	  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  confirmView = getActivity().getLayoutInflater().inflate(KR
	          .get("layout/solberen_soda_confirmredeem"), null);
	  
	  Analytics.setViewOnClickTracker(confirmView, this.getClass()
			  .getSimpleName(), getActivity());
	  
	  builder.setView(confirmView);
	  confirmDialog = builder.create();
	  // Outside touches are ignored, so the dialog closes only through its own controls or, while
	  // cancelable, the back key.
	  confirmDialog.setCanceledOnTouchOutside(false);

	  TextView tvRedeemTitle = (TextView) confirmView.findViewById(KR
	        .get("id/solberen_soda_redeemTitle"));
	    
	  Xlate.setTextAndContentDescription(tvRedeemTitle,
        "solberen.soda.confirmredeem.title", getActivity());
	 
	  TextView tvCurrentPointsDesc = (TextView) confirmView.findViewById(KR
	        .get("id/solberen_soda_tvCurrentPointsDesc"));
	  Xlate.setTextAndContentDescription(tvCurrentPointsDesc,
        "solberen.soda.confirmredeem.currentpoints", getActivity());
    
	  TextView tvCostDesc = (TextView) confirmView.findViewById(KR
	        .get("id/solberen_soda_tvCostDesc"));
	  Xlate.setTextAndContentDescription(tvCostDesc,
        "solberen.soda.confirmredeem.cost", getActivity());
	  
	  TextView tvBalanceDesc = (TextView) confirmView.findViewById(KR
	        .get("id/solberen_soda_tvBalanceDesc"));
	  Xlate.setTextAndContentDescription(tvBalanceDesc,
        "solberen.soda.confirmredeem.balance", getActivity());
	  
	  final TextView tvCost = (TextView) confirmView.findViewById(KR
	        .get("id/solberen_soda_tvCost"));
	  final TextView tvBalance = (TextView) confirmView.findViewById(KR
	        .get("id/solberen_soda_tvBalance"));
    final TextView tvCurrentPoints = (TextView) confirmView.findViewById(KR
          .get("id/solberen_soda_tvCurrentPoints"));
    
    TextView tvItemName = (TextView) confirmView.findViewById(KR
          .get("id/solberen_soda_tvItemTitle"));
    ImageView imageView = (ImageView) confirmView.findViewById(KR
          .get("id/solberen_soda_imageView1"));
    
    // Picasso shows the placeholder drawable until the icon loads, and scales the icon to the
    // ImageView's bounds.
    Picasso.with(getActivity()).load(item.getIcon())
        .placeholder(KR.get("drawable/solberen_soda_redeem_item_placeholder"))
        .fit().into(imageView);
        
    tvItemName.setText(item.getTitle());
    tvItemName.setContentDescription(tvItemName.getText());

    // get points total to display
    try {
      // The lookup is asynchronous; until onSuccess runs, the points, cost and balance views keep
      // whatever text the layout gave them.
      WSKE.getLoyaltyInformation(getActivity(), SolberenSession.getSettings(), 0L,
          new WSKECallback<LoyaltyInformationResource>() {
            @Override
            public void onSuccess(LoyaltyInformationResource loyaltyInformationResource) {
              // A null points value leaves all three figures untouched, since they are only
              // written inside this branch.
              if (loyaltyInformationResource.getPoints() != null) {
                int currentPoints = loyaltyInformationResource.getPoints();

                tvCurrentPoints.setText(Integer.toString(currentPoints));
                tvCurrentPoints.setContentDescription(tvCurrentPoints.getText());
                
                // Cost is shown negated as a deduction: for 500 points and a cost of 120, the
                // three views read 500, -120 and 380.
                tvCost.setText(Integer.toString(item.getCost() * -1));
                tvCost.setContentDescription(tvCost.getText());
                
                int postRedeemPoints = currentPoints - item.getCost();
                tvBalance.setText(Integer.toString(postRedeemPoints));
                tvBalance.setContentDescription(tvBalance.getText());

              }
            }

            @Override
            public void onError(String errorMessage, Throwable error, int errorCode) {
              // Errors are only logged, so the figures stay as the layout set them, while submit
              // stays usable.
              Log.e(TAG, "WSKE.getLoyaltyInformation Callback error: " + errorMessage);
            }
          }, SolberenSession.getPlayerId());
    } catch (SolberenException solberenEx) {
        Log.e(TAG, solberenEx.getMessage());
    }

    // These controls are stored in fields because lockConfirmDialog and unlockConfirmDialog toggle
    // them later.
    btnClose = (ImageButton) confirmView.findViewById(KR
        .get("id/solberen_soda_imageButton1"));
    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.sendEvent("Redeem", "Close",
                item.getProductId(), getActivity());
        confirmDialog.dismiss();
      }
    });

    containerNoThanks = (LinearLayout) confirmView
            .findViewById(KR.get("id/solberen_soda_noThanksContainer"));

    containerNoThanks.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	Analytics.sendEvent("Redeem", "NoThanks",
                item.getProductId(), getActivity());
        confirmDialog.dismiss();
      }
    });

	  progress = (ProgressBar) confirmView.findViewById(KR
	        .get("id/solberen_soda_progress"));
    
	  btnSubmit = (Button) confirmView.findViewById(KR
	        .get("id/solberen_soda_btnSubmit"));
	  Xlate.setTextAndContentDescription(btnSubmit,
        "solberen.soda.confirmredeem.submit", getActivity());
	    
	  tvNoThanks = (TextView) confirmView.findViewById(KR
	        .get("id/solberen_soda_tvNoThanks"));
	  Xlate.setTextAndContentDescription(tvNoThanks,
        "solberen.soda.confirmredeem.nothanks", getActivity());
	    
	  btnSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
    	  Analytics.sendEvent("Redeem", "Confirm",
                  item.getProductId(), getActivity());

        // Locking first disables submit and hides both exits, so a second tap cannot start another
        // redemption while this one is pending.
        lockConfirmDialog();
  
        LoyaltyRedemptionInput input = new LoyaltyRedemptionInput();
        
        // Generate a nonce from the current time and a random number
        String nonceString = System.currentTimeMillis() + 
        String.valueOf((new Random()).nextInt(1000));
        input.setNonce(nonceString);
        input.setProductId(item.getProductId());
        input.setDeveloperPayload(SolberenSession.getRewardPayload());

        try {
          WSKE.createLoyaltyRedemption(getActivity(),
              SolberenSession.getSettings(), 
              new WSKECallback<List<LoyaltyRedemptionReceipt>>() {
                @Override
                public void onSuccess(List<LoyaltyRedemptionReceipt> loyaltyRedemptionList) {
                  // An empty receipt list is shown as a failure, which unlocks the dialog.
                  if (!loyaltyRedemptionList.isEmpty()) {
                    // Only the first receipt is handed to the session's reward hook; any further
                    // receipts are not used.
                    SolberenSession.doOnReward(loyaltyRedemptionList.get(0));
                    Analytics.sendEvent("Redeem", "RedemptionSuccess",
                            item.getProductId(), getActivity());
                    setupRedeemConfirmation(v, DialogConfirmationResult.SUCCESS);
                    // The confirm dialog closes only on success; on failure it stays open and is
                    // unlocked, so the player can submit again.
                    confirmDialog.dismiss();
                  } else {
                    setupRedeemConfirmation(v, DialogConfirmationResult.FAILURE);
                  }
                }

                @Override
                public void onError(String errorMessage, Throwable error,
                    int errorCode) {
                  Log.e(TAG,
                      "WSKE.createLoyaltyRedemption Callback error: "
                          + errorMessage);
                  // The counter grows on every error, not only on 1006, so earlier non-1006
                  // failures also use up the login allowance.
                  redeemRetryCount += 1;
                  // 1006: the access token failed, so log in again and retry
                  if (redeemRetryCount > REDEEM_RETRY_COUNT_MAX
                      || errorCode != 1006) {
                    Log.d(TAG, "errorCode: " + errorCode + "errorMessage: " + errorMessage);
                    Analytics.sendEvent("Redeem", "RedemptionFail",
                            item.getProductId(), getActivity());
                    setupRedeemConfirmation(v,
                        DialogConfirmationResult.FAILURE);
                  } else {
                    // Only the login screen is shown here; setupRedeemConfirmation is not called,
                    // so the confirm dialog is not unlocked on this path.
                    setupLogin(v);
                  }
                }
    
              }, SolberenSession.getPlayerId(), input);
        } catch (SolberenException solberenEx) {
            // A call that throws at once is shown as a failure, which unlocks the dialog.
            Log.e(TAG, solberenEx.getMessage());
            setupRedeemConfirmation(v, DialogConfirmationResult.FAILURE);
        }
      }
    });

    return confirmDialog;
  }
  
  /**
   * Returns the dialog built in onCreateDialog, or null before that method has run.
   */
  @Override
  public Dialog getDialog() {
    return confirmDialog;
  }

  /**
   * The view argument is not used; each call shows a new LoginFragment through the activity's
   * fragment manager.
   */
  private void setupLogin(View v) {
    LoginFragment loginFragment = new LoginFragment();
    loginFragment.show(getActivity().getSupportFragmentManager(),
            LoginFragment.TAG);
  }

  /**
   * Passes true to the constructor, matching the true that setupRedeemConfirmation gives
   * MarketingEmailDialogFragment.shouldShow before calling this.
   */
  private void setupMarketingEmailSuccessCombo(View v) {
    MarketingEmailDialogFragment emailFragment = new MarketingEmailDialogFragment(true);

    emailFragment.show(getActivity().getSupportFragmentManager(),
        MarketingEmailDialogFragment.TAG);
  }

  /**
   * Handles a redemption result, using the submit button's view v to reach the confirm layout.
   * Success copies the new balance into the host activity, reloads loyalty data, and shows either
   * the marketing-email dialog or a success dialog. Failure unlocks the confirm dialog and shows a
   * failure dialog with cancel and retry buttons.
   */
  private void setupRedeemConfirmation(View v, DialogConfirmationResult result) {
    Log.d(TAG, "setupRedeemConfirmation");
    
    final Activity activity = getActivity();
    
    // Callbacks can arrive after the fragment is detached. getActivity then returns null, and the
    // result is dropped with no dialog shown and no unlock.
    if (activity == null) {
    	Log.e(TAG, "setupRedeemConfirmation(): activity is null; did screen rotate?");
    	return;
    }
    
	AlertDialog.Builder dialogBuilder = null;
	View dialogView = null;

    if (result == DialogConfirmationResult.SUCCESS) {
    	Analytics.sendScreen(REDEEM_SUCCESS, activity);

      // The balance is read back from the confirm layout through the root view of the clicked
      // button, so it holds the value written by the points lookup, or the layout's own text if
      // that lookup never succeeded.
      TextView tvBalance = (TextView) v.getRootView()
          .findViewById(KR.get("id/solberen_soda_tvBalance"));

      if (tvBalance != null){
        String new_balance = tvBalance.getText().toString();

        // update the reward tab with the new balance if it isn't empty
        if (!new_balance.isEmpty()) {
          TextView tvPoints = (TextView) activity
        		  .findViewById(KR.get("id/solberen_soda_tvPoints"));

          // This assumes the hosting activity contains solberen_soda_tvPoints. If it does not,
          // findViewById returns null and this call throws.
          tvPoints.setText(new_balance);

          try {
            // Loyalty data is reloaded through the session's activity rather than the local
            // activity variable.
            RewardsFragment.loadLoyaltyInformation(SolberenSession.getSodaActivity(), 0L);
          } catch (SolberenException solberenEx) {
              Log.e(TAG, "Error Loading redeemables: " + solberenEx);
          }
        }
      }

      if (MarketingEmailDialogFragment.shouldShow(activity, true)) { //Checking to see if the user has seen this already or opted in.
        setupMarketingEmailSuccessCombo(v);
      } else {
        // Display redemption success dialog
        dialogView = DialogBuilder.getDialog(
                    Xlate.getTranslation("solberen.soda.redeem.successtitle",
                    		activity), Xlate.getTranslation(
                            "solberen.soda.redeem.successmessage",
                            		activity),
                    "solberen.soda.redeem.successmessage",
                    DialogBuilder.DialogType.SUCCESS, activity);

            Analytics.setViewOnClickTracker(dialogView, "RedeemSuccess", activity);
            // This event is sent when the success dialog is built, before the player taps
            // anything.
            Analytics.sendEvent("RedeemSuccess", "Thanks", null, getActivity());
            dialogBuilder = DialogBuilder.getDialogBuilder(dialogView, activity);
            dialogBuilder.setNeutralButton(Xlate.getTranslation("solberen.soda.redeem.successclose",
            		activity), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	Analytics.sendEvent("RedeemFlow", "RedemptionSuccess", "Ok", getActivity());
                dialog.dismiss();
              }
            });
            dialogBuilder.show();
          }
        } else if (result == DialogConfirmationResult.FAILURE) {
          // Unlocking restores the submit, close and no-thanks controls, so another attempt can be
          // made once this failure dialog is closed.
          unlockConfirmDialog();
          // Display redemption failure dialog
      dialogView = DialogBuilder.getDialog(
              Xlate.getTranslation("solberen.soda.redeem.failuretitle",
            		  activity), Xlate.getTranslation(
                            "solberen.soda.redeem.failuremessage", 
                            activity), 
                    "solberen.soda.redeem.failuremessage",
                    DialogBuilder.DialogType.ERROR, activity);
            Analytics.setViewOnClickTracker(dialogView, "RedeemFailure", activity);
                dialogBuilder = DialogBuilder.getDialogBuilder(dialogView,
                        activity);
                dialogBuilder.setNegativeButton(Xlate.getTranslation(
                                "solberen.soda.redeem.failurecancel", activity),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            	Analytics.sendEvent("RedeemFail", "Cancel",
                            			item.getProductId(), getActivity());
                            	// Cancel dismisses the confirm dialog itself; the AlertDialog
                            	// closes the failure popup on its own when any of its buttons is
                            	// pressed.
                            	confirmDialog.dismiss();
                            }
                        });
                dialogBuilder.setPositiveButton(Xlate.getTranslation(
                                "solberen.soda.redeem.failureretry", activity),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            	Analytics.sendEvent("RedeemFail", "Retry",
                            			item.getProductId(), getActivity());
                            	// Retry only closes the failure popup, leaving the unlocked
                            	// confirm dialog; no new request is sent until submit is pressed
                            	// again.
                            	dialog.dismiss();
                            }
                        });
                dialogBuilder.show();
              } else {
      // Reached only for a null result, since the enum has just the two values checked above.
      Log.w(TAG, "Some unknown result occurred: " + result);
    }
  }

  private LinearLayout containerNoThanks;
  private ProgressBar progress;
    private Button btnSubmit;
  private TextView tvNoThanks;
  private ImageButton btnClose;

  /**
   * Puts the redeem confirmation layout into lockdown mode, where the submit button is visible but
   * disabled, an indefinite progress spinner is displayed, and the user cannot back out of the
   * whole process.
   */
  private void lockConfirmDialog() {
    // the dialog can no longer be cancelled until it is unlocked
    confirmDialog.setCancelable(false);

    btnClose.setVisibility(Button.GONE); // hide (not show and not disable) the cancel button
      
    // show the submit button, disabled, with no pressed state
    btnSubmit.setTypeface(null, Typeface.NORMAL); // reset the typeface
    btnSubmit.setEnabled(false); // disable the button
      
    containerNoThanks.setVisibility(LinearLayout.GONE); // hide the 'no thanks' button

    progress.setVisibility(ProgressBar.VISIBLE); // show a progress spinner
  }
    
  /**
   * Return the redeem confirmation layout to an enabled state, where the valid buttons are visible,
   * the progress indicator is gone, and the user can back out of the screen again.
   */
    void unlockConfirmDialog() {
    // Reverses lockConfirmDialog step for step. It throws NullPointerException if onCreateDialog
    // has not yet set these fields.
    confirmDialog.setCancelable(true);
    btnClose.setVisibility(Button.VISIBLE);
    btnSubmit.setTypeface(null, Typeface.BOLD);
    btnSubmit.setEnabled(true);
    containerNoThanks.setVisibility(LinearLayout.VISIBLE);
    progress.setVisibility(View.GONE);
  }
    
    /**
     * Simulate clicking the redeem button.
     */
    void clickRedeemButton() {
        // The button is looked up again from the saved view when one exists, so the click reaches
        // the button in the current layout; before onCreateDialog both are null and nothing
        // happens.
        if (confirmView != null) {
            btnSubmit = (Button) confirmView.findViewById(KR.get("id/solberen_soda_btnSubmit"));
        }
        if (btnSubmit != null) {
        	// performClick invokes the submit listener, so the lock and the redemption request
        	// follow just as after a tap.
        	btnSubmit.performClick();
        }
    }
    
    /**
     * Resets the redeem retry count.
     */
    void resetRedeemRetryCount() {
    	// Lets the next error 1006 open the login screen again instead of counting toward the
    	// failure limit.
    	redeemRetryCount = 0;
    }
}
