/*
 * Sizes and arranges views in code after inflation: it caps a scroll view's height to the visible
 * screen area, lays out grid tiles in centered rows, sizes icon-and-label items and colors them by
 * enabled state. fitScrollViewToScreen defers its work to the next pre-draw pass, when measured
 * sizes and screen positions are known, and uses sumVerticalOffsets to count the space that
 * surrounding views take. layoutInGrid calls sizeListItem for each tile, and applyEnabledTint uses
 * findFirstImageView. Both item helpers expect an icon in the first child and a TextView in the
 * second.
 */
package org.zenvovel.md;

import androidx.core.view.OneShotPreDrawListener;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;

import config.DefaultValues;

public abstract class MdLayoutUtils {
    /**
     * Loads the label declared for the application through the package manager, not from a string
     * resource id.
     */
    public static CharSequence getAppName(Context context) {
        final ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager());
    }

    /** Limits the height of a NestedScrollView so that it fits into the screen. */
    public static void fitScrollViewToScreen(final View rootView, final NestedScrollView scrollView, final View stickyBottomView) {
        // OneShotPreDrawListener runs the block once, just before the next draw, when layout has
        // finished and measured heights and screen positions are valid, and then removes itself,
        // so a later content change needs another call.
        OneShotPreDrawListener.add(rootView, () -> {
            // Skipped when the scroll view is hidden or empty, since the height limit below is
            // taken from its child at index 0.
            if (scrollView.isShown() && scrollView.getChildCount() != 0) {
                // Compute location of the top edge of rootView on the screen.
                final int[] scrollViewLoc = new int[2];
                // This is the top of rootView, not of the scroll view; index 1 holds the y
                // coordinate.
                rootView.getLocationOnScreen(scrollViewLoc);

                // Compute location of the bottom edge of the root of the view hierarchy on the screen.
                final View minRootView = rootView.getRootView();
                final int[] rootLoc = new int[2];
                minRootView.getLocationOnScreen(rootLoc);
                // Bottom of the window's root view in screen coordinates, the default lower limit
                // for the scroll view.
                int screenBottom = rootLoc[1] + minRootView.getHeight();

                // Also we must not get under stickyBottomView
                if (stickyBottomView != null && stickyBottomView.getVisibility() == View.VISIBLE) {
                    final int[] scrollViewLoc2 = new int[2];
                    stickyBottomView.getLocationOnScreen(scrollViewLoc2);
                    // The sticky view only lowers the limit when it sits below rootView's top, so
                    // a view placed above cannot make the height negative through this step.
                    if (scrollViewLoc2[1] > scrollViewLoc[1]) {
                        screenBottom = Math.min(screenBottom, scrollViewLoc2[1]);
                    }
                }

                // Compute required margin and padding from all intermediate objects
                final int verticalOffset = sumVerticalOffsets(rootView, scrollView);

                // Compute the maximum future height of scrollView.
                int newHeight = screenBottom - scrollViewLoc[1] - verticalOffset;
                // Clamped at zero so a layout already past the limit collapses the scroll view.
                // Example: screenBottom 1800, rootView top 200 and offsets 300 give 1800 - 200 -
                // 300 = 1300.
                newHeight = Math.max(0, newHeight);

                // We must not exceed the actual inner contents height inside scrollView
                final View child = scrollView.getChildAt(0);
                // The child's measured height is the full content height, so short content gets no
                // empty space: content 900 against room 1300 gives 900.
                final int childContentsHeight = child.getMeasuredHeight();
                newHeight = Math.min(childContentsHeight, newHeight);

                // Update height of scrollView if the new value differs.
                final ViewGroup.LayoutParams scrollViewLp = scrollView.getLayoutParams();
                // Params are reassigned only when the height changes, because setLayoutParams
                // requests another layout pass.
                if (scrollViewLp.height != newHeight) {
                    scrollViewLp.height = newHeight;
                    scrollView.setLayoutParams(scrollViewLp);
                }
            }
        });
    }

    /**
     * Depth-first pre-order search: returns the view itself if it is an ImageView, else the first
     * ImageView found among descendants in child order, or null when there is none.
     */
    private static ImageView findFirstImageView(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                final ImageView iv = findFirstImageView(vg.getChildAt(i));
                if (iv != null) {
                    return iv;
                }
            }
        }
        return null;
    }

    /**
     * Walks from the scroll view (passed as parent) up to rootView (passed as child). At each
     * ancestor it adds that ancestor's top and bottom padding, the measured heights of its visible
     * children except the one on the path, and the vertical margins of all its visible children.
     * The view passed as parent must lie inside the one passed as child. Example: rootView with
     * 16px top and bottom padding, a 100px title with 8px margins, and a scroll view without
     * margins gives 32 + 100 + 16 = 148.
     */
    private static int sumVerticalOffsets(View child, View parent) {
        int offset = 0;
        while (parent != child) {
            final ViewGroup parentViewGroup = (ViewGroup) parent.getParent();

            // Offset of intermediate parent.
            offset += parentViewGroup.getPaddingTop() + parentViewGroup.getPaddingBottom();

            // Offsets of intermediate parent's subviews.
            for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
                final View anotherChild = parentViewGroup.getChildAt(i);
                // GONE children take no space, so neither their height nor their margins count;
                // INVISIBLE ones still do.
                if (anotherChild.getVisibility() == View.GONE) {
                    continue;
                }
                // The view on the path is excluded from the height sum because it contains the
                // scroll view, whose height is what is being computed; its margins are still added
                // below.
                if (anotherChild != parent) {
                    offset += anotherChild.getMeasuredHeight();
                }

                final ViewGroup.LayoutParams lp = anotherChild.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                    offset += marginLp.topMargin + marginLp.bottomMargin;
                }
            }

            // Moves one level up toward rootView.
            parent = parentViewGroup;
        }
        return offset;
    }

    /**
     * Arranges visible children of a grid layout in rows, centering an incomplete row.
     */
    public static void layoutInGrid(final GridLayout layout,
                                    int totalWidth,
                                    int maxColumnWidth,
                                    int minRowHeight,
                                    int maxColumns,
                                    int horizontalMargin,
                                    int verticalMargin,
                                    int iconSizePx,
                                    int minHeightPx,
                                    float textSizePx) {
        // 1. Calculate total number of non-hidden items in the grid
        int totalItems = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getVisibility() != View.GONE) {
                totalItems++;
            }
        }
        // Treated as at least one item, so the divisions below never divide by zero when every
        // child is GONE.
        totalItems = Math.max(totalItems, 1);

        // 2. Determine number of columns and rows
        final int cols = Math.max(maxColumns, 1);
        // Columns never exceed the visible item count: 2 items with maxColumns 4 give 2 columns,
        // so no row is left half empty.
        final int columns = Math.min(totalItems, cols);
        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows.
        final int rows = Math.max(1, (totalItems + columns - 1) / columns);

        // 3. Calculate actual max width per column
        final int colWidth = Math.min(maxColumnWidth, Math.max(1, totalWidth / columns - horizontalMargin * 2));

        // 4. Make the grid wrap its content and center it horizontally
        {
            // With a wrap-content width, the grid can be centered by the CENTER_HORIZONTAL
            // gravity, which is set only when the parent uses LinearLayout params. The params
            // object is changed in place and then set again so the change takes effect.
            final ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
            }
            layout.setLayoutParams(params);
        }

        // ==== 5. Reset cell specs of all children ====
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Specs are cleared for every child, GONE ones included, before the counts change, so
            // no spec still refers to a cell of the previous arrangement.
            final GridLayout.LayoutParams lp = (GridLayout.LayoutParams) layout.getChildAt(i).getLayoutParams();
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
            lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
            layout.getChildAt(i).setLayoutParams(lp);
        }

        // ==== 6. Set new column & row count for the grid ====
        layout.setColumnCount(columns * 2);
        layout.setRowCount(rows);

        // ==== 7. Apply layout params with different offset depending on row and items in row ====
        int visibleIndex = 0;
        // Every child, GONE or not, gets the same width, margins and minimum height, but only
        // visible children get explicit cells.
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View child = layout.getChildAt(i);
            final GridLayout.LayoutParams tileParams = (GridLayout.LayoutParams) child.getLayoutParams();
            tileParams.width = colWidth;
            tileParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            child.setMinimumHeight(minRowHeight);
            tileParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            tileParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
            tileParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);

            if (child.getVisibility() != View.GONE) {
                // visibleIndex counts only non-GONE children, so hidden ones leave no gap in the
                // arrangement.
                final int row = visibleIndex / columns;       // current row
                final int rowItems = Math.min(columns, totalItems - row * columns); // num items in this row
                // Example with 3 columns and 7 items: the last row holds 1 item, so remainingSpan
                // is 2, and that tile starts at grid column 2 of 6 and spans columns 2 and 3, the
                // middle of the row.
                final int remainingSpan = columns - rowItems;                  // offset that centers an incomplete row
                final int colOffset = remainingSpan + (visibleIndex % columns) * 2; // cumulative offset for this column

                tileParams.columnSpec = GridLayout.spec(colOffset, 2);
                tileParams.rowSpec = GridLayout.spec(row, 1);

                visibleIndex++;
            }

            child.setLayoutParams(tileParams);
            // Icons and labels are sized after the tile's params are set; sizeListItem leaves the
            // tile alone unless it is a ViewGroup with a TextView as its second child.
            sizeListItem(child, iconSizePx, minHeightPx, textSizePx);
        }

        // ==== 8. Request relayout ====
        layout.requestLayout();
    }

    /**
     * Enabled items take their color from the enabledColor theme attribute and disabled ones from
     * themeAttrI. Alpha is reset to 1 on the item, icon and label, so the disabled look comes from
     * color alone and not from fading.
     */
    public static void applyEnabledTint(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(1f);

        final int attrId = enabled ? MdThemeAttrs.enabledColor : MdThemeAttrs.themeAttrI;
        final int color = MdThemeUtils.resolveColorAttr(view.getContext(), attrId);

        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;

            // The first child holds the icon
            if (group.getChildCount() > 0) {
                // The search starts at the first child, which may be the ImageView itself or a
                // container that holds it.
                final ImageView iconView = findFirstImageView(group.getChildAt(0));
                if (iconView != null) {
                    iconView.setAlpha(1f);
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));
                }
            }
            // The second child holds the label
            if (group.getChildCount() > 1) {
                final Object child = group.getChildAt(1);
                if (child instanceof TextView) {
                    final TextView tv = (TextView) child;
                    tv.setAlpha(1f);
                    // In monochrome mode the label keeps the enabled color even when the item is
                    // disabled, so only the icon color changes.
                    tv.setTextColor(DefaultValues.isMonochrome() ? MdThemeUtils.resolveColorAttr(view.getContext(), MdThemeAttrs.enabledColor) : color);
                }
            }
        }
    }

    /**
     * Sets the ImageView in child 0 to a square of drawableSize pixels and gives the TextView in
     * child 1 a wrap-content height, a minimum height and a text size. Views of any other shape
     * are left unchanged, and a first child that is not an ImageView keeps its size while the
     * label is still sized.
     */
    public static void sizeListItem(View rootView, int drawableSize, int minRowHeight, float textSize) {
        if (!(rootView instanceof ViewGroup)) {
            return;
        }
        final ViewGroup group = (ViewGroup) rootView;
        if (group.getChildCount() >= 2 && group.getChildAt(1) instanceof TextView) {
            final View drawableChild = group.getChildAt(0);
            if (drawableChild instanceof ImageView) {
                final ViewGroup.LayoutParams iconLP = drawableChild.getLayoutParams();
                iconLP.width = drawableSize;
                iconLP.height = drawableSize;
                drawableChild.setLayoutParams(iconLP);
            }

            final ViewGroup.LayoutParams labelLP = group.getChildAt(1).getLayoutParams();
            labelLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            final TextView tv = (TextView) group.getChildAt(1);
            tv.setMinimumHeight(minRowHeight);
            tv.setLayoutParams(labelLP);
            // COMPLEX_UNIT_PX takes textSize as raw pixels, not scaled by density or font scale.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
