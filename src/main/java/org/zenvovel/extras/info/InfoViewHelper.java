/*
 * Shows or clears a message in an InfoView that lives in the same RelativeLayout as the given
 * view, inflating it into that layout on first use. A view whose parent is any other kind of
 * layout is ignored.
 */
package org.zenvovel.extras.info;

import inforesources.InfoViewIds;
import inforesources.InfoViewLayouts;

import util.ViewFinder;

import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public abstract class InfoViewHelper {
	public static void showInfo(View v, String msg, Integer severity) {
		RelativeLayout root;
		ViewParent p = v.getParent();
		if (p instanceof RelativeLayout)
			root = (RelativeLayout) p;
		else
			return;
		// A non-null message finds the info view or inflates it and then looks it up by id; if
		// inflation still yields no such view, the message is dropped.
		if (msg != null) {
			InfoView info = (InfoView) ViewFinder.findOrCreate(root, InfoViewIds.infoViewId, () -> {
				View.inflate(root.getContext(), InfoViewLayouts.infoViewLayout, root);
				return (InfoView) ViewFinder.find(root, InfoViewIds.infoViewId);
			});
			if (info != null)
				info.displayMessage(msg, severity);
		} else {
			// A null message only hides an info view that already exists and is visible, posted to
			// the view's message queue; nothing is inflated in this case.
			InfoView info = (InfoView) ViewFinder.find(root, InfoViewIds.infoViewId);
			if (info != null && info.getVisibility() == View.VISIBLE)
				info.post(() -> info.setVisibility(View.GONE));
		}
	}
}
