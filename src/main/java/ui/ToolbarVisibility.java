package ui;

/**
 * A yes/no setting that may also be left undefined.
 */
public enum ToolbarVisibility {
	TRUE,
	FALSE,
	UNDEFINED
}
