package device;

import android.os.Build;

import java.util.Locale;

/**
 * The device the app runs on, recognised once from the build's manufacturer, brand and model, with
 * the kind of screen it has. Devices not in the list are OTHER with an LCD screen.
 */
public enum DeviceModel {
	MUDITA(ScreenType.EINK, "mudita", ""),
	BIGME_OTHER(ScreenType.EINK, "bigme", ""),
	INKBOOK_RK3566_MONOCHROME(ScreenType.EINK, "inkbook", "rk3566"),
	INKBOOK_EREADER(ScreenType.EINK, "inkbook", ""),
	INKBOOK_COLOR_EREADER(ScreenType.EINK_COLOR, "inkbook", "color"),
	ONYX_LIVINGSTONE(ScreenType.EINK, "onyx", "livingstone"),
	ONYX_GOCOLOR7(ScreenType.EINK_COLOR, "onyx", "gocolor7"),
	BOOX(ScreenType.EINK, "onyx", ""),
	VIWOODS_AIPAPER_READER(ScreenType.EINK, "viwoods", "aipaper"),
	VIWOODS_OTHER(ScreenType.EINK, "viwoods", ""),
	INKPALMPLUS_EREADER(ScreenType.EINK, "moaan", "inkpalm"),
	NOOK12(ScreenType.EINK, "barnesandnoble", "bnrv1300"),
	NOOK(ScreenType.EINK, "barnesandnoble", ""),
	XIAOMI_MI_A3(ScreenType.LCD, "xiaomi", "mi a3"),
	OTHER(ScreenType.LCD, "", "");

	public enum ScreenType {
		LCD, EINK, EINK_COLOR
	}

	private static volatile DeviceModel ourCurrent;

	private final ScreenType myScreenType;
	private final String myMaker;
	private final String myModelPart;

	DeviceModel(ScreenType screenType, String maker, String modelPart) {
		myScreenType = screenType;
		myMaker = maker;
		myModelPart = modelPart;
	}

	public static DeviceModel current() {
		if (ourCurrent == null) {
			ourCurrent = detect();
		}
		return ourCurrent;
	}

	public static DeviceModel get() {
		return current();
	}

	public static DeviceModel getInstance() {
		return current();
	}

	/**
	 * The maker must equal the manufacturer or the brand; a model part, when given, must occur in
	 * the model name or the hardware name (the chip of an inkBOOK). The first match in declaration order wins, so a colour inkBOOK is checked
	 * before the plain one.
	 */
	private static DeviceModel detect() {
		final String manufacturer = lower(Build.MANUFACTURER);
		final String brand = lower(Build.BRAND);
		final String model = lower(Build.MODEL);
		final String hardware = lower(Build.HARDWARE);
		DeviceModel plainMatch = null;
		for (DeviceModel candidate : values()) {
			if (candidate == OTHER) {
				continue;
			}
			if (!candidate.myMaker.equals(manufacturer) && !candidate.myMaker.equals(brand)) {
				continue;
			}
			if (candidate.myModelPart.isEmpty()) {
				if (plainMatch == null) {
					plainMatch = candidate;
				}
			} else if (model.contains(candidate.myModelPart) || hardware.contains(candidate.myModelPart)) {
				return candidate;
			}
		}
		return plainMatch != null ? plainMatch : OTHER;
	}

	private static String lower(String value) {
		return value == null ? "" : value.toLowerCase(Locale.ROOT);
	}

	public ScreenType screenType() {
		return myScreenType;
	}

	public boolean isBoox() {
		return this == BOOX || this == ONYX_LIVINGSTONE || this == ONYX_GOCOLOR7;
	}

	public boolean isInkBookRk3566() {
		return this == INKBOOK_RK3566_MONOCHROME;
	}
}
