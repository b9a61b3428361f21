package com.solberen.soda;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * List screen on a layout of its own: subclasses set mList, mListContainer and mProgressContainer
 * in onCreateView, and setListShownNoAnimation switches between the list and the progress view.
 */
public class CustomListFragment extends TrackedFragment {
	/**
	 * Id given to the layout's empty view; the list shows it while it has no items.
	 */
	static final int INTERNAL_EMPTY_ID = 0x00ff0001;

	protected ListView mList;
	protected View mListContainer;
	protected View mProgressContainer;
	/**
	 * Starts false, so a first call with false changes nothing and the layout's own visibility
	 * stands until true is passed.
	 */
	protected boolean mListShown;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View emptyView = view.findViewById(INTERNAL_EMPTY_ID);
		// mList must already be set by onCreateView, which runs before this; otherwise no empty
		// view is linked.
		if (mList != null && emptyView != null) {
			mList.setEmptyView(emptyView);
		}
	}

	/**
	 * Shows the list (true) or the progress view (false) at once.
	 */
	public void setListShownNoAnimation(boolean shown) {
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			// Both containers must be set before the first call that changes state.
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.GONE);
		}
	}
}
