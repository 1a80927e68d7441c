/*
 * Stand-in for the inkBOOK device SDK's refresh-mode enum (inkbook.RefreshMode), which is not
 * published: the e-ink update modes the SDK reports and sets. Used by org.zenvovel.eink.InkBookSupport
 * and InkBookRefresh together with the InkBookSdk stand-in.
 */
package inkbook;

public enum RefreshMode {
	/** Partial updates, the device's default mode. */
	PART,
	/** Fast updates with some ghosting, for animations. */
	RAPID,
	/** Black-and-white fast updates. */
	A2
}
