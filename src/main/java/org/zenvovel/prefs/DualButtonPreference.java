/*
 * Preference row with two buttons in its widget layout, each running a Runnable supplied at
 * construction.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import resources.Layouts;
import resources.ViewIds;

final class DualButtonPreference extends BooleanPreference {
	private final Runnable firstAction;
	private final Runnable secondAction;

	DualButtonPreference(Context context, Runnable firstAction, Runnable secondAction) {
		// Null attributes, since this preference is built in code rather than inflated from XML.
		super(context, null);
		this.firstAction = firstAction;
		this.secondAction = secondAction;
		setWidgetLayoutResource(Layouts.dualButtonPreference);
	}

	private void onFirstButtonClick(View v) {
		firstAction.run();
	}

	private void onSecondButtonClick(View v) {
		secondAction.run();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Rows can be rebound to recycled views, so both listeners are set again on every bind.
		holder.findViewById(ViewIds.firstButton).setOnClickListener(this::onFirstButtonClick);
		holder.findViewById(ViewIds.secondButton).setOnClickListener(this::onSecondButtonClick);
	}
}
