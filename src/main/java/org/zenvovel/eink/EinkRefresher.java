package org.zenvovel.eink;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

/**
 * Clears the ghosting of an e-ink screen while an activity is reading: every REFRESH_PERIOD ms it
 * asks for a full refresh of the window, but only while the given condition holds (a book is
 * shown, no animation runs). create returns null where the screen is not driven as e-ink.
 */
public final class EinkRefresher {
	private static final long REFRESH_PERIOD = 60000;

	private final Activity activity;
	private final BooleanSupplier condition;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = this::onTick;
	private boolean released;

	private EinkRefresher(Activity activity, BooleanSupplier condition) {
		this.activity = activity;
		this.condition = condition;
	}

	public static EinkRefresher create(Activity activity, BooleanSupplier condition) {
		if (activity == null || !EinkFacade.usesEInkUpdates(activity)) {
			return null;
		}
		final EinkRefresher refresher = new EinkRefresher(activity, condition);
		refresher.handler.postDelayed(refresher.tick, REFRESH_PERIOD);
		return refresher;
	}

	private void onTick() {
		if (released || activity.isFinishing()) {
			return;
		}
		if (condition.getAsBoolean()) {
			final View decor = activity.getWindow().getDecorView();
			app.eink.EinkRefresher.refreshView(null, decor);
		}
		handler.postDelayed(tick, REFRESH_PERIOD);
	}

	/**
	 * Stops the refreshes; a released refresher is not used again.
	 */
	public void release() {
		released = true;
		handler.removeCallbacks(tick);
	}
}
