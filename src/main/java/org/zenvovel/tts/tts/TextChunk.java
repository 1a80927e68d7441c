/*
 * Holds one piece of a paragraph's text and its character offset.
 */
package org.zenvovel.tts.tts;

class TextChunk {
	public final String text;
	public final int offset;

	public TextChunk(String text, int offset) {
		this.text = text;
		this.offset = offset;
	}
}
