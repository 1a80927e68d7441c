package app.config;

import android.content.Context;

import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * How taps on the page are taken: whether a tap turns the page (the tap zones) at all. The option
 * hands out an immutable snapshot of the stored values, so a reader checks one consistent state.
 */
public final class TapConfig {
	private static volatile TapConfig ourInstance;

	public final Option option;

	private TapConfig(Context context) {
		option = new Option(ContentConfigStore.getInstance(context).newBooleanSetting("Options", "TapZonesEnabled", true));
	}

	public static TapConfig forContext(Context context) {
		if (ourInstance == null) {
			synchronized (TapConfig.class) {
				if (ourInstance == null) {
					ourInstance = new TapConfig(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}

	public static final class Snapshot {
		public final boolean isTapEnabled;

		public Snapshot(boolean isTapEnabled) {
			this.isTapEnabled = isTapEnabled;
		}
	}

	public static final class Option {
		private final BooleanSetting tapEnabled;

		private Option(BooleanSetting tapEnabled) {
			this.tapEnabled = tapEnabled;
		}

		public Snapshot getValue() {
			return new Snapshot(tapEnabled.isEnabled());
		}

		public void setValue(Snapshot value) {
			tapEnabled.setEnabled(value.isTapEnabled);
		}
	}
}
