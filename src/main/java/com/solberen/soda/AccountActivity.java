/*
 * Runs the Solberen account screens: signing in, creating an account, showing the signed-in
 * address, and re-checking a token until the server confirms the account. onCreate picks one
 * Screen from the session state and the SCREEN intent extra, inflates its views and wires their
 * buttons. The login and signup buttons check the fields locally, then doLogin or doSignup send a
 * WSKE request and handle its callbacks. On success the returned token and email go into
 * SolberenSession, the session callback is told of the login, and the activity closes with
 * ACTIVITY_FINISHED. The retry screen runs retrySolberenAccount, which repeats GetMe with a
 * growing wait and keeps numAttempts across recreation through the saved instance state.
 */
package com.solberen.soda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.SolberenAccountFindResponseResource;
import com.solberen.wske.model.SolberenAccountLoginResponseResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * AccountActivity
 *
 * Activity for managing Solberen login account
 * authentication and creation.
 */
public class AccountActivity extends FragmentActivity {
    static final String TAG = "AccountActivity";

    public static final String SUCCESS = "Success";
    public static final String MILLIS_2_SLEEP = "Millis_2_Sleep";
    /**
     * Preference key whose value is the epoch-millisecond time of the last too-young signup
     * rejection. doSignup's onError writes it and the signup button reads it to enforce the
     * lockout. Both use the client activity's private preferences file named Utility.PREFS_NAME.
     */
    public static final String LAST_TOO_YOUNG_ERROR =
            Utility.PREFS_NAME + "_LAST_TOO_YOUNG_ERROR";
    /**
     * Shown when the session is not logged in and the intent carries no SCREEN extra.
     * onBackPressed also compares against it to decide whether back counts as a cancel.
     */
    private static final Screen DEFAULT_SCREEN = Screen.CREATE_ACCOUNT;

    /**
     * Assigned only in onCreate. onBackPressed reads it afterwards, so it must hold the screen
     * that was actually inflated.
     */
    private Screen screen = DEFAULT_SCREEN;

    /**
     * Delay in milliseconds between showing the retry screen's success layout and finishing with
     * ACTIVITY_FINISHED.
     */
    private int VALIDATE_ACCOUNT_RETRY_SUCCESS = 1000;

    /**
     * Each value selects one layout branch in onCreate. Callers pass it under the SCREEN extra as
     * a Serializable, which every enum is.
     */
    public static enum Screen { LOG_IN, CREATE_ACCOUNT,
        LOGGED_IN, VALIDATE_ACCOUNT_RETRY }

    /**
     * Result codes passed to setResult by finishAccountActivity and cancelAccountActivity. They
     * differ from RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult can tell them from a
     * child that closed without setting a result.
     */
    public static int ACTIVITY_FINISHED = 2;
    public static int ACTIVITY_CANCELED = 3;

    /**
     * Bundle key under which onSaveInstanceState stores numAttempts for the retry screen.
     */
    private static final String NUM_OF_ATTEMPTS = "Num_Of_Attempts";
    /**
     * Number of the GetMe attempt in progress on the retry screen, starting at 1, or -1 once the
     * success layout is showing. It drives the status text and the wait returned by
     * getMillis2Sleep.
     */
    private int numAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide notification bar.
        if (SolberenSession.isClientFullscreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A logged-in session replaces the default create screen, but an explicit SCREEN extra
        // read next still takes precedence.
        if (SolberenSession.isSolberenAccountLoggedIn()) {
            screen = Screen.LOGGED_IN;
        }

        // The screen to show may be passed in the intent extras; extras without one keep it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("SCREEN")) {
            // Callers must store a Screen under this key, as the have-account button does when it
            // starts the login screen.
            screen = (Screen) bundle.getSerializable("SCREEN");
        }

