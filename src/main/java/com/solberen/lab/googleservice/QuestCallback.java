/*
 * Result callback that routes onResult by opType: Claim_Rewards goes to ClaimRewards,
 * Quary_Available to QueryAvailableQuests, and NONE or MAX_TYPE is logged as an error. The setters
 * store the quest id, API client and operation type on the instance before a result arrives.
 */
package com.solberen.lab.googleservice;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.solberen.lab.Utils;

public class QuestCallback implements ResultCallback {

	public enum OperationType {
		NONE,
		Claim_Rewards,
		Quary_Available,
		MAX_TYPE,
	}

	/**
	 * Because of this default, a callback whose type is never set is treated as a reward claim.
	 */
	private OperationType opType = OperationType.Claim_Rewards;

	private String questIdToClaim;
	private GoogleApiClient googleApiClient;
	
	public void SetClaimedQuestId(String id) {
		questIdToClaim = id;
	}
	
	public void SetGoogleApiClient(GoogleApiClient client) {
		googleApiClient = client;
	}
	
	public void SetOperationType(OperationType type) {
		opType = type;
	}

	@Override
	public void onResult(Result result) {
		Utils.LogD("QuestCallback", "QuestCallback:onResult");
		if (opType == OperationType.Claim_Rewards) {
			ClaimRewards(result);
		} else if (opType == OperationType.Quary_Available) {
			QueryAvailableQuests(result);
		} else {
			// NONE and MAX_TYPE end up here.
			Log.e("QuestCallback", "Type error");
		}
	}

	private void ClaimRewards(Result result) {
	}

	private void QueryAvailableQuests(Result result) {
		
	}
}
