/*
 * Describes a text highlighting style: a numeric id, foreground and background colours held as
 * longs, a timestamp, an optional name and a deletion flag. The colours and the flag can change;
 * the id and timestamp cannot.
 */
package org.zenvovel.book;

public class HighlightingStyle {
	public final int styleId;
	public long foreground;
	public long background;
	public final long timestamp;
	private String name;
	public boolean deleted;

	public HighlightingStyle(int styleId, long timestamp, String name, long bg, long fg, boolean deleted) {
		this.styleId = styleId;
		this.timestamp = timestamp;
		this.name = name;
		this.background = bg;
		this.foreground = fg;
		this.deleted = deleted;
	}

	public String getName() {
		// An empty stored name is reported as null, while toString prints the raw value.
		return "".equals(name) ? null : name;
	}

	void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "HighlightingStyle[" + styleId + "; name:" + name + "; bg:" + background + "; fg:" + foreground + "; deleted: " + deleted + "; ts: " + timestamp + "]";
	}
}
