/*
 * Runs as a lazily created singleton that links the Unity side to several ad and analytics SDKs.
 * The constructor initializes Nanigans with an app ID read from configuration. Requests arrive in
 * handleMessage as a message code plus positional arguments in a KMessageParams, and are sent to
 * the matching method. The lifecycle overrides forward onCreate, onStart, onStop and onDestroy to
 * Chartboost. Chartboost is started in onCreate, so showing an interstitial depends on that
 * callback having run first.
 */
package com.solberen.lab.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solberen.lab.Utils;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KMessageParams;
import com.solberen.lab.core.UnityTool;
import com.newrelic.agent.android.NewRelic;

public class KADS extends KBaseMgr
{
	final static String TAG = "SolberenLab.ADS";
	private static KADS instance;
	public String GAID = "";

	/**
	 * The first call builds the instance, which runs the Nanigans setup in the constructor; later
	 * calls return that same object.
	 */
	public static KADS getInstance() {
		if (KADS.instance == null) {
			KADS.instance = new KADS();
		}

		return KADS.instance;
	}

    protected KADS()
	{
		mInited = true;

		// The Nanigans ID comes from the "FaceBook.appId" configuration key and is passed with the
		// current activity.
		String appId = UnityTool.getCGStringR("FaceBook.appId");

		Nanigans.Instance().Initialize(appId, getActivity());
	}

    protected void initFacebook(String appId)
	{
	}

	protected void openChartBoost(String argAd, String argName)
	{
		// Both arguments are ignored; the "Default" location is cached and then shown right away.
		Utils.LogI(TAG, "chartboost.showInterstitial() called at openChartBoost().");
		Chartboost.cacheInterstitial("Default");
		Chartboost.showInterstitial("Default");
	}
    protected void startNewrelic(String newrelicKey)
	{
		NewRelic.withApplicationToken(newrelicKey).start(getActivity());

	}

	protected void openAppRate(){

		Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		getActivity().startActivity(goToMarket);
	}

	protected void openUserVoice(String szIdentifier, String szEmail,
			String szName, String szToken)
	{
	}

	protected void initMAT(String szId, String szAdvertiserId,
			String szConversionKey, Boolean bCurrencyAsSale)
	{
	}

	private boolean isNewUser = false;

	protected void trackNanigansEvent(String szEventType, String szJsonParams, String szCurrency, String szCurrencyValue)
	{
		Nanigans.Instance().trackNanigansEvent(szEventType, szJsonParams, szCurrency, szCurrencyValue);
	}
	protected String getGAId()
	{
		Utils.LogD(TAG, "KADS.getGAId called.");
		// AdvertisingIdClient makes a blocking lookup through Google Play services, and any
		// exception it raises is caught below, so the method never throws from that lookup.
		Context applicationContext = getActivity().getApplicationContext();
		AdvertisingIdClient.Info info = null;

		if(applicationContext!=null )
		{
			try
			{
				info = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
			}
			catch (Exception ee)
			{
				Utils.LogI(TAG, "mat exception..." + ee.getMessage());
				ee.printStackTrace();
			}
		}

		// When the context is null or the lookup fails, info stays null and an empty string is
		// returned, so callers cannot tell failure from a missing ID.
		String result = info!=null? info.getId():"";
		Utils.LogI(TAG, "gaid: " + result);
		return result;
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.obj must be a KMessageParams; any other object causes a ClassCastException. Each
		// case reads its arguments by position, in the order the target method takes them.
		final KMessageParams paramsList = (KMessageParams) msg.obj;

		// Codes that match no case are silently ignored.
		switch (msg.what)
		{
			case USER_VOICE:
				openUserVoice(paramsList.getString(0), paramsList.getString(1), paramsList.getString(2), paramsList.getString(3));
				break;
			case OPEN_CHARTBOOST:
				openChartBoost(paramsList.getString(0), paramsList.getString(1));
				break;
			case INIT_MAT:
				initMAT(paramsList.getString(0), paramsList.getString(1), paramsList.getString(2), paramsList.getBoolean(3));
				break;
			case INIT_FACEBOOK:
				initFacebook(paramsList.getString());
				break;
			case START_NEWRELIC:
				startNewrelic(paramsList.getString());
				break;
			case OPEN_APPRATE:
				openAppRate();
				break;
			case TRACK_NANIGAN:
				trackNanigansEvent(paramsList.getString(0), paramsList.getString(1), paramsList.getString(2), paramsList.getString(3));
				break;
		}
	}

	/**
	 * Message codes run consecutively from 1000, so OPEN_CHARTBOOST is 1001 and TRACK_NANIGAN is
	 * 1006; senders must use these same values.
	 */
	static final int USER_VOICE = 1000;
	static final int OPEN_CHARTBOOST = 1+USER_VOICE;
	static final int INIT_MAT = 1+OPEN_CHARTBOOST;
	static final int INIT_FACEBOOK = 1+INIT_MAT;
	static final int START_NEWRELIC = 1+INIT_FACEBOOK;
	static final int OPEN_APPRATE = 1+START_NEWRELIC;
	static final int TRACK_NANIGAN = 1 +OPEN_APPRATE;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// Chartboost is started here from the configured app ID and signature, and must be started
		// before openChartBoost can show anything.
		InitChartboost();
		InitMAT();
		Utils.LogI(TAG, "MAT init.");
	}

	private void InitChartboost()
	{
		String appId = UnityTool.getCGStringR("ChartBoost.appId");
		String appSignature = UnityTool.getCGStringR("ChartBoost.appSignature");
		Chartboost.startWithAppId(getActivity(), appId, appSignature);
		Chartboost.onCreate(getActivity());
		// Logs the app ID and signature, but only in lab dev builds, because Utils checks
		// isLabDev.
		Utils.LogI(TAG, "chartboost.OnCreate() called at onCreate function with appId: " + appId + " , appSignature: " + appSignature);
	}
	private void InitMAT()
	{

	}
	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
    protected void onStart()
	{
		// Each lifecycle override passes the activity to the matching Chartboost callback so that
		// the SDK tracks the host activity's state.
		Chartboost.onStart(getActivity());
		Utils.LogI(TAG, "chartboost.showInterstitial() called at onStart().");
	}

	@Override
    protected void onStop()
	{
		Chartboost.onStop(getActivity());
		Utils.LogI(TAG, "chartboost.onStop() called at onStop().");
	}

	@Override
    protected void onDestroy()
	{
		Chartboost.onDestroy(getActivity());
		Utils.LogI(TAG, "chartboost.onDestroy() called at onDestroy().");
	}

	public static void _MATLogPurchase(final String productName,
			final String currencyCode, final int quantity) {
	}

	public static void _FBLogEvent(final String eventName,
			final int valueToSum, final String[] pathOfKeyToInsert,
			final String[] valueOfKeyToInsert, final int[] typeOfKeyToInsert,
			final int numKeysToInsert) {
	}

}
