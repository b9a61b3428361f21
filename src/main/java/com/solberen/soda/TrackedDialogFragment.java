package com.solberen.soda;

import android.support.v4.app.DialogFragment;

/**
 * DialogFragment that reports its screen to Analytics, by class name, each time it is shown.
 */
public class TrackedDialogFragment extends DialogFragment {

	@Override
	public void onResume() {
		super.onResume();
		// The simple class name, so each subclass reports as its own screen, once per resume.
		Analytics.sendScreen(getClass().getSimpleName(), getActivity());
	}
}
