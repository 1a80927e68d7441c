/*
 * Measures as a LinearLayout whose width is capped at a dimension resource plus horizontal
 * padding; height is measured as given.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public final class BookInfoActionsLayout extends LinearLayout {
    public BookInfoActionsLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is added so the dimension is the content width. With 300px and 16px padding on
        // each side, EXACTLY 400 becomes EXACTLY 332.
        int maxWidth = getResources().getDimensionPixelSize(org.zenvovel.library.bookshelf.BookshelfDimens.bookInfoActionsWidth) + getPaddingLeft() + getPaddingRight();
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Caps the width at the configured size; an unspecified width becomes AT_MOST that size
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(mode != 0 ? Math.min(maxWidth, View.MeasureSpec.getSize(widthMeasureSpec)) : maxWidth, mode == 0 ? Integer.MIN_VALUE : mode), heightMeasureSpec);
    }
}
