package com.fenletix.packking.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An ImageView that reports android:state_checked, so selector drawables can switch image when
 * checked.
 */
public class CheckedImageView extends ImageView implements Checkable {
    boolean mFlgChecked = false;
    // use this when creating the selected drawable state arrays
    private static final int[] CHECKED_STATE_SET ={ android.R.attr.state_checked };

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * The extra slot is the one mergeDrawableStates fills; without it the merge would not fit in
     * the array.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // add 1 for the selected state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        //if the view is checked merge the CHECKED_STATE_SET to the drawable state
        if (isChecked()){
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return mFlgChecked;
    }

    @Override
    public void setChecked(boolean b) {
        mFlgChecked = b;
        // Rebuilds the drawable state through onCreateDrawableState, so the image updates at once.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        mFlgChecked = !mFlgChecked;
        refreshDrawableState();
    }
}
