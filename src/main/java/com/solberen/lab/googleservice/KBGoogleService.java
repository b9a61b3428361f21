/*
 * Singleton manager that takes Unity requests as Messages in handleMessage. It switches on
 * message.what and calls wrapper methods, each of which delegates to the shared GameServices
 * instance if it is present. The lifecycle hooks pass straight through to GameServices. Login
 * first checks the GET_ACCOUNTS permission. If a request dialog is shown, login resumes in
 * onRequestPermissionsResult only when the permission is granted. A SharedPreferences flag records
 * the last rationale answer, so that once the user has chosen not to be asked again, no further
 * request is made.
 */
package com.solberen.lab.googleservice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solberen.lab.Utils;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KMessageParams;

public class KBGoogleService extends KBaseMgr {
	protected GameServices gameServices;

	static KBGoogleService _instance;

	private KBGoogleService() {
		// CTR
		mInited = true;
		// Shares the GameServices singleton, so the clients and helper state set here match those
		// used anywhere else in the app.
		gameServices = GameServices.Instance();
	}

	public static KBGoogleService getInstance() {
		if (_instance == null) {
			_instance = new KBGoogleService();
		}

		return _instance;
	}

	/**
	 * Request code checked in onRequestPermissionsResult to continue a pending login.
	 */
	public final int Permission_Get_Account = 100;

	/**
	 * These message.what codes select a case in handleMessage; any code without a case is ignored
	 * by the default branch.
	 */
	public final int CALL_LoginGameServices = 10;
	public final int CALL_LogoutGameServices = 11;
	public final int CALL_ShowLeaderboard = 12;
	public final int CALL_ShowAchievements = 13;
	public final int CALL_UnlockAchievement = 14;
	public final int CALL_IncrementAchievement = 15;
	public final int CALL_SubmitScore = 16;
	public final int CALL_GetAccountName = 17;
	public final int CALL_ResetAchievements = 18;
	public final int CALL_ResetAchievement = 19;
	public final int CALL_ResetLeaderboard = 20;

	public final int CALL_SubmitEvent = 21;
	public final int CALL_ClaimQuestReward = 22;
	public final int CALL_LookUpQuest = 23;
	public final int CALL_QuaryAvailableQuests = 24;

	public void onInit() {
		gameServices.onConstructor();
	}

	public void onInit(int clientsToUse) {
		gameServices.onConstructor(clientsToUse);
	}

	protected void onCreate(Bundle savedInstanceState) {
		Utils.LogI("KBGoogleService", "On Create");
		gameServices.onCreate(savedInstanceState);
	}

	protected void onStart() {
		gameServices.onStart();
	}

	protected void onStop() {
		gameServices.onStop();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwarding this lets the helper finish sign-in resolution flows started with
		// startActivityForResult.
		gameServices.onActivityResult(requestCode, resultCode, data);

		Utils.LogD("GameServices", "onActivityResult");

		if (data != null) {
			data.getExtras();
		}
	}

	protected void onDestroy() {

	}

	protected void onResume() {

	}

	/**
	 * Sends code 12 to Unity, with text such as "Quest q1 accepted".
	 */
	private void showQuestAccepted(String questId) {
		String msg = "Quest " + questId + " accepted";
		Utils.LogD("GameServices", msg);
		getInstance().sendUnityMessage("12:" + msg);
	}

