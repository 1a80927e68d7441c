package geometry;

/**
 * How an image is scaled to a requested size.
 */
public enum LightState {
	OriginalSize,
	FitMaximum,
	IntegerCoefficient
}
