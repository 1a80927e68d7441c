package org.zenvovel.widget;

import app.frontlight.StringRes;

/**
 * Reader page turn animations
 */
public enum AnimationType {
	none(StringRes.animation_none),
	curl(StringRes.animation_curl),
	slide(StringRes.animation_slide),
	slideOldStyle(StringRes.animation_slide_old_style),
	shift(StringRes.animation_shift),
	wave(StringRes.animation_wave),
	reverseWave(StringRes.animation_reverse_wave),
	;

	public int stringResourceId;

	AnimationType(final int stringResourceId) {
		this.stringResourceId = stringResourceId;
	}

	/**
	 * True for both wave directions, so callers can treat wave and reverseWave alike.
	 */
	public boolean isWave() {
		return this == wave || this == reverseWave;
	}

	/**
	 * True when pages turn at once, with no frames in between.
	 */
	public boolean isInstant() {
		return this == none;
	}
}
