/*
 * Holds two percentages clamped to 0..100 and scales integers by them, either directly or through
 * a mix in which the first percent sets overall strength and the second sets its share.
 */
package org.zenvovel.eink;

final class TwoLevelMix {

	final double firstPercent;
	final double secondPercent;

	TwoLevelMix(double first,double second) {
		firstPercent = Math.max(0,Math.min(100,first));
		secondPercent = Math.max(0,Math.min(100,second));
	}

	/**
	 * Example: first 30, second 25, value 200, accent 75 gives 200 * 0.3 * 75 / max(25, 75) = 60.
	 */
	private int mixValue(int value,double accentPercent) {
		final double backgroundContribution = value * firstPercent / 100.0 * accentPercent;
		return (int)Math.round(
			backgroundContribution
				/ Math.max(secondPercent, 100 - secondPercent));
	}

	static TwoLevelMix fromCounts(boolean rawLuminance,int firstCount,int firstBase,int secondCount,int secondBase,double fallbackSecond) {
		final double first = firstCount * 100.0 / firstBase;
		final double second = secondCount * 100.0 / secondBase;
		if (rawLuminance) {
			return new TwoLevelMix(first,second);
		}
		// Example: counts 30/100 and 10/100 give first 30 and second 10, so the mix is (30, 25).
		final double totalCoverage = first + second;
		return new TwoLevelMix(
			Math.max(first, second),
			totalCoverage != 0 ? second * 100.0 / totalCoverage : fallbackSecond);
	}

	int scaleFirst(boolean rawLuminance,int value) {
		if (rawLuminance) {
			return (int)Math.round(value * firstPercent / 100.0);
		}
		return mixValue(value,100 - secondPercent);
	}

	int scaleSecond(boolean rawLuminance,int value) {
		if (rawLuminance) {
			return (int)Math.round(value * secondPercent / 100.0);
		}
		return mixValue(value,secondPercent);
	}

	/**
	 * The new level is clamped again by the constructor.
	 */
	TwoLevelMix withFirst(int firstLevel) {
		return new TwoLevelMix(firstLevel,secondPercent);
	}

	TwoLevelMix withSecond(int secondLevel) {
		return new TwoLevelMix(firstPercent,secondLevel);
	}
}
