/*
 * Switches the inkBook display into a fast refresh mode for animations and back again through the
 * SDK. beginAnimation records the current mode, tries RAPID and then A2, and returns the state
 * that endAnimation needs, or null when neither mode could be set. endAnimation restores the
 * recorded mode and then asks for a cleaner refresh. Every SDK call is wrapped in a catch of
 * Throwable, so failures are logged and never propagate.
 */
package org.zenvovel.eink;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import inkbook.InkBookSdk;
import inkbook.RefreshMode;

public abstract class InkBookRefresh {
	private static final String TAG = "FBReader.EInk";

	static final class AnimationState {
		final Activity activity;
		final RefreshMode previousMode;

		AnimationState(Activity activity, RefreshMode previousMode) {
			this.activity = activity;
			this.previousMode = previousMode;
		}
	}

	static AnimationState beginAnimation(Activity activity) {
		// PART is assumed when the mode cannot be read or comes back null.
		RefreshMode previousMode = RefreshMode.PART;

		try {
			final RefreshMode currentMode = InkBookSdk.api.getMode(activity);
			if (currentMode != null) {
				previousMode = currentMode;
			}
		} catch (Throwable e) {
			Log.w(TAG, "Cannot read the current inkBOOK refresh mode; assuming PART", e);
		}

		try {
			final InkBookSdk.Api sdk = InkBookSdk.api;
			final RefreshMode targetMode;
			if (sdk.setRapidMode(activity)) {
				targetMode = RefreshMode.RAPID;
			} else if (sdk.setA2Mode(activity)) {
				targetMode = RefreshMode.A2;
			} else {
				Log.w(TAG, "inkBOOK SDK has no usable animation refresh mode");
				return null;
			}
			Log.d(TAG, "Using inkBOOK SDK: " + targetMode + " animation mode enabled (previous: " + previousMode + ")");

			return new AnimationState(activity, previousMode);
		} catch (Throwable e) {
			Log.w(TAG, "inkBOOK SDK animation update is unavailable", e);
			return null;
		}
	}

	static void endAnimation(View view, AnimationState state) {
		try {
			final boolean restored;
			// RAPID and A2 are restored with their own setters; any other mode, including the
			// assumed PART, goes to setDefaultMode.
			switch (state.previousMode) {
				case RAPID:
					restored = InkBookSdk.api.setRapidMode(state.activity);
					break;
				case A2:
					restored = InkBookSdk.api.setA2Mode(state.activity);
					break;
				default:
					restored = InkBookSdk.api.setDefaultMode(state.activity);
					break;
			}
			if (!restored) {
				Log.w(TAG, "inkBOOK SDK could not restore " + state.previousMode + " mode");
			}

			final InkBookSdk.Api sdk = InkBookSdk.api;
			// Short-circuit: a full refresh is requested only if the quality refresh returns
			// false.
			final boolean qualityRequested = sdk.requestQualityRefresh(view) || sdk.requestFullRefresh(state.activity);
			Log.d(TAG, "Using inkBOOK SDK: restored " + state.previousMode
					+ " mode; quality refresh " + (qualityRequested ? "requested" : "unavailable"));
		} catch (Throwable e) {
			Log.w(TAG, "Cannot finish inkBOOK SDK animation update", e);
		}
	}

	static boolean requestFullRefresh(Activity activity) {
		try {
			// False means the SDK refused or threw, and the caller gets no refresh.
			final boolean requested = InkBookSdk.api.requestFullRefresh(activity);
			if (!requested) {
				Log.w(TAG, "inkBOOK SDK could not request a full refresh");
			}
			return requested;
		} catch (Throwable e) {
			Log.w(TAG, "inkBOOK SDK full refresh is unavailable", e);
			return false;
		}
	}
}
