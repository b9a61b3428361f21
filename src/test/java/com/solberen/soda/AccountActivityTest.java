/*
 * Tests AccountActivity against a RewardsServer started once for the class. Each test starts a
 * SolberenSession for its own player with a RecordingCallback and waits for the server's feature
 * config to turn on birthday and marketing e-mail collection. It then opens the activity with
 * SCREEN and TOKEN extras and drives its views, found by resource name. The flows covered are:
 * account creation with its field checks, server error codes, opt-in defaults and too-young
 * lockout; login with a bad then a good password; token validation with retries; the logged-in
 * view; and a retry screen recreated while validating. Results are read from what the game's
 * callback heard, the activity result code and the session's stored state.
 */
package com.solberen.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.soda.AccountActivity.Screen;
import com.solberen.soda.RewardsTestSupport.RecordingCallback;
import com.solberen.wske.api.AccountsApi;
import com.solberen.wske.model.SolberenAccountCreateResource;
import com.solberen.wske.server.RewardsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	/**
	 * One rewards server for the whole class on its default port; each test starts its session
	 * with its own player id and creates its own addresses.
	 */
	private static RewardsServer server;

	private Activity game;
	private RecordingCallback callback;

	@BeforeClass
	public static void startServer() throws Exception {
		server = RewardsServer.start(RewardsServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Clears the stored token and e-mail so a login from an earlier test does not carry over,
	 * starts a session for the player, then waits until the server's feature config has turned on
	 * both birthday and marketing e-mail collection.
	 */
	private void startSession(String playerId) throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		callback = new RecordingCallback();
		SolberenSession.setSolberenAuthToken(null);
		SolberenSession.setEmailAddr(null);
		SolberenSession.start(game, new Settings(game), playerId, callback);
		RewardsTestSupport.waitUntil(() -> FeatureConfig.isEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION)
				&& FeatureConfig.isEnabled(FeatureConfig.Feature.MARKETING_EMAIL_COLLECTION));
	}

	/**
	 * Builds the activity with the given extras and runs it through setup, so its views are ready
	 * to use.
	 */
	private AccountActivity open(Screen screen, String token) {
		return Robolectric.buildActivity(AccountActivity.class, intent(screen, token)).setup().get();
	}

	/** The screen's intent; with no screen it still carries extras, just no SCREEN. */
	private Intent intent(Screen screen, String token) {
		// TOKEN is always put, null included; only SCREEN is left out when none is given.
		Intent intent = new Intent(game, AccountActivity.class);
		if (screen != null) {
			intent.putExtra("SCREEN", screen);
		}
		intent.putExtra("TOKEN", token);
		return intent;
	}

	/**
	 * Views are found by resource name through KR, as ids of the form id/name.
	 */
	private static <T extends View> T view(Activity a, String id) {
		return a.findViewById(KR.get("id/" + id));
	}

	private static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	/**
	 * Expected texts come from the translation table for the session's client activity, so they
	 * match the strings the screens show.
	 */
	private static String xlate(String key) {
		return Xlate.getTranslation(key, game());
	}

	private static Context game() {
		try {
			return SolberenSession.getClientActivity();
		} catch (SolberenException e) {
			// Turned into an AssertionError so the helper can be used where no checked exception
			// may be thrown, such as in the wait conditions.
			throw new AssertionError(e);
		}
	}

	/**
	 * Fills the create form. A birthYear of 0 selects row 0, the heading, so no year is chosen,
	 * while 1990 selects row 91.
	 */
	private static void fillCreate(AccountActivity a, String email, String password, int birthYear) {
		((EditText) view(a, "solberen_soda_accountcreate_email")).setText(email);
		((EditText) view(a, "solberen_soda_accountcreate_password")).setText(password);
		// Row 0 is the heading, then one row per year from 1900.
		((Spinner) view(a, "solberen_soda_accountcreate_birthday")).setSelection(birthYear == 0 ? 0 : birthYear - 1899);
	}

	private static void click(Activity a, String id) {
		view(a, id).performClick();
	}

	@Test
	public void createAccountLogsThePlayerInAndSendsTheOptIn() throws Exception {
		startSession("player-account-create");
		AccountActivity a = open(Screen.CREATE_ACCOUNT, null);
		CheckBox optIn = view(a, "solberen_soda_marketingemail_checkbox");
		assertEquals(View.VISIBLE, optIn.getVisibility());
		assertFalse(optIn.isChecked());
		// The year of birth reads white on the screen's dark ground, and so do the years in its list.
		Spinner years = view(a, "solberen_soda_accountcreate_birthday");
		assertEquals(Color.WHITE, ((TextView) years.getSelectedView()).getCurrentTextColor());
		// Row 91 of the drop-down list is 1990 by the mapping in fillCreate.
		assertEquals(Color.WHITE, ((TextView) years.getAdapter().getDropDownView(91, null, years)).getCurrentTextColor());
		// The list's popup uses the dark gray colour resource.
		assertEquals(a.getColor(KR.get("color/solberen_soda_darkgray")), ((ColorDrawable) years.getPopupBackground()).getColor());

		fillCreate(a, "ada@example.com", "secret1", 1990);
		optIn.setChecked(true);
		click(a, "solberen_soda_accountcreate_button");
		// Right after the click, the error line shows the signing-up text while the server call
		// runs.
		assertEquals(xlate("solberen.soda.accountcreate.signingup"), text(a, "solberen_soda_accountcreate_error"));

		// Once the account is made, the game's callback hears a login; the screen then finishes
		// with ACTIVITY_FINISHED, and the session holds the new address and a logged-in account.
		RewardsTestSupport.waitUntil(() -> callback.heardStartingWith("login:"));
		assertTrue(a.isFinishing());
		assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(a).getResultCode());
		assertEquals("ada@example.com", SolberenSession.getEmailAddr());
		assertTrue(SolberenSession.isSolberenAccountLoggedIn());
		// The server now holds the player's opt-in, so e-mail collection turns off.
		FeatureConfig.get();
		RewardsTestSupport.waitUntil(() -> !FeatureConfig.isEnabled(FeatureConfig.Feature.MARKETING_EMAIL_COLLECTION));
	}

	@Test
	public void createAccountChecksItsFieldsAndTheOptInRule() throws Exception {
		startSession("player-account-fields");
		AccountActivity a = open(Screen.CREATE_ACCOUNT, null);
		String error = "solberen_soda_accountcreate_error";

		// These checks come before any server call and run in order: a missing year first, even
		// ahead of a missing e-mail, then a missing e-mail, a malformed one and a missing
		// password. Each message appears at once.
		fillCreate(a, "", "", 0);
		click(a, "solberen_soda_accountcreate_button");
		assertEquals(xlate("solberen.soda.accountcreate.error.missingbirthday"), text(a, error));
		fillCreate(a, "", "", 1990);
		click(a, "solberen_soda_accountcreate_button");
		assertEquals(xlate("solberen.soda.accountlogin.error.missingemail"), text(a, error));
		fillCreate(a, "not-an-address", "secret1", 1990);
		click(a, "solberen_soda_accountcreate_button");
		assertEquals(xlate("solberen.soda.accountcreate.error.invalidemail"), text(a, error));
		fillCreate(a, "bo@example.com", "", 1990);
		click(a, "solberen_soda_accountcreate_button");
		assertEquals(xlate("solberen.soda.accountlogin.error.missingpassword"), text(a, error));

		// The server's codes: 5006 short password, 5001 an address already taken.
		fillCreate(a, "bo@example.com", "abc", 1990);
		click(a, "solberen_soda_accountcreate_button");
		// The password check is the server's, so the message is waited for.
		RewardsTestSupport.waitUntil(() -> text(a, error).equals(xlate("solberen.soda.accountcreate.error.invalidpassword")));
		// The address is taken directly through the accounts API, pointed at the session's server,
		// so the next signup with it is a duplicate.
		new AccountsApi() {{ setBasePath(SolberenSession.getSettings().getServerUrl()); }}
				.createAccount(account("bo@example.com", "secret1"), "solberen-lab");
		fillCreate(a, "bo@example.com", "secret1", 1990);
		click(a, "solberen_soda_accountcreate_button");
		RewardsTestSupport.waitUntil(() -> text(a, error).equals(xlate("solberen.soda.accountcreate.error.duplicateuser")));
		// Neither code is one the game hears of.
		assertTrue(callback.heard.toString(), callback.heard.equals(java.util.Arrays.asList("visible:true")));

		// Without birthday collection there is no year to choose; the opt-in rule sets the box.
		FeatureConfig.setEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION, false);
		// The opt-in rule is read from the preferences named PREFS_NAME plus Features; NEEDNOTASK
		// hides the box and ticks it.
		game.getSharedPreferences(Utility.PREFS_NAME + "Features", Context.MODE_PRIVATE).edit()
				.putString("marketingOptDefault", "NEEDNOTASK").commit();
		// A screen opened after the changes picks them up and shows no year layout.
		AccountActivity b = open(Screen.CREATE_ACCOUNT, null);
		assertEquals(View.GONE, view(b, "solberen_soda_accountcreate_birthdaylayout").getVisibility());
		CheckBox hidden = view(b, "solberen_soda_marketingemail_checkbox");
		assertEquals(View.GONE, hidden.getVisibility());
		assertTrue(hidden.isChecked());
		game.getSharedPreferences(Utility.PREFS_NAME + "Features", Context.MODE_PRIVATE).edit()
				.putString("marketingOptDefault", "CHECKED").commit();
		// CHECKED shows the box, already ticked.
		CheckBox ticked = view(open(Screen.CREATE_ACCOUNT, null), "solberen_soda_marketingemail_checkbox");
		assertEquals(View.VISIBLE, ticked.getVisibility());
		assertTrue(ticked.isChecked());
	}

	@Test
	public void tooYoungLocksSignupOutWhileBirthdaysAreCollected() throws Exception {
		startSession("player-account-young");
		AccountActivity a = open(Screen.CREATE_ACCOUNT, null);
		String error = "solberen_soda_accountcreate_error";
		String tooYoung = xlate("solberen.soda.accountcreate.error.tooyoung");

		// The server refuses a year five years back. The game hears error:TOO_YOUNG, the too-young
		// message shows and the time of that error is stored under LAST_TOO_YOUNG_ERROR.
		fillCreate(a, "kid@example.com", "secret1", Calendar.getInstance().get(Calendar.YEAR) - 5);
		click(a, "solberen_soda_accountcreate_button");
		RewardsTestSupport.waitUntil(() -> callback.heard.contains("error:TOO_YOUNG"));
		assertEquals(tooYoung, text(a, error));
		assertTrue(game.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE).getLong(AccountActivity.LAST_TOO_YOUNG_ERROR, 0) > 0);

		// Inside the lockout a new try is refused on the spot, without asking the server.
		fillCreate(a, "kid@example.com", "secret1", 1980);
		// Checked at once with no wait: the stored time refuses this try even with an adult year.
		click(a, "solberen_soda_accountcreate_button");
		assertEquals(tooYoung, text(a, error));

		// With birthday collection off the lockout no longer applies.
		FeatureConfig.setEnabled(FeatureConfig.Feature.BIRTHDAY_COLLECTION, false);
		// With the collection off, the same fields, still 1980, go through and log in.
		click(a, "solberen_soda_accountcreate_button");
		RewardsTestSupport.waitUntil(() -> callback.heardStartingWith("login:"));
	}

	@Test
	public void logInShowsABadPasswordThenLogsIn() throws Exception {
		startSession("player-account-login");
		// The account is made up front so the screen can log into it.
		new AccountsApi() {{ setBasePath(SolberenSession.getSettings().getServerUrl()); }}
				.createAccount(account("cy@example.com", "secret1"), "solberen-lab");
		AccountActivity a = open(Screen.LOG_IN, null);
		String error = "solberen_soda_accountlogin_error";

		((EditText) view(a, "solberen_soda_accountlogin_email")).setText("cy@example.com");
		// A missing password is caught on the screen, before any server call.
		click(a, "solberen_soda_accountlogin_button");
		assertEquals(xlate("solberen.soda.accountlogin.error.missingpassword"), text(a, error));

		((EditText) view(a, "solberen_soda_accountlogin_password")).setText("wrong-one");
		click(a, "solberen_soda_accountlogin_button");
		// A wrong password shows bad credentials; no address is stored and the screen stays open.
		RewardsTestSupport.waitUntil(() -> text(a, error).equals(xlate("solberen.soda.accountlogin.error.badcredentials")));
		assertEquals(null, SolberenSession.getEmailAddr());
		assertFalse(a.isFinishing());

		((EditText) view(a, "solberen_soda_accountlogin_password")).setText("secret1");
		click(a, "solberen_soda_accountlogin_button");
		RewardsTestSupport.waitUntil(() -> callback.heardStartingWith("login:"));
		assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(a).getResultCode());
		assertEquals("cy@example.com", SolberenSession.getEmailAddr());
	}

	@Test
	public void loggedInViewShowsTheAccountAndValidateRetryConfirmsAToken() throws Exception {
		startSession("player-account-validate");
		String token = new AccountsApi() {{ setBasePath(SolberenSession.getSettings().getServerUrl()); }}
				.createAccount(account("di@example.com", "secret1"), "solberen-lab").getAuthToken();

		// A bad token is tried again, the status line counting the attempts; cancel tells the game.
		AccountActivity retry = open(Screen.VALIDATE_ACCOUNT_RETRY, "no-such-token");
		assertEquals("Attempt 1", text(retry, "solberen_soda_accountrelogin_statusline2"));
		RewardsTestSupport.waitUntil(() -> text(retry, "solberen_soda_accountrelogin_statusline2").equals("Attempt 2"));
		click(retry, "solberen_soda_accountrelogin_cancelbutton");
		assertTrue(callback.heard.contains("error:CANCELED"));
		assertEquals(AccountActivity.ACTIVITY_CANCELED, shadowOf(retry).getResultCode());

		// With a valid token, the success layout stays hidden until the game hears the login, then
		// replaces the retry layout. The screen finishes once the main looper is moved on by one
		// second.
		AccountActivity a = open(Screen.VALIDATE_ACCOUNT_RETRY, token);
		assertEquals(View.GONE, view(a, "solberen_soda_accountrelogin_success_layout").getVisibility());
		RewardsTestSupport.waitUntil(() -> callback.heard.contains("login:" + token));
		assertEquals(View.VISIBLE, view(a, "solberen_soda_accountrelogin_success_layout").getVisibility());
		assertEquals(View.GONE, view(a, "solberen_soda_accountrelogin_retry_layout").getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(a.isFinishing());

		// The session now knows the account, so the screen opened with no SCREEN extra shows it.
		SolberenSession.setSolberenAuthToken(token);
		AccountActivity shown = open(null, null);
		assertEquals("di@example.com", text(shown, "solberen_soda_accountloggedin_email"));
		assertEquals(xlate("solberen.soda.accountloggedin.text"), text(shown, "solberen_soda_accountloggedin_text"));
		// The close button of the logged-in screen ends it with ACTIVITY_FINISHED.
		click(shown, "solberen_soda_accountloggedin_closebutton");
		assertEquals(AccountActivity.ACTIVITY_FINISHED, shadowOf(shown).getResultCode());
	}

	@Test
	public void aRetryScreenTurnedWhileValidatingLogsInOnce() throws Exception {
		startSession("player-account-turned");
		String token = new AccountsApi() {{ setBasePath(SolberenSession.getSettings().getServerUrl()); }}
				.createAccount(account("turn@example.com", "secret1"), "solberen-lab").getAuthToken();
		// Set up on the retry screen and recreated at once, so two instances start validating the
		// same token.
		ActivityController<AccountActivity> retry = Robolectric.buildActivity(AccountActivity.class,
				intent(Screen.VALIDATE_ACCOUNT_RETRY, token)).setup();
		retry.recreate();
		RewardsTestSupport.waitUntil(() -> callback.heard.contains("login:" + token));
		// both instances' first calls have had time to answer
		Thread.sleep(2500);
		// Delivers whatever the two instances posted to the main thread before the count.
		shadowOf(Looper.getMainLooper()).idle();
		// The game hears this login exactly once.
		assertEquals(1, Collections.frequency(callback.heard, "login:" + token));
	}

	/**
	 * Request body for creating an account directly through the API, with only an address and a
	 * password.
	 */
	private static SolberenAccountCreateResource account(String email, String password) {
		SolberenAccountCreateResource body = new SolberenAccountCreateResource();
		body.setEmail(email);
		body.setPassword(password);
		return body;
	}
}