	/**
	 * commit writes synchronously, so getFlag sees the new value straight away.
	 */
	private void setFlag(boolean notAsk) {
		SharedPreferences sp = getActivity().getSharedPreferences(
				"googleGameService", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("notask", notAsk);
		editor.commit();
	}

	/**
	 * Defaults to false when nothing has been stored, for example on first launch.
	 */
	private boolean getFlag() {
		SharedPreferences sp = getActivity().getSharedPreferences(
				"googleGameService", Context.MODE_PRIVATE);
		return sp.getBoolean("notask", false);
	}

	/**
	 * Returns true whenever the permission is not yet granted, whether or not a dialog was shown,
	 * and false when it is already granted. Trace: the first call stores false and asks. After one
	 * denial, the rationale flag is true, so it stores true and asks again. After a denial with
	 * "don't ask again", the stored value is true and the rationale flag is false, so nothing is
	 * requested.
	 */
	boolean RequestPermission(String permission, int requestPermissionID) {
		Utils.LogI("Request Permission : " + permission);
		if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
			boolean notask = getFlag();
			boolean should = ActivityCompat.shouldShowRequestPermissionRationale(
					getActivity(), permission);
			Utils.LogD("KBGoogleService", notask + " : " + should);
			if (notask && !should) { // 拒绝禁止询问,说明我们正处于被拒绝禁止询问的状态:
				Utils.LogD("KBGoogleService","false...haveBeenClickNotAskAgain...");
			} else {
				setFlag(should); // 设置标记值:告诉别人.
				ActivityCompat.requestPermissions(getActivity(),
						new String[] { permission }, requestPermissionID);
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.v("KBGoogleService", "onRequestPermissionsResult : " + requestCode);
		// Only the account permission is handled; a denial or an empty result leaves the user
		// signed out and sends nothing to Unity.
		if (requestCode == Permission_Get_Account) {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {// 同意!
				LoginGameServices();
			} else if ((grantResults.length > 0)//拒绝了授权
					&& (grantResults[0] == PackageManager.PERMISSION_DENIED)) {

			}
		}

	}

	@Override
	public void handleMessage(Message message) {
		// Only the cases that take arguments read params; the others ignore message.obj.
		KMessageParams params = (KMessageParams) message.obj;

		switch (message.what) {
		case CALL_LoginGameServices:

			// Logs in at once only when the permission is already granted; otherwise login waits
			// for a granted result in onRequestPermissionsResult.
			if (!RequestPermission(Manifest.permission.GET_ACCOUNTS,
					Permission_Get_Account)) {
				LoginGameServices();
			}

			break;
		case CALL_LogoutGameServices:

			LogoutGameServices();
			break;
		case CALL_ShowLeaderboard:

			ShowLeaderboard();
			break;
		case CALL_ShowAchievements:

			ShowAchievements();
			break;
		case CALL_UnlockAchievement:

			UnlockAchievement(params.getString());
			break;
		case CALL_IncrementAchievement:

			IncrementAchievement(params.getString(0), params.getInt(1));
			break;
		case CALL_SubmitScore:

			SubmitScore(params.getString(0), params.getLong(1));
			break;
		case CALL_SubmitEvent:

			SubmitEvent(params.getString(), params.getInt(1));
			break;
		case CALL_ClaimQuestReward:

			ClaimQuestReward(params.getString());
			break;
		case CALL_LookUpQuest:

			LookUpQuest();
			break;
		case CALL_QuaryAvailableQuests:

			QuaryAvailableQuests();
			break;
		default:
			break;
		}
	}

	public void LoginGameServices() {
		if (gameServices != null) {
			gameServices.signIn();
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public void LogoutGameServices() {
		if (gameServices != null) {
			gameServices.signOut();
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public void ShowLeaderboard() {
		if (gameServices != null) {
			gameServices.showLeaderboardsRequested();
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	/**
	 * Returns false, after logging, when there is no GameServices to ask.
	 */
	public boolean IsSignInGameServices() {
		if (gameServices != null) {
			return gameServices.isSignedIn();
		}

		Utils.LogI("GameServices", "android native gameServices is null !");
		return false;
	}

	/**
	 * Returns "" when gameServices is null; the "-" value comes from GameServices when the player
	 * is not signed in.
	 */
	public String GetAccessToken() {
		if (gameServices != null) {
			return gameServices.GetAccessToken();
		}

		Utils.LogI("GameServices", "android native gameServices is null !");
		return "";
	}

	public void ShowAchievements() {
		if (gameServices != null) {
			gameServices.showAchievementsRequested();
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public void ResetAchievement(String id) {
	}

	public void ResetAchievements() {
	}

	public void ResetLeaderboard(String id) {
	}

	public void UnlockAchievement(String id) {
		if (gameServices != null) {
			gameServices.unlockAchievement(id);
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public void IncrementAchievement(String id, int numSteps) {
		if (gameServices != null) {
			gameServices.incrementAchievement(id, numSteps);
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public void SubmitScore(String id, long score) {
		if (gameServices != null) {
			gameServices.submitScore(id, score);
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}
	
	public void SubmitEvent(String eventId, int incrementAmount) {
		if (gameServices != null) {
			gameServices.submitEvent(eventId, incrementAmount);
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public String GetAccountName() {
		if (gameServices != null) {
			return gameServices.getAccountName();
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");

		return "";
	}

	public void ClaimQuestReward(String questId) {
		if (gameServices != null) {
			gameServices.ClaimQuestReward(questId);
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public void LookUpQuest() {
		if (gameServices != null) {
			gameServices.LookUpQuest();
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

	public void QuaryAvailableQuests() {
		if (gameServices != null) {
			gameServices.QueryAvailableQuests();
		} else
			Utils.LogI("GameServices", "android native gameServices is null !");
	}

}
