/*
 * Represents a light setting as brightness and warmth percentages over a table of raw levels, and
 * converts between the two forms. indexForPercent splits brightness across the cold and warm steps
 * by warmth. fromIndices goes back from raw levels by interpolating their table positions.
 */
package org.zenvovel.eink;

@SuppressWarnings("ALL")
final class LightLevels {
	static final int[] vendorTable = {
		0, 2, 20, 30, 40, 50, 60, 70, 80, 90, 102, 108, 114, 120, 126,
		132, 138, 144, 150, 156, 162, 168, 174, 180, 188, 192, 198,
		204, 206, 208, 210, 212, 214, 216, 218, 220, 222
	};
	static final int[] defaultTable = {
		0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 102, 108, 114, 120, 126,
		132, 138, 144, 150, 156, 162, 168, 174, 180, 184, 188, 190, 192,
		194, 196, 198, 200, 202, 204, 206, 208, 210
	};

	final int[] table;
	final double brightness;
	final double warmth;

	LightLevels(int[] table, double brightness, double warmth) {
		this.table = table;
		this.brightness = Math.max(0, Math.min(100, brightness));
		this.warmth = Math.max(0, Math.min(100, warmth));
	}

	int coldLevel() { return table[coldIndex()]; }
	int coldIndex() { return indexForPercent(100 - warmth); }
	int warmLevel() { return table[warmIndex()]; }
	int warmIndex() { return indexForPercent(warmth); }

	LightLevels withBrightness(int value) {
		return new LightLevels(table, value, warmth);
	}

	LightLevels withWarmth(int value) {
		return new LightLevels(table, brightness, value);
	}

	private int indexForPercent(double channelWeight) {
		// Example with 37 entries, brightness 50 and warmth 25: cold gets 36*0.5*75/75 = 18, and
		// warm gets 36*0.5*25/75 = 6. The divisor is at least 50, so the larger channel spans the
		// full brightness.
		final double targetIndex = (table.length - 1) * brightness / 100 * channelWeight;
		return (int) Math.round(targetIndex / Math.max(warmth, 100 - warmth));
	}

	static LightLevels fromIndices(int[] table, int coldLevel, int warmLevel, double warmth) {
		final double cold = interpolateIndex(table, coldLevel);
		final double warm = interpolateIndex(table, warmLevel);
		final double brightness = Math.max(cold, warm) * 100 / (table.length - 1);
		// Levels at steps 18 and 6 give brightness 50 and warmth 6*100/24 = 25. When both levels
		// are 0, the passed warmth is kept.
		final double actualWarmth = cold + warm == 0 ? warmth : warm * 100 / (cold + warm);
		return new LightLevels(table, brightness, actualWarmth);
	}

	private static double interpolateIndex(int[] table, int value) {
		if (value <= 0) {
			return 0;
		}
		for (int index = 1; index < table.length; ++index) {
			// A level between entries gives a fractional step: 185 in the default table lies
			// between 184 and 188, so it becomes 24.25. Any level above the last entry returns the
			// last step.
			if (value <= table[index]) {
				return index - 1 +
					(double) (value - table[index - 1]) /
					(table[index] - table[index - 1]);
			}
		}
		return table.length - 1;
	}
}
