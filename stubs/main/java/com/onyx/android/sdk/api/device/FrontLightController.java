/*
 * Stand-in for the Onyx BOOX SDK class com.onyx.android.sdk.api.device.FrontLightController
 * (warm/cold and single front light), which is not published where the build can fetch it. Only
 * the members that org.zenvovel.eink.BooxUtil and BooxDisplayControl call; member names follow the
 * SDK as far as known (unverified). Off a BOOX device there is no front light: the has* checks
 * give false, reads give -1 or null, writes give false and do nothing.
 */
package com.onyx.android.sdk.api.device;

import android.content.Context;

public final class FrontLightController {
	private FrontLightController() {
	}

	public static boolean hasCTMBrightness(Context context) {
		return false;
	}

	public static boolean hasFLBrightness(Context context) {
		return false;
	}

	public static Integer[] getWarmLightValues(Context context) {
		return null;
	}

	public static Integer[] getColdLightValues(Context context) {
		return null;
	}

	public static int getWarmLightConfigValue(Context context) {
		return -1;
	}

	public static int getColdLightConfigValue(Context context) {
		return -1;
	}

	public static boolean setWarmLightDeviceValue(Context context, int value) {
		return false;
	}

	public static boolean setColdLightDeviceValue(Context context, int value) {
		return false;
	}

	public static boolean isWarmLightOn(Context context) {
		return false;
	}

	public static boolean isColdLightOn(Context context) {
		return false;
	}

	public static void closeWarmLight() {
	}

	public static void closeColdLight() {
	}

	public static int getBrightnessMinimum(Context context) {
		return -1;
	}

	public static int getBrightnessMaximum(Context context) {
		return -1;
	}

	public static int getBrightness(Context context) {
		return -1;
	}

	public static boolean setBrightness(Context context, int value) {
		return false;
	}

	public static boolean isLightOn(Context context) {
		return false;
	}

	public static void turnOff(Context context) {
	}
}
