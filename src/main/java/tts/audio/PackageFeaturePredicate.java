/*
 * Predicate that asks the package manager whether a named system feature is present.
 */
package tts.audio;

import android.content.pm.PackageManager;


import java.util.function.Predicate;

public final class PackageFeaturePredicate implements Predicate {
	public final PackageManager packageManager;

	public PackageFeaturePredicate(PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	/**
	 * and, negate and or only delegate to the interface defaults.
	 */
	@Override
	public Predicate and(Predicate predicate) {
		return Predicate.super.and(predicate);
	}

	@Override
	public Predicate negate() {
		return Predicate.super.negate();
	}

	@Override
	public Predicate or(Predicate predicate) {
		return Predicate.super.or(predicate);
	}

	/**
	 * The argument must be a feature name String; anything else throws ClassCastException.
	 */
	@Override // java.util.function.Predicate
	public final boolean test(Object obj) {
		return packageManager.hasSystemFeature((String) obj);
	}
}
