package org.zenvovel.tts.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvovel.text.TextDatabase;

/**
 * Cuts a paragraph into the sentences that are spoken one at a time. The paragraph's text
 * elements are joined (spaces, word starts and line breaks between them count as one space) and
 * split with the sentence rules of the speech engine's language. Each chunk's offset is the
 * number of the text element its first character comes from.
 */
class SentenceSplitter {
	private final Context myContext;

	SentenceSplitter(Context context) {
		myContext = context;
	}

	TextChunk[] split(List elements, TextToSpeech tts) {
		final StringBuilder text = new StringBuilder();
		final ArrayList<int[]> starts = new ArrayList<int[]>(); // {char start, element number}
		for (Object element : elements) {
			if (element instanceof TextDatabase.TextElement) {
				final TextDatabase.TextElement textElement = (TextDatabase.TextElement) element;
				starts.add(new int[] { text.length(), textElement.number });
				text.append(textElement.text);
			} else if (element == TextDatabase.ParagraphElement.SPACE || element == TextDatabase.ParagraphElement.LINE_BREAK
					|| element == TextDatabase.ParagraphElement.WORD_START) {
				// WORD_START marks the whitespace that the text model drops between two words.
				if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
					text.append(' ');
				}
			}
		}
		final ArrayList<TextChunk> chunks = new ArrayList<TextChunk>();
		final String paragraph = text.toString();
		final BreakIterator iterator = BreakIterator.getSentenceInstance(localeOf(tts));
		iterator.setText(paragraph);
		int start = iterator.first();
		for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
			int first = start;
			while (first < end && Character.isWhitespace(paragraph.charAt(first))) {
				++first;
			}
			if (first == end) {
				continue;
			}
			chunks.add(new TextChunk(paragraph.substring(first, end).trim(), numberAt(starts, first)));
		}
		return chunks.toArray(new TextChunk[0]);
	}

	/**
	 * The number of the text element that holds the character.
	 */
	private static int numberAt(List<int[]> starts, int charIndex) {
		int number = starts.isEmpty() ? 0 : starts.get(0)[1];
		for (int[] start : starts) {
			if (start[0] > charIndex) {
				break;
			}
			number = start[1];
		}
		return number;
	}

	private Locale localeOf(TextToSpeech tts) {
		try {
			final Voice voice = tts != null ? tts.getVoice() : null;
			if (voice != null && voice.getLocale() != null) {
				return voice.getLocale();
			}
		} catch (Throwable t) {
			// ignore
		}
		return myContext.getResources().getConfiguration().getLocales().get(0);
	}
}
