package org.zenvovel.prefs;

import util.DeviceModel;

import util.ToolbarVisibility;

import app.reader.display.ReaderDisplaySettings;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Arrays;

import org.zenvovel.eink.EInkFacade;
import org.zenvovel.eink.EInkSettings;
import org.zenvovel.widget.AnimationType;

import scheme.ColorSchemeStore;

import device.ActivityState;
import device.SettingsStore;

import keys.KeyBindings;

import paging.PageTurningSettings;

import res.PrefsXml;

/**
 * Advanced text settings screen: device-specific switches, light control, sleep prevention and
 * page turning.
 */
public class AdvancedTextSettingsFragment extends BaseFragment {

	private void bindPageTurning() {
		final PageTurningSettings appSettings = PageTurningSettings.get(x1());
		final KeyBindings keyBindings = KeyBindings.get(x1());
		final PreferenceGroup group = U1();
		final SwitchPreferenceCompat enableKeys = (SwitchPreferenceCompat)group.O0("prefs:pageTurning:enableVolumeKeys");
		final SwitchPreferenceCompat invertKeys = (SwitchPreferenceCompat)group.O0("prefs:pageTurning:invertVolumeKeys");

		// Both switches are initialized from the volume-up binding only.
		enableKeys.N0(keyBindings.isBound(KeyEvent.KEYCODE_VOLUME_UP, false));
		invertKeys.N0("volumeKeyScrollForward".equals(keyBindings.getAction(KeyEvent.KEYCODE_VOLUME_UP, false)));

		// Shared by both switches. The two volume keys are always rebound together, either in
		// opposite directions or both to none, and invertKeys always gets the enableKeys flag.
		final Preference.OnPreferenceClickListener listener = pref -> {
			invertKeys.F0(enableKeys.M0());
			if (enableKeys.M0()) {
				if (invertKeys.M0()) {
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

		enableKeys.setOnPreferenceClickListener(listener);
		invertKeys.setOnPreferenceClickListener(listener);
		invertKeys.F0(enableKeys.M0());

		final EnumPreference animationEffect = (EnumPreference)group.O0("prefs:pageTurning:animationVisualEffect");
		final Preference animationSpeed = group.O0("prefs:pageTurning:animationSpeed");
		// The speed preference gets a false flag only for the none effect. An unknown value leaves
		// it as it was, and the change is still accepted.
		animationEffect.w0((pref, newValue) -> {
			try {
				animationSpeed.F0(AnimationType.valueOf((String)newValue) != AnimationType.none);
			} catch (Exception e) {
				// unknown value: the speed preference is left as is
			}
			return true;
		});

		final AnimationType[] animations;
		if (((ColorSchemeStore.Mode)ColorSchemeStore.get(x1()).mode.getEnum()).restrictsAnimations()) {
			// In this mode only these effects are offered.
			animations = new AnimationType[]{ AnimationType.none, AnimationType.wave, AnimationType.reverseWave };
		} else {
			animations = AnimationType.values();
		}

		// A stored effect that is not offered is shown as none. The stored setting itself is not
		// changed here.
		final AnimationType effective = Arrays.asList(animations).contains(appSettings.animation.getEnum()) ?
			(AnimationType)appSettings.animation.getEnum() : AnimationType.none;
		animationEffect.bindWithValue(appSettings.animation, animations, effective, animationType ->
			((AnimationType)animationType).stringResourceId
		);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		P1(PrefsXml.advancedTextSettings);

		final BooleanPreference muditaTextClarity = (BooleanPreference)b("prefs:advanced:muditaTextClarity");
		// The flag is true only on that device model.
		muditaTextClarity.F0(DeviceModel.current() == DeviceModel.MUDITA);
		muditaTextClarity.bind(EInkSettings.get(x1()).muditaTextClarity);

		final ActivityState activityState = ActivityState.get(x1());
		final BooleanPreference supportStylus = (BooleanPreference)U1().O0("prefs:device:supportStylus");
		final BooleanPreference showStylusPreview = (BooleanPreference)U1().O0("prefs:device:showStylusNavigationPreview");
		showStylusPreview.bind(activityState.showNavigationPreview);
		// The preview switch's flag follows stylus support, both here and on each change of the
		// support switch.
		showStylusPreview.F0(activityState.isStylusSupported());
		supportStylus.N0(activityState.isStylusSupported());
		supportStylus.w0((pref, newValue) -> {
			// The support switch is not bound to a setting, so its changes are written here as
			// TRUE or FALSE.
			activityState.supportStylus.setEnum(((Boolean)newValue) ?
				ToolbarVisibility.TRUE : ToolbarVisibility.FALSE
			);
			showStylusPreview.F0((Boolean)newValue);
			return true;
		});

		final ReaderDisplaySettings readerSettings = ReaderDisplaySettings.get(x1());
		final BooleanPreference useBookmarkColors = (BooleanPreference)U1().O0("prefs:advanced:useBookmarkColors");
		useBookmarkColors.bind(readerSettings.useBookmarkColors);

		final BooleanPreference screenBrightness = (BooleanPreference)U1().O0("prefs:advanced:enableScreenBrightnessControl");
		final BooleanPreference screenLight = (BooleanPreference)U1().O0("prefs:advanced:enableScreenLightControl");
		screenBrightness.bind(readerSettings.lightControl);
		screenLight.bind(readerSettings.lightControl);

		// Both switches share one setting and always get opposite flags from this value.
		final boolean usesEInkUpdates = EInkFacade.hasLightControl(x1());
		screenBrightness.F0(!usesEInkUpdates);
		screenLight.F0(usesEInkUpdates);

		final EnumPreference preventFromSleeping = (EnumPreference)U1().O0("prefs:advanced:preventFromSleeping");
		preventFromSleeping.bind(SettingsStore.get(x1()).preventFromSleeping, toolbarMode ->
			((SettingsStore.ToolbarMode)toolbarMode).stringResourceId
		);

		bindPageTurning();
	}
}
