package com.solberen.soda;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solberen.soda.auth.AuthSource;

/**
 * Usage tracking. No analytics backend is used: each event and screen is written to the log.
 */
public class Analytics {
	static final String TAG = "Analytics";

	public static void sendEvent(String category, String action, String label, Context context) {
		// label is optional. Null leaves it out, e.g. "event Menu / Click".
		Log.i(TAG, "event " + category + " / " + action + (label != null ? " / " + label : ""));
	}

	public static void sendScreen(String screenName, Context context) {
		Log.i(TAG, "screen " + screenName);
	}

	/**
	 * Logs a click event for every tap on the view or any view inside it, named by the view's id.
	 * Touch listeners are used so the views' own click listeners stay as they are.
	 */
	public static void setViewOnClickTracker(View view, final String screenName, final Context context) {
		if (view == null) {
			return;
		}
		// Replaces any touch listener the view already had.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP counts, so each tap logs once and a cancelled touch logs nothing.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					sendEvent(screenName, "Click", idName(v), context);
				}
				// Returning false leaves the touch to the view, so its own click handling still
				// runs.
				return false;
			}
		});
		// Children added after this call get no tracker.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewOnClickTracker(group.getChildAt(i), screenName, context);
			}
		}
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return String.valueOf(v.getId());
		}
	}

	/**
	 * The network's name in event names; "" for none.
	 */
	public static String nameOf(AuthSource source) {
		if (source == null) {
			return "";
		}
		switch (source) {
			case FACEBOOK:
				return "Facebook";
			case GOOGLEPLUS:
				return "Google";
			default:
				return source.name();
		}
	}
}
