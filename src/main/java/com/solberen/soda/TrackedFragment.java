package com.solberen.soda;

import android.support.v4.app.Fragment;

/**
 * Fragment that reports its screen to Analytics, by class name, each time it is shown.
 */
public class TrackedFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		// Sent after super.onResume(), so every return to the screen reports it again.
		Analytics.sendScreen(getClass().getSimpleName(), getActivity());
	}
}