        // Every branch except the retry one inflates the shared account layout and then one
        // ViewStub. Views looked up later in a branch exist only inside the stub that branch
        // inflated.
        switch (screen) {
            case LOGGED_IN:
                // The ViewStub is replaced by its layout when inflated, so the loggedin IDs below
                // can only be found after this call.
                setContentView(KR.get("layout/solberen_soda_account"));
                ((ViewStub) findViewById(KR.get("id/solberen_soda_account_loggedin_stub")))
                        .inflate();
                TextView loggedInTextView = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountloggedin_text"));
                Xlate.setTextAndContentDescription(loggedInTextView, "solberen.soda.accountloggedin.text",
                        getApplicationContext());

                TextView emailView =
                        (TextView) findViewById(KR.get("id/solberen_soda_accountloggedin_email"));
                // Shows the address stored in the session by a previous login, signup or GetMe
                // success.
                String emailAddr = SolberenSession.getEmailAddr();
                // emailAddr can be null if it is unavailable.
                if (emailAddr != null && !emailAddr.isEmpty()) {
                    emailView.setText(emailAddr);
                } else {
                    emailView.setText("...");
                }
                ImageButton closeButton =
                        (ImageButton) findViewById(KR.get("id/solberen_soda_accountloggedin_closebutton"));
                // Closing from here reports ACTIVITY_FINISHED rather than a cancel, so no CANCELED
                // error reaches the session callback.
                closeButton.setVisibility(Button.VISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishAccountActivity();
                    }
                });

                break;
            case LOG_IN:
                Analytics.sendScreen("Login", this);
                setContentView(KR.get("layout/solberen_soda_account"));
                ((ViewStub) findViewById(KR.get("id/solberen_soda_account_login_stub")))
                        .inflate();

                TextView emailTextView = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountlogin_email"));
                // The translated hint is wrapped in a small tag so Html.fromHtml renders it
                // smaller than the typed text.
                emailTextView.setHint(Html.fromHtml
                        ("<small>" +
                                Xlate.getTranslation("solberen.soda.accountlogin.email",
                                        getApplicationContext()) +
                                "</small>"));

                // The listener reports analytics only when the field gains focus, not when it
                // loses it.
                if (emailTextView != null)
                    emailTextView.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus) {
                                        Analytics.sendEvent("Solberen Login", "Email Focus",
                                                null, view.getContext());
                                    }
                                }
                            });

                TextView passwordTextView = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountlogin_password"));
                passwordTextView.setHint(Html.fromHtml
                        ("<small>" +
                                Xlate.getTranslation("solberen.soda.accountlogin.password",
                                        getApplicationContext()) +
                                "</small>"));

                if (passwordTextView != null)
                    passwordTextView.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus) {
                                        Analytics.sendEvent("Solberen Login", "Password Focus",
                                                null, view.getContext());
                                    }
                                }
                            });

                TextView forgotPwdView = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountlogin_forgotpassword"));
                if (forgotPwdView != null) {
                    // Builds an anchor whose href is the translated URL and whose label is the
                    // translated text, then sets the text returned by Utility.stripUnderlines.
                    forgotPwdView.setText(
                            Utility.stripUnderlines("<a href=" +
                                    Xlate.getTranslation
                                            ("solberen.soda.accountlogin.forgotpassword.url", this) +
                                    ">" +
                                    Xlate.getTranslation
                                            ("solberen.soda.accountlogin.forgotpassword.text", this) +
                            "</a>"));
                    // LinkMovementMethod is what makes the anchor in the text respond to taps.
                    forgotPwdView.setMovementMethod
                            (LinkMovementMethod.getInstance());
                    forgotPwdView.setLinksClickable(true);

                    // This listener only records analytics; the link itself is handled by the
                    // movement method.
                    forgotPwdView.setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Analytics.sendEvent("Solberen Login", "Forgot Password",
                                    null, view.getContext());
                        }
                    });
                }

                Button loginButton = (Button) findViewById
                        (KR.get("id/solberen_soda_accountlogin_button"));
                Xlate.setTextAndContentDescription(loginButton,
                        "solberen.soda.accountlogin.button",
                        getApplicationContext());
                // Reads both fields at click time. The "logging in" text is written first, so it
                // stays visible when validation passes; validateFields overwrites it with the
                // first problem it finds.
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText emailEditText = (EditText) findViewById
                                (KR.get("id/solberen_soda_accountlogin_email"));
                        String email = emailEditText.getText().toString();
                        EditText passwordEditText = (EditText) findViewById
                                (KR.get("id/solberen_soda_accountlogin_password"));
                        String password = passwordEditText.getText().toString();

                        TextView errorView = (TextView) findViewById
                                (KR.get("id/solberen_soda_accountlogin_error"));
                        errorView.setText(Xlate.getTranslation
                                ("solberen.soda.accountlogin.loggingin",
                                        getApplicationContext()));

                        Boolean validated = validateFields(email, password, errorView);

                        if (validated) {
                            Analytics.sendEvent("Solberen Login", "Log In",
                                    null, view.getContext());
                            // doLogin returns once the request is issued; the result arrives later
                            // through its WSKECallback.
                            doLogin(email, password);
                        }
                    }
                });

                Button cancelLoginButton = (Button) findViewById
                (KR.get("id/solberen_soda_accountlogin_cancelbutton"));
                Xlate.setTextAndContentDescription(cancelLoginButton,
                        "solberen.soda.accountlogin.cancelbutton", this);
                cancelLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.sendEvent("Solberen Login", "Cancel",
                                null, view.getContext());
                        // Sets ACTIVITY_CANCELED, finishes, and reports CANCELED to the session
                        // callback.
                        cancelAccountActivity();
                    }
                });

                Button createAccountButton = (Button) findViewById
                        (KR.get("id/solberen_soda_accountlogin_createaccountbutton"));
                Xlate.setTextAndContentDescription(createAccountButton,
                        "solberen.soda.accountlogin.createaccountbutton", this);
                createAccountButton.setOnClickListener(new View.
                        OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.sendEvent("Solberen Login", "Create Account",
                                null, view.getContext());
                        // Finishes without setResult, so the caller gets the default
                        // RESULT_CANCELED (0). When the create screen's have-account button opened
                        // this screen, that screen ignores 0 in onActivityResult and stays open,
                        // returning the user to the signup form.
                        finish();
                    }
                });

                break;
            case CREATE_ACCOUNT:
                Analytics.sendScreen("CreateAccount", this);
                setContentView(KR.get("layout/solberen_soda_account"));
                ((ViewStub) findViewById(KR.get("id/solberen_soda_account_create_stub")))
                        .inflate();

                // Asks for the soft keyboard to stay hidden when this window first takes focus, so
                // it opens only when a field is tapped.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_HIDDEN);

                TextView signupEmailTextView = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountcreate_email"));

                signupEmailTextView.setHint(Html.fromHtml
                        ("<small>" +
                                Xlate.getTranslation("solberen.soda.accountlogin.email",
                                        getApplicationContext()) +
                                "</small>"));

                if (signupEmailTextView != null)
                    signupEmailTextView.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus) {
                                        Analytics.sendEvent("Create Account", "Email Focus",
                                                null, view.getContext());
                                    }
                                }
                            });

                TextView signupPwdTextView = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountcreate_password"));
                signupPwdTextView.setHint(Html.fromHtml
                        ("<small>" +
                                Xlate.getTranslation("solberen.soda.accountlogin.password",
                                        getApplicationContext()) +
                                "</small>"));

                if (signupPwdTextView != null)
                    signupPwdTextView.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus) {
                                        Analytics.sendEvent("Create Account", "Password Focus",
                                                null, view.getContext());
                                    }
                                }
                            });

                // Must run after the create stub is inflated, since it looks up the birthday
                // layout and spinner inside it.
                setupBirthdayChooser();
                Button signupButton = (Button) findViewById
                        (KR.get("id/solberen_soda_accountcreate_button"));
                Xlate.setTextAndContentDescription(signupButton,
                        "solberen.soda.accountcreate.button",
                        getApplicationContext());
                // The checks run in order: the too-young lockout, the birthday choice, then email
                // and password. Each one returns early and leaves its message in errorView.
                // doSignup runs only when all of them pass.
                signupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView errorView = (TextView) findViewById
                                (KR.get("id/solberen_soda_accountcreate_error"));
                        errorView.setText(Xlate.getTranslation
                                ("solberen.soda.accountcreate.signingup",
                                        getApplicationContext()));

                        // TooYoungLockoutDays tells us how long after an underage
                        // error which we should not even attempt the WSKE signup
                        // call again.
                        long TooYoungLockoutDays =
                                FeatureConfig.getLong("TooYoungLockoutDays");
                        // Zero or a negative value turns the lockout off entirely.
                        if (TooYoungLockoutDays > 0) {
                            try {
                                Activity clientActivity =
                                        SolberenSession.getClientActivity();
                                SharedPreferences pref =
                                        clientActivity.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
                                // With no stored value the default 0 makes the lockout end N days
                                // after the epoch, which is long past, so signup proceeds.
                                long lastTooYoungError = pref.getLong(
                                        LAST_TOO_YOUNG_ERROR, 0);
                                Log.d(TAG, "read LAST_TOO_YOUNG_ERROR = " + new Date(lastTooYoungError));
                                // For example, with TooYoungLockoutDays = 3 this adds 259,200,000
                                // ms. An error stored at time T then blocks signup until T +
                                // 259,200,000.
                                long lockoutEndTimeMillis = lastTooYoungError +
                                        TimeUnit.DAYS.toMillis(TooYoungLockoutDays);
                                // Both conditions must hold. With birthday collection disabled, a
                                // stored too-young time is ignored.
                                if (lockoutEndTimeMillis > System.currentTimeMillis() &&
                                        FeatureConfig.isEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION)) {
                                    // Shows the same message a server 5002 would produce, without
                                    // calling WSKE.
                                    errorView.setText(
                                            getAccountErrorMessage(5002,
                                                    Screen.CREATE_ACCOUNT));
                                    return;
                                }
                            } catch (SolberenException e) {
                                Log.e(TAG, "Could not read LAST_TOO_YOUNG_ERROR date because " + e);
                            }
                        }

                        EditText emailEditText = (EditText) findViewById
                                (KR.get("id/solberen_soda_accountcreate_email"));
                        String email = emailEditText.getText().toString();
                        EditText passwordEditText = (EditText) findViewById
                                (KR.get("id/solberen_soda_accountcreate_password"));
                        String password = passwordEditText.getText().toString();

                        CheckBox marketingEmailCheckbox = (CheckBox) findViewById
                                (KR.get("id/solberen_soda_marketingemail_checkbox"));

                        String clientEmailOpt;
                        // Visible and checked gives "in", visible and unchecked gives "out", and a
                        // hidden box gives "none" whatever its checked state. So the NEEDNOTASK
                        // rule, which hides the box checked, still sends "none".
                        if (marketingEmailCheckbox.getVisibility() ==
                                View.VISIBLE) {
                            if (marketingEmailCheckbox.isChecked()) {
                                clientEmailOpt = "in";
                            } else {
                                clientEmailOpt = "out";
                            }
                        } else {
                            clientEmailOpt = "none";
                        }

                        // Birthday is sent to WSKE as the selected year.
                        String clientBirthday = null;
                        LinearLayout birthdayLayout = (LinearLayout)
                                findViewById(KR.get("id/solberen_soda_accountcreate_birthdaylayout"));
                        // The layout is visible only when setupBirthdayChooser left it shown. The
                        // null check covers layouts that lack it; clientBirthday then stays null.
                        if (birthdayLayout != null &&
                                birthdayLayout.getVisibility() == View.VISIBLE) {
                            Spinner birthdaySpinner = (Spinner) findViewById
                                    (KR.get("id/solberen_soda_accountcreate_birthday"));
                            // Position 0 is the heading row and INVALID_POSITION means nothing is
                            // selected. Either one stops signup with the missing-birthday message.
                            if (birthdaySpinner.getSelectedItemPosition() == 0 ||
                                    birthdaySpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                                TextView birthdayErrorView = (TextView) findViewById
                                        (KR.get("id/solberen_soda_accountcreate_error"));
                                birthdayErrorView.setText(
                                        xlate("solberen.soda.accountcreate.error.missingbirthday"));
                                return;
                            }
                            Object birthdaySpinnerSelection = birthdaySpinner.getSelectedItem();
                            if (birthdaySpinnerSelection != null) {
                                // The item is a year string; for example, position 1 gives "1900".
                                clientBirthday = birthdaySpinnerSelection.toString();
                            }
                        }

                        // The birthday check above runs first, so a missing birthday is reported
                        // before any email or password problem.
                        Boolean validated = validateFields(email, password, errorView);

                        if (validated) {
                            Analytics.sendEvent("Create Account", "Create Account",
                                    null, view.getContext());
                            doSignup(email, password,
                                    clientEmailOpt, clientBirthday);
                        }
                    }
                });

                Button cancelCreateAccountButton = (Button) findViewById
                        (KR.get("id/solberen_soda_accountcreate_cancelbutton"));
                Xlate.setTextAndContentDescription(cancelCreateAccountButton,
                        "solberen.soda.accountcreate.cancelbutton", this);
                cancelCreateAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.sendEvent("Create Account", "Cancel",
                                null, view.getContext());
                        cancelAccountActivity();
                    }
                });

                Button haveAccountButton = (Button) findViewById
                        (KR.get("id/solberen_soda_accountcreate_haveaccountbutton"));
                Xlate.setTextAndContentDescription(haveAccountButton,
                        "solberen.soda.accountcreate.haveaccountbutton", this);
                haveAccountButton.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.sendEvent("Create Account", "Already Have Account",
                                null, view.getContext());
                        // Opens a second AccountActivity on the login screen. onActivityResult
                        // ignores the request code, so the random value in 0–999 only has to be
                        // non-negative for a result to come back.
                        Intent accountintent = new Intent(getApplicationContext(),
                                AccountActivity.class);
                        accountintent.putExtra("SCREEN", Screen.LOG_IN);
                        startActivityForResult(accountintent, new Random().nextInt(1000));
                    }
                });

                // Its visibility and checked state set here are read back by the signup click to
                // build clientEmailOpt.
                CheckBox marketingEmailCheckbox = (CheckBox) findViewById
                        (KR.get("id/solberen_soda_marketingemail_checkbox"));
                marketingEmailCheckbox.setPadding(3, 3, 3, 3);
                Xlate.setTextAndContentDescription(marketingEmailCheckbox,
                        "solberen.soda.accountcreate.marketingemail.checkbox", this);
                // Although default is written first, a Java switch uses it only for values that
                // match no case. Any other rule therefore shows the box unchecked.
                switch (FeatureConfig.getEmailOptInRule()) {
                    default:
                        marketingEmailCheckbox.setVisibility(View.VISIBLE);
                        marketingEmailCheckbox.setChecked(false);
                        break;
                    case NEEDNOTASK:
                        marketingEmailCheckbox.setVisibility(View.GONE);
                        marketingEmailCheckbox.setChecked(true);
                        break;
                    case CHECKED:
                        marketingEmailCheckbox.setVisibility(View.VISIBLE);
                        marketingEmailCheckbox.setChecked(true);
                        break;
                }

                // Despite the variable name, this view shows the redeem.authterms text. Links in
                // it become tappable through the movement method, and a click only records
                // analytics.
                TextView marketingEmailTextView = (TextView) findViewById
                        (KR.get("id/solberen_soda_redeem_authterms"));
                if (marketingEmailTextView != null) {
                    Xlate.setTextAndContentDescription(marketingEmailTextView,
                            "solberen.soda.redeem.authterms", this);
                    marketingEmailTextView.setMovementMethod
                            (LinkMovementMethod.getInstance());
                    marketingEmailTextView.setLinksClickable(true);
                    marketingEmailTextView.setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Analytics.sendEvent("Solberen Login", "Terms of Service",
                                    null, view.getContext());
                        }
                    });
                }
                break;
            case VALIDATE_ACCOUNT_RETRY:
                // This branch uses its own relogin layout instead of a stub in the shared account
                // layout.
                setContentView(KR.get("layout/solberen_soda_account_relogin"));

                String token = null;
                if (bundle != null) {
                    token = bundle.getString("TOKEN");
                }

                // A first creation starts at attempt 1. A recreated instance restores the saved
                // count, so the status text and the wait continue where the previous instance
                // stopped.
                numAttempts = 1;
                if (savedInstanceState != null) {
                    numAttempts = savedInstanceState.getInt(NUM_OF_ATTEMPTS);
                }

                // A restored -1 means the previous instance had already shown success. The layout
                // is rebuilt and onCreate returns before any buttons are wired or GetMe is called.
                if (numAttempts == -1) {
                    showSuccessLayout();
                    return;
                } else {
                    // The success layout stays hidden until a GetMe call succeeds.
                    LinearLayout succ = (LinearLayout) findViewById
                        (KR.get("id/solberen_soda_accountrelogin_success_layout"));
                    succ.setVisibility(View.GONE);
                }

                TextView statusLine1 = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountrelogin_statusline1"));
                Xlate.setTextAndContentDescription(statusLine1,
                        "solberen.soda.accountrelogin.statusline1",
                        getApplicationContext());
                final TextView statusLine2 = (TextView) findViewById
                        (KR.get("id/solberen_soda_accountrelogin_statusline2"));
                // The count is substituted into the statusline2 translation; for example, the
                // first attempt shows "1".
                Map<String, String> params = new HashMap<String, String>();
                params.put("numAttempts", String.valueOf(numAttempts));
                statusLine2.setText(Xlate.getTranslation
                        ("solberen.soda.accountrelogin.statusline2",
                                getApplicationContext(), params));

                Button cancelLoginButton2 = (Button) findViewById
                        (KR.get("id/solberen_soda_accountrelogin_cancelbutton"));
                // The button reuses the create screen's cancel label key.
                Xlate.setTextAndContentDescription(cancelLoginButton2,
                        "solberen.soda.accountcreate.cancelbutton",
                        getApplicationContext());
                cancelLoginButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelAccountActivity();
                    }
                });

                // Only getSettings inside retrySolberenAccount can throw here. The failure is
                // logged and the screen stays up with its cancel button working.
                try {
                    retrySolberenAccount(token, statusLine2);
                } catch (SolberenException e) {
                    Log.e(TAG, "Cannot call retrySolberenAccount because " +
                            e.getLocalizedMessage());
                }
                break;
        }
    }

    // Initializes birthday chooser.
    private void setupBirthdayChooser() {
        // With the feature off, the birthday layout is hidden, so the signup click skips the
        // birthday requirement and sends a null birthday.
        if (!FeatureConfig.isEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION)) {
            LinearLayout birthdayLayout = ((LinearLayout) findViewById(KR.get
                    ("id/solberen_soda_accountcreate_birthdaylayout")));
            if (birthdayLayout == null) {
                return;
            }
            birthdayLayout.setVisibility(View.GONE);
            return;
        }
        // Position 0 holds the heading and the years follow in ascending order, so year Y sits at
        // position Y − 1899; for example, 1900 is at position 1.
        List<String> list = new ArrayList<String>();
        list.add(xlate("solberen.soda.accountcreate.birthday.heading"));
        Calendar now = Calendar.getInstance();
        int firstYear = 1900;
        // The current year, read from the default-zone Calendar, is the inclusive upper bound of
        // the list.
        int lastYear = now.get(Calendar.YEAR);
        for (int year = firstYear; year <= lastYear; year++) {
            list.add(Integer.toString(year));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, list);
        Spinner spinner = ((Spinner) findViewById(KR.get
                ("id/solberen_soda_accountcreate_birthday")));

        spinner.setAdapter(dataAdapter);
    }

    // Maps a WSKE error code to the account error reported to the client callback.
    static SodaCallback.AccountError wskeErrorToAccountError(int wskeError) {
        // Only 5002 and 1012 have their own values; every other code, including success codes,
        // collapses to AUTH_TOKEN_NOT_VALIDATED. doLogin and doSignup act on the result only when
        // it is TOO_YOUNG.
        switch (wskeError) {
            case 5002:
                return SodaCallback.AccountError.TOO_YOUNG;
            case 1012:
                return SodaCallback.AccountError.INVALID_AUTH_TOKEN;
            default:
                return SodaCallback.AccountError.AUTH_TOKEN_NOT_VALIDATED;
        }
    }

    // Xlate key for the given error code or generic error if unknown.
    private String getAccountErrorXlateKey(int wskeError, Screen screen) {
        // The returned key serves both as the message to translate and as the analytics label in
        // the onError handlers. For 5006 and for unknown codes the screen decides the key: LOG_IN
        // gets the login variant, and any other screen gets the create variant.
        switch (wskeError) {
            case 5007:
                return "solberen.soda.accountcreate.error.invalidemail";
            case 5006:
                if (screen == Screen.LOG_IN) {
                    return "solberen.soda.accountlogin.error.badcredentials";
                }
                return "solberen.soda.accountcreate.error.invalidpassword";
            case 5003:
                return "solberen.soda.accountlogin.error.badcredentials";
            case 5002:
                return "solberen.soda.accountcreate.error.tooyoung";
            case 5001:
            case 5005:
                return "solberen.soda.accountcreate.error.duplicateuser";
            default:
                if (screen == Screen.LOG_IN) {
                    return "solberen.soda.accountlogin.error.unknown";
                } else {
                    return "solberen.soda.accountcreate.error.unknown";
                }
        }
    }

    // Validate fields to make sure nothing is empty.
    private Boolean validateFields(String email, String password, TextView errorView) {
        // Validate fields.
        if (TextUtils.isEmpty(email)) {
            // Checks run in the order missing email, malformed email, then missing password. Only
            // the first failure is shown, and false is returned at once.
            errorView.setText(Xlate.getTranslation
                    ("solberen.soda.accountlogin.error.missingemail",
                            getApplicationContext()));
            return false;
        } else {
            // Utility.isValidEmail is reached only for a non-empty email.
            if (!Utility.isValidEmail(email)) {
                errorView.setText(Xlate.getTranslation
                        ("solberen.soda.accountcreate.error.invalidemail",
                                getApplicationContext()));
                return false;
            }
        }

        // Only emptiness is checked here. Other password problems come back as WSKE codes such as
        // 5006, which getAccountErrorXlateKey maps.
        if (TextUtils.isEmpty(password)) {
            errorView.setText(Xlate.getTranslation
                    ("solberen.soda.accountlogin.error.missingpassword",
                            getApplicationContext()));
            return false;
        }

        return true;
    }

    // Human-readable error message for the given WSKE error.
    // Show unknown error message if unknown or not available.
    private String getAccountErrorMessage(int wskeError, Screen screen) {
        // Translates the key chosen by getAccountErrorXlateKey for this code and screen.
        return Xlate.getTranslation(getAccountErrorXlateKey(wskeError, screen),
                getApplicationContext());
    }

    /*****************************************************
     // Solberen Login.
     *****************************************************/
    private void doLogin(String email, String password) {
        // Logs the email but not the password.
        Log.d(TAG, "doLogin(" + email + ")");

        final Settings settings;
        final String playerIdStr;

        // The session lookups come first; a failure logs and returns without a request, leaving
        // the "logging in" text shown. The token is cleared and the typed email stored before the
        // call, so during the request the session holds that address and no token.
        try {
            settings = SolberenSession.getSettings();
            playerIdStr = SolberenSession.getPlayerId();
            SolberenSession.setSolberenAuthToken(null);
            SolberenSession.setEmailAddr(email);
        } catch (SolberenException e) {
            Log.e(TAG, "Cannot attempt Solberen Account login because " +
                    e.getLocalizedMessage());
            return;
        }

        // The request is asynchronous. Both callbacks update this activity's views and the shared
        // SolberenSession state.
        WSKE.solberenAccountLogin(this, settings, email, password, playerIdStr,
                new WSKECallback<SolberenAccountLoginResponseResource>() {

                    @Override
                    public void onSuccess(SolberenAccountLoginResponseResource
                            responseResource) {
                        Log.d(TAG, "doLogin onSuccess(): " + responseResource.toString());

                        Analytics.sendEvent("Solberen Login", "Login Success",
                                null, getApplicationContext());
                        Analytics.sendScreen("LoginSuccess", getApplicationContext());

                        try {
                            // The response's token and email replace the provisional values, then
                            // the session callback is told of the login with that token.
                            SolberenSession.setSolberenAuthToken(responseResource.getAuthToken());
                            SolberenSession.setEmailAddr(responseResource.getEmail());
                            SolberenSession.getCallback().onSolberenLogin(responseResource.getAuthToken());
                        } catch (SolberenException e) {
                            Log.e(TAG, "doLogin onSuccess(): " + e.getLocalizedMessage());
                        }

                        // Runs even when the session update threw, so a successful request always
                        // closes the activity.
                        finishAccountActivity();
                    }

                    @Override
                    public void onError(String errorMsg, Throwable cause,
                                        int responseCode) {
                        Log.d(TAG, "doLogin error: " + responseCode + " == " + errorMsg +
                                " because " + cause.getLocalizedMessage());

                        TextView errorView = (TextView) findViewById
                                (KR.get("id/solberen_soda_accountlogin_error"));
                        // Uses LOG_IN so that 5006 and unknown codes get login wording.
                        errorView.setText
                                (getAccountErrorMessage(responseCode, Screen.LOG_IN));

                        Analytics.sendEvent("Solberen Login", "Login Fail",
                                getAccountErrorXlateKey(responseCode, Screen.LOG_IN),
                                getApplicationContext());

                        // Clears the provisional email stored before the request.
                        SolberenSession.setEmailAddr(null);

                        SodaCallback.AccountError accountError = wskeErrorToAccountError(responseCode);
                        // On login only TOO_YOUNG is forwarded to the session callback; other
                        // codes are shown on screen only. Unlike signup, no lockout time is stored
                        // here.
                        if (accountError == SodaCallback.AccountError.TOO_YOUNG) {
                            try {
                                SolberenSession.getCallback().onSolberenAccountError(accountError);
                            } catch (SolberenException e) {
                                Log.e(TAG, "doLogin onError(): " + e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /*****************************************************
     // Solberen Signup.
     *****************************************************/
    private void doSignup(final String email,
                          final String password,
                          final String emailOpt,
                          final String birthday) {
        // Logs the email, opt value and birthday, but not the password.
        Log.d(TAG, "doSignup(" + email + ", " + emailOpt + "\", " + birthday + ")");

        final Settings settings;
        final String playerIdStr;

        // Same preparation as doLogin: fail without a request if the session is unavailable,
        // otherwise clear the token and store the typed email.
        try {
            settings = SolberenSession.getSettings();
            playerIdStr = SolberenSession.getPlayerId();
            SolberenSession.setSolberenAuthToken(null);
            SolberenSession.setEmailAddr(email);
        } catch (SolberenException e) {
            Log.e(TAG, "Cannot attempt Solberen Account signup because " +
                    e.getLocalizedMessage());
            return;
        }

        // Call WSKE to create a Solberen Account server-side.
        WSKE.solberenAccountCreate(this, settings, email, password,
                emailOpt, birthday, playerIdStr,
                new WSKECallback<SolberenAccountLoginResponseResource>() {

                    @Override
                    public void onSuccess(SolberenAccountLoginResponseResource
                            responseResource) {
                        Log.d(TAG, "doSignup onSuccess(): " + responseResource.toString());

                        // Send Success Create Account result.
                        String emailOptStr = null;
                        // "none", sent when the checkbox was hidden, leaves the analytics label
                        // null.
                        if ("in".equals(emailOpt))
                            emailOptStr = "OptIn";
                        else if ("out".equals(emailOpt))
                            emailOptStr = "OptOut";
                        Analytics.sendEvent("Create Account", "Account Creation Success",
                                emailOptStr, getApplicationContext());
                        Analytics.sendScreen("CreateSuccess", getApplicationContext());

                        try {
                            SolberenSession.setSolberenAuthToken(responseResource.getAuthToken());
                            SolberenSession.setEmailAddr(responseResource.getEmail());
                            SolberenSession.getCallback().onSolberenLogin(responseResource.getAuthToken());
                        } catch (SolberenException e) {
                            Log.e(TAG, "doSignup onSuccess(): " + e.getLocalizedMessage());
                        }

                        finishAccountActivity();
                    }

                    @Override
                    public void onError(String errorMsg, Throwable cause,
                                        int responseCode) {
                        Log.d(TAG, "doSignup error: " + responseCode + " == " + errorMsg +
                                " because " + cause.getLocalizedMessage());

                        TextView errorView = (TextView) findViewById
                                (KR.get("id/solberen_soda_accountcreate_error"));
                        // Uses CREATE_ACCOUNT so that 5006 shows the invalid-password text rather
                        // than the bad-credentials text.
                        errorView.setText
                                (getAccountErrorMessage(responseCode, Screen.CREATE_ACCOUNT));

                        // Clears the provisional email stored before the request.
                        SolberenSession.setEmailAddr(null);

                        SodaCallback.AccountError accountError = wskeErrorToAccountError(responseCode);

                        Analytics.sendEvent("Create Account", "Account Creation Fail",
                                getAccountErrorXlateKey(responseCode, Screen.CREATE_ACCOUNT),
                                getApplicationContext());

                        // For a too-young rejection the current time is stored first for the
                        // signup lockout, and then the session callback is told. A failure to
                        // store is logged and does not stop the callback.
                        if (accountError == SodaCallback.AccountError.TOO_YOUNG) {
                            try {
                                Activity clientActivity =
                                        SolberenSession.getClientActivity();
                                SharedPreferences pref =
                                        clientActivity.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = pref.edit();

                                long now = System.currentTimeMillis();
                                ed.putLong(LAST_TOO_YOUNG_ERROR, now);
                                // commit writes synchronously, so the time is in place before the
                                // next signup click reads it; its boolean result is not checked.
                                ed.commit();
                                Log.d(TAG, "stored LAST_TOO_YOUNG_ERROR = " + now);
                            } catch (SolberenException e) {
                                Log.e(TAG, "Could not store LAST_TOO_YOUNG_ERROR date because " + e);
                            }

                            try {
                                SolberenSession.getCallback().onSolberenAccountError(accountError);
                            } catch (SolberenException e) {
                                Log.e(TAG, "doSignup onError(): " + e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /*****************************************************
     // Retry Solberen Account GetMe.
     *****************************************************/
    private void retrySolberenAccount(final String token,
            final TextView statusLine2)
            throws SolberenException {
        // Without a TOKEN extra no GetMe call is made, and the retry screen stays on its initial
        // status text.
        if (token == null) {
            return;
        }

        // The wait grows with the attempt number: 1 s, 2 s, 4 s, and so on, capped at 60 s (see
        // getMillis2Sleep).
        final long millis2Sleep = getMillis2Sleep(numAttempts);
        Settings settings = SolberenSession.getSettings();
        // Captured so the callbacks can check this particular instance's lifecycle state.
        final AccountActivity parentAccountActivity = this;

        // Passes the client activity from the session as the context, not this activity.
        WSKE.solberenAccountGetMe(SolberenSession.getClientActivity(),
            settings, token, millis2Sleep,
            new WSKECallback<SolberenAccountFindResponseResource>() {

            @Override
            public void onSuccess(SolberenAccountFindResponseResource
                    responseResource) {
                // An instance destroyed meanwhile, e.g. by a rotation, leaves the answer to the
                // instance that replaced it, which runs its own calls.
                if (parentAccountActivity.isDestroyed()) {
                    return;
                }

                // Also sets numAttempts to -1, so a state save during the finish delay restores
                // the success layout.
                showSuccessLayout();

                Log.d(TAG, "solberenAccountGetMe onSuccess(): " + responseResource.toString());

                // Only the email comes from the response; the token reported below is the one this
                // screen was started with.
                SolberenSession.setEmailAddr(responseResource.getEmail());

                // Handler() binds to the looper of the thread running this callback. The session
                // callback below is notified before the delayed finish runs.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finishAccountActivity();
                    }
                }, VALIDATE_ACCOUNT_RETRY_SUCCESS);

                try {
                    SolberenSession.getCallback().onSolberenLogin(token);
                } catch (SolberenException e) {
                    Log.e(TAG, "retrySolberenAccount() solberenAccountGetMe() " +
                        "onSuccess() cannot onSolberenLogin() because" +
                        e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(String errorMsg, Throwable cause,
                                int responseCode) {
                Log.d(TAG, "Failed attempts so far: " + numAttempts);

                // The attempt count is checked before it is incremented. Starting from 1, retries
                // continue while the count is at most 30. That means up to 31 GetMe calls in
                // total; the loop stops after the call made with numAttempts == 31 fails. A
                // finishing or destroyed activity also stops the loop, so no call is scheduled
                // after the user cancels or for an instance a rotation replaced.
                if (!parentAccountActivity.isFinishing() && !parentAccountActivity.isDestroyed() &&
                        numAttempts <= 30) {
                    Map<String, String> params = new HashMap<String, String>();
                    // The pre-increment makes the status show the number of the attempt about to
                    // be made.
                    params.put("numAttempts", String.valueOf(++numAttempts));
                    statusLine2.setText(Xlate.getTranslation
                            ("solberen.soda.accountrelogin.statusline2",
                                    getApplicationContext(), params));
                    try {
                        // Each retry starts only from the previous call's error callback, so one
                        // instance never has more than one GetMe call of its own in flight.
                        retrySolberenAccount(token, statusLine2);
                    } catch (SolberenException e1) {
                        Log.e(TAG, "retrySolberenAccount onError because " + e1.getLocalizedMessage());
                    }
                } else if (parentAccountActivity.isFinishing() || parentAccountActivity.isDestroyed()) {
                    Log.d(TAG, "giving up because parentAccountActivity is finishing or destroyed");
                } else {
                    Log.d(TAG, "giving up because numAttempts == " + numAttempts);
                }
            }
        });
    }

    /**
     * Hides the retry progress layout and the cancel button, and shows the success layout. The -1
     * it stores is the sentinel that onCreate and getMillis2Sleep check.
     */
    private void showSuccessLayout() {
        LinearLayout retrySpinner = (LinearLayout) findViewById
            (KR.get("id/solberen_soda_accountrelogin_retry_layout"));
        LinearLayout succ = (LinearLayout) findViewById
            (KR.get("id/solberen_soda_accountrelogin_success_layout"));

        Button cancelLoginButton2 = (Button) findViewById
            (KR.get("id/solberen_soda_accountrelogin_cancelbutton"));

        retrySpinner.setVisibility(View.GONE);
        cancelLoginButton2.setVisibility(View.GONE);
        succ.setVisibility(View.VISIBLE);

        numAttempts = -1;
    }

    private void finishAccountActivity() {
        // Result 2 is sent with no data intent; a parent AccountActivity finishes on it in
        // onActivityResult.
        setResult(ACTIVITY_FINISHED, null);
        finish();
    }

    private void cancelAccountActivity() {
        // The result is set before finish. The session callback below still runs, because finish()
        // does not end this method.
        setResult(ACTIVITY_CANCELED, null);
        finish();

        try {
            SolberenSession.getCallback().onSolberenAccountError(
                SodaCallback.AccountError.CANCELED);
        } catch (SolberenException e) {
            Log.e(TAG, "cannot onSolberenAccountError(CANCELED): " +
                e.getLocalizedMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. On the create and retry screens
        // cancelAccountActivity then also reports CANCELED to the session callback; on the login
        // and logged-in screens back reports nothing.
        super.onBackPressed();

        if (screen == DEFAULT_SCREEN ||
                screen == Screen.VALIDATE_ACCOUNT_RETRY) {
            cancelAccountActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is ignored. A child that closed with 2 or 3 closes this activity too;
        // any other code, such as 0 from a login child closed by back or its create-account
        // button, leaves it open.
        if (resultCode == ACTIVITY_CANCELED ||
            resultCode == ACTIVITY_FINISHED) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved for every screen, but only the retry branch of onCreate reads it back.
        savedInstanceState.putInt(NUM_OF_ATTEMPTS, numAttempts);
    }

    /**
     * Traces: attempt 1 gives 2^0 = 1, so 1000 ms; 3 gives 4000 ms; 6 gives 32000 ms; 7 gives 64,
     * capped to 60, so 60000 ms. The -1 sentinel gives 0, and 0 gives 0.5, which the cast
     * truncates to 0.
     */
    private long getMillis2Sleep(int numAttempts) {
        if (numAttempts == -1) {
            return 0;
        }

        double pow = Math.pow(2, numAttempts - 1);
        double min = Math.min(pow, 60);
        // The cast applies to min before the multiplication; min is a whole number here, so
        // nothing is lost.
        return (long) min * 1000;
    }

    /**
     * Shorthand for translating a key with the application context.
     */
    private String xlate(String key) {
        return Xlate.getTranslation(key, getApplicationContext());
    }
}
