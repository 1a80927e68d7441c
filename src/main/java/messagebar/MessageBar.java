package messagebar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import config.DefaultValues;

/**
 * The app's snackbar: a bar at the bottom of a host view with a message and up to two actions.
 * It goes away after its duration, on a tap (unless that is turned off), or when dismissed. An
 * action "with confirmation" asks first: its first tap shows the question in place of the
 * message, the second runs it. The bars shown in an activity can be hidden or tested together.
 */
public class MessageBar {
	private static final Map<Activity, List<MessageBar>> ourShown = new WeakHashMap<>();

	private final Activity myActivity;
	private final ViewGroup myHost;
	private final LinearLayout myBar;
	private final TextView myMessage;
	private final LinearLayout myActions;
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final Runnable myDismissTask = this::dismiss;
	private boolean myDismissOnTap = true;
	private int myDuration;
	private boolean myShown;

	public MessageBar(Activity activity, ViewGroup host) {
		myActivity = activity;
		myHost = host;
		final float density = activity.getResources().getDisplayMetrics().density;
		final int padding = Math.round(12 * density);
		final boolean monochrome = DefaultValues.isMonochrome();

		myBar = new LinearLayout(activity);
		myBar.setOrientation(LinearLayout.HORIZONTAL);
		myBar.setGravity(Gravity.CENTER_VERTICAL);
		myBar.setPadding(padding, padding / 2, padding, padding / 2);
		final GradientDrawable background = new GradientDrawable();
		background.setColor(monochrome ? Color.WHITE : 0xFF323232);
		if (monochrome) {
			background.setStroke(Math.max(1, Math.round(density)), Color.BLACK);
		}
		myBar.setBackground(background);
		myBar.setClickable(true);
		myBar.setOnClickListener(v -> {
			if (myDismissOnTap) {
				dismiss();
			}
		});

		myMessage = new TextView(activity);
		myMessage.setTextColor(monochrome ? Color.BLACK : Color.WHITE);
		myMessage.setPadding(0, padding / 2, padding, padding / 2);
		myBar.addView(myMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		myActions = new LinearLayout(activity);
		myActions.setOrientation(LinearLayout.HORIZONTAL);
		myBar.addView(myActions, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
		));
	}

	/**
	 * Hides every bar shown in the activity.
	 */
	public static void hideAll(Activity activity) {
		final List<MessageBar> bars;
		synchronized (ourShown) {
			final List<MessageBar> shown = ourShown.get(activity);
			bars = shown != null ? new ArrayList<>(shown) : new ArrayList<>();
		}
		for (MessageBar bar : bars) {
			bar.dismiss();
		}
	}

	/**
	 * Whether a bar is shown in the activity.
	 */
	public static boolean isShowing(Activity activity) {
		synchronized (ourShown) {
			final List<MessageBar> shown = ourShown.get(activity);
			return shown != null && !shown.isEmpty();
		}
	}

	public void setDismissOnTap(boolean dismissOnTap) {
		myDismissOnTap = dismissOnTap;
	}

	public void setText(CharSequence text) {
		myMessage.setText(text);
	}

	public TextView getMessageView() {
		return myMessage;
	}

	/**
	 * How long the bar stays, in milliseconds; 0 or less keeps it until it is dismissed.
	 */
	public void setDuration(int duration) {
		myDuration = duration;
	}

	/**
	 * Size of the message and action texts, in scaled pixels.
	 */
	public void setTextSize(int size) {
		myMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		for (int i = 0; i < myActions.getChildCount(); ++i) {
			((TextView) myActions.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	public void setTypeface(Typeface typeface) {
		myMessage.setTypeface(typeface);
		for (int i = 0; i < myActions.getChildCount(); ++i) {
			((TextView) myActions.getChildAt(i)).setTypeface(typeface, Typeface.BOLD);
		}
	}

	/**
	 * Adds an action that runs on its first tap.
	 */
	public void setAction(int labelRes, Runnable action) {
		addAction(labelRes, v -> action.run());
	}

	/**
	 * Adds an action that asks first: the first tap shows the question (questionRes) as the
	 * message, a second tap on the action runs it.
	 */
	public void setConfirmedAction(int labelRes, int questionRes, Runnable action) {
		final boolean[] asked = { false };
		addAction(labelRes, v -> {
			if (asked[0]) {
				action.run();
				return;
			}
			asked[0] = true;
			myMessage.setText(questionRes);
			// The user gets the bar's time again to answer.
			restartTimer();
		});
	}

	private void addAction(int labelRes, View.OnClickListener listener) {
		final TextView button = new TextView(myActivity);
		button.setText(labelRes);
		button.setAllCaps(true);
		button.setTypeface(myMessage.getTypeface(), Typeface.BOLD);
		button.setTextColor(DefaultValues.isMonochrome() ? Color.BLACK : 0xFF80CBC4);
		final int padding = Math.round(12 * myActivity.getResources().getDisplayMetrics().density);
		button.setPadding(padding, padding / 2, 0, padding / 2);
		button.setClickable(true);
		button.setOnClickListener(listener);
		myActions.addView(button);
		if (myActions.getChildCount() > 1) {
			// Two actions leave the message no room beside them: it goes above them, full width.
			myBar.setOrientation(LinearLayout.VERTICAL);
			myMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams) myActions.getLayoutParams()).gravity = Gravity.END;
		}
	}

	public void show() {
		if (myShown || myHost == null || myActivity.isFinishing()) {
			return;
		}
		myShown = true;
		myHost.addView(myBar, layoutParams());
		synchronized (ourShown) {
			List<MessageBar> shown = ourShown.get(myActivity);
			if (shown == null) {
				shown = new ArrayList<>();
				ourShown.put(myActivity, shown);
			}
			shown.add(this);
		}
		restartTimer();
	}

	public void dismiss() {
		myHandler.removeCallbacks(myDismissTask);
		if (!myShown) {
			return;
		}
		myShown = false;
		myHost.removeView(myBar);
		synchronized (ourShown) {
			final List<MessageBar> shown = ourShown.get(myActivity);
			if (shown != null) {
				shown.remove(this);
			}
		}
	}

	private void restartTimer() {
		myHandler.removeCallbacks(myDismissTask);
		if (myShown && myDuration > 0) {
			myHandler.postDelayed(myDismissTask, myDuration);
		}
	}

	private ViewGroup.LayoutParams layoutParams() {
		final int width = ViewGroup.LayoutParams.MATCH_PARENT;
		final int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (myHost instanceof FrameLayout) {
			return new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
		}
		if (myHost instanceof RelativeLayout) {
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			return params;
		}
		if (myHost instanceof LinearLayout) {
			return new LinearLayout.LayoutParams(width, height);
		}
		return new ViewGroup.MarginLayoutParams(width, height);
	}
}
