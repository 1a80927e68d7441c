/*
 * On e-ink screens, restyles a progress bar by swapping in custom indeterminate and level
 * drawables of one colour; on other screens the bar is returned untouched. A null bar, such as
 * when the lookup id is missing from the view tree, passes through as null.
 */
package app.actions;

import android.view.View;
import android.widget.ProgressBar;

import org.zenvovel.eink.EinkSettings;

public abstract class ProgressBarTinter {
    public static ProgressBar tint(ProgressBar progressBar) {
        return applyTint(progressBar, -16777216);
    }

    private static ProgressBar applyTint(ProgressBar progressBar, int tintColor) {
        if (progressBar == null) {
            return null;
        }
        if (EinkSettings.getInstance(progressBar.getContext()).eInkScreen.isEnabled()) {
            float density = progressBar.getResources().getDisplayMetrics().density;
            // The instanceof checks reuse drawables set by an earlier call, so calling again only
            // updates the colour.
            if (!(progressBar.getIndeterminateDrawable() instanceof DotsProgressDrawable)) {
                progressBar.setIndeterminateDrawable(new DotsProgressDrawable(density));
            }
            ((DotsProgressDrawable) progressBar.getIndeterminateDrawable()).setColor(tintColor);
            if (!(progressBar.getProgressDrawable() instanceof LevelProgressDrawable)) {
                progressBar.setProgressDrawable(new LevelProgressDrawable(density));
            }
            ((LevelProgressDrawable) progressBar.getProgressDrawable()).setPaintColor(tintColor);
        }
        return progressBar;
    }

    /**
     * Looks up the bar by id across the whole hierarchy from the root view, not just below the
     * given view.
     */
    public static View tintIn(View view) {
        return tint((ProgressBar) view.getRootView().findViewById(ViewIds.viewIdC));
    }

    public static View applyTintIn(View view, int tintColor) {
        return applyTint((ProgressBar) view.getRootView().findViewById(ViewIds.viewIdC), tintColor);
    }
}
