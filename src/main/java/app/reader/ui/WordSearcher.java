/*
 * Searches the traversed text for an exact string built from words, spaces, non-breaking spaces
 * and paragraph ends, which are seen as "\n", so a match may span several elements. Each token
 * either equals the whole pattern, or is appended to every open candidate. Candidates that stop
 * being a prefix of the pattern are dropped, and a token that begins the pattern opens a new one.
 * The first full match goes to result and stops the traversal.
 */
package app.reader.ui;

import base.BaseKey;

import position.TextPosition;

import java.util.Objects;

import java.util.ArrayList;
import java.util.ListIterator;

import org.zenvovel.book.ObjectPrinter;
import org.zenvovel.text.view.TextPageView;
import org.zenvovel.text.view.TextTraverser;
import org.zenvovel.text.view.WordElement;

class WordSearcher extends TextTraverser {
    private String pattern;
    public WordSearcher.Match result;
    /**
     * Open candidates, oldest first, each holding the text collected so far and its start.
     */
    private ArrayList matches = new ArrayList();

    WordSearcher(TextPageView textView, String pattern) {
        super(textView);
        this.pattern = pattern;
    }

    private void matchWord(int startPos, int endPos, String word) {
        if (pattern.equals(word)) {
            // A single-token match has the same start and end.
            TextPosition pos = new TextPosition(startPos, endPos, 0);
            result = new WordSearcher.Match(pos, pos);
            stop();
        } else {
            ListIterator it = matches.listIterator();
            while (it.hasNext()) {
                WordSearcher.Candidate match = (WordSearcher.Candidate) it.next();
                // Every candidate is extended, and on a full match its stored start pairs with the
                // current token's position.
                match.text = match.text + word;

                if (match.text.equals(pattern)) {
                    TextPosition pos = new TextPosition(startPos, endPos, 0);
                    result = new WordSearcher.Match(match.range, pos);
                    stop();
                    return;
                }

                // With pattern "a b", "a" opens a candidate, " " extends it to the prefix "a ",
                // and "b" completes "a b".
                if (!pattern.startsWith(match.text)) {
                    it.remove();
                }
            }


            // New candidates are added after the others are extended, so the current token is not
            // appended to itself twice.
            if(pattern.startsWith(word))
                matches.add(new Candidate(word, new TextPosition(startPos, endPos, 0)));
        }
    }

    @Override
    protected void processEndOfParagraph(int startPos, int y) {
        // Paragraph ends count as "\n", so the pattern matches across paragraphs only if its text
        // uses "\n" there.
        this.matchWord(startPos, y, "\n");
    }

    @Override
    protected void processNonBreakingSpace(int startPos, int y) {
        this.matchWord(startPos, y, "\u00a0");
    }

    @Override
    protected void processSpace(int startPos, int y) {
        this.matchWord(startPos, y, " ");
    }

    @Override
    protected void processWord(int startPos, int y, WordElement c) {
        this.matchWord(startPos, y, c.text);
    }

    private class Candidate {
        final TextPosition range;
        String text;

        Candidate(String text, TextPosition range) {
            this.text = text;
            this.range = range;
        }
    }

    /**
     * Value object whose equality and hash depend only on the start and end positions.
     */
    public static final class Match extends BaseKey {
        private final TextPosition start;
        private final TextPosition end;

        public Match(TextPosition begin, TextPosition last) {
            this.start = begin;
            this.end = last;
        }

        private boolean isEqualTo(Object anObject) {
            if (anObject instanceof WordSearcher.Match) {
                WordSearcher.Match other = (WordSearcher.Match) anObject;
                return Objects.equals(this.start, other.start) && Objects.equals(this.end, other.end);
            } else {
                return false;
            }
        }

        private Object[] toArray() {
            return new Object[] {this.start, this.end};
        }

        public TextPosition getEnd() {
            return this.end;
        }

        public TextPosition getStart() {
            return this.start;
        }

        @Override
        public final boolean equals(Object object) {
            return this.isEqualTo(object);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(this.start, this.end);
        }

        @Override
        public final String toString() {
            return ObjectPrinter.format(this.toArray(), Match.class, "a;b");
        }
    }
}
