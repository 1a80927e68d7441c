/*
 * A ListView that caps its measured height at 80% of the screen height minus 180dp, never below
 * zero, while still respecting a smaller parent limit.
 */
package org.zenvovel.library.book;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ListView;

public class MaxHeightListView extends ListView {
    public MaxHeightListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int verticalUi = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 180f, getResources().getDisplayMetrics());
        // For example, a 2000px-tall screen at density 2 gives 1600 − 360 = 1240px.
        final int maxHeight = Math.max(0, (int) (displayMetrics.heightPixels * 0.8f) - verticalUi);
        final int adjustedHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
            ? maxHeight
            : Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
        // AT_MOST lets the list shrink below the cap when its items need less space.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
            adjustedHeightSpec, MeasureSpec.AT_MOST));
    }
}
