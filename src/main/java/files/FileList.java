package files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file paths of each state of a book text, by state index.
 */
public final class FileList {
	private final List<List<String>> myPaths = new ArrayList<>();

	/**
	 * Gives the state at the next index its paths.
	 */
	public void add(List<String> paths) {
		myPaths.add(new ArrayList<>(paths));
	}

	/**
	 * An index with no state gives an empty list.
	 */
	public List<String> get(int index) {
		return index >= 0 && index < myPaths.size() ? Collections.unmodifiableList(myPaths.get(index)) : Collections.<String>emptyList();
	}
}
