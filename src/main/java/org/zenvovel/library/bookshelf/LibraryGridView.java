/*
 * A RecyclerView grid whose span count comes either from a fixed column count or from the width
 * divided by a column width. While numColumns is -1, each measure pass and each setColumnWidth
 * call recompute the span count. A positive setNumColumns value fixes the span count. The layout
 * manager must be a GridLayoutManager.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class LibraryGridView extends FastScrollRecyclerView {
    /**
     * -1 means columns are derived from the width.
     */
    private int numColumns = -1;
    private int columnWidth = 180;

    public LibraryGridView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        if (this.numColumns == -1) {
            int maxWidth = MeasureSpec.getSize(widthSpec);
            if (maxWidth > 0) {
                int width = maxWidth - (getPaddingLeft() + getPaddingRight());
                GridLayoutManager layout = (GridLayoutManager) getLayoutManager();
                // Example: 1000px wide with 20px padding on each side and 180px columns gives
                // 960/180 = 5 spans; anything narrower than one column still gives 1.
                layout.setSpanCount(Math.max(1, width/columnWidth));
            }
        }

    }

    public void setColumnWidth(int width) {
        numColumns = -1;
        columnWidth = width;
        int maxWidth = getWidth();
        if (maxWidth > 0) {
            int width2 = maxWidth - (getPaddingLeft() + getPaddingRight());
            GridLayoutManager layout = (GridLayoutManager) getLayoutManager();
            layout.setSpanCount(Math.max(1, width2/columnWidth));
        }
    }

    public void setNumColumns(int n) {
        numColumns = n;
        // Zero or a negative value leaves the span count unchanged, and onMeasure then stops
        // recomputing it unless n is -1.
        if(n > 0) {
            GridLayoutManager layout = (GridLayoutManager) getLayoutManager();
            layout.setSpanCount(n);
        }
    }

     @Override
     public GridLayoutManager getLayoutManager() {
         return (GridLayoutManager) super.getLayoutManager();
     }
}
