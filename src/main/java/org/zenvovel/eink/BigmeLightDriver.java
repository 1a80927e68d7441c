/*
 * Writes front-light channels through native code. The constructor loads the library and probes
 * first, so an unavailable library fails construction rather than a later write.
 */
package org.zenvovel.eink;

import android.util.Log;

@SuppressWarnings("SpellCheckingInspection")
final class BigmeLightDriver implements FrontLightWriter.FrontLightDriver {
	BigmeLightDriver() {
		System.loadLibrary("fbreader_frontlight"); // NON-NLS
		probeNative();
		Log.i("FBReader.FrontLight", "Using direct BigMe front-light control"); // NON-NLS
	}

	@Override
	public void write(int channel, int level) {
		writeNative(channel, level);
	}

	private static native void probeNative();
	private static native void writeNative(int channel, int level);
}
