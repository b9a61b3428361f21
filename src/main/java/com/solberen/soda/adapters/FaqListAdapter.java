/*
 * Binds FAQ items to rows whose answer expands or collapses when the question is tapped. Each
 * inflated row gets one ViewHolder, stored as the row's tag and reused when the row is recycled.
 * getView points the holder at the current position and restores the expanded state from the
 * item's selected flag. A tap logs an analytics event and runs the holder's animation, which flips
 * that flag in the shared list before animating, so a recycled row redraws in its latest state.
 */
package com.solberen.soda.adapters;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.soda.Analytics;
import com.solberen.soda.ExpandCollapseAnimation;
import com.solberen.soda.KR;
import com.solberen.soda.models.FaqItem;

import java.util.List;

public class FaqListAdapter extends ArrayAdapter<FaqItem> {
    /**
     * Per-row cache of the question and answer views; position is -1 until getView binds it and is
     * rewritten on each bind, so the click listener always acts on the row currently shown.
     */
    private class ViewHolder {
        TextView qTv;
        TextView aTv;
        int position = -1;

        /**
         * Sets the answer's layout without animation on every bind: expanded rows get a zero
         * bottom margin and a visible answer, collapsed rows a bottom margin of Integer.MIN_VALUE
         * and an invisible answer; then the flag and colours are synced.
         */
        void initializeViewState(boolean expanded) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)aTv.getLayoutParams();
            if (expanded) {
                params.bottomMargin = 0;
                aTv.setVisibility(View.VISIBLE);
            } else {
                params.bottomMargin = Integer.MIN_VALUE;
                aTv.setVisibility(View.INVISIBLE);
            }
            setViewState(expanded);
        }

        /**
         * Writes the state into the FaqItem itself, so it survives view recycling, then marks the
         * question selected and paints its parent dark gray when expanded, light gray when
         * collapsed.
         */
        void setViewState(boolean expanded) {
            list.get(position).setSelected(expanded);
            qTv.setSelected(expanded);
            View v = (View)qTv.getParent();
            if (expanded) {
                v.setBackgroundColor(getContext().getResources().getColor(KR.get("color/solberen_soda_darkgray")));
            } else {
                v.setBackgroundColor(getContext().getResources().getColor(KR.get("color/solberen_soda_lightgray")));
            }
        }

        void startAnimation(final ViewGroup parent) {
            //Only start a new animation if the answer view has none, or has one that has neither started nor ended
            Animation animation = aTv.getAnimation();
            if (animation != null)  {
                if (animation.hasStarted() || animation.hasEnded()) {
                    return;
                }
            }
            // The direction comes from the model, not the view: an item not yet selected expands,
            // a selected one collapses.
            boolean expand = !list.get(position).isSelected();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)aTv.getLayoutParams();
            if (expand) {
                // Before expanding, the bottom margin is set to minus the answer's height, e.g.
                // -120 for a 120-pixel answer; collapsing keeps the current margin.
                params.bottomMargin = -aTv.getHeight();
            }
            // The model and colours take the target state before the animation starts.
            setViewState(expand);
            //Create animation
            animation = new ExpandCollapseAnimation(aTv, DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // After the animation, the list scrolls to this row; parent is cast to ListView,
                // so the adapter must back a ListView.
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((ListView) parent).smoothScrollToPosition(position);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            //Run animation
            aTv.startAnimation(animation);
        }
    }

    /**
     * The same list handed to ArrayAdapter, kept so selected flags can be read and written by
     * position.
     */
    private List<FaqItem> list;
    private final int DURATION = 350;

    public FaqListAdapter(Context context, int resource, List<FaqItem> list) {
        super(context, resource, list);
        this.list = list;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        final FaqItem item = getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(KR.get("layout/solberen_soda_faq_listitem"), null);
            viewHolder.qTv = (TextView) convertView.findViewById(KR.get("id/solberen_soda_faq_q_textView"));
            viewHolder.aTv = (TextView) convertView.findViewById(KR.get("id/solberen_soda_faq_a_textView"));
            // The listener is attached only once per inflated row; it reads the row's current
            // position from the holder for analytics, and animates through the holder.
            viewHolder.qTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is labelled by row position, e.g. the row at position 3 sends
                    // "Question3".
                    Analytics.sendEvent("FAQ", "Show", "Question" + String.valueOf(viewHolder.position), getContext());
                    viewHolder.startAnimation(parent);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.position = position;
        // Question and answer render their HTML markup, while the content descriptions get the raw
        // strings, markup included.
        viewHolder.qTv.setText(Html.fromHtml(item.getQuestion()));
        viewHolder.qTv.setContentDescription(item.getQuestion());
        viewHolder.aTv.setText(Html.fromHtml(item.getAnswer()));
        viewHolder.aTv.setContentDescription(item.getAnswer());
        viewHolder.aTv.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.initializeViewState(list.get(position).isSelected());
        return convertView;
    }

}
