package com.solberen.soda;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.soda.adapters.NavDrawerListAdapter;
import com.solberen.soda.auth.AuthSource;
import com.solberen.soda.models.NavDrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewards screen: a menu of three pages (redeem list, points history, settings) shown one at a
 * time in the content area, the first two under their points header, and two rows that open the
 * how it works dialog and the FAQ. While REWARDS_FTE is on, it opens with the how it works dialog
 * in first-time mode. While the MAINTENANCE_MODE feature is on, only the maintenance notice shows.
 */
public class SodaActivity extends FragmentActivity {
	public static final String TAG = "SodaActivity";
	private static final String CONNECT_TAG = "SettingsConnectFragment_";

	/**
	 * Positions in the menu list. They must match the order in which onCreate adds the items.
	 */
	private static final int PAGE_REDEEM = 0;
	private static final int PAGE_YOUR_POINTS = 1;
	private static final int PAGE_SETTINGS = 2;
	private static final int ROW_HOW_IT_WORKS = 3;
	private static final int ROW_FAQ = 4;

	private ListView navList;
	private int shownPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(KR.get("layout/solberen_soda_activity"));
		// Registered here and again in onResume, so the session points at the instance in front.
		SolberenSession.setSodaActivity(this);

		Xlate.setTextAndContentDescription((TextView) findViewById(KR.get("id/solberen_soda_maintenance")),
				"solberen.soda.maintenance", this);

		List<NavDrawerItem> items = new ArrayList<NavDrawerItem>();
		int icon = KR.get("drawable/solberen_soda_nav_icon");
		items.add(new NavDrawerItem(Xlate.getTranslation("solberen.soda.menu.redeem", this), icon));
		items.add(new NavDrawerItem(Xlate.getTranslation("solberen.soda.menu.yourpoints", this), icon));
		items.add(new NavDrawerItem(Xlate.getTranslation("solberen.soda.menu.settings", this), icon));
		items.add(new NavDrawerItem(Xlate.getTranslation("solberen.soda.menuinfo.howitworks", this), icon));
		items.add(new NavDrawerItem(Xlate.getTranslation("solberen.soda.menuinfo.faq", this), icon));

		navList = (ListView) findViewById(KR.get("id/solberen_soda_navList"));
		navList.setAdapter(new NavDrawerListAdapter(this, KR.get("layout/solberen_soda_navdrawer_listitem"), items));
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// These rows open a dialog and leave the current page in place.
				if (position == ROW_HOW_IT_WORKS) {
					new HowItWorksDialog(SodaActivity.this, false);
				} else if (position == ROW_FAQ) {
					new FaqFragment().show(getSupportFragmentManager(), FaqFragment.TAG);
				} else {
					// showPage checks the row itself, so the re-check below is skipped.
					showPage(position);
					return;
				}
				// The page shown stays the checked row.
				navList.setItemChecked(shownPage, true);
			}
		});

		// On recreation the fragment manager restores the page that was shown, so none is added
		// here.
		if (savedInstanceState == null) {
			showPage(PAGE_REDEEM);
		}
		checkMaintenanceMode();
		// The first-time dialog is never shown over the maintenance notice.
		if (FeatureConfig.isEnabled(FeatureConfig.Feature.REWARDS_FTE)
				&& !FeatureConfig.isEnabled(FeatureConfig.Feature.MAINTENANCE_MODE)) {
			new HowItWorksDialog(this, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SolberenSession.setSodaActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Clears the registration only if no newer instance has taken it, e.g. a recreated
			// activity that registered before this one was destroyed.
			if (SolberenSession.getSodaActivity() == this) {
				SolberenSession.setSodaActivity(null);
			}
		} catch (SolberenException e) {
			// already gone
		}
	}

	/**
	 * Puts the page for the menu row at position into the content area; leaving the settings page
	 * also removes its connection rows.
	 */
	void showPage(int position) {
		Fragment page;
		switch (position) {
			case PAGE_YOUR_POINTS:
				page = new YourPointsFragment();
				break;
			case PAGE_SETTINGS:
				page = new SettingsFragment();
				break;
			case PAGE_REDEEM:
			// Any other position falls back to the redeem page.
			default:
				page = new RedeemFragment();
				break;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The connection rows are removed in the same transaction that replaces the page, so none
		// are left behind when the settings page goes.
		removeConnectionFragments(fm, ft);
		ft.replace(KR.get("id/solberen_soda_content"), page);
		ft.commit();
		navList.setItemChecked(position, true);
		shownPage = position;
	}

	/**
	 * Shows only the maintenance notice while the MAINTENANCE_MODE feature is on, else the pages.
	 */
	public void checkMaintenanceMode() {
		boolean maintenance = FeatureConfig.isEnabled(FeatureConfig.Feature.MAINTENANCE_MODE);
		findViewById(KR.get("id/solberen_soda_maintenance")).setVisibility(maintenance ? View.VISIBLE : View.GONE);
		findViewById(KR.get("id/solberen_soda_main")).setVisibility(maintenance ? View.GONE : View.VISIBLE);
	}

	/**
	 * Rebuilds the settings page's rows: one SettingsConnectFragment per AuthSource, told whether
	 * that network is connected. Does nothing while the settings page is not shown.
	 */
	public void replaceConnectionFragments() {
		int containerId = KR.get("id/solberen_soda_settings_connections");
		// The container exists only while the settings page's view is attached.
		if (findViewById(containerId) == null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		removeConnectionFragments(fm, ft);
		for (AuthSource source : AuthSource.values()) {
			Bundle args = new Bundle();
			args.putString("source", source.name());
			// Each row is told whether its network is among the session's authenticated networks
			// at this moment.
			args.putBoolean("isAuthenticated", SolberenSession.getAuthenticatedNetworks().contains(source));
			SettingsConnectFragment fragment = new SettingsConnectFragment();
			fragment.setArguments(args);
			// One tag per source, so removeConnectionFragments can find each row again.
			ft.add(containerId, fragment, CONNECT_TAG + source.name());
		}
		// Does not throw if the state is already saved; in that case the change may be lost.
		ft.commitAllowingStateLoss();
	}

	private static void removeConnectionFragments(FragmentManager fm, FragmentTransaction ft) {
		for (AuthSource source : AuthSource.values()) {
			Fragment old = fm.findFragmentByTag(CONNECT_TAG + source.name());
			if (old != null) {
				ft.remove(old);
			}
		}
	}
}
