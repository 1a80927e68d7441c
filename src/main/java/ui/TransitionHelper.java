package ui;

import android.view.View;
import android.view.ViewParent;

import org.zenvovel.eink.EinkFacade;

/**
 * Shows and hides panels with a short animation: a fade, and with slide set also a move from or
 * to the nearer vertical edge of the parent (by the view's height). On e-ink screens the change is
 * immediate. The end action, when given, runs once the view has its final state.
 */
public abstract class TransitionHelper {
	private static final long DURATION = 200;

	public static void animateIn(View view, boolean slide, Runnable onEnd) {
		view.animate().cancel();
		view.setVisibility(View.VISIBLE);
		if (!animates(view)) {
			view.setAlpha(1);
			view.setTranslationY(0);
			runEnd(onEnd);
			return;
		}
		view.setAlpha(0);
		view.setTranslationY(slide ? edgeOffset(view) : 0);
		view.animate().alpha(1).translationY(0).setDuration(DURATION).withEndAction(() -> runEnd(onEnd)).start();
	}

	public static void animateOut(View view, boolean slide, Runnable onEnd) {
		view.animate().cancel();
		if (!animates(view) || view.getVisibility() != View.VISIBLE) {
			hideNow(view);
			runEnd(onEnd);
			return;
		}
		view.animate().alpha(0).translationY(slide ? edgeOffset(view) : 0).setDuration(DURATION).withEndAction(() -> {
			hideNow(view);
			runEnd(onEnd);
		}).start();
	}

	private static boolean animates(View view) {
		return view.isAttachedToWindow() && !EinkFacade.usesEInkUpdates(view.getContext());
	}

	private static void hideNow(View view) {
		view.setVisibility(View.GONE);
		view.setAlpha(1);
		view.setTranslationY(0);
	}

	/**
	 * Upwards for a view in the upper half of its parent, downwards otherwise.
	 */
	private static float edgeOffset(View view) {
		final ViewParent parent = view.getParent();
		final int parentHeight = parent instanceof View ? ((View) parent).getHeight() : 0;
		final int centre = (view.getTop() + view.getBottom()) / 2;
		return centre < parentHeight / 2 ? -view.getHeight() : view.getHeight();
	}

	private static void runEnd(Runnable onEnd) {
		if (onEnd != null) {
			onEnd.run();
		}
	}
}
