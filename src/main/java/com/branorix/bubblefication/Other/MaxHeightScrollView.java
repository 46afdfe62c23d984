package com.branorix.bubblefication.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.branorix.bubblefication.R;

/**
 * A ScrollView that never grows taller than R.dimen.max_text_height.
 */
public class MaxHeightScrollView extends ScrollView {

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = (int) getResources().getDimension(R.dimen.max_text_height);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
