/*
 * Converts between a brightness and warmth pair in percent and indices into a table of hardware
 * levels. The brightness percent scales the larger channel to the table's top index, and warmth
 * splits that between warm and cold. fromIndices inverts this by interpolating each raw value back
 * to a fractional index.
 */
package org.zenvovel.eink;

final class FrontLightLevels {
	final int[] table;
	final double coldPercent;
	final double warmPercent;
	static final int[] coldTable = {
		0, 2, 20, 30, 40, 50, 60, 70, 80,
		90, 102, 108, 114, 120, 126, 132, 138, 144, 150, 156, 162,
		168, 174, 180, 188, 192, 198, 204, 206, 208, 210, 212, 214,
		216, 218, 220, 222
	};
	static final int[] warmTable = {
		0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 102, 108, 114,
		120, 126, 132, 138, 144, 150, 156, 162, 168, 174, 180, 184,
		188, 190, 192, 194, 196, 198, 200, 202, 204, 206, 208, 210
	};

	FrontLightLevels(int[] table, double coldPercent, double warmPercent) {
		this.table = table;
		this.coldPercent = Math.max(0, Math.min(100, coldPercent));
		this.warmPercent = Math.max(0, Math.min(100, warmPercent));
	}

	int coldValue() {
		return table[coldIndex()];
	}

	int coldIndex() {
		return scaleIndex(100 - warmPercent);
	}

	int warmValue() {
		return table[warmIndex()];
	}

	int warmIndex() {
		return scaleIndex(warmPercent);
	}

	/**
	 * Example with a 37-entry table, brightness 100 and warmth 25: the divisor is 75, so cold gets
	 * round(36 * 75 / 75) = 36 and warm gets round(36 * 25 / 75) = 12.
	 */
	private int scaleIndex(double line) {
		return (int) Math.round(
			(table.length - 1) * coldPercent / 100 * line
				/ Math.max(warmPercent, 100 - warmPercent));
	}

	static FrontLightLevels fromIndices(int[] table, int cold, int warm, double defaultWarmth) {
		final double coldPosition = interpolatedIndex(table, cold);
		final double warmPosition = interpolatedIndex(table, warm);
		// With both positions zero the warm share is undefined, so the given default warmth is
		// used.
		final double sum = coldPosition + warmPosition;
		return new FrontLightLevels(
			table,
			Math.max(coldPosition, warmPosition) * 100 / (table.length - 1),
			sum != 0 ? warmPosition * 100 / sum : defaultWarmth);
	}

	/**
	 * Values at or below zero map to 0 and values above the last entry map to the top index; in
	 * between the index is linear, e.g. 25 in a table starting 0, 2, 20, 30 gives 2 + 5/10 = 2.5.
	 */
	private static double interpolatedIndex(int[] table, int value) {
		if (value <= 0) {
			return 0;
		}

		for (int index = 1; index < table.length; index++) {
			if (value <= table[index]) {
				return index - 1
					+ (double) (value - table[index - 1])
					/ (table[index] - table[index - 1]);
			}
		}
		return table.length - 1;
	}
}
