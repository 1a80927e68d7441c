/*
 * Shows, repositions and hides an action popup that lives inside the page view's parent and is
 * found by a fixed id. The two show methods post to the page view, inflate the popup if needed,
 * wire its buttons, set RelativeLayout rules from the given regions and make it visible. hidePopup
 * and updateLayout act only on a popup that is already visible. placeVertically puts the popup
 * above the regions, else below them, else centered.
 */
package app.ui.popup;

import infoview.InfoViewDimens;
import infoview.InfoViewIds;
import infoview.InfoViewLayouts;

import util.ViewFinder;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.util.List;

import org.zenvovel.widget.PageView;

public abstract class PopupHelper {
    private static View inflatePopup(View textView) {
        final ViewParent parent = textView.getParent();
        // A parent other than a RelativeLayout returns null, which makes both show methods do
        // nothing. The lambda inflates the layout into the parent and then looks the popup up by
        // id.
        if (!(parent instanceof RelativeLayout)) {
            return null;
        }
        final RelativeLayout layout = (RelativeLayout) parent;
        return ViewFinder.findOrCreate(layout, InfoViewIds.popup, () -> {
            View.inflate(layout.getContext(), InfoViewLayouts.popup, layout);
            return ViewFinder.require(layout, InfoViewIds.popup);
        });
    }

    private static View getPopup(View textView) {
        final ViewParent parent = textView.getParent();
        // Unlike inflatePopup, this accepts any View parent and only looks the popup up; it never
        // inflates one.
        if (parent instanceof View) {
            return ViewFinder.find((View) parent, InfoViewIds.popup);
        }
        return null;
    }

    public static void hidePopup(View textView) {
        final View popup = getPopup(textView);
        if (popup != null && popup.getVisibility() == View.VISIBLE) {
            // The visibility change runs as a posted message on the UI thread.
            popup.post(() -> {
                popup.setVisibility(View.GONE);
            });
        }
    }

    public static boolean isPopupVisible(View textView) {
        final View popup = getPopup(textView);
        return popup != null && popup.getVisibility() == View.VISIBLE;
    }

    private static void layoutTwoColumns(View popup, View textView, List<Rect> leftRegions, List<Rect> rightRegions) {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // margin holds the popup width, and sideMargin centers the popup inside half of the view;
        // for example, width 1080 and popup width 400 give (540 - 400) / 2 = 70.
        final int margin = textView.getContext().getResources().getDimensionPixelSize(InfoViewDimens.popupWidth);
        final int sideMargin = (textView.getWidth() / 2 - margin) / 2;
        if (leftRegions.isEmpty() && rightRegions.isEmpty()) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else if (rightRegions.isEmpty()) {
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (Rect r : leftRegions) {
                top = Math.min(top, r.top);
                bottom = Math.max(bottom, r.bottom);
            }
            placeVertically(params, textView, top, bottom);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = sideMargin;
        } else if (leftRegions.isEmpty()) {
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (Rect r : rightRegions) {
                top = Math.min(top, r.top);
                bottom = Math.max(bottom, r.bottom);
            }
            placeVertically(params, textView, top, bottom);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = sideMargin;
        } else {
            // With both columns present, the span runs from the left column's highest top to the
            // right column's lowest bottom. A popup placed above aligns left, one placed below
            // aligns right, and a centered one is also centered horizontally.
            int top = Integer.MAX_VALUE;
            for (Rect r : leftRegions) {
                top = Math.min(top, r.top);
            }
            int bottom = Integer.MIN_VALUE;
            for (Rect r : rightRegions) {
                bottom = Math.max(bottom, r.bottom);
            }
            final Placement placement = placeVertically(params, textView, top, bottom);
            switch (placement) {
                case top:
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.leftMargin = sideMargin;
                    break;
                case bottom:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.rightMargin = sideMargin;
                    break;
                case center:
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break;
            }
        }
        popup.setLayoutParams(params);
    }

