/*
 * Stand-in for the Onyx BOOX SDK enum com.onyx.android.sdk.api.device.epd.UpdateMode (e-paper
 * update waveforms), which is not published where the build can fetch it. Only the mode that
 * org.zenvovel.eink.BooxUtil and BooxDisplayControl use: GC, the full refresh.
 */
package com.onyx.android.sdk.api.device.epd;

public enum UpdateMode {
	GC
}
