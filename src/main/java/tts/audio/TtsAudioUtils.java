/*
 * Decides whether speech can start for an activity: the activity must be alive, some audio output
 * must exist, and TtsBookState must report it is available; only the last failure shows a dialog.
 * hasAudioOutput checks system features first and lists attached output devices only when neither
 * feature is reported, by handing a lazy Supplier to hasOutputRoute.
 */
package tts.audio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.theme.ThemeButtons;
import org.zenvovel.tts.tts.TtsBookState;

import java.util.function.Predicate;
import java.util.function.Supplier;

public abstract class TtsAudioUtils {
	public static boolean isReadyToSpeak(Activity activity) {
		// A finishing or destroyed activity, or a missing output, returns false without any
		// dialog.
		if (activity.isFinishing() || activity.isDestroyed() || !hasAudioOutput(activity)) {
			return false;
		}
		if (TtsBookState.getInstance(activity).isAvailable()) {
			return true;
		}
		showMissingTtsDialog(activity);
		return false;
	}

	public static boolean hasAudioOutput(final Context ctx) {
		PackageManager packageManager = ctx.getPackageManager();
		PackageManager packageManager2 = packageManager;
		// Fails fast with NullPointerException when no package manager is returned.
		Objects.requireNonNull(packageManager2);
		Predicate packageFeaturePredicate = new PackageFeaturePredicate(packageManager2);
		return hasOutputRoute(packageFeaturePredicate, new Supplier() {
			@Override // java.util.function.Supplier
			public final Object get() {
				// AudioManager.getDevices exists only from API 23, so older systems report no
				// devices.
				if (Build.VERSION.SDK_INT < 23) {
					return new int[0];
				}
				try {
					AudioManager audioManager = (AudioManager) ctx.getSystemService("audio");
					if (audioManager == null) {
						return new int[0];
					}
					AudioDeviceInfo[] devices = audioManager.getDevices(2);
					int[] typeCodes = new int[devices.length];
					for (int i = 0; i < devices.length; i++) {
						typeCodes[i] = devices[i].getType();
					}
					return typeCodes;
				} catch (RuntimeException unused) {
					return new int[0];
				}
			}
		});
	}

	// true when a system feature or one of the listed output device types is present
	static boolean hasOutputRoute(Predicate predicate, Supplier supplier) {
		if (!predicate.test("android.hardware.audio.output") && !predicate.test("android.hardware.bluetooth")) {
			int[] types = (int[]) supplier.get();
			int length = types.length;
			int i = 0;
			while (i < length) {
				int type = types[i];
				// Each device type is checked against two accepted sets; for types {1, 3} the
				// first is skipped and 3 returns true, while an empty array returns false.
				if (type == 3 || type == 4 || type == 5 || type == 6 || type == 8 || type == 7 || type == 9 || type == 10 || type == 11 || type == 12) {
					return true;
				}
				if (type != 19 && type != 22 && type != 23 && type != 26 && type != 27 && type != 29 && type != 30) {
					i++;
				} else {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	static AlertDialog showMissingTtsDialog(Activity activity) {
		AlertDialog alertDialog = new MonochromeDialogBuilder(activity).setTitle(StringResIds.stringIdLowerM).setMessage(StringResIds.stringIdLowerL).setPositiveButton(android.R.string.ok, null).create();
		// Button styling waits for onShow, since AlertDialog creates its buttons only when it is
		// shown.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override // android.content.DialogInterface.OnShowListener
			public final void onShow(DialogInterface dialogInterface) {
				ThemeButtons.styleDialogButton(activity, alertDialog, 16);
			}
		});
		alertDialog.show();
		return alertDialog;
	}
}
