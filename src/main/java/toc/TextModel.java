package toc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * The table of contents of the open text book, as the book's reader writes it to the TOC file:
 * a JSON object {"title": text or null, "paragraph": number or null, "children": [objects of the
 * same form]}, the root without title. A node's page is the paragraph of the main text model
 * where its entry starts.
 */
public final class TextModel {
	public final TocTree root;
	/**
	 * The entries with a paragraph, in reading order.
	 */
	private final List<TocTree> myEntries = new ArrayList<>();
	public final List<TocTree> elements = Collections.unmodifiableList(myEntries);
	/**
	 * The TOC file the model was read from.
	 */
	public final String path;

	/**
	 * A model over a tree built in memory (a page book's outline); it has no file.
	 */
	public TextModel(TocTree root) {
		this(null, root);
	}

	private TextModel(String path, TocTree root) {
		this.root = root;
		this.path = path;
		for (TocTree node : root) {
			if (node.page != null) {
				myEntries.add(node);
			}
		}
	}

	/**
	 * The model in the JSON form of its file.
	 */
	public String serialize() {
		return JSONValue.toJSONString(toJson(root));
	}

	private static Map toJson(TocTree node) {
		final Map json = new LinkedHashMap();
		if (node.parent != null) {
			json.put("title", node.title);
			json.put("paragraph", node.page);
		}
		final List children = new ArrayList();
		for (TocTree child : node.getChildren()) {
			children.add(toJson(child));
		}
		json.put("children", children);
		return json;
	}

	/**
	 * The model of a TOC in the JSON form that serialize gives.
	 */
	public static TextModel parse(String data) throws IOException {
		final Object json = JSONValue.parse(data);
		if (!(json instanceof Map)) {
			throw new IOException("Not a table of contents");
		}
		final TocTree root = new TocTree();
		addChildren(root, (Map) json);
		return new TextModel(null, root);
	}

	/**
	 * Reads the TOC file at path.
	 */
	public static TextModel read(String path) throws IOException {
		final Object json;
		try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			json = JSONValue.parse(reader);
		}
		if (!(json instanceof Map)) {
			throw new IOException("Not a table of contents: " + path);
		}
		final TocTree root = new TocTree();
		addChildren(root, (Map) json);
		return new TextModel(path, root);
	}

	private static void addChildren(TocTree parent, Map json) {
		final Object children = json.get("children");
		if (!(children instanceof List)) {
			return;
		}
		for (Object child : (List) children) {
			if (!(child instanceof Map)) {
				continue;
			}
			final Map map = (Map) child;
			final Object title = map.get("title");
			final Object paragraph = map.get("paragraph");
			final TocTree node = new TocTree(parent, title != null ? title.toString() : null,
				paragraph instanceof Number ? ((Number) paragraph).intValue() : null);
			addChildren(node, map);
		}
	}

	/**
	 * The entry whose part of the text holds the paragraph: the last one, in reading order, that
	 * starts at or before it. Null before the first entry.
	 */
	public TocTree getElement(int paragraph) {
		TocTree found = null;
		for (TocTree entry : myEntries) {
			if (entry.page <= paragraph && (found == null || entry.page >= found.page)) {
				found = entry;
			}
		}
		return found;
	}

	/**
	 * The entries around a place of the text: the one before the current, the current one (the
	 * last that starts at or before the place) and the next one; any may be null.
	 */
	public static final class SurroundingElements {
		public final TocTree previous;
		public final TocTree pivot;
		public final TocTree next;

		public SurroundingElements(TocTree previous, TocTree pivot, TocTree next) {
			this.previous = previous;
			this.pivot = pivot;
			this.next = next;
		}
	}
}
