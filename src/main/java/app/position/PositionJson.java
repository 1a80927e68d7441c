/*
 * Converts TextPosition values to and from a versioned JSON object with json-simple. parse needs
 * an object with a positive integer "version" and a non-empty string "type". Version 1 with type
 * "text", "djvu-text" or "comic-page" builds the matching position; any other version or type is
 * kept as a RawPosition holding the input text. toJson writes version 1 objects for the three
 * known kinds and returns a RawPosition's text unchanged, so unrecognised input is written back
 * exactly as it was read.
 */
package app.position;

import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;

import org.json.simple.JSONValue;

import java.util.Objects;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PositionJson {

    @SuppressWarnings("unchecked")
    public static TextPosition parse(String _json) {
        Object json;
        long version;
        String type;

        Objects.requireNonNull(_json, "json");
        try {
            json = new JSONParser().parse(_json);
        } catch (ParseException | NumberFormatException ex) {
            throw new IllegalArgumentException(
                "Invalid position JSON",
                ex);
        }

        if (!(json instanceof Map)) {
            throw new IllegalArgumentException(
                "Position must be a JSON object");
        }

        Map<String, Object> object = (Map<String, Object>) json;
        Object versionObject = object.get("version");
        // json-simple yields whole numbers as Long, so a fractional, string or missing version is
        // rejected, as is 0 or a negative value; the assignment runs only once the value is known
        // to be a Long.
        if (!(versionObject instanceof Long)
            || (version = (Long)versionObject) <= 0) {
            throw new IllegalArgumentException(
                "Position version must be a positive integer");
        }

        // other versions and unknown types are kept as the raw JSON text
        type = getStringField(object, "type");
        // The type has already been checked, so a record of another version still needs a
        // non-empty string type before it is kept as raw text.
        if (version != 1L) {
            return new TextPosition.RawPosition(_json);
        }

        switch (type) {
            case "text":
                // modelId may be absent or null, while paragraph, element and char must each be
                // present and non-negative.
                return new TextPosition.TextAnchorPosition(
                    getModelId(object),
                    getIntField(object, "paragraph"),
                    getIntField(object, "element"),
                    getIntField(object, "char"));

            case "djvu-text":
                return new TextPosition.SimpleTextRange(
                    getIntField(object, "page"),
                    getIntField(object, "offset"));

            case "comic-page":
                return new TextPosition.ComicPagePosition(
                    getStringField(object, "entry"));

            default:
                return new TextPosition.RawPosition(_json);
        }
    }

    private static int getIntField(
        Map<String, Object> _map,
        String key
    ) {
        Object value;

        value = _map.get(key);
        // Only a Long from 0 to Integer.MAX_VALUE passes; -1, 2147483648, a fractional number read
        // as Double, or a missing key all throw.
        if (value instanceof Long) {
            if ((Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
                return (int)(long)(Long) value;
            }
        }

        throw new IllegalArgumentException(
            "Position "+key+" must be a non-negative int");
    }

    private static String getModelId(Map<String, Object> _map) {
        Object value = _map.get("modelId");
        // A missing key and an explicit JSON null both give null.
        if (value == null) return null;

        if (value instanceof String) {
            return (String) value;
        }

        throw new IllegalArgumentException(
            "Text modelId must be a string or null");
    }

    private static String getStringField(
        Map<String, Object> _map,
        String key
    ) {
        Object value = _map.get(key);
        if (value instanceof String) {
            // An empty string is rejected the same way as a missing or non-string value.
            if (!((String) value).isEmpty()) return (String) value;
        }

        throw new IllegalArgumentException(
            "Position "+key+" must be a non-empty string");
    }

    public static String toJson(TextPosition position) {
        Map<String, Object> result;
        TextPosition.TextAnchorPosition textPosition;
        TextPosition.SimpleTextRange sectionPosition;
        TextPosition.ComicPagePosition comicPosition;

        Objects.requireNonNull(position, "position");
        if (position instanceof TextPosition.RawPosition) {
            // Raw positions return their stored text, so data that parse did not interpret is
            // written back exactly.
            return ((TextPosition.RawPosition) position).value;
        }

        // LinkedHashMap keeps insertion order, so "version" and "type" lead the output; for
        // example {"version":1,"type":"comic-page","entry":"p01.jpg"}.
        result = new LinkedHashMap<>();
        result.put("version", 1);
        if (position instanceof TextPosition.TextAnchorPosition) {
            textPosition = (TextPosition.TextAnchorPosition) position;
            result.put("type", "text");
            // A null modelId is left out, which parse reads back as null.
            if (textPosition.getModelId() != null) {
                result.put("modelId", textPosition.getModelId());
            }
            // Written as Integer; parse reads them back as Long and checks their range.
            result.put("paragraph", textPosition.getParagraph());
            result.put("element", textPosition.getElement());
            result.put("char", textPosition.getCharIndex());
        } else if (position instanceof TextPosition.SimpleTextRange) {
            sectionPosition = (TextPosition.SimpleTextRange) position;
            result.put("type", "djvu-text");
            result.put("page", sectionPosition.getPage());
            result.put("offset", sectionPosition.getOffset());
        } else if (position instanceof TextPosition.ComicPagePosition) {
            comicPosition = (TextPosition.ComicPagePosition) position;
            result.put("type", "comic-page");
            result.put("entry", comicPosition.getEntry());
        } else {
            // Any other TextPosition implementation has no JSON form here.
            throw new IllegalArgumentException("Unsupported position class");
        }

        return JSONValue.toJSONString(result);
    }
}
