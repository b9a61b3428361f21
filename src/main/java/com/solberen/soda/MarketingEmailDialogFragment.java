/*
 * Shows a dialog that asks for a marketing email address and an opt-in choice, and decides when to
 * prompt again. shouldShow compares a next-prompt timestamp in shared preferences with the current
 * time, and maybeShow opens the dialog once that time has passed. OK validates the input and sends
 * the address and opt choice through WSKE.updateMarketingEmail, whose callback dismisses the
 * dialog whether the call succeeds or fails. Skip stores a new prompt time, and on a later skip
 * also sends an opt-out with no address. Button handlers are attached in an OnShowListener,
 * replacing the default handlers that would close the dialog on every click.
 */
package com.solberen.soda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;

import java.util.Date;

public class MarketingEmailDialogFragment extends TrackedDialogFragment {
	static final String TAG = MarketingEmailDialogFragment.class.getSimpleName();

	/**
	 * Preference key holding the wall-clock millis of the next prompt. It is read as 0 when
	 * absent, and within this class only the Skip button writes it.
	 */
	public static final String NEXT_EMAIL_COLLECTION_MILLIS = Utility.PREFS_NAME +
			"_NEXT_EMAIL_COLLECTION";

	// One week in milliseconds.
	private static final long NEXT_EMAIL_COLLECTION_MILLIS_DELAY = 7 * 24 * 60 * 60 * 1000;
	/**
	 * Used instead of the week delay when the app is debuggable: 1000 * 60 * 5 = 300,000 ms.
	 */
	private static final long NEXT_EMAIL_COLLECTION_MILLIS_DELAY_TEST = 1000 * 60 * 5; // Five minutes
	/**
	 * Decides whether the success message view is shown; the no-argument constructor passes false.
	 */
	private boolean showSuccessMsg = false;

	public MarketingEmailDialogFragment() {
		this(false);
	}

