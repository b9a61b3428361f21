package com.solberen.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Date;

/** J22-J25: the rewards screens, run from SodaActivity against the rewards stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardsScreensTest extends SodaScreensBase {

    static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void j22_redeemTakesTheCostAndHandsTheReceiptToTheGame() throws Exception {
        serverPost("tokens/facebook", "{\"authToken\":\"fb-earlier\"}");
        SodaActivity soda = openRewards();
        waitFor("points", () -> "500".equals(text(soda.getWindow().getDecorView(), "solberen_soda_tvPoints")));
        ListView list = (ListView) soda.findViewById(android.R.id.list);
        waitFor("catalogue", () -> list.getAdapter() != null && rows(list).getCount() == 4);

        View affordable = rows(list).getView(0, null, list);
        View tooDear = rows(list).getView(2, null, list);
        assertEquals("50 Gems", text(affordable, "solberen_soda_itemTextView1"));
        assertEquals("200", text(affordable, "solberen_soda_itemTextView2"));
        assertFalse(tooDear.findViewById(KR.get("id/solberen_soda_itemBtnSubmit")).hasOnClickListeners());

        affordable.findViewById(KR.get("id/solberen_soda_itemBtnSubmit")).performClick();
        waitFor("confirm dialog", () -> soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG) != null);
        Dialog confirm = ((ConfirmRedeemFragment) soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG)).getDialog();
        waitFor("balance", () -> "300".equals(text(confirm.getWindow().getDecorView(), "solberen_soda_tvBalance")));
        assertEquals("-200", text(confirm.getWindow().getDecorView(), "solberen_soda_tvCost"));

        confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).performClick();
        waitFor("reward", () -> rewards.size() == 1);
        assertEquals("gems_small", rewards.get(0).getProductId());
        assertEquals("300", text(soda.getWindow().getDecorView(), "solberen_soda_tvPoints"));
        assertEquals(300, serverGet("loyalty").get("points").asInt());
        // Success comes with the marketing e-mail prompt, the first time it can show.
        Dialog email = ((MarketingEmailDialogFragment) soda.getSupportFragmentManager()
                .findFragmentByTag(MarketingEmailDialogFragment.TAG)).getDialog();
        assertEquals("Your reward is on its way to your game.",
                text(email.getWindow().getDecorView(), "solberen_soda_marketingemail_successmessage"));
    }

    /** Opens the confirm dialog of the first row and waits for its balance. */
    static Dialog confirmFirstRow(SodaActivity soda) {
        ListView list = (ListView) soda.findViewById(android.R.id.list);
        waitFor("catalogue", () -> list.getAdapter() != null && rows(list).getCount() == 4);
        rows(list).getView(0, null, list).findViewById(KR.get("id/solberen_soda_itemBtnSubmit")).performClick();
        waitFor("confirm dialog", () -> soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG) != null);
        Dialog confirm = ((ConfirmRedeemFragment) soda.getSupportFragmentManager().findFragmentByTag(ConfirmRedeemFragment.TAG)).getDialog();
        waitFor("balance", () -> !text(confirm.getWindow().getDecorView(), "solberen_soda_tvBalance").isEmpty());
        return confirm;
    }

    @Test
    public void redeemNeedingSocialLoginOpensTheLoginDialogAndTakesNothing() throws Exception {
        SodaActivity soda = openRewards();
        Dialog confirm = confirmFirstRow(soda);
        confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).performClick();
        waitFor("login dialog", () -> soda.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG) != null);
        View login = ((LoginFragment) soda.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG))
                .getDialog().getWindow().getDecorView();
        assertEquals("Connect with Facebook", text(login, "solberen_soda_redeem_authbutton_facebook"));
        assertTrue(rewards.isEmpty());
        assertEquals(500, serverGet("loyalty").get("points").asInt());
        // The confirm dialog stays locked while the login is open.
        assertFalse(confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).isEnabled());
    }

    @Test
    public void failedRedeemShowsFailureWithSupportLinkAndUnlocks() throws Exception {
        serverPost("tokens/facebook", "{\"authToken\":\"fb-earlier\"}");
        SodaActivity soda = openRewards();
        Dialog confirm = confirmFirstRow(soda);
        stopServer();
        confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).performClick();
        waitFor("failure dialog", () -> confirm.findViewById(KR.get("id/solberen_soda_btnSubmit")).isEnabled());
        View failure = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("Something went wrong", text(failure, "solberen_soda_dialog_failuretitle"));
        TextView message = (TextView) failure.findViewById(KR.get("id/solberen_soda_dialog_failuremessage"));
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://support.gamestudio.example/", links[0].getURL());
        assertTrue(rewards.isEmpty());
    }

    @Test
    public void noConnectionShowsItsDialogAndClosingItShowsTheEmptyList() throws Exception {
        stopServer();
        SodaActivity soda = openRewards();
        waitFor("no-connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", text(dialog.getWindow().getDecorView(), "solberen_soda_dialog_failuretitle"));
        View progress = soda.findViewById(KR.get("id/solberen_soda_progressContainer"));
        assertEquals(View.VISIBLE, progress.getVisibility());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, soda.findViewById(KR.get("id/solberen_soda_listContainer")).getVisibility());
        TextView empty = (TextView) soda.findViewById(CustomListFragment.INTERNAL_EMPTY_ID);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Nothing to show yet.", empty.getText().toString());
    }

    @Test
    public void j23_historyListsTheEventsWithDateActivityAndSignedPoints() throws Exception {
        serverPost("tokens/facebook", "{\"authToken\":\"fb-earlier\"}");
        serverPost("loyalty/redemptions", "{\"productId\":\"gems_small\",\"nonce\":\"n1\"}");
        serverPost("loyalty/events", "{\"name\":\"loyaltyDailyLogin\"}");
        SodaActivity soda = openRewards();
        ListView nav = (ListView) soda.findViewById(KR.get("id/solberen_soda_navList"));
        nav.performItemClick(nav.getChildAt(1), 1, 1);
        waitFor("history", () -> {
            ListView list = (ListView) soda.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && rows(list).getCount() == 2;
        });
        ListView list = (ListView) soda.findViewById(android.R.id.list);
        assertEquals("Date", text(soda.getWindow().getDecorView(), "solberen_soda_headerDate"));
        String today = DateFormat.getDateInstance(DateFormat.SHORT, SolberenSession.getLocale()).format(new Date());

        View credit = rows(list).getView(0, null, list);
        assertEquals(today, text(credit, "solberen_soda_itemDate"));
        assertEquals("Daily login Solberen Lab", text(credit, "solberen_soda_itemActivity"));
        TextView points = (TextView) credit.findViewById(KR.get("id/solberen_soda_itemPoints"));
        assertEquals("25", points.getText().toString());
        assertEquals(soda.getResources().getColor(KR.get("color/solberen_soda_gold")), points.getCurrentTextColor());

        View debit = rows(list).getView(1, null, list);
        assertEquals("Redeemed 50 Gems Solberen Lab", text(debit, "solberen_soda_itemActivity"));
        points = (TextView) debit.findViewById(KR.get("id/solberen_soda_itemPoints"));
        assertEquals("-200", points.getText().toString());
        assertEquals(soda.getResources().getColor(KR.get("color/solberen_soda_red")), points.getCurrentTextColor());
    }
}
