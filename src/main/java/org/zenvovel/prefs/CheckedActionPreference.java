/*
 * Builds a preference row with a switch and two clickable areas. Toggling the switch asks the
 * validator before the stored state changes, and clicks on the row or its areas run one of the two
 * supplied actions. The checked flag lives only in this object and is pushed into the switch each
 * time the row is bound.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import res.PrefsIds;
import res.Layouts;

final class CheckedActionPreference extends Preference {
	interface ToggleValidator {
		boolean accept(boolean checked);
	}

	private boolean checked;
	private final ToggleValidator validator;
	private final Runnable primaryAction;
	private final Runnable secondaryAction;

	CheckedActionPreference(
		Context context,
		boolean checked,
		ToggleValidator validator,
		Runnable primaryAction,
		Runnable secondaryAction
	) {
		super(context);
		this.checked = checked;
		this.validator = validator;
		this.primaryAction = primaryAction;
		this.secondaryAction = secondaryAction;
		setWidgetLayoutResource(Layouts.checked_action_preference);
		setOnPreferenceClickListener(preference -> onPreferenceClicked(preference));
	}

	/**
	 * The listener is cleared before setChecked so that restoring the stored state does not fire
	 * onSwitchChanged again.
	 */
	private void bindSwitch(SwitchCompat switchView) {
		switchView.setOnCheckedChangeListener(null);
		switchView.setChecked(checked);
		switchView.setOnCheckedChangeListener((button, value) -> onSwitchChanged(switchView, button, value));
	}

	/**
	 * When the validator rejects the new value, the switch is rebound to the old checked state,
	 * visually undoing the toggle.
	 */
	private void onSwitchChanged(SwitchCompat switchView, CompoundButton button, boolean value) {
		if (validator.accept(value)) {
			checked = value;
		} else {
			bindSwitch(switchView);
		}
	}

	/**
	 * Returning true marks the click as handled.
	 */
	private boolean onPreferenceClicked(Preference preference) {
		primaryAction.run();
		return true;
	}

	private void onPrimaryRowClick(View view) {
		primaryAction.run();
	}

	private void onSecondaryRowClick(View view) {
		secondaryAction.run();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		bindSwitch((SwitchCompat)holder.findViewById(PrefsIds.toggle_switch));
		holder.findViewById(PrefsIds.primary_area).setOnClickListener(view -> onPrimaryRowClick(view));
		holder.findViewById(PrefsIds.secondary_area).setOnClickListener(view -> onSecondaryRowClick(view));
	}

}
