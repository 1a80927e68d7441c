package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.Supplier;

/**
 * View lookup helpers: views by id in an activity or below a view (typed by the caller's
 * context), lookups that insist on the view being there, and the activity that hosts a view.
 */
public abstract class ViewFinder {
	/**
	 * The view with the given id in the activity's content, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	/**
	 * The view with the given id at or below the given view, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, int id) {
		return (T) root.findViewById(id);
	}

	/**
	 * Same as {@link #find(Activity, int)}.
	 */
	public static <T extends View> T findView(Activity activity, int id) {
		return find(activity, id);
	}

	/**
	 * Same as {@link #find(View, int)}.
	 */
	public static <T extends View> T findChildView(View root, int id) {
		return find(root, id);
	}

	/**
	 * Like {@link #find(Activity, int)}, but the view must be there.
	 */
	public static <T extends View> T require(Activity activity, int id) {
		final T view = find(activity, id);
		if (view == null) {
			throw new IllegalStateException("No view with id 0x" + Integer.toHexString(id) + " in " + activity);
		}
		return view;
	}

	/**
	 * Like {@link #find(View, int)}, but the view must be there.
	 */
	public static <T extends View> T require(View root, int id) {
		final T view = find(root, id);
		if (view == null) {
			throw new IllegalStateException("No view with id 0x" + Integer.toHexString(id) + " below " + root);
		}
		return view;
	}

	/**
	 * The view with the given id below the root; when there is none, the factory is asked for it
	 * (it adds the view to the root and returns it).
	 */
	public static <T extends View> T findOrCreate(ViewGroup root, int id, Supplier<T> factory) {
		final T view = find(root, id);
		return view != null ? view : factory.get();
	}

	/**
	 * The activity whose window shows the view, or null (e.g. a view of a detached dialog).
	 */
	public static Activity findActivity(View view) {
		return view != null ? findActivity(view.getContext()) : null;
	}

	/**
	 * The activity that the context is or wraps, or null.
	 */
	public static Activity findActivity(Context context) {
		while (context != null) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			if (!(context instanceof ContextWrapper)) {
				return null;
			}
			final Context base = ((ContextWrapper) context).getBaseContext();
			if (base == context) {
				return null;
			}
			context = base;
		}
		return null;
	}
}
