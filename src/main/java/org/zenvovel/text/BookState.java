/*
 * Holds per-book display settings (eleven CSS lengths, a language, font file paths, tri-state
 * toolbar booleans, a version, a modifier byte and a total length) and round-trips them through a
 * compact JSON object. Each setter records its field in the int flags bitmask: bits 0–10 for
 * lengths, 11 language, 12 file paths, 13 booleans, 14 version, 15 modifier and 16 total length.
 * toJson writes only fields whose bit is set, so unset fields stay absent rather than being
 * written as defaults. fromJson rebuilds an instance through the same setters, and getFiles turns
 * the stored paths into font descriptors on first use.
 */
package org.zenvovel.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import book.FontDescriptorParser;
import files.FileList;
import font.FontDescriptor;
import org.json.simple.JSONValue;
import model.Language;
import ui.ToolbarVisibility;

public final class BookState implements TextDatabase.ParagraphElement {
	public final boolean textual;
	public final short dpi;
	private int flags;

	/**
	 * Slots indexed 0..10; a slot stays null until setLength stores a non-null value, so isSet(i)
	 * is the way to tell whether getLength(i) has anything.
	 */
	private final CssLength[] lengths = new CssLength[11];
	private List filePaths;
	private volatile List files;
	private Language language;
	/**
	 * Tests a bit number, not a mask: isBitSet(0x2000, 13) is true, isBitSet(0x2000, 12) is false.
	 */
	public static boolean isBitSet(int value, int bit) {
		return 0 != (value & (1 << bit));
	}
	/**
	 * Mask of toolbar positions that carry a value; boolValues holds that value for each position
	 * present in knownBits, as read by getTriState.
	 */
	private byte knownBits;
	private byte boolValues;
	private byte version;
	private long totalLength;
	/**
	 * Stays -1 until set explicitly or loaded from the y key.
	 */
	private byte modifier = -1;

	public static BookState fromJson(String json) {
		try {
			// json-simple returns whole numbers as Long, hence the Long casts and narrowing below;
			// a missing t or d key makes the unboxing throw, and the method then returns null.
			final Map map = (Map)JSONValue.parse(json);
			final BookState state = new BookState(
							(Boolean) map.get("t"),
							(short)((Long) map.get("d")).longValue()
			);
			for (int i = 0; i < 11; ++i) {
				// A missing or unparsable lN key yields null, which setLength ignores, so that
				// slot stays unset.
				state.setLength(i, CssLength.parse((String)map.get("l" + i)));
			}
			final Long ll = (Long)map.get("a");
			if (ll != null) {
				state.setLanguage(Language.fromCode((byte)ll.longValue()));
			}
			state.setFilePaths((List) map.get("f"));
			final Long knownBits = (Long)map.get("mm");
			final Long boolValues = (Long)map.get("mv");
			// Both masks must be present; one without the other is dropped.
			if (knownBits != null && boolValues != null) {
				state.setBooleans((byte)knownBits.longValue(), (byte)boolValues.longValue());
			}
			final Long version = (Long)map.get("v");
			if (version != null) {
				state.setVersion((byte)version.longValue());
			}
			final Long modifier = (Long)map.get("y");
			if (modifier != null) {
				state.setModifier((byte)modifier.longValue());
			}
			final Long totalLength = (Long)map.get("c");
			if (totalLength != null) {
				state.setTotalLength(totalLength);
			}
			return state;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public BookState(boolean textual, short dpi) {
		this.textual = textual;
		this.dpi = dpi;
	}

	@Override
	public int getType() {
		return 9;
	}

	/**
	 * A null or empty list leaves both the flag and any earlier paths untouched.
	 */
	private void setFilePaths(List filePaths) {
		if (filePaths != null && !filePaths.isEmpty()) {
			flags |= 0x1000;
			this.filePaths = filePaths;
		}
	}

	public Language getLanguage() {
		return language;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public byte getModifier() {
		return modifier;
	}

	/**
	 * Double-checked lazy build published through the volatile files field. Paths the parser
	 * rejects are skipped, so the result can be shorter than filePaths. Returns null when no paths
	 * were ever set.
	 */
	public List getFiles() {
		if (files == null && filePaths != null) {
			synchronized (this) {
				if (files == null) {
					final List built = new ArrayList(filePaths.size());
					for (int i = 0; i < filePaths.size(); ++i) {
						final CharSequence path = (CharSequence)filePaths.get(i);
						FontDescriptor descriptor = FontDescriptorParser.parse(path.toString());
						if (descriptor != null) {
							built.add(descriptor);
						}
					}
					files = built;
				}
			}
		}
		return files;
	}

	/**
	 * position is a bit mask, not an index. Example: knownBits 0b101 and boolValues 0b001 give
	 * TRUE for 0b001, FALSE for 0b100 and UNDEFINED for 0b010.
	 */
	public ToolbarVisibility getTriState(byte position) {
		if (0 == (knownBits & position)) {
			return ToolbarVisibility.UNDEFINED;
		} else if (0 == (position & boolValues)) {
			return ToolbarVisibility.FALSE;
		} else {
			return ToolbarVisibility.TRUE;
		}
	}

	private void setLength(int i, CssLength length) {
		if (length != null) {
			flags |= 1 << i;
			lengths[i] = length;
		}
	}

	public CssLength getLength(int i) {
		return lengths[i];
	}

	public byte getVersion() {
		return version;
	}

	public boolean hasLength(int position) {
		return lengths[position].value != 0;
	}

	public boolean isSet(int position) {
		return isBitSet(flags, position);
	}

	public String toJson() {
		final HashMap map = new HashMap();
		map.put("t", textual);
		map.put("d", dpi);
		for (int i = 0; i < 11; ++i) {
			if (isSet(i)) {
				map.put("l" + i, lengths[i].toString());
			}
		}
		if (isSet(11)) {
			map.put("a", this.language.code);
		}
		if (isSet(12)) {
			map.put("f", filePaths);
		}
		if (isSet(13)) {
			// Masked with 0xff so the byte is stored unsigned, e.g. -128 becomes 128; fromJson
			// casts back to byte, which restores the same bits.
			map.put("mm", knownBits & 0xff);
			map.put("mv", boolValues & 0xff);
		}
		if (isSet(14)) {
			map.put("v", version);
		}
		if (isSet(15)) {
			map.put("y", modifier);
		}
		if (isSet(16)) {
			map.put("c", totalLength);
		}
		return JSONValue.toJSONString(map);
	}

	public void setLanguage(Language language) {
		flags |= 0x800;
		this.language = language;
	}

	public void setTotalLength(long totalLength) {
		flags |= 0x10000;
		this.totalLength = totalLength;
	}

	public void setModifier(byte modifier) {
		flags |= 0x8000;
		this.modifier = modifier;
	}

	public void setFileList(FileList list, int stateIndex) {
		setFilePaths(list.get(stateIndex));
	}

	public void setBooleans(byte knownBits, byte boolValues) {
		flags |= 0x2000;
		this.knownBits = knownBits;
		this.boolValues = boolValues;
	}

	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Unit codes outside 1..6 map to null and the call is ignored, leaving the slot as it was.
	 */
	public void setLengthWithUnit(int i, short value, byte unitCode) {
		final CssLength.CssUnit unit = CssLength.CssUnit.fromCode(unitCode);
		if (unit != null) {
			setLength(i, new CssLength(value, unit));
		}
	}

	public void setVersion(byte version) {
		flags |= 0x4000;
		this.version = version;
	}
}
