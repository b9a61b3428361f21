/*
 * Drives SodaActivity's rewards screens under Robolectric against a local rewards server, then
 * checks what the views show, what the server stores and what the game callback records. Each test
 * seeds server state with serverPost, opens the screen with openRewards and polls with waitUntil,
 * because server replies are delivered through the main looper and only reach the views after it
 * has been idled. The helpers rows, confirmFirstRow, skip and tapMenu carry the repeated steps,
 * and SocialLoginTest reuses confirmFirstRow. Inherited fields such as heard, rewards and server
 * hold state between the steps of a test.
 */
package com.solberen.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import static com.solberen.soda.RewardsTestSupport.waitUntil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.solberen.soda.models.FaqItem;
import com.solberen.soda.models.NavDrawerItem;
import com.solberen.wske.server.RewardsServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** The rewards screens, run from SodaActivity against the rewards stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardsScreensTest extends SodaScreensBase {

    /**
     * Unwraps the HeaderViewListAdapter that ListView installs once a header or footer is added,
     * so that position 0 is the first data row and getCount excludes headers. The adapter can
     * still be null before the fragment sets one, which is why callers test getAdapter() first.
     */
    static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void redeemTakesTheCostAndHandsTheReceiptToTheGame() throws Exception {
        // A stored social token lets the redeem go through; without one the same redeem opens the
        // login dialog instead, as the next test shows.
        serverPost("tokens/facebook", "{\"authToken\":\"fb-earlier\"}");
        SodaActivity soda = openRewards();
        // 500 is the starting balance in the server's seed data, which every test here begins
        // from.
        waitUntil(() -> "500".equals(text(soda.getWindow().getDecorView(), "solberen_soda_tvPoints")));
        ListView list = (ListView) soda.findViewById(android.R.id.list);
        // Four catalogue rows are expected; the count stays 0 until the catalogue reply has been
        // handled.
        waitUntil(() -> list.getAdapter() != null && rows(list).getCount() == 4);

        // Views are built straight from the adapter with no convertView, so each call inflates a
        // fresh row that can be inspected without laying out the list.
        View affordable = rows(list).getView(0, null, list);
        View tooDear = rows(list).getView(2, null, list);
        assertEquals("50 Gems", text(affordable, "solberen_soda_itemTextView1"));
        assertEquals("200", text(affordable, "solberen_soda_itemTextView2"));
        // Row 2 costs more than the 500 points, and its submit button has no click listener at
        // all, so tapping it would do nothing.
        assertFalse(tooDear.findViewById(KR.get("id/solberen_soda_itemBtnSubmit")).hasOnClickListeners());

        affordable.findViewById(KR.get("id/solberen_soda_itemBtnSubmit")).performClick();
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG) != null);
        Dialog confirm = ((ConfirmRedeemFragment) soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG)).getDialog();
        // The balance is filled in asynchronously and shows what is left after paying: 500 − 200 =
        // 300.
        waitUntil(() -> "300".equals(text(confirm.getWindow().getDecorView(), "solberen_soda_tvBalance")));
        assertEquals("-200", text(confirm.getWindow().getDecorView(), "solberen_soda_tvCost"));

        confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).performClick();
        // RecordingCallback stores "reward:" plus the receipt's product id, so this entry means
        // the receipt reached the game callback.
        waitUntil(() -> heard.heard.contains("reward:gems_small"));
        assertEquals("300", text(soda.getWindow().getDecorView(), "solberen_soda_tvPoints"));
        // The server's own balance is read as well, so a screen that only changed its local figure
        // would fail here.
        assertEquals(300, serverGet("loyalty").get("points").asInt());
        // Success comes with the marketing e-mail prompt, the first time it can show.
        Dialog email = ((MarketingEmailDialogFragment) soda.getSupportFragmentManager()
                .findFragmentByTag(MarketingEmailDialogFragment.TAG)).getDialog();
        // The marketing prompt's fragment is looked up with no wait, so it must already be showing
        // once the reward has been heard.
        assertEquals("Your reward is on its way to your game.",
                text(email.getWindow().getDecorView(), "solberen_soda_marketingemail_successmessage"));

        // Closed and opened again, the screen shows the points at once.
        rewards.pause().stop().destroy();
        // No wait before these asserts: the 300 has to be on screen as soon as the activity is
        // created, before any new server reply has been processed.
        View again = openRewards().getWindow().getDecorView();
        assertEquals("Your points:", text(again, "solberen_soda_pointsHeader"));
        assertEquals("300", text(again, "solberen_soda_tvPoints"));
        // The next player's session shows their points and what they can afford.
        SolberenSession.start(game, new Settings(game), player + "-next", heard);
        // The session is restarted for a different player, and the screen is opened afresh for it.
        SodaActivity next = openRewards();
        // 500 rather than 300 shows that nothing from the previous player's balance carries over
        // into the new session.
        waitUntil(() -> "500".equals(text(next.getWindow().getDecorView(), "solberen_soda_tvPoints")));
        ListView nextList = (ListView) next.findViewById(android.R.id.list);
        waitUntil(() -> nextList.getAdapter() != null && rows(nextList).getCount() == 4);
        // Row 1 gets a click listener for this player, so the button state is computed from the
        // new balance.
        assertTrue(rows(nextList).getView(1, null, nextList).findViewById(KR.get("id/solberen_soda_itemBtnSubmit")).hasOnClickListeners());
    }

    /** Opens the confirm dialog of the first row and waits for its balance. */
    static Dialog confirmFirstRow(SodaActivity soda) throws Exception {
        // Callers must already have opened the rewards screen; this step waits for all four
        // catalogue rows.
        ListView list = (ListView) soda.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && rows(list).getCount() == 4);
        // Tapping the first row's submit button opens ConfirmRedeemFragment; its dialog exists
        // only after the fragment transaction has run.
        rows(list).getView(0, null, list).findViewById(KR.get("id/solberen_soda_itemBtnSubmit")).performClick();
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG) != null);
        Dialog confirm = ((ConfirmRedeemFragment) soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG)).getDialog();
        // The balance text is filled in after a server reply, so its being non-empty marks the
        // dialog as ready for submit.
        waitUntil(() -> !text(confirm.getWindow().getDecorView(), "solberen_soda_tvBalance").isEmpty());
        return confirm;
    }

    @Test
    public void redeemNeedingSocialLoginOpensTheLoginDialogAndTakesNothing() throws Exception {
        // No token is posted first, so the player has no social login and the redeem has to ask
        // for one.
        SodaActivity soda = openRewards();
        Dialog confirm = confirmFirstRow(soda);
        confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).performClick();
        waitUntil(() -> soda.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) != null);
        View login = ((LoginFragment) soda.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG))
                .getDialog().getWindow().getDecorView();
        assertEquals("Connect with Facebook", text(login, "solberen_soda_redeem_authbutton_facebook"));
        // Nothing starting with "reward" was recorded, so no receipt reached the game.
        assertFalse(heard.heardStartingWith("reward"));
        // The balance stays at 500, so no points were taken before the login.
        assertEquals(500, serverGet("loyalty").get("points").asInt());
        // The confirm dialog stays locked while the login is open.
        assertFalse(confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).isEnabled());
    }

    @Test
    public void failedRedeemShowsFailureWithSupportLinkAndUnlocks() throws Exception {
        // A stored token means the redeem goes past the login check and actually reaches the
        // network, which is what fails here.
        serverPost("tokens/facebook", "{\"authToken\":\"fb-earlier\"}");
        SodaActivity soda = openRewards();
        Dialog confirm = confirmFirstRow(soda);
        // The server is stopped only after the confirm dialog has loaded its balance, so it is the
        // submit alone that fails.
        stopServer();
        confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).performClick();
        // The submit button becoming enabled again is the signal that the failure has been
        // handled, so the dialog checks come after it.
        waitUntil(() -> confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).isEnabled());
        View failure = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("Something went wrong", text(failure, "solberen_soda_dialog_failuretitle"));
        TextView message = (TextView) failure.findViewById(KR.get("id/solberen_soda_dialog_failuremessage"));
        // The support link is a URLSpan inside the message's Spanned text, not a separate view;
        // links[0] is the first span in the message.
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://support.gamestudio.example/", links[0].getURL());
        assertFalse(heard.heardStartingWith("reward"));
    }

    @Test
    public void noConnectionShowsItsDialogAndClosingItShowsTheEmptyList() throws Exception {
        // The server is stopped before opening, so the very first load fails and shows the
        // no-connection dialog.
        stopServer();
        SodaActivity soda = openRewards();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(KR.get("id/solberen_soda_dialog_failuretitle")) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", text(dialog.getWindow().getDecorView(), "solberen_soda_dialog_failuretitle"));
        View progress = soda.findViewById(KR.get("id/solberen_soda_progressContainer"));
        // The spinner stays visible while the dialog is up; only closing the dialog replaces it.
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The negative button dismisses the dialog, and idling the looper then runs the work that
        // switches the containers.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, soda.findViewById(KR.get("id/solberen_soda_listContainer")).getVisibility());
        // CustomListFragment.INTERNAL_EMPTY_ID is the id of the empty view the list fragment
        // creates itself, so it is found by that constant rather than through KR.
        TextView empty = (TextView) soda.findViewById(CustomListFragment.INTERNAL_EMPTY_ID);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Nothing to show yet.", empty.getText().toString());
    }

    @Test
    public void historyListsTheEventsWithDateActivityAndSignedPoints() throws Exception {
        // The seeded history is a redemption of gems_small (−200) followed by a daily-login event
        // (+25), recorded in that order.
        serverPost("tokens/facebook", "{\"authToken\":\"fb-earlier\"}");
        serverPost("loyalty/redemptions", "{\"productId\":\"gems_small\",\"nonce\":\"n1\"}");
        serverPost("loyalty/events", "{\"name\":\"loyaltyDailyLogin\"}");
        SodaActivity soda = openRewards();
        ListView nav = (ListView) soda.findViewById(KR.get("id/solberen_soda_navList"));
        // performItemClick takes the row view, its position and its id; row 1 of the menu opens
        // the history page.
        nav.performItemClick(nav.getChildAt(1), 1, 1);
        waitUntil(() -> {
            ListView list = (ListView) soda.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && rows(list).getCount() == 2;
        });
        ListView list = (ListView) soda.findViewById(android.R.id.list);
        assertEquals("Date", text(soda.getWindow().getDecorView(), "solberen_soda_headerDate"));
        // The expected date uses the short style in the session locale, the same format the rows
        // use, so this assumes the events were recorded on the day the test runs.
        String today = DateFormat.getDateInstance(DateFormat.SHORT, SolberenSession.getLocale()).format(new Date());

        // Row 0 is the daily login even though it was posted after the redemption, so the newest
        // event comes first.
        View credit = rows(list).getView(0, null, list);
        assertEquals(today, text(credit, "solberen_soda_itemDate"));
        assertEquals("Daily login Solberen Lab", text(credit, "solberen_soda_itemActivity"));
        TextView points = (TextView) credit.findViewById(KR.get("id/solberen_soda_itemPoints"));
        assertEquals("25", points.getText().toString());
        // Credits are gold and debits red; the colours are looked up through the resources so the
        // test follows the theme's values.
        assertEquals(soda.getResources().getColor(KR.get("color/solberen_soda_gold")), points.getCurrentTextColor());

        View debit = rows(list).getView(1, null, list);
        assertEquals("Redeemed 50 Gems Solberen Lab", text(debit, "solberen_soda_itemActivity"));
        points = (TextView) debit.findViewById(KR.get("id/solberen_soda_itemPoints"));
        assertEquals("-200", points.getText().toString());
        assertEquals(soda.getResources().getColor(KR.get("color/solberen_soda_red")), points.getCurrentTextColor());
    }

    @Test
    public void marketingEmailChecksTheAddressThenSendsTheOptIn() throws Exception {
        SodaActivity soda = openRewards();
        // The fragment is shown directly so the form can be tested without a redeem first.
        new MarketingEmailDialogFragment().show(soda.getSupportFragmentManager(), MarketingEmailDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((MarketingEmailDialogFragment) soda.getSupportFragmentManager()
                .findFragmentByTag(MarketingEmailDialogFragment.TAG)).getDialog();
        View v = dialog.getWindow().getDecorView();
        EditText email = (EditText) v.findViewById(KR.get("id/solberen_soda_marketingemail_email"));
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The checks run in a fixed order (empty, then format, then checkbox), and each failure
        // leaves the dialog open and only changes the error text.
        ok.performClick();
        assertEquals("Please enter your e-mail address.", text(v, "solberen_soda_marketingemail_error"));
        email.setText("ana.example");
        ok.performClick();
        assertEquals("Please enter a valid e-mail address.", text(v, "solberen_soda_marketingemail_error"));
        email.setText("ana@mail.example");
        ok.performClick();
        assertEquals("Please tick the box to sign up.", text(v, "solberen_soda_marketingemail_error"));
        ((CheckBox) v.findViewById(KR.get("id/solberen_soda_marketingemail_checkbox"))).setChecked(true);
        ok.performClick();

        // The dialog closes only after all three checks pass; the opt-in reaches the server
        // afterwards, so the server is read after the close.
        waitUntil(() -> !dialog.isShowing());
        assertEquals("in", serverGet("config").get("marketingOpt").asText());
        // Once opted in, the prompt is off.
        waitUntil(() -> !MarketingEmailDialogFragment.shouldShow(soda, true));
    }

    /**
     * Presses the marketing dialog's negative button, then idles the looper so the skip's handlers
     * run; the dialog must already be showing.
     */
    private static void skip(SodaActivity soda) {
        AlertDialog dialog = (AlertDialog) ((MarketingEmailDialogFragment) soda.getSupportFragmentManager()
                .findFragmentByTag(MarketingEmailDialogFragment.TAG)).getDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void skipDelaysThePromptAndASecondSkipOptsOut() throws Exception {
        SodaActivity soda = openRewards();
        // The next prompt time is kept in the shared preferences file named by Utility.PREFS_NAME,
        // under NEXT_EMAIL_COLLECTION_MILLIS.
        SharedPreferences prefs = soda.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
        String key = MarketingEmailDialogFragment.NEXT_EMAIL_COLLECTION_MILLIS;
        // The skip delay depends on the debuggable flag: 5 minutes (300,000 ms) in debuggable
        // builds, 7 days (604,800,000 ms) otherwise.
        long delay = (soda.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? 5 * 60 * 1000L : 7 * 24 * 60 * 60 * 1000L;
        // Never prompted: only a caller that asks for the first time gets it.
        assertFalse(MarketingEmailDialogFragment.shouldShow(soda, false));
        // With no stored time, only a caller passing true (asking for the first time) is told to
        // show the prompt.
        assertTrue(MarketingEmailDialogFragment.shouldShow(soda, true));

        new MarketingEmailDialogFragment().show(soda.getSupportFragmentManager(), MarketingEmailDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        // Timestamps taken around the skip bound the stored time: it must lie between before +
        // delay and now + delay.
        long before = System.currentTimeMillis();
        skip(soda);
        long next = prefs.getLong(key, 0);
        assertTrue(next >= before + delay && next <= System.currentTimeMillis() + delay);
        // After a skip, the stored time is in the future, so even a first-time caller is refused.
        assertFalse(MarketingEmailDialogFragment.shouldShow(soda, true));
        // A first skip tells the server "none", which differs from the "out" sent by the second
        // skip.
        assertEquals("none", serverGet("config").get("marketingOpt").asText());

        // When the time has come, maybeShow prompts again; a second skip waits 100 times longer and opts out.
        prefs.edit().putLong(key, System.currentTimeMillis() - 1).commit();
        // The stored time was set just into the past, so maybeShow now finds the prompt due and
        // shows it.
        new MarketingEmailDialogFragment().maybeShow(soda);
        shadowOf(Looper.getMainLooper()).idle();
        before = System.currentTimeMillis();
        skip(soda);
        // A second skip waits at least 100 times the delay: 500 minutes in debuggable builds, 700
        // days otherwise.
        assertTrue(prefs.getLong(key, 0) >= before + 100 * delay);
        // The opt-out reaches the server asynchronously, so it is polled for rather than read
        // once.
        waitUntil(() -> "out".equals(serverGet("config").get("marketingOpt").asText()));
    }

    @Test
    public void firstOpeningShowsHowItWorksWhoseClaimSendsItsEventOnce() throws Exception {
        SodaActivity soda = openRewards();
        waitUntil(() -> "500".equals(text(soda.getWindow().getDecorView(), "solberen_soda_tvPoints")));
        // On first opening, the latest alert is the how-it-works dialog in its first-time form,
        // with the claim text showing.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        View v = alert.getWindow().getDecorView();
        assertEquals("Play the game to earn reward points.", text(v, "solberen_soda_fte_text1"));
        assertEquals(View.VISIBLE, v.findViewById(KR.get("id/solberen_soda_fte_text4")).getVisibility());
        assertEquals("Claim points", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Claiming adds 100 points on the server, 500 + 100 = 600; the screen's figure follows in
        // a later reply.
        waitUntil(() -> serverGet("loyalty").get("points").asInt() == 600);
        waitUntil(() -> "600".equals(text(soda.getWindow().getDecorView(), "solberen_soda_tvPoints")));
        // The claim turns REWARDS_FTE off: the next opening shows no dialog.
        waitUntil(() -> !FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS_FTE));
        // Opening again with the feature flag off must create no new alert, so the latest alert is
        // still the same object.
        openRewards();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anEmptyCatalogueShowsTheEmptyListNotTheSpinner() throws Exception {
        // The server is restarted on the same port with the default data minus the catalogue, so
        // everything else is unchanged.
        server.stop();
        ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File(RewardsServer.DEFAULT_DATA));
        data.putArray("catalogue");
        File file = File.createTempFile("rewards-server", ".json");
        file.deleteOnExit();
        new ObjectMapper().writeValue(file, data);
        server = RewardsServer.start(RewardsServer.DEFAULT_PORT, file);
        // Catalogue items are cached statically, so without clearing them a catalogue from an
        // earlier test would be shown instead of the empty one.
        RedeemFragment.clearCachedItems();
        SodaActivity soda = openRewards();
        // An empty catalogue must still end the loading state; if it never did, this wait would
        // time out with the spinner still showing.
        waitUntil(() -> soda.findViewById(KR.get("id/solberen_soda_progressContainer")).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, soda.findViewById(KR.get("id/solberen_soda_listContainer")).getVisibility());
    }

    @Test
    public void aTurnedRewardsScreenShowsItsListAgain() throws Exception {
        ListView list = (ListView) openRewards().findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && rows(list).getCount() == 4);
        // recreate() rebuilds the activity as a configuration change does; the old list view
        // belongs to the destroyed instance.
        rewards.recreate();
        // rewards.get() returns the new activity, whose list has to be filled again.
        ListView again = (ListView) rewards.get().findViewById(android.R.id.list);
        waitUntil(() -> again.getAdapter() != null && rows(again).getCount() == 4);
    }

    @Test
    public void aRecycledMenuRowShowsItsNewRow() throws Exception {
        ListView nav = (ListView) openRewards().findViewById(KR.get("id/solberen_soda_navList"));
        ListAdapter menu = nav.getAdapter();
        // Row 0's view is passed back in as convertView for row 1, so the adapter must rebind the
        // title instead of keeping row 0's.
        View recycled = menu.getView(0, null, nav);
        assertEquals(((NavDrawerItem) menu.getItem(1)).getTitle(),
                text(menu.getView(1, recycled, nav), "solberen_soda_navTextView1"));
    }

    /** Taps a menu row that opens a dialog; the redeem page stays the checked row. */
    static void tapMenu(SodaActivity soda, int row) {
        // Menu rows that open dialogs must leave position 0, the redeem page, checked.
        ListView nav = (ListView) soda.findViewById(KR.get("id/solberen_soda_navList"));
        nav.performItemClick(nav.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nav.getCheckedItemPosition());
    }

    @Test
    public void howItWorksOutsideFirstTimeHidesTheClaimAndSendsNothing() throws Exception {
        SodaActivity soda = openRewards();
        // Row 3 opens how-it-works outside its first-time form.
        tapMenu(soda, 3);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        View v = alert.getWindow().getDecorView();
        assertEquals(View.GONE, v.findViewById(KR.get("id/solberen_soda_fte_text4")).getVisibility());
        assertEquals(View.GONE, v.findViewById(KR.get("id/solberen_soda_fte_stroke_bottom")).getVisibility());
        assertEquals("Got it", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing "Got it" sends no claim, so the balance stays at the seeded 500.
        assertEquals(500, serverGet("loyalty").get("points").asInt());
    }

    @Test
    public void faqListsTheQuestionsAndATapExpandsTheAnswer() throws Exception {
        SodaActivity soda = openRewards();
        // Row 4 opens the FAQ dialog, found by FaqFragment.TAG.
        tapMenu(soda, 4);
        Dialog faq = ((FaqFragment) soda.getSupportFragmentManager().findFragmentByTag(FaqFragment.TAG)).getDialog();
        assertEquals("FAQ", text(faq.getWindow().getDecorView(), "solberen_soda_faq_title_textView"));
        ListView list = (ListView) faq.findViewById(KR.get("id/solberen_soda_faqListView"));
        assertEquals(3, list.getAdapter().getCount());
        // Answers are kept as HTML, so the support link sits in the answer as an anchor's href.
        assertTrue(((FaqItem) list.getAdapter().getItem(1)).getAnswer().contains("href=\"https://support.gamestudio.example/\""));

        // getChildAt(0) is the first row that has been laid out; rows are only reachable this way
        // while they are on screen.
        View row = list.getChildAt(0);
        TextView answer = (TextView) row.findViewById(KR.get("id/solberen_soda_faq_a_textView"));
        // The answer is INVISIBLE rather than GONE before the tap.
        assertEquals(View.INVISIBLE, answer.getVisibility());
        row.findViewById(KR.get("id/solberen_soda_faq_q_textView")).performClick();
        // The selected flag changes at once, while showing the answer is delayed work on the main
        // looper.
        assertTrue(((FaqItem) list.getAdapter().getItem(0)).isSelected());
        // Moving the main looper's clock on by 500 ms lets that delayed work run before the answer
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(0, ((LinearLayout.LayoutParams) answer.getLayoutParams()).bottomMargin);
        assertEquals("You earn points by playing and by completing events in the game.", answer.getText().toString());
    }

    @Test
    public void maintenanceModeShowsOnlyItsNotice() throws Exception {
        // The flag must be set before opening, since the screen checks it when it is created.
        FeatureConfig.setEnabled(FeatureConfig.Feature.MAINTENANCE_MODE, true);
        SodaActivity soda = openRewards();
        View notice = soda.findViewById(KR.get("id/solberen_soda_maintenance"));
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(View.GONE, soda.findViewById(KR.get("id/solberen_soda_main")).getVisibility());
        assertEquals("Rewards are down for maintenance. Please check back soon.", ((TextView) notice).getText().toString());
        // Neither the first-time dialog nor a failure dialog appears while the screen is in
        // maintenance.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        FeatureConfig.setEnabled(FeatureConfig.Feature.MAINTENANCE_MODE, false);
        // checkMaintenanceMode re-reads the flag on the open activity, so turning the flag off
        // needs no reopen.
        soda.checkMaintenanceMode();
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals(View.VISIBLE, soda.findViewById(KR.get("id/solberen_soda_main")).getVisibility());
    }
}
