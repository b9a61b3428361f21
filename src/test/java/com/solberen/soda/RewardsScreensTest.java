package com.solberen.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        System.out.println("FRAGMENTS " + soda.getSupportFragmentManager().findFragmentByTag(MarketingEmailDialogFragment.TAG));
    }
}
