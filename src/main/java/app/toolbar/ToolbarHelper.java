/*
 * Manages a search toolbar panel that sits beside a plugin view in its parent layout. show runs on
 * the view's thread: it finds or inflates the panel, tags it with the position, wires all four
 * buttons to one listener, updates them and makes the panel visible. refresh re-evaluates the
 * buttons after navigation, and hide clears the tagged position on the view and hides the panel.
 * Button states are computed in a background ValueTask and applied in its onPostExecute.
 */
package app.toolbar;

import app.resources.InfoViewIds;
import app.resources.InfoViewLayouts;

import app.tasks.ValueTask;

import util.ViewFinder;

import android.util.Pair;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import org.geometerplus.fbreader.plugin.base.PluginView;

public abstract class ToolbarHelper {
    /**
     * Works only when the anchor's parent is a RelativeLayout, and inflates the panel there on
     * first use; any other parent gives null.
     */
    private static View findToolbar(View anchor) {
        ViewParent parent = anchor.getParent();
        if (!(parent instanceof RelativeLayout)) {
            return null;
        }
        RelativeLayout root = (RelativeLayout) parent;
        // inflates the panel into the parent layout when it is not there yet
        return ViewFinder.findOrCreate(root, InfoViewIds.panel, () -> {
            View.inflate(root.getContext(), InfoViewLayouts.panel, root);
            return ViewFinder.find(root, InfoViewIds.panel);
        });
    }

    /**
     * Only looks up an existing panel, so hide and refresh do nothing before the first show.
     */
    private static View findParentView(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            return ViewFinder.find(parentView, InfoViewIds.panel);
        }
        return null;
    }

    public static void hide(View anchor) {
        View toolbar = findParentView(anchor);
        // 0 is View.VISIBLE; a panel that is not showing is left alone.
        if (toolbar == null || toolbar.getVisibility() != 0) {
            return;
        }

        if (anchor instanceof PluginView) {
            Object tag = toolbar.getTag();
            if (tag instanceof PluginView.Position) {
                PluginView view = (PluginView) anchor;
                PluginView.Position stored = (PluginView.Position) tag;
                // Clears the position that show stored as the panel's tag.
                view.clearPosition(stored);
            }
        }
        // 8 is View.GONE, posted so the change runs on the panel's thread.
        toolbar.post(() -> toolbar.setVisibility(8));
    }

    public static void show(PluginView view, PluginView.Position position) {
        view.post(() -> {
            View toolbar = findToolbar(view);
            if (toolbar == null) {
                return;
            }

            ToolbarClickListener listener = new ToolbarClickListener(view, position);

            // The tag is read back by hide and by updateButtons.
            toolbar.setTag(position);
            int[] buttonIds = new int[] {
                InfoViewIds.backButton,
                InfoViewIds.closeButton,
                InfoViewIds.forwardButton,
                InfoViewIds.gotoButton
            };
            // One listener serves all four buttons and tells them apart by id.
            for (int id : buttonIds) {
                ViewFinder.find(toolbar, id).setOnClickListener(listener);
            }

            updateButtons(toolbar, view);
            toolbar.setVisibility(0);
        });
    }

    private static void updateButtons(View toolbar, PluginView view) {
        new ValueTask() {
            @Override
            protected void onPostExecute(Object result) {
                applyResult((Pair) result);
            }

            @Override
            protected Pair doInBackground() {
                // Both availability queries run on the background thread.
                return new Pair<>(view.canFindPrevious(), view.canFindNext());
            }

            protected void applyResult(Pair buttons) {
                ViewFinder.find(toolbar, InfoViewIds.backButton).setEnabled((Boolean) buttons.first);
                ViewFinder.find(toolbar, InfoViewIds.forwardButton).setEnabled((Boolean) buttons.second);
                // Goto is enabled only when the current page differs from the tagged one. Any
                // failure here, such as a missing tag, leaves goto as it was.
                try {
                    PluginView.Position tagPosition = (PluginView.Position) toolbar.getTag();
                    PluginView.Position currentPosition = view.getPosition();
                    ViewFinder.find(toolbar, InfoViewIds.gotoButton).setEnabled(tagPosition.pageIndex != currentPosition.pageIndex);
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    public static void refresh(PluginView view) {
        View toolbar = findParentView(view);
        // Only a visible panel is refreshed, and the update is posted to its thread.
        if (toolbar != null && toolbar.getVisibility() == 0) {
            toolbar.post(() -> updateButtons(toolbar, view));
        }
    }
}
