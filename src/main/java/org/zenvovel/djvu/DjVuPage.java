/*
 * Parses one page's JSON into text, hit rectangles and link objects, and answers text searches on
 * it. The constructor keeps valid character boxes sorted by start, with a running maximum of their
 * ends, so findWords can binary-search the boxes that overlap any character range. Word boxes then
 * split the text into TextElement entities, each given the rectangles of the character boxes it
 * overlaps. findMatches and containsText run a literal, case-insensitive search over the page
 * text, and findMatches turns each hit into its rectangles.
 */
package org.zenvovel.djvu;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import entity.ExternalLink;
import entity.InternalLink;
import entity.TextElement;

final class DjVuPage implements PageText {
    /**
     * A word is any run of characters that are neither whitespace nor Unicode separators.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("[^\\s\\p{Z}]+");

    /**
     * A half-open range [start, end) of text and its rectangle in the flipped page coordinates
     * readRect produces.
     */
    private static final class TextBox {
        final int start;
        final int end;
        final RectF rect;

        TextBox(int start, int end, RectF rect) {
            this.start = start;
            this.end = end;
            this.rect = rect;
        }
    }

    final int width;
    final int height;
    final String text;
    /**
     * TextElement entities in text order; the index given to each one equals its position in this
     * list.
     */
    final List wordEntities = new ArrayList();
    final List linkEntities = new ArrayList();

    /**
     * Character boxes, sorted by start once built, which findWords depends on.
     */
    private final List boxes = new ArrayList();
    /**
     * Word boxes in input order, as getWordRanges returns them.
     */
    private final List words = new ArrayList();
    // maxEnds[i] is the largest end among boxes[0..i]
    private final int[] maxEnds;

