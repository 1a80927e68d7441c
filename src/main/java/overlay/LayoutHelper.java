package overlay;

import android.graphics.Rect;
import android.view.View;

import java.util.List;

import app.ui.popup.PopupHelper;

import org.zenvovel.text.view.PageInfo;
import org.zenvovel.widget.PageView;

/**
 * Places the selection popup of a page view next to the selected text: in one column, or in the
 * two-column view beside the column that holds the selection.
 */
public final class LayoutHelper {
	private LayoutHelper() {
	}

	public static void load(PageView view, List<Rect> regions, View.OnClickListener listener) {
		PopupHelper.showPopup(view, regions, listener);
	}

	public static void loadRange(PageView view, List<Rect> leftRegions, List<Rect> rightRegions, View.OnClickListener listener) {
		PopupHelper.showTwoColumnPopup(view, leftRegions, rightRegions, listener);
	}

	/**
	 * Lays a visible popup out again for the page's current selection, after the view's size changed.
	 */
	public static void refresh(PageView view, PageInfo page) {
		if (page != null) {
			PopupHelper.updateLayout(view, page.regions);
		}
	}
}
