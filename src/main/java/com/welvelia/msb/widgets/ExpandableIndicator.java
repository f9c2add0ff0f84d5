/*
 * Image view showing an expand or collapse arrow for the public expanded flag. On Lollipop and
 * later it swaps in an animated vector drawable and plays it; on older versions it shows a static
 * icon for the new state.
 */
package com.welvelia.msb.widgets;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.welvelia.msb.R;

public class ExpandableIndicator extends AppCompatImageView {
    public boolean expanded;

    public ExpandableIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getIconResource(boolean isExpanded) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return isExpanded
                    ? R.drawable.ic_volume_collapse_animation
                    : R.drawable.ic_volume_expand_animation;
        } else {
            return isExpanded
                    ? R.drawable.ic_volume_collapse
                    : R.drawable.ic_volume_expand;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Sets the initial icon from the expanded value at inflation time.
        setImageResource(getIconResource(expanded));
    }

    public void setExpanded(boolean isExpanded) {
        // An unchanged state returns early, so the animation is not replayed.
        if (isExpanded == expanded) return;
        expanded = isExpanded;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The animation for the previous state is the one that plays. Going to expanded uses
            // the expand animation.
            int resId = getIconResource(!isExpanded);
            // newDrawable gives a fresh instance, so each change starts its animation from the
            // beginning.
            AnimatedVectorDrawable icon = (AnimatedVectorDrawable) getContext().getDrawable(resId).getConstantState().newDrawable();
            setImageDrawable(icon);
            icon.start();
        } else
            setImageResource(getIconResource(isExpanded));

    }
}