	public MarketingEmailDialogFragment(boolean showSuccessMsg) {
		setShowSuccessMsg(showSuccessMsg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The retained instance keeps showSuccessMsg across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View emailDialogView = getActivity().getLayoutInflater().inflate(KR.get("layout/solberen_soda_marketingemail"),
				null);
		Analytics.setViewOnClickTracker(emailDialogView, TAG, getActivity());

		TextView successMessageView = (TextView) emailDialogView.findViewById(KR.get("id/solberen_soda_marketingemail_successmessage"));
		// The layout may lack this view; then the case is only logged.
		if(successMessageView != null) {
			if (showSuccessMsg()){
				successMessageView.setVisibility(View.VISIBLE);
				successMessageView.setText(Html.fromHtml(Xlate.getTranslation("solberen.soda.redeem.successmessage", getActivity())));
			} else {
				successMessageView.setVisibility(View.GONE);
				successMessageView.setText("");
			}
		}else {
			Log.d(TAG, "id_marketingemail_successmessage is null");
		}

		TextView title = (TextView) emailDialogView.findViewById(KR.get("id/solberen_soda_marketingemail_title"));
		Xlate.setTextAndContentDescription(title, "solberen.soda.marketingemail.title", getActivity());

		TextView text = (TextView) emailDialogView.findViewById(KR.get("id/solberen_soda_marketingemail_text"));
		Xlate.setTextAndContentDescription(text, "solberen.soda.marketingemail.text", getActivity());

		CheckBox checkbox = (CheckBox) emailDialogView.findViewById(KR.get("id/solberen_soda_marketingemail_checkbox"));
		Xlate.setTextAndContentDescription(checkbox, "solberen.soda.marketingemail.checkbox", getActivity());
		// NEEDNOTASK hides a pre-checked box, so validation treats it as not required and sends
		// "in". CHECKED shows it pre-checked. Any other rule shows it unchecked, and the user must
		// tick it before OK succeeds.
		switch (FeatureConfig.getEmailOptInRule()){
			case NEEDNOTASK:
				checkbox.setVisibility(View.GONE);
				checkbox.setChecked(true);
				break;
			case CHECKED:
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setChecked(true);
				break;
			default:
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setChecked(false);
				break;
		}

		EditText emailEditBox = (EditText) emailDialogView.findViewById(KR.get("id/solberen_soda_marketingemail_email"));
		emailEditBox.setHint(Xlate.getTranslation("solberen.soda.marketingemail.hint", getActivity()));

		builder.setView(emailDialogView);

		// The null listeners still make the builder create both buttons; their real handlers are
		// set in onShow.
		builder.setCancelable(false)
				.setPositiveButton(Xlate.getTranslation("solberen.soda.marketingemail" +
						".buttonok", getActivity()), null)
				.setNegativeButton(Xlate.getTranslation("solberen.soda.marketingemail" +
						".buttonskip", getActivity()), null);

		final AlertDialog emailDialog = builder.create();
		emailDialog.setCanceledOnTouchOutside(false);

		// getButton returns the buttons only after the dialog is shown, so the handlers are
		// installed here.
		emailDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog){
				Button btnPos = emailDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btnPos.setBackgroundColor(getActivity().getResources().getColor(KR.get("color/solberen_soda_orange")));
				btnPos.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							Analytics.sendEvent("RedeemSuccess", "ThanksEmailCollection", null, getActivity());
							validateSignup(emailDialog);
						} catch (SolberenException abe) {
							Log.e(TAG, abe.getMessage());
						}
					}
				});

				Button btnNeg = emailDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnNeg.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View view) {
						Analytics.sendEvent("RedeemSuccess", "NoThanks", null, getActivity());

						// Save the time to re-prompt for email
						long timeToCollectEmail;
						SharedPreferences prefs = getActivity().getSharedPreferences(
								Utility.PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Debuggable builds re-prompt after five minutes instead of a week.
						if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
							timeToCollectEmail = NEXT_EMAIL_COLLECTION_MILLIS_DELAY_TEST;
						} else {
							timeToCollectEmail = NEXT_EMAIL_COLLECTION_MILLIS_DELAY;
						}

						long timeNow = System.currentTimeMillis();
						// Example: a first skip at time T stores T + 604,800,000 ms, one week. A
						// later skip at T2 stores T2 + 60,480,000,000 ms, 100 weeks, in long
						// arithmetic.
						long collectEmailTime = prefs.getLong(NEXT_EMAIL_COLLECTION_MILLIS, 0);
						Log.d(TAG, "NEXT_EMAIL_COLLECTION was scheduled for " + (collectEmailTime/1000));
						if (collectEmailTime == 0) {
							// First skip: ask again after the regular delay.
							collectEmailTime = timeNow + timeToCollectEmail;
						} else {
							// Skipped before: push the next prompt far out and opt the user out.
							collectEmailTime = timeNow + timeToCollectEmail * 100;
							try {
								// Sends a null address with opt "out"; the request callback also
								// dismisses the dialog that cancel closes below.
								sendEmail(emailDialog, null, false);
							} catch (SolberenException abe) {
								Log.e(TAG, "sendEmail() to opt out: " + abe.getMessage());
							}
						}
						editor.putLong(NEXT_EMAIL_COLLECTION_MILLIS, collectEmailTime);
						Log.d(TAG, "Scheduling email collection in " + (collectEmailTime - timeNow) / 1000 + " seconds.");
						// commit writes synchronously, so the timestamp is stored before the
						// dialog closes.
						editor.commit();
						emailDialog.cancel();
					}
				});
			}
		}); // setOnShowListener()

		return emailDialog;
	}

	/**
	 * The checks run in order: empty address, address format, then the required checkbox. The
	 * first failure shows its message and keeps the dialog open; only input that passes every
	 * check reaches sendEmail. A null dialog does nothing.
	 */
	private void validateSignup(AlertDialog emailDialog) throws SolberenException {
		Log.d(TAG, "validateSignup");

		if (emailDialog != null) {
			EditText emailEditBox = (EditText) emailDialog.findViewById(KR.get("id/solberen_soda_marketingemail_email"));
			String emailAddress = emailEditBox.getText().toString();

			CheckBox checkbox = (CheckBox) emailDialog.findViewById(KR.get
				("id/solberen_soda_marketingemail_checkbox"));

			// Visibility stands for "required": the box is hidden only under NEEDNOTASK.
			boolean isCheckboxRequired = (checkbox.getVisibility() == View.VISIBLE);
			boolean isOptedIn = checkbox.isChecked();
			if (TextUtils.isEmpty(emailAddress)) {
				showValidationError(emailDialog,
					"solberen.soda.marketingemail.error.email1");
			} else if (!Utility.isValidEmail(emailAddress)) {
				showValidationError(emailDialog,
					"solberen.soda.marketingemail.error.email3");
			} else if (isCheckboxRequired && !isOptedIn) {
				showValidationError(emailDialog,
					"solberen.soda.marketingemail.error.checkbox2");
			} else {
				sendEmail(emailDialog, emailAddress, isOptedIn);
			}//end-if/elseif/else
		}//end-if
	}

	private void showValidationError(AlertDialog emailDialog,
									 String messageKey) {
		// Reveals the error view and replaces its text with the keyed message, leaving the dialog
		// open for correction.
		TextView errorTextView = (TextView) emailDialog.findViewById(KR.get
			("id/solberen_soda_marketingemail_error"));
		errorTextView.setVisibility(View.VISIBLE);
		Xlate.setTextAndContentDescription(errorTextView, messageKey, getActivity());
	}//end-method showValidationError()


	/**
	 * The dialog closes only from the request callback, on success or error, so it stays up while
	 * the update is in flight.
	 */
	private void sendEmail(final AlertDialog emailDialog,
						   String emailAddress,
						   Boolean isOptedIn) throws SolberenException {
		Log.d(TAG, "sendEmail email: " + emailAddress);
		final String opt = getOpt(isOptedIn);
		Analytics.sendEvent("RedeemSuccess", "ThanksEmailSent",
				isOptedIn ? "OptIn" : "OptOut", emailDialog.getContext());

		WSKE.updateMarketingEmail(getActivity(),
				SolberenSession.getSettings(), new WSKECallback<Boolean>() {
					@Override
					public void onSuccess(Boolean status) {
						Log.d(TAG, "Feature Config reloading");
						try {
							// After a successful update the feature config and rewards check are
							// refreshed; a failure is logged and the dialog is still dismissed.
							FeatureConfig.get();
							SolberenSession.maybeCheckForNewRewards(new Date(), false, false);
						} catch (SolberenException abe) {
							Log.e(TAG, "Feature Config reload failed. Error: " + abe.getMessage());
						}
						emailDialog.dismiss();
					}

					@Override
					public void onError(String errMsg, Throwable t, int errorCode) {
						Log.e(TAG, "WSKE.updateMarketingEmail Callback error: " + errMsg);
						emailDialog.dismiss();
					}
				},
				SolberenSession.getPlayerId(),
				emailAddress,
				opt);
	}

	/**
	 * Checks run in order: a disabled feature, a missing activity or missing prefs give false, and
	 * no stored time gives bShowIfNeverRun. Otherwise it gives true once the stored time has
	 * passed. Example: stored T + 300,000; at T + 200,000 it logs 100 seconds and returns false.
	 */
	static boolean shouldShow(Activity activity, boolean bShowIfNeverRun) {

		if (!FeatureConfig.isEnabled(FeatureConfig.Feature.MARKETING_EMAIL_COLLECTION)) {
			return false;
		}

		if (activity == null){
			return false;
		}

		SharedPreferences prefs = activity.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return false;
		}

		long collectEmailTime = prefs.getLong(NEXT_EMAIL_COLLECTION_MILLIS, 0);
		long timeNow = System.currentTimeMillis();

		if (collectEmailTime == 0) {
			Log.d(TAG, "Email collection never attempted");
			return bShowIfNeverRun;
		}

		if (timeNow > collectEmailTime) {
			Log.d(TAG, "Time to re-attempt email collection");
			return true;
		} else {
			long seconds = (collectEmailTime - timeNow) / 1000;
			Log.d(TAG, "Will re-attempt email collection in " + seconds + " seconds");
			return false;
		}


	}

	void maybeShow(FragmentActivity activity) {

		// Passing false means a user with no stored prompt time is not shown the dialog here, only
		// one whose stored time has passed.
		if (shouldShow(activity, false))
		{
			Analytics.sendEvent("MarketingEmail", "Open", null, activity);
			show(activity.getSupportFragmentManager(), TAG);
		}

	}

	/**
	 * Maps the opt-in flag to the "in" or "out" value sent with the update.
	 */
	private static String getOpt(Boolean isOptedIn) {
		return (isOptedIn) ? "in" : "out";
	}

	public boolean showSuccessMsg() {
		return showSuccessMsg;
	}

	public void setShowSuccessMsg(boolean showMsg) {
		this.showSuccessMsg = showMsg;
	}

}
