/*
 * Handles clicks on the search toolbar of a plugin view. Back and forward step to the previous or
 * next result in a background ToggleTask, then refresh the toolbar when a step was taken. Close
 * clears the search, and goto returns the view to the position captured with this listener.
 */
package app.toolbar;

import app.resources.InfoViewIds;

import app.tasks.ToggleTask;

import android.view.View;

import org.geometerplus.fbreader.plugin.base.PluginView;

public final class ToolbarClickListener implements View.OnClickListener {
    private final PluginView view;
    private final PluginView.Position position;

    public ToolbarClickListener(PluginView view, PluginView.Position position) {
        this.view = view;
        this.position = position;
    }

    @Override
    public void onClick(View button) {
        int id = button.getId();
        if (id == InfoViewIds.backButton) {
            // doInBackground checks and steps. onPostExecute receives an Object and forwards it to
            // handleResult.
            new ToggleTask(view) {
                @Override
                protected void onPostExecute(Object result) {
                    handleResult((Boolean) result);
                }

                @Override
                protected Boolean doInBackground() {
                    if (view.canFindPrevious()) {
                        view.findPrevious();
                        return true;
                    }
                    return false;
                }

                protected void handleResult(Boolean succeeded) {
                    // The base onPostExecute still runs for every result, successful or not,
                    // before the toolbar refresh.
                    super.onPostExecute(succeeded);
                    if (succeeded) {
                        ToolbarHelper.refresh(view);
                    }
                }
            }.execute();
        } else if (id == InfoViewIds.forwardButton) {
            new ToggleTask(view) {
                @Override
                protected void onPostExecute(Object result) {
                    handleResult((Boolean) result);
                }

                @Override
                protected Boolean doInBackground() {
                    if (view.canFindNext()) {
                        view.findNext();
                        return true;
                    }
                    return false;
                }

                protected void handleResult(Boolean succeeded) {
                    super.onPostExecute(succeeded);
                    if (succeeded) {
                        ToolbarHelper.refresh(view);
                    }
                }
            }.execute();
        } else if (id == InfoViewIds.closeButton) {
            view.clearSearch();
        } else if (id == InfoViewIds.gotoButton) {
            // The position is the one the toolbar was shown for, fixed at construction.
            view.goToPosition(position);
        }
    }
}