    private static void layoutSingleColumn(View popup, View textView, List<Rect> regions) {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // One column is always centered horizontally, and with no regions the popup is centered
        // vertically too.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (regions.isEmpty()) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (Rect r : regions) {
                top = Math.min(top, r.top);
                bottom = Math.max(bottom, r.bottom);
            }
            placeVertically(params, textView, top, bottom);
        }
        popup.setLayoutParams(params);
    }

    private enum Placement {top, bottom, center}

    private static Placement placeVertically(RelativeLayout.LayoutParams params, View textView, int top, int bottom) {
        final Resources res = textView.getContext().getResources();
        final int margin = res.getDimensionPixelSize(InfoViewDimens.popupMargin);
        final int popupHeight = res.getDimensionPixelSize(InfoViewDimens.popupHeight);

        final int bottomFreeHeight = textView.getHeight() - bottom;
        // Each side must fit the popup plus a margin on both sides; with margin 16 and height 200,
        // top must exceed 232. The space above wins when both fit, and if neither fits the popup
        // is centered and may cover the regions.
        final boolean shouldPlaceTop = top > 2 * margin + popupHeight;
        final boolean shouldPlaceBottom = bottomFreeHeight > 2 * margin + popupHeight;

        if (shouldPlaceTop) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The popup's lower edge sits one margin above the regions: top 300 gives topMargin
            // 84, so the popup spans 84 to 284.
            params.topMargin = top - popupHeight - margin;
            return Placement.top;
        } else if (shouldPlaceBottom) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = bottomFreeHeight - popupHeight - margin;
            return Placement.bottom;
        } else {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            return Placement.center;
        }
    }

    private static void bindButtons(PageView pageView, View popup, View.OnClickListener listener) {
        final View popupHideButton = ViewFinder.require(popup, InfoViewIds.hideButton);
        // The hide button is enabled only while the page view reports a page turn.
        popupHideButton.setEnabled(pageView.isPageTurning());
        popupHideButton.setOnClickListener(v -> hidePopup(pageView));

        for (int id : new int[]{
                InfoViewIds.previousPageButton,
                InfoViewIds.nextPageButton,
                InfoViewIds.primaryButton,
                InfoViewIds.secondaryButton
        }) {
            final View button = ViewFinder.require(popup, id);
            // Only the two page buttons follow canTurnPage; all four buttons share the caller's
            // listener.
            if (id == InfoViewIds.previousPageButton ||
                    id == InfoViewIds.nextPageButton) {
                button.setEnabled(pageView.canTurnPage());
            }
            button.setOnClickListener(listener);
        }
    }

    public static void showPopup(PageView pageView, List<Rect> regions, View.OnClickListener listener) {
        // The posted work runs on the UI thread. Focus is requested only after the popup is made
        // visible.
        pageView.post(() -> {
            final View popup = inflatePopup(pageView);
            if (popup == null) {
                return;
            }

            bindButtons(pageView, popup, listener);
            layoutSingleColumn(popup, pageView, regions);

            popup.setVisibility(View.VISIBLE);
            popup.requestFocus();
        });
    }

    public static void showTwoColumnPopup(PageView pageView, List<Rect> leftRegions, List<Rect> rightRegions, View.OnClickListener listener) {
        pageView.post(() -> {
            final View popup = inflatePopup(pageView);
            if (popup == null) {
                return;
            }

            bindButtons(pageView, popup, listener);
            layoutTwoColumns(popup, pageView, leftRegions, rightRegions);

            popup.setVisibility(View.VISIBLE);
            popup.requestFocus();
        });
    }

    public static void updateLayout(View textView, List<Rect> regions) {
        View popup = getPopup(textView);
        if (popup != null && popup.getVisibility() == View.VISIBLE) {
            // This always uses the single-column rules, even if the popup was shown with two
            // columns.
            popup.post(() -> layoutSingleColumn(popup, textView, regions));
        }
    }
}
