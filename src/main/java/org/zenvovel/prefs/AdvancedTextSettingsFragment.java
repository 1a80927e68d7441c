/*
 * Builds the advanced reading settings screen by loading its preference XML and binding each
 * switch or list to a settings object, so values are read from and written to those objects rather
 * than to shared preferences. Visibility is decided per device: the text clarity switch depends on
 * the device model, the stylus preview switch on stylus support, and the brightness and light
 * switches on what the e-ink layer reports. bindPageTurning runs last and maps two volume-key
 * switches onto key bindings. It also limits the animation effects to a smaller set in e-ink theme
 * mode.
 */
package org.zenvovel.prefs;

import device.DeviceModel;

import ui.ToolbarVisibility;

import app.reader.display.ReaderDisplaySettings;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Arrays;

import org.zenvovel.eink.EinkFacade;
import org.zenvovel.eink.EinkSettings;
import org.zenvovel.widget.AnimationType;

import themes.ColorSchemeStore;

import device.ActivityState;
import settings.SettingsStore;

import reader.KeyBindings;

import paging.PageTurningSettings;

import res.PrefsXml;

public class AdvancedTextSettingsFragment extends BaseFragment {

	/**
	 * Must run after the XML is loaded, because every preference here is looked up by key and cast
	 * without a null check.
	 */
	private void bindPageTurning() {
		final PageTurningSettings appSettings = PageTurningSettings.get(requireContext());
		final KeyBindings keyBindings = KeyBindings.get(requireContext());
		final PreferenceGroup group = getPreferenceScreen();
		final SwitchPreferenceCompat enableKeys = (SwitchPreferenceCompat)group.findPreference("prefs:pageTurning:enableVolumeKeys");
		final SwitchPreferenceCompat invertKeys = (SwitchPreferenceCompat)group.findPreference("prefs:pageTurning:invertVolumeKeys");

		// The switch state is derived from the bindings, not stored: keys count as enabled when
		// volume up has an action bound.
		enableKeys.setChecked(keyBindings.isBound(KeyEvent.KEYCODE_VOLUME_UP, false));
		// Inversion is read from volume up alone; volume up bound to scroll forward means
		// inverted.
		invertKeys.setChecked("volumeKeyScrollForward".equals(keyBindings.getAction(KeyEvent.KEYCODE_VOLUME_UP, false)));

		// One listener serves both switches. By the time it runs, the library has already toggled
		// the clicked switch, so isChecked() reads the new state. Unchecked invert sends down to
		// forward and up to backward. Checked invert swaps them. Disabling writes "none" to both
		// keys.
		final Preference.OnPreferenceClickListener listener = pref -> {
			invertKeys.setVisible(enableKeys.isChecked());
			if (enableKeys.isChecked()) {
				if (invertKeys.isChecked()) {
					keyBindings.bindAction(KeyEvent.KEYCODE_VOLUME_DOWN, false, "volumeKeyScrollBackward");
					keyBindings.bindAction(KeyEvent.KEYCODE_VOLUME_UP, false, "volumeKeyScrollForward");
				} else {
					keyBindings.bindAction(KeyEvent.KEYCODE_VOLUME_DOWN, false, "volumeKeyScrollForward");
					keyBindings.bindAction(KeyEvent.KEYCODE_VOLUME_UP, false, "volumeKeyScrollBackward");
				}
			} else {
				keyBindings.bindAction(KeyEvent.KEYCODE_VOLUME_DOWN, false, "none");
				keyBindings.bindAction(KeyEvent.KEYCODE_VOLUME_UP, false, "none");
			}
			return true;
		};

		// These listeners are set before BaseFragment wraps every click listener in
		// onActivityCreated, so clicks here also collapse other inline controls.
		enableKeys.setOnPreferenceClickListener(listener);
		invertKeys.setOnPreferenceClickListener(listener);
		invertKeys.setVisible(enableKeys.isChecked());

		final EnumPreference animationEffect = (EnumPreference)group.findPreference("prefs:pageTurning:animationVisualEffect");
		final Preference animationSpeed = group.findPreference("prefs:pageTurning:animationSpeed");
		// The change listener is registered before bindWithValue below, because that call fires it
		// once and so sets the initial visibility of the speed slider.
		animationEffect.setOnPreferenceChangeListener((pref, newValue) -> {
			try {
				animationSpeed.setVisible(AnimationType.valueOf((String)newValue) != AnimationType.none);
			} catch (Exception e) {
				// unknown value: the speed preference is left as is
			}
			return true;
		});

		final AnimationType[] animations;
		// In e-ink theme mode only three effects are listed. Every other mode offers the full
		// enum.
		if (((ColorSchemeStore.ThemeMode)ColorSchemeStore.instanceFor(requireContext()).themeOption.getEnum()).isEink()) {
			// In this mode only these effects are offered.
			animations = new AnimationType[]{ AnimationType.none, AnimationType.wave, AnimationType.reverseWave };
		} else {
			animations = AnimationType.values();
		}

		// A stored effect outside the offered list is shown as none. For example, when only none,
		// wave and reverseWave are offered, any other stored effect shows as none. bindWithValue
		// records this as an override, and the stored setting keeps its old value until the user
		// picks one.
		final AnimationType effective = Arrays.asList(animations).contains(appSettings.animation.getEnum()) ?
			(AnimationType)appSettings.animation.getEnum() : AnimationType.none;
		animationEffect.bindWithValue(appSettings.animation, animations, effective, animationType ->
			((AnimationType)animationType).stringResourceId
		);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		// Must come first, since every findPreference below depends on the loaded screen.
		addPreferencesFromResource(PrefsXml.advancedTextSettings);

		final BooleanPreference muditaTextClarity = (BooleanPreference)findPreference("prefs:advanced:muditaTextClarity");
		muditaTextClarity.setVisible(DeviceModel.current() == DeviceModel.MUDITA);
		muditaTextClarity.bind(EinkSettings.getInstance(requireContext()).textClarity);

		final ActivityState activityState = ActivityState.get(requireContext());
		final BooleanPreference supportStylus = (BooleanPreference)getPreferenceScreen().findPreference("prefs:device:supportStylus");
		final BooleanPreference showStylusPreview = (BooleanPreference)getPreferenceScreen().findPreference("prefs:device:showStylusNavigationPreview");
		showStylusPreview.bind(activityState.showNavigationPreview);
		// The preview switch is shown only while a stylus is supported, and the change listener
		// keeps that in step.
		showStylusPreview.setVisible(activityState.isStylusSupported());
		supportStylus.setChecked(activityState.isStylusSupported());
		supportStylus.setOnPreferenceChangeListener((pref, newValue) -> {
			// The boolean switch is written as a tri-state enum, using only its TRUE and FALSE
			// values.
			activityState.supportStylus.setEnum(((Boolean)newValue) ?
				ToolbarVisibility.TRUE : ToolbarVisibility.FALSE
			);
			showStylusPreview.setVisible((Boolean)newValue);
			return true;
		});

		final ReaderDisplaySettings readerSettings = ReaderDisplaySettings.instanceFor(requireContext());
		final BooleanPreference useBookmarkColors = (BooleanPreference)getPreferenceScreen().findPreference("prefs:advanced:useBookmarkColors");
		useBookmarkColors.bind(readerSettings.useBookmarkColors);

		final BooleanPreference screenBrightness = (BooleanPreference)getPreferenceScreen().findPreference("prefs:advanced:enableScreenBrightnessControl");
		final BooleanPreference screenLight = (BooleanPreference)getPreferenceScreen().findPreference("prefs:advanced:enableScreenLightControl");
		screenBrightness.bind(readerSettings.allowBrightnessAdjustment);
		// Both switches are bound to the same setting, and the two lines below make exactly one of
		// them visible.
		screenLight.bind(readerSettings.allowBrightnessAdjustment);

		final boolean usesEInkUpdates = EinkFacade.hasBrightness();
		screenBrightness.setVisible(!usesEInkUpdates);
		screenLight.setVisible(usesEInkUpdates);

		final EnumPreference preventFromSleeping = (EnumPreference)getPreferenceScreen().findPreference("prefs:advanced:preventFromSleeping");
		preventFromSleeping.bind(SettingsStore.get(requireContext()).keepScreenOn, toolbarMode ->
			((SettingsStore.ToolbarMode)toolbarMode).stringResourceId
		);

		// Runs after the preferences above are bound, so the page-turning lookups find an already
		// loaded screen.
		bindPageTurning();
	}
}