    DjVuPage(JSONObject page, int pageIndex) throws JSONException {
        // width and height are read before any readRect call, because the vertical flip uses
        // height.
        width = page.getInt("width");
        height = page.getInt("height");
        text = page.getString("text");
        // A textError entry is only logged; the page still loads with whatever text was given.
        if (page.has("textError"))
            Log.w("DjVu", page.getString("textError"));
        JSONArray array = page.getJSONArray("boxes");
        for (int i = 0; i < array.length(); i++) {
            JSONArray item = array.getJSONArray(i);
            int start = item.getInt(0);
            int end = item.getInt(1);
            // Empty boxes, negative starts and boxes running past the text are dropped, so every
            // kept box lies inside text.
            if (start < 0 || end <= start || end > text.length())
                continue;
            boxes.add(new TextBox(start, end, readRect(item, 2)));
        }
        boxes.sort(Comparator.comparingInt((TextBox box) -> box.start));
        maxEnds = new int[boxes.size()];
        for (int i = 0; i < boxes.size(); i++)
            maxEnds[i] = Math.max(((TextBox) boxes.get(i)).end, i > 0 ? maxEnds[i - 1] : 0);
        JSONArray wordArray = page.optJSONArray("words");
        if (wordArray != null) {
            for (int i = 0; i < wordArray.length(); i++) {
                JSONArray item = wordArray.getJSONArray(i);
                int start = item.getInt(0);
                int end = item.getInt(1);
                // Unlike character boxes, empty word boxes are kept; getWordRanges reports them,
                // but the entity pass below skips them.
                if (start < 0 || end < start || end > text.length())
                    continue;
                words.add(new TextBox(start, end, readRect(item, 2)));
            }
        }
        // Sorting a copy leaves words in input order for getWordRanges.
        List locators = new ArrayList(words);
        locators.sort(Comparator.comparingInt((TextBox box) -> box.start));
        int cursor = 0;
        for (Object item : locators) {
            TextBox box = (TextBox) item;
            // A word box starting before the previous box's end overlaps it and is skipped, as is
            // an empty one.
            if (box.start < cursor || box.end == box.start)
                continue;
            // Text between the previous word box and this one is split on whitespace into separate
            // entities with no fallback rectangle.
            addWordEntities(pageIndex, cursor, box.start);
            // Leading and trailing blanks inside the box are trimmed. Example: a box [4,12) over
            // two spaces, "ab cd" and a space finds "ab" at 6 and "cd" ending at 11, giving an
            // entity [6,11). A box with no word in it adds nothing but still moves the cursor.
            Matcher matcher = WORD_PATTERN.matcher(text).region(box.start, box.end);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                while (matcher.find())
                    end = matcher.end();
                addEntity(pageIndex, start, end, box.rect);
            }
            cursor = box.end;
        }
        // Text after the last word box, or the whole text when there are no word boxes, is split
        // the same way.
        addWordEntities(pageIndex, cursor, text.length());
        array = page.getJSONArray("links");
        for (int i = 0; i < array.length(); i++) {
            JSONObject link = array.getJSONObject(i);
            List rects = Collections.singletonList(readRect(link.getJSONArray("rect"), 0));
            // A JSON-null page marks an external link read from url; otherwise the page number
            // gives an internal link.
            linkEntities.add(link.isNull("page") ?
                new ExternalLink(rects, link.getString("url")) :
                new InternalLink(rects, link.getInt("page")));
        }
    }

    @Override
    public List getWordRanges() {
        // Builds a new list on each call, one range per stored word box.
        List result = new ArrayList();
        for (TextBox box : (List<TextBox>) words)
            result.add(new PageText.TextRange(box.start, box.end));
        return result;
    }

    @Override
    public String getText() {
        return text;
    }

    boolean containsText(String query) {
        // Pattern.quote makes the query literal; a null or empty query never matches.
        return query != null && !query.isEmpty() &&
            Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text).find();
    }

    private void addEntity(int pageIndex, int start, int end, RectF fallbackRect) {
        // Rectangles come from the character boxes overlapping the range. The fallback is used
        // only when none overlap and it has positive width with top above bottom, the orientation
        // readRect produces. An entity with no rectangle is dropped, so entity indexes stay
        // consecutive.
        List words = findWords(start, end);
        if (words.isEmpty() && fallbackRect != null && fallbackRect.right > fallbackRect.left &&
                fallbackRect.top > fallbackRect.bottom)
            words.add(fallbackRect);
        if (!words.isEmpty())
            wordEntities.add(new TextElement(words, text.substring(start, end), pageIndex,
                wordEntities.size(), start, end));
    }

    private void addWordEntities(int pageIndex, int start, int end) {
        Matcher matcher = WORD_PATTERN.matcher(text).region(start, end);
        while (matcher.find())
             addEntity(pageIndex, matcher.start(), matcher.end(), null);
    }

    // reads x, y, width, height and flips the vertical axis
    private RectF readRect(JSONArray array, int offset) throws JSONException {
        float left = (float) array.getDouble(offset);
        float top = (float) array.getDouble(offset + 1);
        float right = (float) array.getDouble(offset + 2) + left;
        // Example: page height 1000 with x 10, y 100, width 50 and height 20 gives left 10, top
        // 900, right 60 and bottom 880, so top exceeds bottom.
        float bottom = height - top - (float) array.getDouble(offset + 3);
        return new RectF(left, height - top, right, bottom);
    }

    /**
     * Returns the distinct rectangles of character boxes overlapping [start, end), in box order.
     */
    List findWords(int start, int end) {
        List result = new ArrayList();
        int low = 0;
        int high = boxes.size();
        // first box whose running maximal end exceeds start
        while (low < high) {
            int middle = low + high >>> 1;
            // Boxes before low all end at or before start, because maxEnds never decreases.
            // Example: ends 5, 12, 8 give maxEnds 5, 12, 12, and start 7 gives low 1.
            if (maxEnds[middle] <= start)
                low = middle + 1;
            else
                high = middle;
        }
        // With boxes sorted by start, the scan stops at the first box that begins at or after end.
        // A box is kept only if it ends after start, and equal rectangles are listed once.
        for (int i = low; i < boxes.size() && ((TextBox) boxes.get(i)).start < end; i++) {
            TextBox box = (TextBox) boxes.get(i);
            if (box.end > start && !result.contains(box.rect))
                result.add(box.rect);
        }
        return result;
    }

    List findMatches(String query) {
        if (query == null || query.isEmpty())
            return Collections.EMPTY_LIST;
        Matcher matcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
            .matcher(text);
        List result = new ArrayList();
        // Each match's rectangles form one result entry; a match over text with no boxes is left
        // out.
        while (matcher.find()) {
            List words = findWords(matcher.start(), matcher.end());
            if (!words.isEmpty())
                result.add(words);
        }
        return result;
    }
}
