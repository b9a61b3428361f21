/*
 * Shows a login dialog during redemption that lets the user sign in with Facebook or Google, then
 * passes the result back to the confirm-redeem fragment. A button click stores the chosen source
 * in the static currentAuthSource and starts Auth.authenticate with the shared authCallback. Every
 * callback outcome closes the dialog through closeLoginDialog, which also unlocks the
 * confirm-redeem dialog. On success it marks the source as authenticated, schedules a loyalty
 * reload and clicks redeem again; on error it shows a retry/cancel dialog on the UI thread. The
 * confirm-redeem fragment is always found by its tag rather than held as a field.
 */
package com.solberen.soda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberen.soda.auth.Auth;
import com.solberen.soda.auth.AuthCallback;
import com.solberen.soda.auth.AuthException;
import com.solberen.soda.auth.AuthSource;

import java.util.concurrent.TimeUnit;

public class LoginFragment extends TrackedDialogFragment {
	public enum DialogConfirmationResult { SUCCESS, FAILURE }
	static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Delay before the loyalty reload after a successful login, converted to milliseconds where
	 * used (5 becomes 5000).
	 */
	private static final long SECONDS_TO_GET_INFO = 5;

	/**
	 * Built in onCreateDialog and kept so the auth callback can dismiss it; if it is still null,
	 * closeLoginDialog only logs.
	 */
	private Dialog loginDialog = null;
	private View loginView = null;
	/**
	 * Static, so the chosen source outlives this fragment instance. A button click sets it before
	 * authenticating, and the callback reads it for analytics names and the authenticated network.
	 * onComplete and onError clear it; onCancel and onBack leave it set.
	 */
	private static AuthSource currentAuthSource = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		// The retained instance keeps loginDialog and authCallback across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d(TAG, "onDismiss");
		super.onDismiss(dialog);
		// Any dismissal unlocks the confirm-redeem dialog, so the close button and
		// closeLoginDialog paths may unlock it a second time here.
		unlockConfirmDialog();
	}

	@Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag is already in the manager, so repeated taps
        // do not stack two login dialogs.
        if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog");
		// The superclass result is discarded; the dialog returned is the one built below.
		super.onCreateDialog(savedInstanceState);

		FragmentActivity activity = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		loginView = getActivity().getLayoutInflater().inflate(KR.get("layout/solberen_soda_redeem_auth"), null);
		Analytics.setViewOnClickTracker(loginView, this.getClass().getSimpleName(), getActivity());
		builder.setView(loginView);

		setupAuthButtons(loginView);

		TextView title = (TextView) loginView.findViewById(KR.get("id/solberen_soda_redeem_authtitle"));
		Xlate.setTextAndContentDescription(title, "solberen.soda.redeem.authtitle", activity);

		TextView instructions = (TextView) loginView.findViewById(KR.get("id/solberen_soda_redeem_authinstructions"));
		Xlate.setTextAndContentDescription(instructions, "solberen.soda.redeem.authinstructions", activity);

		TextView terms = (TextView) loginView.findViewById(KR.get("id/solberen_soda_redeem_authterms"));
		Xlate.setTextAndContentDescription(terms, "solberen.soda.redeem.authterms", activity);
		// LinkMovementMethod makes link spans in the terms text respond to taps.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		terms.setLinksClickable(true);

		builder.setNegativeButton(Xlate.getTranslation("solberen.soda.redeem.authclose", activity),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Analytics.sendEvent("LogIn", "Close", "RedeemFlow", getActivity());

					dialog.dismiss();
					unlockConfirmDialog();
					ConfirmRedeemFragment confirmRedeemFragment = (ConfirmRedeemFragment) getActivity()
						.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG);
					if (confirmRedeemFragment != null) {
						// Only reached from the close button; auth results leave the retry count
						// as it is.
						confirmRedeemFragment.resetRedeemRetryCount();
					}
				}
			});
		loginDialog = builder.create();
		// Only the close button or an auth result may dismiss the dialog; back and outside taps
		// are ignored. The fragment's own flag is set, since it overrides the dialog's.
		setCancelable(false);
		return loginDialog;

	} // onCreateDialog()


	@Override
    public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }


	/**
	 * Clears the dismiss message of a retained dialog so that it is not dismissed
	 * when the view is destroyed, e.g. on screen rotation.
	 */
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}


	/**
	 * One callback is shared by both provider buttons; it tells them apart only through
	 * currentAuthSource.
	 */
	private AuthCallback authCallback = new AuthCallback() {
		@Override
		public void onCancel() {
			Log.d(TAG, "AuthCallback.onCancel");
			Analytics.sendEvent(Analytics.nameOf(currentAuthSource) + "LogIn", "Cancel",
					"RedeemFlow", getActivity());
			closeLoginDialog();
		}

		@Override
		public void onComplete() {
			// currentAuthSource must still be set here; it is read for the network and the
			// analytics name, then cleared.
			SolberenSession.setAuthenticatedNetworks(currentAuthSource);
			Analytics.sendEvent(Analytics.nameOf(currentAuthSource) + "LogIn", "Success",
					"RedeemFlow", getActivity());
			currentAuthSource = null;
			Log.d(TAG, "AuthCallback.onComplete");

			 // Get updated information in 5 seconds.
			try {
				// A failure to schedule the reload is only logged, so the dialog still closes and
				// redeem is still retried.
				RewardsFragment.loadLoyaltyInformation(getActivity(), TimeUnit.SECONDS.toMillis(SECONDS_TO_GET_INFO));
			} catch (SolberenException e) {
				Log.e(TAG, "loadLoyaltyInformation(): " + e.getMessage());
			}

			closeLoginDialog();

			// Try again to redeem
			ConfirmRedeemFragment confirmRedeemFragment = findConfirmRedeemFragment("AuthErrorDialog:onComplete()", getActivity());
			if (confirmRedeemFragment != null) {
				// Retries redeem now that the source is marked authenticated; this runs after
				// closeLoginDialog has unlocked the confirm dialog.
				confirmRedeemFragment.clickRedeemButton();
			}
		}

		@Override
		public void onError(AuthException e) {
			// Analytics reads currentAuthSource before it is cleared, so the event carries the
			// provider's name.
			Analytics.sendEvent(Analytics.nameOf(currentAuthSource) + "LogIn", "Fail",
					"RedeemFlow", getActivity());
			currentAuthSource = null;
			Log.d(TAG, "AuthCallback.onError(): " + e);
			closeLoginDialog();

			// A null exception closes the dialog without any error dialog.
			if (e == null) return;
			final String message = e.getLocalizedMessage();

			try {
                // Building the error dialog is posted to the session activity's UI thread; if that
                // activity cannot be obtained, the error is only logged.
                SolberenSession.getSodaActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUpAuthErrorDialog(message);
                    }
                });
            } catch (SolberenException abe) {
                Log.e(TAG, "onError() for " + e.getMessage() +  ": " + abe.getMessage());
            }
		}

		@Override
		public void onBack() {
			Log.d(TAG, "AuthCallback.onBack");
			closeLoginDialog();
		}

		private void closeLoginDialog() {
			Log.d(TAG, "AuthCallback.closeLoginDialog");
			unlockConfirmDialog();

			// Null when the callback fires before onCreateDialog has run.
			if (loginDialog != null) {
				try {
					Log.d(TAG, "loginDialog.dismiss()");
					loginDialog.dismiss();
				} catch (Exception e) {
					Log.d(TAG, "Rare edge case where Login Dialog has been closed already yet isShowing returns " +
							"true. ");
				}
			} else {
                Log.d(TAG, "AuthCallback.closeLoginDialog - authDialog is null");
            }
		}

		private void setUpAuthErrorDialog(String message) {
			FragmentActivity activity = getActivity();
			// getActivity returns null while the fragment is detached; then no error dialog is
			// shown.
			if (activity == null) {
				Log.e(TAG, "setUpAuthErrorDialog(): activity is null; did screen rotate?");
				return;
			}

			final View errorDialogView = DialogBuilder.getDialog(
					Xlate.getTranslation("solberen.soda.redeem.failuretitle", activity), message,
					"solberen.soda.login.errormessage", DialogBuilder.DialogType.ERROR, activity);
			AlertDialog.Builder builder = DialogBuilder.getDialogBuilder(errorDialogView, activity);
			builder.setView(errorDialogView);

			builder.setNegativeButton(Xlate.getTranslation("solberen.soda.redeem.failurecancel", activity),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ConfirmRedeemFragment confirmRedeemFragment = findConfirmRedeemFragment("AuthErrorDialog" +
								":NegativeButton:onClick()", getActivity());
						if (confirmRedeemFragment != null) {
							// Cancel ends the whole redeem flow, while Retry below closes only
							// this error dialog and leaves the unlocked confirm dialog open for
							// another attempt.
							confirmRedeemFragment.dismiss();
						}
					}
				});

			builder.setPositiveButton(Xlate.getTranslation("solberen.soda.redeem.failureretry", activity),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

			builder.show();
		} // setUpAuthErrorDialog()

	}; // authCallback


	/**
	 * Both buttons follow the same order: analytics, then currentAuthSource, then authenticate.
	 * The source must be set first because the callback reads it. If the session activity is
	 * unavailable, the exception is logged and no authentication starts, though the source stays
	 * set.
	 */
	private void setupAuthButtons(View root) {
		Button facebookButton = (Button) root.findViewById(KR.get("id/solberen_soda_redeem_authbutton_facebook"));
		Xlate.setTextAndContentDescription(facebookButton, "solberen.soda.settings.buttonfacebook", getActivity());
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Analytics.sendEvent("LogIn", "Facebook", "RedeemFlow", getActivity());
					currentAuthSource = AuthSource.FACEBOOK;
					Auth.authenticate(SolberenSession.getSodaActivity(), AuthSource.FACEBOOK, authCallback);

				} catch (SolberenException abe) {
					Log.e(TAG, abe.getMessage());
				}
			}
		});

		Button googleButton = (Button) root.findViewById(KR.get("id/solberen_soda_redeem_authbutton_google"));
		Xlate.setTextAndContentDescription(googleButton, "solberen.soda.settings.buttongoogle", getActivity());
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Analytics.sendEvent("LogIn", "Google", "RedeemFlow", getActivity());
					currentAuthSource = AuthSource.GOOGLEPLUS;
					Auth.authenticate(SolberenSession.getSodaActivity(), AuthSource.GOOGLEPLUS, authCallback);

				} catch (SolberenException abe) {
					Log.e(TAG, abe.getMessage());
				}
            }
		});
	}


	/**
	 * Returns null when the activity, its fragment manager or the tagged fragment is missing,
	 * logging calledFrom so the caller can be identified; every caller must check for null.
	 */
	private ConfirmRedeemFragment findConfirmRedeemFragment(String calledFrom,
															FragmentActivity activity) {
		ConfirmRedeemFragment redeemFragment = null;
		if (activity == null) {
			Log.w(TAG, calledFrom + ": activity == null)");
			return redeemFragment;
		}

		FragmentManager fragmentMgr = activity.getSupportFragmentManager();
		if (fragmentMgr == null) {
			Log.w(TAG, calledFrom + ": fragmentMgr == null)");
			return redeemFragment;
		}

		redeemFragment = (ConfirmRedeemFragment) fragmentMgr.
				findFragmentByTag(ConfirmRedeemFragment.TAG);
		if(redeemFragment == null) {
			Log.w(TAG, calledFrom + ": ConfirmRedeemFragment not found)");
		}
		return redeemFragment;
	}


	/**
	 * Does nothing when the confirm-redeem fragment is not found.
	 */
	private void unlockConfirmDialog() {
		ConfirmRedeemFragment redeemFragment = findConfirmRedeemFragment("AuthErrorDialog:unlockConfirmDialog()",
				getActivity());
		if (redeemFragment != null) {
			redeemFragment.unlockConfirmDialog();
		}
	}
} // LoginFragment
