package com.solberen.soda;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view open or shut by animating its bottom margin: a view with margin 0 (open) goes to
 * minus its height and is hidden at the end; a view with a negative margin (shut) goes to 0.
 */
public class ExpandCollapseAnimation extends Animation {
	private final View view;
	private final LinearLayout.LayoutParams params;
	private final int marginStart;
	private final int marginEnd;
	private final boolean visibleAfter;
	private boolean applied = false;

	public ExpandCollapseAnimation(View view, int duration) {
		setDuration(duration);
		this.view = view;
		// The view's parent must be a LinearLayout; any other layout params type makes this cast
		// throw.
		params = (LinearLayout.LayoutParams) view.getLayoutParams();
		marginStart = params.bottomMargin;
		// Any nonzero margin counts as shut, a positive one included, and animates to 0.
		visibleAfter = (marginStart != 0);
		// The height is read now, so the view must already be laid out. Example: height 120
		// collapses from 0 to -120.
		marginEnd = visibleAfter ? 0 : -view.getHeight();
		// Made visible at the start, so an opening view is seen as it grows.
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			// Example: from 0 to -120, time 0.5 gives -60.
			params.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
			view.requestLayout();
		} else if (!applied) {
			params.bottomMargin = marginEnd;
			view.requestLayout();
			if (!visibleAfter) {
				view.setVisibility(View.INVISIBLE);
			}
			applied = true;
		}
	}
}
