package config;

import java.util.function.BooleanSupplier;

import device.DeviceModel;

/**
 * Process-wide UI flags that views read without a context. The application registers where the
 * monochrome flag comes from (its "MonochromeRendering" option) when it starts.
 */
public abstract class DefaultValues {
	private static volatile BooleanSupplier myMonochrome;

	public static void register(BooleanSupplier monochrome) {
		myMonochrome = monochrome;
	}

	/**
	 * False until a source is registered.
	 */
	public static boolean isMonochrome() {
		final BooleanSupplier monochrome = myMonochrome;
		return monochrome != null && monochrome.getAsBoolean();
	}

	/**
	 * The default of the "MonochromeRendering" option: on for grayscale e-ink screens, off for
	 * colour ones.
	 */
	public static boolean defaultMonochrome() {
		return isEinkDevice();
	}

	/**
	 * Whether this device's screen is e-ink.
	 */
	public static boolean isEinkDevice() {
		return DeviceModel.current().screenType() == DeviceModel.ScreenType.EINK;
	}
}
