package com.solberen.soda;

import android.content.Context;
import android.util.Log;

/**
 * Resource ids by name ("layout/solberen_soda_account"), looked up under the package of the app
 * that runs the session; 0 when there is no such resource or no session.
 */
public class KR {
	private static final String TAG = "KR";

	public static int get(String typeAndName) {
		Context context;
		try {
			context = SolberenSession.getClientActivity();
		} catch (SolberenException e) {
			Log.e(TAG, "get(" + typeAndName + "): " + e.getMessage());
			// 0 is never a valid resource id, so callers can test for it.
			return 0;
		}
		// Needs "type/name". Without a slash, indexOf gives -1 and substring(0, -1) throws.
		int slash = typeAndName.indexOf('/');
		int id = context.getResources().getIdentifier(typeAndName.substring(slash + 1),
				typeAndName.substring(0, slash), context.getPackageName());
		if (id == 0) {
			Log.w(TAG, "no resource " + typeAndName);
		}
		return id;
	}
}
