package util;

/**
 * Tells whether two references name the same text model of the open book. A model is named by its
 * id in the text database; null names the book's main text.
 */
public abstract class PositionComparator {
	public static boolean sameBook(String modelId, String otherModelId) {
		return modelId == null ? otherModelId == null : modelId.equals(otherModelId);
	}
}
