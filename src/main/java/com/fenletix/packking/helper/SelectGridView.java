/*
 * A GridView that starts in multiple-choice mode when built by its one- or two-argument
 * constructor, and that measures all its rows instead of scrolling when its height is
 * wrap_content.
 */
package com.fenletix.packking.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class SelectGridView extends GridView {

    public SelectGridView(Context context) {
        super(context);
        setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
    }

    public SelectGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
    }

    public SelectGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrap_content, let the grid take the full height of all its rows
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Shifting by two keeps the size within the 30 bits a measure spec leaves beside its
            // mode, and AT_MOST with that bound lets the grid report its full content height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
