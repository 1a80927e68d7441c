package tts.audio;

import android.content.pm.PackageManager;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Predicate over system feature names. test asks the package manager whether the given feature is
 * present.
 */
public final class PackageFeaturePredicate implements Predicate {
	public final PackageManager packageManager;

	public PackageFeaturePredicate(PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	@Override
	public Predicate and(Predicate predicate) {
		return Predicate$_CC.$default$and(this, predicate);
	}

	@Override
	public Predicate negate() {
		return Predicate$_CC.$default$negate(this);
	}

	@Override
	public Predicate or(Predicate predicate) {
		return Predicate$_CC.$default$or(this, predicate);
	}

	@Override // java.util.function.Predicate
	public final boolean test(Object obj) {
		// A non-String argument throws ClassCastException.
		return packageManager.hasSystemFeature((String) obj);
	}
}
