/*
 * Builds the views and themed AlertDialog builders used for the redemption success and failure
 * popups. getDialog inflates a success or failure layout and fills its title and message as HTML.
 * getDialogBuilder wraps such a view in a builder styled with SolberenSodaAlertDialog, and callers
 * then add buttons and show it.
 */
package com.solberen.soda;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DialogBuilder {

    private final static String TAG = "DialogBuilder";

    public static enum DialogType {
        ERROR,
        SUCCESS,
    }

    public static AlertDialog.Builder getDialogBuilder(View dialogView, Activity activity) {
        
        // The SolberenSodaAlertDialog style is applied through a ContextThemeWrapper, so the builder
        // and any views it inflates use that theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity,
                KR.get("style/SolberenSodaAlertDialog"));
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
        alertDialogBuilder.setView(dialogView);

        return alertDialogBuilder;
    }

    /**
     * A null type makes the switch throw NullPointerException. Both enum values inflate a layout,
     * so otherwise the returned view is non-null.
     */
    public static View getDialog(String titleText,
            String messageText, String messageKey, DialogType type, Activity activity) {
        
        LayoutInflater inflater = activity.getLayoutInflater();
        
        View dialogView = null;

        switch (type) {
            case ERROR:
            	// Each failure popup built here is logged as an analytics event keyed by
            	// messageKey, before it is shown.
            	Analytics.sendEvent("ErrorPopup", "Ok", messageKey, activity);
				dialogView = inflater.inflate(KR.get("layout/solberen_soda_dialog_failure"), null);
				
				TextView failureTitleView = ((TextView) dialogView.findViewById(KR
						.get("id/solberen_soda_dialog_failuretitle")));
				TextView failureMessageView = ((TextView) dialogView.findViewById(KR
						.get("id/solberen_soda_dialog_failuremessage")));

				// Link clicks inside the HTML message are enabled, so the support link inserted
				// below can be opened.
				failureMessageView.setMovementMethod(LinkMovementMethod.getInstance());
				String linkUrl = Xlate.getTranslation("solberen.soda.support.link", activity);
				try {
					// The message is treated as a format string with the support link as its only
					// argument. A placeholder such as %d cannot take that string argument, so it
					// lands in the catch and the message is cleared.
					messageText = String.format(messageText, linkUrl);
				} catch (IllegalArgumentException ex) {
					Log.e(TAG, "DialogBuider error: " + ex);
					messageText = "";
				}
				setDialogElements(failureTitleView, titleText, failureMessageView, messageText);
				break;

            case SUCCESS:
            	dialogView = inflater.inflate(KR.get("layout/solberen_soda_dialog_success"), null);
            	
                TextView successTitleView = ((TextView) dialogView.findViewById(KR
                        .get("id/solberen_soda_dialog_successtitle")));
                TextView successMessageView = ((TextView) dialogView.findViewById(KR
                        .get("id/solberen_soda_dialog_successmessage")));
                setDialogElements(successTitleView, titleText, successMessageView, messageText);
                break;
        }

        return dialogView;
    }

    private static void setDialogElements(TextView title, String titleText,
            TextView message, String messageText) {

        // A missing view is skipped, so a layout without the title or message id still yields a
        // dialog.
        if (title != null) {
            title.setText(Html.fromHtml(titleText));
        }

        if (message != null) {
            message.setText(Html.fromHtml(messageText));
        }
    }
}
